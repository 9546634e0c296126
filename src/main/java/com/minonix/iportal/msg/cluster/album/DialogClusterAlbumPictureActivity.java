/*
 * Shows the pictures of one album in one box as swipeable full-screen pages. onCreate reads
 * albumId, currentPhotoId and an optional boxId from the launching intent, loads the matching
 * AlbumPicture rows newest first, finds the starting page and hands the list to a ViewPager
 * adapter. The title shows "n/total" and follows scrolling. The menu key or the right action-bar
 * button opens DialogSavePicActivity for the shown picture. When that returns RESULT_OK, the
 * picture is dropped from the list the activity shares with the adapter, and the pager rebinds or
 * the activity finishes.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.msg.dialog.DialogSavePicActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.ZoomImageView;

import java.sql.SQLException;
import java.util.List;

public class DialogClusterAlbumPictureActivity extends SudyActivity {

	private ViewPager viewPager;

	/**
	 * The same list instance is handed to MyAdapter, so removals made here change the adapter's
	 * pages too.
	 */
	private List<AlbumPicture> photoList;

	/**
	 * Starts as the photo to open at and is reset to the shown photo before the save screen opens,
	 * so onActivityResult knows which entry to remove.
	 */
	private String currentPhotoId;
	private String albumId;
	
	/**
	 * Stays null when the intent carries no boxId; it is used both as a query filter and for the
	 * manager check.
	 */
	private String boxId;
   
	private MyAdapter myAdapter;
	
	private TextView centerView;

	/**
	 * Page index to open at, set by initImage; it stays 0 when no photo id matches.
	 */
	private int position = 0;

	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		public void onClick(View v) {
			passToSaveActivity();
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_pic_scan);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		albumId = bundle.getString("albumId");
		currentPhotoId = bundle.getString("currentPhotoId");
        if (bundle.getString("boxId") != null) {
			boxId = bundle.getString("boxId");
		}

		try {
			// Passing false to orderBy sorts createTime descending, and the filter needs both
			// albumId and boxId to match.
			photoList = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao().queryBuilder().orderBy("createTime", false).where().eq("albumId", albumId).and().eq("boxId", boxId).query();
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		// initActionBar must run before initImage, because initImage writes to centerView, which
		// initActionBar looks up.
		initActionBar();
		initImage();
		myAdapter = new MyAdapter(photoList);
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(pageListener);
		viewPager.setCurrentItem(position);
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.color.black_bg, backListener);
		builder.centerViewOptions(R.color.black_bg, null);
		builder.centerTextViewOptions("", 0);
		builder.rightViewOptions(R.color.black_bg, rightListener);
		builder.rightImageViewOptions(R.drawable.more2x);
		builder.actionBarBackgroundOptions(R.color.black_bg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
		centerView = (TextView) findViewById(R.id.title_actionbar_base);
	}

	/**
	 * Linear scan over the list; a later duplicate id overrides an earlier one, and no match
	 * leaves position and the title unchanged. For example, a match at index 2 of 5 gives position
	 * 2 and the title "3/5".
	 */
	private void initImage() {
		for (int i = 0; i < photoList.size(); i++) {
			if (currentPhotoId.equals(photoList.get(i).getPhotoId())) {
				position = i;
				centerView.setText((position + 1) + "/" + photoList.size());
			}
		}
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// The first argument is the page at the left edge of the scroll, so during a drag from
			// page 0 to 1 the title keeps showing "1/n" until page 1 fills the screen.
			centerView.setText((arg0 + 1) + "/" + photoList.size());
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 设置menu键
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The event still goes on to super after the save screen is opened.
			passToSaveActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void passToSaveActivity() {
		// Uses the pager's current item, because the position field is not updated on swipes.
		AlbumPicture ph = photoList.get(viewPager.getCurrentItem());
		currentPhotoId = ph.getPhotoId();
		Intent intent = new Intent(getApplicationContext(), DialogSavePicActivity.class);

		GroupPicture gp = ReflectUtil.fromJsonString(ph.getPicContent(), GroupPicture.class);

		// imgUrl is added only when the stored JSON parses and holds a non-empty resId.
		if (gp != null && gp.getPic() != null && gp.getPic().getResId() != null && !gp.getPic().getResId().equals("")) {
			String url = SeuUtil.analyzeFileUrl(gp.getPic().getResId(), ph.getPhotoId());
			intent.putExtra("imgUrl", url);
		}
		
		
		// Deletion is offered only when ClusterUtil reports the user as manager or master of this
		// box.
		if (ClusterUtil.checkClusterManagerOrMaster(this, boxId)){
			intent.putExtra("hasDelete", true);
		} else {
			intent.putExtra("hasDelete", false);
		}

		intent.putExtra("currentPhotoId", currentPhotoId);
		intent.putExtra("albumId", albumId);
		intent.putExtra("boxId", boxId);
		// Request code 5017 is matched in onActivityResult.
		startActivityForResult(intent, 5017);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 5017 && resultCode == Activity.RESULT_OK) {
			// List.remove(Object) uses AlbumPicture.equals to find the entry, so the probe carries
			// only the photo id.
			AlbumPicture pic = new AlbumPicture();
			pic.setPhotoId(currentPhotoId);
			photoList.remove(pic);

			if (photoList.size() > 0) {
				// After a deletion the viewer moves to the first (newest) remaining picture, and
				// initImage recomputes position and the title.
				currentPhotoId = photoList.get(0).getPhotoId(); // 当前photo
				initImage();
				myAdapter.notifyDataSetChanged();
				// Setting the adapter again makes the pager rebuild its pages from the shortened
				// list.
				viewPager.setAdapter(myAdapter); // 重新绑定
			} else {
				finish();
			}
		}
	}

	public class MyAdapter extends PagerAdapter

	{

		private List<AlbumPicture> photoList;

		/**
		 * Shows the album placeholder while loading and on failure, and caches images in memory
		 * and on disk.
		 */
		private DisplayImageOptions options;

		private LayoutInflater inflater;

		public MyAdapter(List<AlbumPicture> photoChatList) {
			this.photoList = photoChatList;
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_album_bg).showImageOnFail(R.drawable.icon_album_bg).cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
			inflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// A Bitmap stored as the page's tag is recycled before the page view is detached.
			if (((View) object).getTag() instanceof Bitmap) {
				((Bitmap) ((View) object).getTag()).recycle();
			}
			((ViewPager) container).removeView((View) object);
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(View container, int position) {
			AlbumPicture ph = photoList.get(position);
			View imageLayout = inflater.inflate(R.layout.item_group_album_picture_scan, null);

			final ZoomImageView imageView = (ZoomImageView) imageLayout.findViewById(R.id.image);
			final TextView textView = (TextView) imageLayout.findViewById(R.id.text);

			ph.showImage(imageView, getApplicationContext(), options, true);

			// A null remark is shown as empty text.
			textView.setText(ph.getRemark() == null ? "" : ph.getRemark());

			((ViewPager) container).addView(imageLayout);
			// The inflated layout is returned as the page key, so the identity check in
			// isViewFromObject matches it.
			return imageLayout;

		}
	}

}

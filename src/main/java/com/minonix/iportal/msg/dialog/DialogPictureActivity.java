/*
 * Shows the photo messages of one person or group chat as a swipeable, zoomable pager that opens
 * at the photo whose chat id arrives in the intent. onCreate loads that Chat from the database,
 * takes the static photo list of the person or cluster dialog, finds the start index with
 * initImage and gives the list to MyAdapter. Each page is decoded from a local file when one
 * exists; otherwise it comes from the message's embedded data or a remote source through the
 * shared ImageLoader. The function button and the menu key both lead to passToSaveActivity, which
 * saves or hands over the page shown now.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.ZoomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

/**
 * 放大查看图片
 */
public class DialogPictureActivity extends SudyActivity {

	private TextView text;
	private ViewPager viewPager;
	private Chat chat;

	/**
	 * The same list instance the dialog screens filled is assigned here, so its order decides page
	 * indexes.
	 */
	private List<Chat> photoChatList;// 保存从个人或者群组聊天中传递过来的图片消息窗口

	/**
	 * Holds the thumbnail most recently decoded by MyAdapter for a photo without a local file;
	 * onDestroy recycles whatever this field holds last.
	 */
	private Bitmap bm;
	private ProgressBar progressBar;

	private ImageView functionBut;

	/**
	 * Index of the opening photo within photoChatList; stays 0 when the chat id is not found
	 * there.
	 */
	private int position = 0; // 当前所在的位置

	private String type = "";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusColor(Color.parseColor("#02000000"));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_scan);
		text = (TextView) findViewById(R.id.text);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		functionBut = (ImageView) findViewById(R.id.function_bt);
		functionBut.setOnClickListener(functionButListener);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must supply both extras; type is later compared with equals, so a null type
		// would throw.
		String chatId = bundle.getString("chatId");
		type = bundle.getString("type");
		try {
			chat = DBHelper.getInstance(getApplicationContext()).getChatDao()
					.queryForId(chatId);
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		// A chat that is missing or failed to load closes the screen before any list or adapter is
		// touched.
		if (chat == null) {
			finish();
		} else {

			// Type "1" selects the person dialog's list; any other value falls back to the cluster
			// chat fragment's list.
			if (type.equals("1")) {
				photoChatList = DialogPersonActivity.photoChatList;// 个人
			} else {
				photoChatList = DialogClusterChatFragment.photoChatList; // 群组
			}

			initImage();

			MyAdapter myAdapter = new MyAdapter(photoChatList);
			viewPager.setAdapter(myAdapter);
			viewPager.setOnPageChangeListener(pageListener);
			// Jumps straight to the start photo found by initImage; other pages are built by the
			// adapter as they are needed.
			viewPager.setCurrentItem(position);
		}
	}

	private View.OnClickListener functionButListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			passToSaveActivity();
		}
	};

	/**
	 * Compares trimmed ids, so stray whitespace does not hide a match; if several entries match,
	 * the last one wins. The counter is written only on a match, e.g. a match at index 2 of 5
	 * shows "3/5".
	 */
	private void initImage() {
		for (int i = 0; i < photoChatList.size(); i++) {
			if (chat.getId().trim().equals(photoChatList.get(i).getId().trim())) {
				position = i;
				text.setText((position + 1) + "/" + photoChatList.size());
			}
		}
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// arg0 is the index of the leftmost visible page while dragging, so the counter
			// follows the swipe instead of waiting for the page to settle.
			text.setText((arg0 + 1) + "/" + photoChatList.size());
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// The shared ImageLoader is resumed here and paused in onPause, so it does not keep
		// loading for a hidden screen.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bm != null)
			bm.recycle();
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_OK to the caller when leaving with back.
		setResult(RESULT_OK);
		finish();
		super.onBackPressed();
	}

	/**
	 * Creates one ZoomImageView per photo message in instantiateItem and detaches it again in
	 * destroyItem.
	 */
	public class MyAdapter extends PagerAdapter {

		/**
		 * Rebuilt in instantiateItem for each remote page, so it carries the placeholder of the
		 * photo being instantiated when displayImage is called.
		 */
		private DisplayImageOptions options;
		private List<Chat> photoChatList;

		public MyAdapter(List<Chat> photoChatList) {
			this.photoChatList = photoChatList;
		}

		@Override
		public int getCount() {
			return photoChatList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// If a page view carries a Bitmap as its tag, that bitmap is recycled before the view
			// is detached.
			if (((View) object).getTag() instanceof Bitmap) {
				((Bitmap) ((View) object).getTag()).recycle();
			}
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			final ZoomImageView imageView = new ZoomImageView(
					getApplicationContext());
			Chat chat = photoChatList.get(position);

			// A downloaded copy at DIALOG_IMAGE_PATH/<chat id>.jpg takes priority over every other
			// source.
			String path = SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId()
					+ ".jpg";
			File file = new File(path);
			if (file.exists()) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// The first pass reads only the dimensions and allocates no pixels.
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, op); // 此时返回bm为空
				int width = op.outWidth;
				int height = op.outHeight;
				// The sample size is the larger of the two per-axis ratios plus one. For example,
				// 3000x4000 on a 1080x1920 display gives max(4000/1920+1, 3000/1080+1) = max(3, 3)
				// = 3. Images that fit the screen keep the default and decode at full size.
				if (height > DeviceInfo.displayHeight
						|| width > DeviceInfo.screenWidth) {
					// 图片的宽高大于屏幕宽高时，进行压缩
					op.inSampleSize = Math.max(height
							/ DeviceInfo.displayHeight + 1, width
							/ DeviceInfo.screenWidth + 1);
				}
				// Must be reset before the second decode, or the decode would again return only
				// bounds and no bitmap.
				op.inJustDecodeBounds = false;

				// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
				Bitmap bm = BitmapFactory.decodeFile(path, op);
				imageView.setImageBitmap(bm);
			} else {
				// Only IM_PHOTO messages without a local file get content here; other types leave
				// the page blank.
				if (chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
					// The placeholder shown while loading or on failure is the app icon
					// background, unless the message carries a non-empty embedded thumbnail.
					if (chat.getChatPhoto().getThumb() == null) {
						options = new DisplayImageOptions.Builder()
								.showImageOnLoading(R.drawable.app_icon_bg)
								.showImageOnFail(R.drawable.app_icon_bg)
								.cacheInMemory(true).cacheOnDisk(true)
								.displayer(new SimpleBitmapDisplayer()).build();
					} else {
						String embed = chat.getChatPhoto().getThumb()
								.getEmbed();
						if (embed != null && !embed.equals("")) {
							try {
								// The thumbnail is resized with a 400 dp target. If decoding or
								// resizing throws anything, including an Error, it is decoded
								// again without resizing.
								bm = ImageUtil.base64ToBitmap(embed, "", "");

								// 缩放缩略图
								bm = ImageUtil
										.resizeImage(
												bm,
												UICommonUtil
														.dp2px(DialogPictureActivity.this,
																400));
							} catch (Throwable e) {
								bm = ImageUtil.base64ToBitmap(embed, "", "");
								SeuLogUtil.error(e);
							}
							BitmapDrawable bd = new BitmapDrawable(bm);
							options = new DisplayImageOptions.Builder()
									.showImageOnLoading(bd)
									.showImageOnFail(bd).cacheInMemory(true)
									.cacheOnDisk(true)
									.displayer(new SimpleBitmapDisplayer())
									.build();
						} else {
							options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.app_icon_bg)
									.showImageOnFail(R.drawable.app_icon_bg)
									.cacheInMemory(true).cacheOnDisk(true)
									.displayer(new SimpleBitmapDisplayer())
									.build();
						}
					}
					// For delivery status 7, 6 or 3, no photo source is used and displayImage gets
					// an empty URI with the options built above.
					if (chat.getDeliverStatus() == 7
							|| chat.getDeliverStatus() == 6
							|| chat.getDeliverStatus() == 3) {
						ImageLoader.getInstance().displayImage("", imageView,
								options, null);
					} else {
						String pic_embed = chat.getChatPhoto().getPic()
								.getEmbed();
						// Source order is the embedded full image, then the src URL, then a URL
						// derived from resId; only the last path drives the progress bar.
						if (pic_embed != null && !pic_embed.equals("")) {
							imageView.setImageBitmap(ImageUtil.base64ToBitmap(
									pic_embed, "", ""));
						} else {
							String pic_original = chat.getChatPhoto().getPic()
									.getSrc();
							if (pic_original != null
									&& !pic_original.equals("")) {
								ImageLoader.getInstance().displayImage(
										pic_original, imageView, options, null);
							} else {
								String resId = chat.getChatPhoto().getPic()
										.getResId();
								if (resId != null && !resId.equals("")) {
									String imageUrl = SeuUtil
											.analyzeFileUrl(resId,
													chat.getId());

									ImageLoader.getInstance().displayImage(
											imageUrl, imageView, options,
											new ImageLoadingListener() {
												// The activity has a single progress bar: it is
												// shown when this load starts and hidden when it
												// fails, completes or is cancelled.
												@Override
												public void onLoadingStarted(
														String arg0, View view) {
													progressBar
															.setVisibility(View.VISIBLE);
												}

												@Override
												public void onLoadingFailed(
														String arg0, View view,
														FailReason arg2) {
													progressBar
															.setVisibility(View.GONE);
												}

												@Override
												public void onLoadingComplete(
														String arg0,
														View view,
														Bitmap arg2) {
													progressBar
															.setVisibility(View.GONE);
												}

												@Override
												public void onLoadingCancelled(
														String arg0, View view) {
													progressBar
															.setVisibility(View.GONE);
												}
											});
								}
							}
						}
					}
				}
			}
			((ViewPager) container).addView(imageView);

			return imageView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key runs the same save path as the function button, and the event is still
		// passed on to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			passToSaveActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 进入保存图片页面
	 */
	private void passToSaveActivity() {
		// Acts on the page showing now, not on the photo the screen was opened with.
		Chat chat = photoChatList.get(viewPager.getCurrentItem());

		Intent intent = new Intent(getApplicationContext(),
				DialogSavePicActivity.class);

		// Without a chat, photo or picture, nothing is saved or started.
		if (chat == null || chat.getChatPhoto() == null
				|| chat.getChatPhoto().getPic() == null) {
			return;
		}

		// With embedded data the picture is written here directly and no save screen opens;
		// otherwise a URL is passed to DialogSavePicActivity.
		String embed = chat.getChatPhoto().getPic().getEmbed();
		if (embed != null && !embed.equals("")) {
			String type = "jpg";
			// The file name is a random long, e.g. DIALOG_OTHER_APK_PATH/123456789.jpg, so saving
			// one photo twice gives two separate files.
			String saveFilePath = SettingManager.DIALOG_OTHER_APK_PATH + "/"
					+ RandomUtils.nextLong() + "." + type;
			File file = new File(saveFilePath);
			// mkdir creates only the last directory level.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdir();
			}

			try {
				Bitmap bitmap = ImageUtil.base64ToBitmap(embed, "", "");
				FileOutputStream out = new FileOutputStream(file);
				// Written as JPEG at quality 90 whatever the source format was.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
				toast("图片已成功保存至：" + saveFilePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			} catch (IOException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		} else {
			String src = chat.getChatPhoto().getPic().getSrc();
			if (src != null && !src.equals("")) { // 原图
				intent.putExtra("imgUrl", src);
			} else {
				String resId = chat.getChatPhoto().getPic().getResId();
				if (resId != null && !resId.equals("")) {
					String imageUrl = SeuUtil.analyzeFileUrl(resId,
							chat.getId());
					intent.putExtra("imgUrl", imageUrl);
				}
			}
			// chatId is always passed; imgUrl is left out when neither src nor resId is set.
			intent.putExtra("chatId", chat.getId());
			startActivity(intent);
		}
	}
}

/*
 * Lists the pictures of one group album that are still waiting to upload or have failed, as stored
 * in the local database, and lets the user cancel or retry them. onCreate reads the box and album
 * ids from the intent, wires the list and its tap handlers, and then calls initData, which loads
 * into the shared data list every AlbumPicture row for the album whose state is not 0. The inner
 * adapter draws that list. Tapping a failed row (state 3) goes through uploadToServer, which
 * checks the network, and then uploadPics. While the activity is resumed, it listens on the event
 * bus so that progress and network events can update rows.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.NetWorkEvent;
import com.minonix.iportal.events.ProgressEvent;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DialogClusterAlbumUploadListActivity extends SudyActivity {
	private String boxId;
	private String albumId;
	private long ownerId;
	private GroupAlbum album;
	private XListView listView;
	private GroupAlbumUploadListAdapter adapter;
	/**
	 * The adapter holds this same list object, so each change here must be followed by
	 * notifyDataSetChanged for the list to redraw.
	 */
	private List<AlbumPicture> data = new ArrayList<AlbumPicture>();
	/**
	 * Assigned in initData, which runs at the end of onCreate, so it is set before any row can be
	 * long-pressed.
	 */
	private Dao<AlbumPicture, String> picDao;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_group_album_list);
		
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		albumId = intent.getStringExtra("albumId");
		ownerId = SeuMobileUtil.getLoginUserId(this);
		
		listView = (XListView) findViewById(R.id.group_album_listview);
		adapter = new GroupAlbumUploadListAdapter(getApplicationContext(), data);
		listView.setAdapter(adapter);
		
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg2) {
				// list positions are offset by one for the header view
				final AlbumPicture pic = data.get(position-1);
				AlertDialog dialog = new AlertDialog.Builder(DialogClusterAlbumUploadListActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("确定取消本次上传");
				
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The row is deleted from the database first, then removed from the
							// in-memory list using the position captured when the long press
							// happened. Last, the running task keyed by the photo id is stopped.
							picDao.delete(pic);
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						data.remove(position-1);
						adapter.notifyDataSetChanged();
						
						FileDownMngr.getInstance().stopTask(pic.getPhotoId());
					}
				});
				
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return true;
			}
			});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				
				final AlbumPicture pic = data.get(position-1);
				// state 3: upload failed, retry on tap
				if(pic.getState()==3){
					uploadToServer(pic);
				}
			}
		});
		initActionBar();
		initData();
	}

	/**
	 * Parses the stored JSON into a GroupPicture and goes on only if it has a non-empty local
	 * path. The file size is turned into a KB string for the network check. Only checkDone
	 * continues to uploadPics; checkFail does nothing, so the row stays in its failed state.
	 */
	private void uploadToServer(final AlbumPicture pic) {
		File file = null; 
		GroupPicture temp = ReflectUtil.fromJsonString(pic.getPicContent(),GroupPicture.class);
		if(temp!=null&&temp.getPic()!=null&&temp.getPic().getPath()!=null&&temp.getPic().getPath().length()>0){
			file = new File(temp.getPic().getPath());
		}
		if (file!=null){
			long sizeTemp = file.length();
			final String size = SeuUtil.changeBtoKb(sizeTemp);
			SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {
				
				@Override
				public void checkFail() {
				}
				
				@Override
				public void checkDone() {
					uploadPics(pic);
				}
			}, size);
		}
	}

	/**
	 * If the existence check returns an empty picture resource id, the list is just reloaded from
	 * the database. Otherwise both resource ids are written into the picture, and its JSON is
	 * saved back to the row before the album upload starts. That upload's callback is empty, so in
	 * this class rows change only through the bus handlers below.
	 */
	private void uploadPics(final AlbumPicture pic) {
		SeuMobileUtil.checkFileExist(pic, new SeuMobileUtil.UploadFileListener() {
			
			@Override
			public void uploadDone(String pictureResId, String thumbPictureResId) {
				if(pictureResId.equals("")){
					initData();
				}else{
					pic.getPicture().getPic().setResId(pictureResId);
					pic.getPicture().getThumb().setResId(thumbPictureResId);
					pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
					try {
						picDao.createOrUpdate(pic);
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					SeuMobileUtil.uploadAlbumPicture(pic, new SeuMobileUtil.UploadFileListener() {
						
						@Override
						public void uploadDone(String pictureResId,
								String thumbPictureResId) {
						}
					});
				}
			}
		});
	}

	/**
	 * Puts the two extras that onCreate reads back. The owner id is not passed in; it comes from
	 * the logged-in user.
	 */
	public static void startActivity(Context ctx,String boxId,String albumId){
		Intent intent = new Intent(ctx, DialogClusterAlbumUploadListActivity.class);
		intent.putExtra("boxId", boxId);
		intent.putExtra("albumId", albumId);
		ctx.startActivity(intent);
	}
	
	/**
	 * Clears the list first so that repeated calls, such as after a failed existence check, do not
	 * duplicate rows. It also sets album, whose subject getView shows in every row. If a
	 * SQLException is thrown, the list is left empty.
	 */
	private void initData(){
		data.clear();
		try {
			picDao = DBHelper.getInstance(this).getAlbumPictureDao();
			album = 
				DBHelper.getInstance(this).getGroupAlbumDao().queryForId(albumId);
			List<AlbumPicture> rs = DBHelper.getInstance(this).getAlbumPictureDao().queryBuilder().
					where().ne("state", 0).and().eq("albumId", albumId).query();
			data.addAll(rs);
			adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	/**
	 * Builds the action bar with a back arrow wired to backListener, which finishes the activity.
	 */
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("正在上传", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView actionBar = new SeuActionBarView(this,null);
		actionBar.init(builder);
		Drawable abbg = this.getResources().getDrawable(R.drawable.actionbar_bg_app);
		CommonActionBar.getInstance().setActionBar(this, actionBar,abbg);
	}
	private View.OnClickListener backListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	class GroupAlbumUploadListAdapter extends BaseAdapter{

		private Context context;
		private LayoutInflater mInflater; 
		/**
		 * Replaced in the constructor by the activity's list, so both classes see the same items.
		 */
		private List<AlbumPicture> data = new ArrayList<AlbumPicture>();
		private DisplayImageOptions options;

		public GroupAlbumUploadListAdapter(Context context,List<AlbumPicture> data) {
			this.data = data;
			this.context = context;
			mInflater = LayoutInflater.from(context); 
			// The album placeholder is shown while a thumbnail loads and when it fails to load.
			// Images are cached in memory and on disk.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_album_bg) 
			.showImageOnFail(R.drawable.icon_album_bg) 
			.cacheInMemory(true)
			.cacheOnDisk(true) 
			.displayer(new SimpleBitmapDisplayer())
			.build();
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final AlbumPicture pic = data.get(position);
			ViewHolder holder = null;
			// Recycles rows: a new view is inflated only when none is passed in. Its holder is
			// stored in the view's tag further down, and recycled views get the holder back from
			// that tag.
			if (v==null){
				holder=new ViewHolder();  
	            v = mInflater.inflate(R.layout.item_dialog_group_album_upload_list, null); 

	            holder.iconView = (ImageView) v.findViewById(R.id.item_group_album_upload_icon);
	            holder.nameView = (TextView) v.findViewById(R.id.item_group_album_upload_name);
	            holder.tipView = (TextView) v.findViewById(R.id.item_group_album_upload_tip);
	            holder.progressBar = (ProgressBar) v.findViewById(R.id.item_group_album_upload_progress);

			}else{
				holder=(ViewHolder)v.getTag();  
			}
			
			pic.showImage(holder.iconView, context, options);
			
			holder.nameView.setText("上传照片到《"+album.getSubject()+"》");
			// State 3 shows the red retry text. Any other state shows the queued text. Progress
			// events later replace this text with a percentage.
			if(pic.getState()==3){
				holder.tipView.setText("重试");
				holder.tipView.setTextColor(context.getResources().getColor(R.color.red_tip));
			}else{
				holder.tipView.setText("排队中");
				holder.tipView.setTextColor(context.getResources().getColor(R.color.dialog_text_bg));
			}
			// tags let progress events find this row's views
			holder.tipView.setTag("TIP_"+pic.getPhotoId());
			// The bar is tagged with the bare photo id and the tip with the TIP_ prefix, so the
			// two findViewWithTag lookups in acceptProgressEvent cannot match each other's view.
			holder.progressBar.setTag(pic.getPhotoId());
			v.setTag(holder);
		  	return v;
		}
		
		class ViewHolder {
	        ImageView iconView;
	        TextView nameView;
	        TextView tipView;
	        ProgressBar progressBar;
	    }
	}
	
	

	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		// Registering in onResume and unregistering in onPause means bus events reach these
		// handlers only while the screen is in front. Image loading is paused along the same
		// lines.
		BusProvider.getInstance().register(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/**
	 * Only events with state 0 are handled. The percentage comes from SettingManager.FILE_PROCESS
	 * and defaults to 100 when the id is absent. For example, a stored value of 42 sets the bar to
	 * 42 and the tip to "42%". Rows that are not on screen are not found, so their update is
	 * skipped; getView resets the tip text when such a row is drawn again.
	 */
	@Subscribe public void acceptProgressEvent(ProgressEvent event){
		if(event.state==0){
			String id = event.id;
			int p = 100;
			if(SettingManager.FILE_PROCESS.containsKey(id)){
				p = SettingManager.FILE_PROCESS.get(id);
			}
			ProgressBar progressBar = (ProgressBar) listView.findViewWithTag(id);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(p);
			}
			TextView tipView = (TextView)listView.findViewWithTag("TIP_"+id);
			if(tipView!=null){
				tipView.setText(p+"%");
			}
		}

	}
	@Subscribe public void acceptNetWorkEvent(NetWorkEvent event){
		// On success, the row is removed with List.remove using a probe object that carries only
		// the photo id. Which entry matches depends on AlbumPicture's equals.
		if(event.obj.toString().equals("upload_success")){
			Log.e("acceptNetWorkEvent", "上传成功了一个");
			AlbumPicture pic = new AlbumPicture();
			pic.setPhotoId(event.id);
			data.remove(pic);
			adapter.notifyDataSetChanged();
		}else if(event.obj.toString().equals("upload_failure")){
			Log.e("acceptNetWorkEvent", "上传失败了一个");
			// On failure, every entry with the photo id is set to state 3 in memory only; nothing
			// is written to the database here. This is enough for the tap handler to allow a retry
			// and for getView to show the retry text.
			for(AlbumPicture pic:data){
				if(pic.getPhotoId().equals(event.id)){
					pic.setState(3);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
}

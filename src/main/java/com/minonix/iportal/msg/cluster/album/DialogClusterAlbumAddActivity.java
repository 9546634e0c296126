/*
 * Creates a new group album or edits or deletes an existing one, depending on the albumId extra.
 * onCreate reads the extras and loads any existing album from the local GroupAlbum table. The
 * action bar's right button checks the name, then either saves at once, keeping the current cover,
 * or, if a new cover image was picked, runs network, quota and upload checks through nested
 * callbacks before building the album. Save and delete requests go through SeuMobileUtil, and
 * their results come back as NetWorkEvents on the bus. receiveEvent writes each result to the
 * local database and then closes the screen.
 */
package com.minonix.iportal.msg.cluster.album;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.NetWorkEvent;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.sql.SQLException;

public class DialogClusterAlbumAddActivity extends SudyActivity{

	private LinearLayout iconLayout;
	private ImageView iconView;
	private EditText nameView;
	private TextView deleteView;
	
	private String boxId;
	private long ownerId;
	private String albumId;
	/**
	 * Path of the cover picked in the picker; it stays null until onActivityResult sets it, and a
	 * null or empty value tells rightListener to save without uploading.
	 */
	private String filePath;
	/**
	 * Stays null when creating a new album or when no local row matches albumId; the delete and
	 * save paths rely on this to tell edit from create.
	 */
	private GroupAlbum album;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_group_album_add);
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		albumId = intent.getStringExtra("albumId");
		ownerId = SeuMobileUtil.getLoginUserId(this);
		
		iconLayout = (LinearLayout) findViewById(R.id.dialog_group_album_cover_layout);
		iconView = (ImageView) findViewById(R.id.dialog_group_album_cover);
		nameView = (EditText) findViewById(R.id.dialog_group_album_name);
		deleteView = (TextView)findViewById(R.id.dialog_group_album_delete);
		initActionBar();

		iconLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 1000 must match the check in onActivityResult, or the picked cover
				// path is ignored.
				startActivityForResult(new Intent(
						DialogClusterAlbumAddActivity.this,
						SelectArticlePicWindow.class), 1000);
			}
		});
		deleteView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertDialog dialog = new AlertDialog.Builder(DialogClusterAlbumAddActivity.this).create();
		        dialog.setTitle("提示");
		        dialog.setMessage("确定删除本相册,并清空里面的所有照片");
		        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Only sends the delete request; the local row is removed later in
						// receiveEvent, when a "success" event arrives.
						SeuMobileUtil.deleteAlbum(album);
					}
				});
		        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();;
					}
				});
		        dialog.show();
			}
		});
		
		try{
	 		// A non-empty id is looked up even when it is "0"; no row with that id leaves album
	 		// null, so the screen acts as a create form.
	 		if(albumId.length()>0){
	 			album = DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao().queryForId(albumId);
	 			if(album!=null){
	 				nameView.setText(album.getSubject());
	 				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.icon_album_bg)
						.showImageOnFail(R.drawable.icon_album_bg).cacheInMemory(true)
						.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
						.build();
	 				// The loading and failure placeholders both use the album background, so a
	 				// missing cover still shows a default image.
	 				album.showImage(iconView, getApplicationContext(), options);
	 			}
	 		}
		}catch(SQLException e){
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		// album id "0" means a new album is being created
		if(albumId.equals("0")){
			builder.centerTextViewOptions("新建相册", 0);
			builder.rightTextViewOptions("确定", 0);
			deleteView.setVisibility(View.GONE);
		}
		else{
			builder.centerTextViewOptions("编辑相册", 0);
			builder.rightTextViewOptions("保存", 0);
			deleteView.setVisibility(View.VISIBLE);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			final String content = nameView.getText().toString();
			// Length is counted in UTF-16 chars, so a 31-char name is rejected, while a name of
			// only spaces passes both checks.
			if(content.length()>30){
				toast("相册名称不能超过30个字");
				return;
			}
			if(content.length()==0){
				toast("相册名称不能为空");
				return;
			}
			if(filePath==null || filePath.length()==0){
				GroupAlbum tempAlbum = new GroupAlbum();
				tempAlbum.setBoxId(boxId);
				tempAlbum.setSubject(content);
				tempAlbum.setCreaterId(ownerId+"");
				tempAlbum.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
				AlbumPicture coverPicture = new AlbumPicture();
				if(album!=null){
					// When editing without a new cover, the stored cover JSON is parsed back into
					// the cover object, and picContent and count are copied, so the album keeps
					// its current cover and picture count.
					AlbumPicture picture = ReflectUtil.fromJsonString(album.getPicContent(), AlbumPicture.class);
					coverPicture = picture;
					tempAlbum.setAlbumId(albumId);
					tempAlbum.setCreateTime(album.getCreateTime());
					tempAlbum.setPicContent(album.getPicContent());
					tempAlbum.setCount(album.getCount());
				}
				else{
					// New albums get the current epoch milliseconds as a string for their create
					// time.
					tempAlbum.setCreateTime(System.currentTimeMillis()+"");
				}
				tempAlbum.setCoverPicture(coverPicture);
				SeuMobileUtil.createAlbum(tempAlbum);
			}
			else{
				if(filePath.endsWith("gif")){
					toast("相册封面不支持GIF格式");
					return;
				}
				uploadToServer(content);
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the result code and the request code must match; a cancelled picker leaves any
		// earlier filePath in place.
		if (resultCode == RESULT_OK && requestCode == 1000) {
			if (data != null) {
				if (data.getStringExtra("realUrl") != null) {
					filePath = data.getStringExtra("realUrl");
					ImageLoader.getInstance().displayImage("file://" + filePath, iconView);
				}
			}
		}
	}
	private void uploadToServer(final String content){
		final File file = new File(filePath);
		long size = file.length();
		// The file size is turned into a display string for checkNet; the upload starts only from
		// checkDone, and the empty checkFail simply ends the flow.
		String sizeString = SeuUtil.changeBtoKb(size);

		SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {

			@Override
			public void checkFail() {
			}

			@Override
			public void checkDone() {
				uploadMethod(content);
			}
		}, sizeString);
	}
	private void uploadMethod(final String content){
		final File file = new File(filePath);
		// This writes shared static state with a "b:" prefix before the quota check and the upload
		// start, so it has to happen first.
		SeuMobileUtil.boxId = "b:"+boxId;
		SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
			
			@Override
			public void checkFail() {
			}
			
			@Override
			public void checkDone() {
				// The chain runs checkNet, then checkLimitAndSpace, then checkFileExist; the album
				// is built only when the last callback returns resource and thumbnail ids.
				SeuMobileUtil.checkFileExist("", file, new SeuMobileUtil.UploadFileListener() {
					
					@Override
					public void uploadDone(String resId, String thumbId) {
						GroupAlbum tempAlbum = new GroupAlbum();
						tempAlbum.setBoxId(boxId);
						tempAlbum.setSubject(content);
						tempAlbum.setCreaterId(ownerId+"");
						tempAlbum.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
						tempAlbum.setCreateTime(System.currentTimeMillis()+"");
						// The new cover wraps a GroupPicture whose picture and thumbnail both use
						// the returned ids with format "jpg", and it is stored both as an object
						// and as JSON in picContent.
						AlbumPicture coverPicture = new AlbumPicture();
						GroupPicture picture = new GroupPicture();
						ChatPic pic =new ChatPic();
						pic.setFormat("jpg");
						pic.setResId(resId);
						picture.setPic(pic);
						ChatThumb thumb = new ChatThumb();
						thumb.setFormat("jpg");
						thumb.setResId(thumbId);
						picture.setThumb(thumb);
						coverPicture.setPicture(picture);
						tempAlbum.setCoverPicture(coverPicture);
						tempAlbum.setPicContent(ReflectUtil.toJsonString(coverPicture));
						// Editing keeps the original id and create time and adds one to the count,
						// so 5 pictures become 6; a new album starts at 1.
						if(album!=null){
							tempAlbum.setAlbumId(albumId);
							tempAlbum.setCreateTime(album.getCreateTime());
							tempAlbum.setCount(album.getCount()+1);
						}
						else{
							tempAlbum.setCreateTime(System.currentTimeMillis()+"");
							tempAlbum.setCount(1);
						}
						SeuMobileUtil.createAlbum(tempAlbum);
					}
				});
			}
		});
	
	}
	@Subscribe
	public void receiveEvent(NetWorkEvent event){
		// A GroupAlbum payload means a save succeeded. It is written with createOrUpdate, so the
		// same call inserts new albums and replaces edited ones.
		if(event.obj instanceof GroupAlbum){
			try {
				DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao().createOrUpdate((GroupAlbum) event.obj);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// The toast, the RESULT_OK result and finish still run if the database write throws,
			// since the catch only logs the error.
			toast("保存成功");
			setResult(RESULT_OK);
			finish();
		}
		else if(event.obj.toString().equals("success")){
			try {
				DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao().deleteById(albumId);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			toast("删除成功");
			Intent intent = new Intent(DialogClusterAlbumAddActivity.this, DialogClusterAlbumListActivity.class);
			// CLEAR_TOP with SINGLE_TOP returns to an existing album list instance if one is in
			// the stack and drops the screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// Events are delivered only while registered; anything posted on the bus while this screen
		// is paused never reaches receiveEvent.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		// Unregistering here pairs with the register call in onResume, so the bus never holds this
		// activity across a pause.
		BusProvider.getInstance().unregister(this);
	}
	
}

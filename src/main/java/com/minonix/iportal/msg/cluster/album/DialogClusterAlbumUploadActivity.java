/*
 * Lets the user choose up to 20 local images and a remark, then saves them as AlbumPicture rows of
 * a group album and uploads them one at a time. The grid's dataList is the same list the adapter
 * draws, and it ends with the marker cell until the 20-entry cap pushes it out. Tapping the marker
 * opens the picker, and onActivityResult rebuilds dataList from what comes back. The upload button
 * turns each picked entry into an AlbumPicture in data. uploadToServer then runs a size-based
 * network check, insertDB saves the rows and raises the album count, and uploadPics walks data
 * through index using chained callbacks.
 */
package com.minonix.iportal.msg.cluster.album;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.publisharticle.PublishArticleCreatePhoto;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollGridView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

public class DialogClusterAlbumUploadActivity extends SudyActivity{
	private String boxId;
	private String albumId;
	private GroupAlbum album;
	/**
	 * Pictures built when the upload button is pressed; uploadPics reads them in order by the
	 * index field.
	 */
	private List<AlbumPicture> data = new ArrayList<AlbumPicture>();
	private SimpleScrollGridView gridView;
	private DialogClusterAlbumUploadAdapter mAdapter;
    private DisplayImageOptions options;
    /**
     * Passed by reference to the adapter, so any change here shows in the grid after
     * notifyDataSetChanged.
     */
    private List<PublishArticleCreatePhoto> dataList = new ArrayList<PublishArticleCreatePhoto>();
    private EditText remarkView;
	private TextView nameView;
    private Dao<AlbumPicture,String> picDao;
    private long ownerId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_group_album_upload);
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		albumId = intent.getStringExtra("albumId");
		ownerId = SeuMobileUtil.getLoginUserId(this);
        gridView = (SimpleScrollGridView) findViewById(R.id.dialog_group_album_upload_photos);
		remarkView = (EditText) findViewById(R.id.dialog_group_album_upload_remark);
		nameView = (TextView) findViewById(R.id.dialog_group_album_upload_name);
		LinearLayout nameLayout = (LinearLayout) findViewById(R.id.dialog_group_album_upload_name_layout);
		// Views are looked up first because initView writes the album subject into nameView.
		initActionBar();
		initView();
		initPlus();
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.icon_album_bg)
		.showImageOnFail(R.drawable.icon_album_bg)
		.displayer(new SimpleBitmapDisplayer())
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		// The adapter gets this same list object, not a copy made here.
		mAdapter = new DialogClusterAlbumUploadAdapter(this, dataList, options);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				String currentRes = ((PublishArticleCreatePhoto)dataList.get(position)).getThumbUrl();
				// The marker cell cannot be removed; returning true consumes the long press for
				// every cell, including the marker.
				if(!currentRes.equals("2130838024")){
					AlertDialog alertDialog = new AlertDialog.Builder(DialogClusterAlbumUploadActivity.this).create();
					alertDialog.setTitle("提示");
					alertDialog.setMessage("您确定要移除该图片吗？");
					// Both buttons share one listener type; its onClick tells them apart by the
					// which argument.
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterfaceOnClickListener(position));
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterfaceOnClickListener(position));
					alertDialog.show();
				}
				return true;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only a tap on the last cell does anything, and only when that cell is the
				// marker.
				if (position == dataList.size() - 1) {
					if (dataList.get(position).getThumbUrl().equals("2130838024")) {
						// The current picks, without the marker, are sent to the picker so it can
						// show them as already chosen.
						ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();
						for (PublishArticleCreatePhoto pc : dataList) {
							if (!pc.getThumbUrl().equals("2130838024")) {
								ImageFile file = new ImageFile(pc.getOriUrl());
								file.setThumbPath(pc.getThumbUrl());
								selectImages.add(file);
							}
						}
						Intent intent = new Intent(DialogClusterAlbumUploadActivity.this, SelectArticlePicWindow.class);
						intent.putExtra("limitCount", 20);
						intent.putExtra("selectImages", selectImages);
						// Request code 1000 is handled in onActivityResult, which replaces
						// dataList with the returned selection.
						startActivityForResult(intent, 1000);
					}
				}
			}
		});
		nameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterAlbumUploadActivity.this,DialogClusterAlbumListActivity.class);
				intent.putExtra("type", "1");
				intent.putExtra("boxId", boxId);
				// Request code 5015 comes back with an albumId that switches the target album.
				startActivityForResult(intent, 5015);
			}
		});
	}

	private void initView() {
		try {
			picDao = DBHelper.getInstance(this).getAlbumPictureDao();
			album = DBHelper.getInstance(this).getGroupAlbumDao().queryForId(albumId);
			nameView.setText(album.getSubject());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	// The trailing "add picture" cell is marked by its drawable id as thumb url
	private void initPlus() {
		if (null != dataList) {
			PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
			btp.setThumbUrl("2130838024");
			dataList.add(btp);
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("上传照片", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("上传", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView actionView = new SeuActionBarView(this, null);
		actionView.init(builder);
		CommonActionBar barInstance = CommonActionBar.getInstance();
		barInstance.setActionBar(this, actionView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String remark = remarkView.getText().toString();
			// String.length counts UTF-16 units, so the 60 limit applies to chars, not bytes.
			if (remark.length() <= 60) {
				// Cleared first so pressing upload again does not add the same pictures twice.
				data.clear();
				for (int i = 0; i < dataList.size(); i++) {
					PublishArticleCreatePhoto pacp = dataList.get(i);
					// The marker cell has no realUrl and is skipped; for picked entries realUrl
					// holds the thumbnail path set in onActivityResult.
					if (!TextUtils.isEmpty(pacp.getRealUrl())) {
						File file = new File(pacp.getRealUrl());
						AlbumPicture pic = createPicture(file);
						data.add(pic);
					}
				}
				uploadToServer();
			} else {
				toast("相册图片描述不能超过60个字");
			}
		}
	};
	
	private void uploadToServer(){
		// Stored on a static field of SeuMobileUtil with a "b:" prefix before any upload call
		// runs.
		SeuMobileUtil.boxId = "b:"+boxId;
		// Adds up the bytes of each picture's stored path; File.length gives 0 for a path that
		// does not exist.
		long length = 0;
		for(AlbumPicture pic :data){
			GroupPicture pc = ReflectUtil.fromJsonString(pic.getPicContent(),GroupPicture.class);
			if(pc != null && pc.getPic()!= null && pc.getPic().getPath()!= null && pc.getPic().getPath().length()>0){
				File file = new File(pc.getPic().getPath());
				length = length + file.length();
			}
		}
		String size = SeuUtil.changeBtoKb(length);
		SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener(){
			@Override
			public void checkDone() {
				try {
					// A failed insert is only logged; uploading and finishing still go ahead.
					insertDB(data);
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				uploadPics();
				// The activity finishes right after the first upload starts, and later callbacks
				// still use this instance's fields.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void checkFail() {
				
			}
		}, size);
	}
	
	/**
	 * Position in data of the picture being uploaded; it moves forward only by skips and
	 * callbacks.
	 */
	private int index = 0;
	private void uploadPics(){
		if(index < data.size()){
			final AlbumPicture pic = data.get(index);
			try {
				// A picture whose row is no longer in the table is skipped by recursing with the
				// next index.
				AlbumPicture tempPic = picDao.queryForId(pic.getPhotoId());
				if(tempPic == null){
					index ++;
					uploadPics();
					return;
				}
				// Marks the row as in progress (1), replacing the 2 set in createPicture, before
				// the network call.
				pic.setState(1);
				picDao.createOrUpdate(pic);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			SeuMobileUtil.checkFileExist(pic,new SeuMobileUtil.UploadFileListener() {
				@Override
				public void uploadDone(String resId, String thumbId) {
					// An empty resId from the file check means this picture is skipped and the
					// chain moves on.
					if(resId.equals("")){
						index ++;
						uploadPics();
					}else{
						// The returned ids are written into the picture and thumb objects, then
						// re-serialised so picContent matches the object.
						pic.getPicture().getPic().setResId(resId);
						pic.getPicture().getThumb().setResId(thumbId);
						pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
						try {
							picDao.createOrUpdate(pic);
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						// The next picture starts only from this callback, so uploads run one at a
						// time and the chain advances whatever the result.
						SeuMobileUtil.uploadAlbumPicture(pic, new SeuMobileUtil.UploadFileListener() {
							@Override
							public void uploadDone(String resId, String thumbId) {
								index ++;
								uploadPics();
							}
						});
					}
					
				}
			});
		}
	}
	
	private AlbumPicture createPicture(File file){
		AlbumPicture pic = new AlbumPicture();
		pic.setAlbumId(albumId);
		pic.setBoxId(boxId);
		pic.setCreaterId(ownerId+"");
		// RandomUtils.nextLong can be negative, so the id string may start with "-".
		pic.setPhotoId(RandomUtils.nextLong()+"");
		pic.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
		pic.setCreateTime(System.currentTimeMillis()+"");
		GroupPicture picture = new GroupPicture();
		ChatPic chatPic = new ChatPic();
		chatPic.setFormat("jpg");
		// Both resIds stay empty until uploadPics fills them; the thumb gets no path.
		chatPic.setResId("");
		chatPic.setPath(file.getAbsolutePath());
		picture.setPic(chatPic);
		ChatThumb chatThumb = new ChatThumb();
		chatThumb.setFormat("jpg");
		chatThumb.setResId("");
		picture.setThumb(chatThumb);
		pic.setPicture(picture);
		pic.setIsCover(0);
		pic.setRemark(remarkView.getText().toString());
		pic.setState(2);
		pic.setSubCreateTime(DateUtil.getSubTime(System.currentTimeMillis()));
		// This JSON is what uploadToServer parses back to find the file path for the size total.
		pic.setPicContent(ReflectUtil.toJsonString(picture));
		return pic;
	}
	/**
	 * createOrUpdate writes each row by its id; the album count then rises by the list size, by
	 * zero for an empty list.
	 */
	private void insertDB(List<AlbumPicture> pics) throws Exception{
		for(AlbumPicture pic :pics){
			picDao.createOrUpdate(pic);
		}
		album.setCount(album.getCount()+pics.size());
		DBHelper.getInstance(this).getGroupAlbumDao().update(album);
	}
	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		// The bus is registered in onResume and unregistered in onPause, so events arrive only
		// while the activity is in the foreground.
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				if (null != data) {
					ArrayList<ImageFile> selectImages = (ArrayList<ImageFile>) data.getExtras().get("selectImages");
					if (null != selectImages && selectImages.size() > 0) {
						// The list is rebuilt rather than appended to, because the picker returns
						// the full selection, including earlier picks.
						dataList.clear();
						initPlus();
						for (ImageFile file : selectImages) {
							PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
							pacp.setThumbUrl(file.getThumbPath());
							pacp.setRealUrl(file.getThumbPath());
							pacp.setOriUrl(file.getPath());
							// Each image goes in just before the last cell. Example: from
							// [marker], 20 additions give 21 entries, and the cap then drops the
							// marker, leaving 20 images.
							dataList.add(dataList.size() - 1, pacp);
							if (dataList.size() > 20) {
								dataList.remove(dataList.size() - 1);
							}
						}
					} else {
						// With no selectImages list, a single image comes from the thumbUrl and
						// oriUrl extras and is added the same way.
						String thumbUrl = data.getStringExtra("thumbUrl");
						String oriUrl = data.getStringExtra("oriUrl");
						PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
						pacp.setThumbUrl(thumbUrl);
						pacp.setRealUrl(thumbUrl);
						pacp.setOriUrl(oriUrl);
						dataList.add(dataList.size() - 1, pacp);
						if (dataList.size() > 20) {
							dataList.remove(dataList.size() - 1);
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			}else if(requestCode == 5015){
				// A returned albumId replaces the target, and initView reloads the album and its
				// name.
				if(data.getStringExtra("albumId")!= null){
					albumId = data.getStringExtra("albumId");
					initView();
				}
			}
		}
	}
	private class DialogInterfaceOnClickListener  implements DialogInterface.OnClickListener {

		int position;
		
		
		public DialogInterfaceOnClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// -1 is the value of DialogInterface.BUTTON_POSITIVE, so only "确定" removes the
			// picture.
			if(which == -1){
				dataList.remove(position);
				// Adds the marker back if the cap had removed it. Example: 20 images, remove one,
				// 19 left, marker appended, 20 cells.
				if (!dataList.get(dataList.size() - 1).getThumbUrl().equals("2130838024")) {
					PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
					btp.setThumbUrl("2130838024");
					dataList.add(btp);
				}
				mAdapter.notifyDataSetChanged();
			}else{
				dialog.dismiss();
			}
		}
	}
}

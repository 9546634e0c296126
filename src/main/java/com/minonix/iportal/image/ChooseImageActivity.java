/*
 * Lets the user pick up to a limit of local JPEG/PNG images, browse them by folder, and hand back
 * the chosen ones with compressed JPEG copies. onCreate reads the limit and any earlier selection
 * from the Intent, then loadAllImages queries MediaStore on a worker thread to fill the grid,
 * sends message 1 to the handler to refresh it, and calls getImages. getImages builds one
 * ImageFloder per parent directory, then initFloderPop builds the folder popup on the UI thread
 * with an "all images" entry first. Grid taps toggle entries in the static selectImages list, and
 * the send button runs processImages, which finishes the activity with that list as its result.
 */
package com.minonix.iportal.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseImageActivity extends SudyActivity{

	/**
	 * Current selection, static and so shared by every instance; onCreate replaces it with the
	 * Intent's list or a new empty one, and processImages puts it into the result Intent.
	 */
	public static ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();
	/**
	 * Every image found by loadAllImages, kept so the grid can be restored when the "all images"
	 * folder is chosen again.
	 */
	private List<ImageFile> totalImages = new ArrayList<ImageFile>();			//所有图片
	/**
	 * Backing list of the grid adapter; it is only changed in place (clear/addAll), so the adapter
	 * keeps seeing the same list object.
	 */
	private List<ImageFile> images = new ArrayList<ImageFile>();
	private GridView gridview;
	private ChooseImageAdapter adapter;
	private FloderAdapter floderAdapter;
	private TextView selectFloder;
	private TextView sendImage;
	private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
	private PopupWindow showPopwindow;
	/**
	 * Maximum number of images that can be selected; also shown in the send button label.
	 */
	private int limitCount = 0;
	private Handler handler;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_image);
		initActionBar();
		
		// Without the extra the limit is 8, so the button first reads "发送(0/8)" for an empty
		// selection.
		limitCount = getIntent().getIntExtra("limitCount", 8);
		
		gridview = (GridView) findViewById(R.id.gridview);
		adapter = new ChooseImageAdapter(this, images);
		gridview.setAdapter(adapter);
		selectImages = (ArrayList<ImageFile>) getIntent().getExtras().get("selectImages");
		if(selectImages == null){
			selectImages = new ArrayList<ImageFile>();
		}
		loadAllImages();
		
		 // Message 1 is sent by the loadAllImages worker once the image lists are filled; the grid
		 // is refreshed here on the main thread.
		 handler = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					if(msg.what == 1){
						adapter.notifyDataSetChanged();
					}
					return false;
				}
			});
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageFile image = images.get(position);
				// Toggles membership using the list's equals-based contains/remove; adding stops
				// at the limit, e.g. with limit 8 and 8 chosen, a ninth tap only shows a toast and
				// returns without refreshing.
				if(selectImages.contains(image)){
					selectImages.remove(image);
				} else {
					if(selectImages.size() < limitCount){
						selectImages.add(image);
					} else {
						toast("最多只能选择" + limitCount + "张图片");
						return;
					}
				}
				adapter.notifyDataSetChanged();
				sendImage.setText("发送(" + selectImages.size() + "/" + limitCount + ")");
			}
		});
		
		selectFloder = (TextView) findViewById(R.id.choose_image_folder_bt);
		sendImage = (TextView) findViewById(R.id.choose_image_send_bt);
		sendImage.setText("发送(" + selectImages.size() + "/" + limitCount + ")");
		selectFloder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup stays null until getImages has finished and initFloderPop has run, so
				// taps before that do nothing.
				if(showPopwindow != null){
					showPopwindow.showAsDropDown(selectFloder);
				}
			}
		});
		sendImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				processImages();
			}
		});
	}
	
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("选择图片", Color.TRANSPARENT);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);	
		SeuActionBarView actionBarView = new SeuActionBarView(this,null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this,actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
	}
	
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
	
	public void loadAllImages(){
		// Without mounted external storage nothing is queried, so the grid stays empty and the
		// folder popup is never built.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			toast("内存加载失败");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String col[] = new String[] {MediaStore.Images.ImageColumns.DATA,MediaStore.Images.ImageColumns.MIME_TYPE,MediaStore.Images.ImageColumns._ID,MediaStore.Images.ImageColumns.DATE_MODIFIED };  
				// Only JPEG and PNG rows are returned, newest modification first, so images.get(0)
				// is the newest image and becomes the cover of the "all images" entry.
				Cursor cursor = getContentResolver().query(contentUri, col, MediaStore.Images.ImageColumns.MIME_TYPE + "=? or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=?", new String[]{"image/jpeg","image/png"}, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
				int photoPathIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		        while (cursor.moveToNext()) {
		        	String photopath = cursor.getString(photoPathIndex);
		        	// Rows with a null path or a file that no longer exists are skipped.
		        	if(photopath != null && (new File(photopath).exists())){
			        	images.add(new ImageFile(photopath));
			        	totalImages.add(new ImageFile(photopath));
			        	Log.e("TAG",photopath);
		        	}
		        }  
		        if(cursor != null){
		        	cursor.close();
		        }
		        // The grid refresh is posted first, then the folder scan starts on its own thread.
		        handler.sendEmptyMessage(1);
		        getImages();
			}
		}).start();
	}
	
	@SuppressLint("InflateParams")
	private void initFloderPop(){
		// Synthetic entry covering every image; the click listener below recognises it by
		// comparing getName() with this same string.
		ImageFloder allimgslist = new ImageFloder();
		allimgslist.setDir("/所有图片");
		allimgslist.setCount(images.size());
		allimgslist.setFirstImagePath(images.isEmpty() ? null : images.get(0).getPath()); 
		// Inserted at index 0 so it is the first row, which FloderAdapter marks as checked by
		// default.
		mImageFloders.add(0, allimgslist);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View vPopWindow = mLayoutInflater.inflate(R.layout.pop_window_choose_image_floder,null, false);
        ListView listview = (ListView) vPopWindow.findViewById(R.id.choose_image_floder_listview);
        floderAdapter = new FloderAdapter(this,mImageFloders);
        listview.setAdapter(floderAdapter);
        // The popup height is the screen width plus 100 pixels, e.g. 1180 px on a 1080-pixel-wide
        // screen.
        showPopwindow = new PopupWindow(vPopWindow,LayoutParams.MATCH_PARENT, dm.widthPixels + 100, true);
        showPopwindow.setOutsideTouchable(true);
        // A background drawable is set together with setOutsideTouchable so that touches outside
        // the popup dismiss it.
        showPopwindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        showPopwindow.setFocusable(true);
        listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageFloder floder = mImageFloders.get(position);
				floderAdapter.setCheck(position);
				// Choosing "all images" restores the grid from totalImages instead of listing a
				// directory.
				if(floder.getName().equals("/所有图片")){
					images.clear();
					images.addAll(totalImages);
					adapter.notifyDataSetChanged();
					showPopwindow.dismiss();
					selectFloder.setText("所有图片");
					return;
				}
				File mImgDir = new File(floder.getDir());
				// Other folders are read by listing the directory, not from MediaStore, so the
				// order is whatever File.list returns and the case-sensitive suffix test leaves
				// out names such as "A.JPG".
				List<String>  ims = Arrays.asList(mImgDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
							return true;
						return false;
					}
				}));
				List<ImageFile> tempImages = new ArrayList<ImageFile>();
				for(String s: ims){
					// Each entry's path is the directory path joined with the file name.
					tempImages.add(new ImageFile(mImgDir + "/" + s));
				}
				images.clear();
				images.addAll(tempImages);
				adapter.notifyDataSetChanged();
				selectFloder.setText(floder.getName());
				showPopwindow.dismiss();
			}
		});
	}
	
	/**
	 * 利用ContentProvider扫描手机中的图片，此方法运行在子线程
	 */
	private Set<String> mDirPaths = new HashSet<String>();
	/**
	 * Scans MediaStore again, this time by ascending modification date, and records one
	 * ImageFloder per parent directory; the first path seen in each directory, its oldest image,
	 * becomes the folder cover.
	 */
	private void getImages() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String firstImage = null;

				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = ChooseImageActivity.this
						.getContentResolver();
					Cursor mCursor = mContentResolver.query(mImageUri, null,
							MediaStore.Images.Media.MIME_TYPE + "=? or "
									+ MediaStore.Images.Media.MIME_TYPE + "=?",
							new String[] { "image/jpeg", "image/png" },
							MediaStore.Images.Media.DATE_MODIFIED);
				Log.e("TAG", mCursor.getCount() + "");
				while (mCursor.moveToNext()) {
					// 获取图片的路径
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					// 拿到第一张图片的路径
					if (firstImage == null)
						firstImage = path;
					// 获取该图片的父路径名
					File parentFile = new File(path).getParentFile();
					if (parentFile == null)
						continue;
					String dirPath = parentFile.getAbsolutePath();
					ImageFloder imageFloder = null;
					Log.e("TAG", dirPath + "");
					// 利用一个HashSet防止多次扫描同一个文件夹
					if (mDirPaths.contains(dirPath)) {
						continue;
					} else {
						mDirPaths.add(dirPath);
						// 初始化imageFloder
						imageFloder = new ImageFloder();
						imageFloder.setDir(dirPath);
						imageFloder.setFirstImagePath(path);
					}
					int picSize = 0;
					String[] files = parentFile.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							if (filename.endsWith(".jpg")
									|| filename.endsWith(".png")
									|| filename.endsWith(".jpeg"))
								return true;
							return false;
						}
					});
					// The count comes from listing the directory by extension, so it can differ
					// from the number of MediaStore rows; a null listing counts as 0.
					picSize = files == null ? 0 : files.length;
					imageFloder.setCount(picSize);
					mImageFloders.add(imageFloder);
				}
				mCursor.close();
				mDirPaths = null;
				// The popup is built on the UI thread only after all folders have been added.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initFloderPop();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Shows a progress dialog and, on a worker thread, writes a compressed JPEG copy for each
	 * selected image that has no thumb path yet, then returns the selection.
	 */
	private void processImages(){
		progressDialog = CommonProgressDialog.createCommonProgressDialog(this, null, "正在处理中");
		new Thread(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				for(ImageFile image : selectImages){
					// Images that already carry a thumb path, e.g. ones passed back in through the
					// "selectImages" extra, are not compressed again.
					if(image.getThumbPath() == null || image.getThumbPath().length() <= 0){
						Bitmap bm = ImageUtil.compress(image.getPath());
						File f = new File(image.getPath());
						String name = f.getName();
						// The extension is stripped before building the target name, e.g.
						// "IMG_01.png" becomes "IMG_01" and the copy is written as "IMG_01_1.jpg"
						// under DIALOG_IMAGE_PATH.
						int index = name.lastIndexOf(".");
						if(index != -1){
							name = name.substring(0, index);
						}
						String targetPath = SettingManager.DIALOG_IMAGE_PATH + "/" + name + "_" + "1.jpg";
						File targetFile = new File(targetPath);
						if(!targetFile.getParentFile().exists()){
							// mkdir creates only the last directory level, not missing ancestors.
							targetFile.getParentFile().mkdir();
						}
						try {
							FileOutputStream out = new FileOutputStream(targetFile);
							// The copy is re-encoded as JPEG at quality 50 regardless of the
							// source format.
							bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
							out.flush();
							out.close();
							bm.recycle();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						} catch (IOException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						image.setThumbPath(targetPath);
					}
				}
				// The dialog and the result are handled on the UI thread; the activity ends with
				// RESULT_OK and the selection under "selectImages".
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("selectImages", selectImages);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
				Log.e("processImages", (System.currentTimeMillis() - start) + "----");
			}
		}).start();
	}
}

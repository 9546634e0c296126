/*
 * Previews a chat file held on the server and downloads it into a local folder chosen by its
 * format before it can be opened. onCreate reads the chat id and ChatDocument from the intent,
 * binds the views and calls initView. initView works out the file's state key, display name,
 * download URL and local path, then checkFileExist sets hasDownload/downLoading and
 * initDownloadState turns the single button into open, download or cancel. Images start
 * downloading automatically, while other files wait for a tap. Progress and completion arrive
 * through progressChange, which is attached only between onResume and onPause and filters events
 * by chatId. Both progressChange and the cancel path call initDownloadState again to refresh the
 * button.
 */
package com.minonix.iportal.msg.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.sql.SQLException;

/**
 * 会话的网络文件预览
 */
public class DialogFileNetDetailActivity extends SudyActivity {
	
	private String chatId;
	private ChatDocument doc;
	/**
	 * Together with downLoading this gives the button three states: done (open), idle (download)
	 * and running (cancel). checkFileExist, the button handlers and progressChange all write these
	 * flags.
	 */
	private boolean hasDownload = false;
	private boolean downLoading = false;
	/**
	 * This is the key under which FileState stores the saved file name and download state; it is
	 * built in initView.
	 */
	private String msgResId;
	private String docName;
	private String localPath;
	private String format;
	private String filePath;
	private String downloadUrl;
	private ImageView picView;
	private LinearLayout otherLayout;
	private ProgressBar progressBar;
	private TextView progressText;
	private DisplayImageOptions photoOptions;
	
	private ImageView headView;
	private TextView nameView;
	private TextView downloadOpenView;
	private TextView transmitView;
	
	public static RequestHandle handle;
	private FileItem fileItem;
	
	@Override
	protected void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_msg_file_normal);
		
		// actionBar
		initActionBar();
		
		
		Intent intent = getIntent();
		chatId = intent.getStringExtra("chatId");
		doc = (ChatDocument) intent.getExtras().get("doc");
		
		picView = (ImageView) findViewById(R.id.msg_file_pic);
		otherLayout = (LinearLayout) findViewById(R.id.msg_file_other);
		
		headView = (ImageView) findViewById(R.id.msg_file_head);
		nameView = (TextView) findViewById(R.id.msg_file_name);
		downloadOpenView = (TextView) findViewById(R.id.msg_file_download_open);
		transmitView = (TextView) findViewById(R.id.msg_file_transmit);
		progressBar = (ProgressBar) findViewById(R.id.msg_dialog_detail_file_download_process);
		progressText = (TextView) findViewById(R.id.msg_dialog_detail_file_download_text);
		
		
		transmitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Chat refChat = null;
				if(doc != null){
					ChatFile ch = doc.getFile();
					// A non-empty resource id that is not already a reference is rewritten in
					// place as "ref:<chatId>:<resId>", so chat "c1" with id "r9" gives
					// "ref:c1:r9". The prefix check stops the id being wrapped again on a second
					// forward.
					if(ch.getResId().length() > 0 
							&& !ch.getResId().startsWith("ref")){
						ch.setResId("ref:" + chatId + ":" + ch.getResId());
					}
					refChat = ChatOperationUtil.refChat(getApplicationContext(), ReflectUtil.toJsonString(doc), Chat.CONTENT_TYPE_IM_FILE);
				}
				// Status 2 marks the forwarded chat as pointing at a remote file, where the local
				// preview uses 1.
				refChat.setDeliverStatus(2);// 这种情况下，是来自远程文件
				Intent intent = new Intent(getApplicationContext(), DialogRefSelectConvActivity.class);
				intent.putExtra("refChat", refChat);
				startActivity(intent);
			}
		});
		
		
		initView();
		
	}
	
	
	private void initActionBar(){
		
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		
		builder.centerViewOptions(0, null);
		
		builder.centerTextViewOptions("文件预览", 0);
		
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		
		SeuActionBarView actionbar = new SeuActionBarView(this, null);
		actionbar.init(builder);
		
		CommonActionBar.getInstance().setActionBar(this, actionbar, getResources().getDrawable(R.drawable.actionbar_bg_msg));
		
	}
	

	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	
	public void exitActivity(){
		finish();
	}
	
	
	/**
	 * 初始化信息
	 */
	private void initView(){
		
		photoOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
		try {
			// The record is looked up with chatId as its id. On an SQL error the exception is
			// logged and fileItem stays null, which later code treats as a received message with
			// no stored record.
			fileItem = DBHelper.getInstance(DialogFileNetDetailActivity.this).getFileItemDao().queryForId(chatId);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
		docName = doc.getName();
		ChatFile f = doc.getFile();
		doc.showImage(headView, DialogFileNetDetailActivity.this, photoOptions, chatId);
		
		// The key prefers the record's IM file id and resource id, for example "f12_r3". With no
		// record, or an empty IM file id, it falls back to "<chatId>_<resId>".
		if(fileItem != null && fileItem.getImFileId().length() > 0) {
			msgResId = fileItem.getImFileId() + "_" + fileItem.getImFileResId();
		} else {
			msgResId = chatId + "_" + doc.getFile().getResId();
		}
		// A name saved by an earlier download, which reNameFile may have changed, replaces the
		// document name so the same local file is found again.
		String name = FileState.loadFileName(DialogFileNetDetailActivity.this, msgResId);
		
		if(name !=null && name.length() > 0){
			docName = name;
		}
		
		nameView.setText(docName);
		
		format = f.getFormat();
		
		// 分析文件下载地址
		downloadUrl = SeuUtil.analyzeFileUrl(f.getResId(), chatId);
		
		filePath = FileUtil.getFilePathByFormat(this, format);
		// getName drops any directory part of docName, so the file is placed directly in the
		// format folder.
		localPath = filePath + new File(docName).getName();

		String type = FileUtil.getFileTypeByFormat(this, format);

		if (type.equals("pic")) {
			picView.setVisibility(View.VISIBLE);
			otherLayout.setVisibility(View.GONE);
			
			checkFileExist();
			
			// 图片文件，直接下载，不需要提示
			if (!hasDownload) {
				downloadFile();
			} else {
				ImageLoader.getInstance().displayImage("file:///"+ localPath, picView, photoOptions);
			}
			// Images are marked as downloaded even when the download has only just started, so the
			// button shows "open" immediately.
			hasDownload = true;
			initDownloadState();
		}
		else {
			otherLayout.setVisibility(View.VISIBLE);
			picView.setVisibility(View.GONE);
			
			checkFileExist();
			initDownloadState();
		}
	}
	
	
	
	/**
	 * 检查文件是否已经存在或者下载完成
	 */
	private void checkFileExist() {
		
		// The format folder is created if it is missing so the download has somewhere to write.
		File f = new File(localPath);
		File filePath = null;
		filePath = f.getParentFile();
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		
		// A file counts as done only when FileState reports it downloaded and it exists. A file
		// shorter than the declared size (for example 40 of 100 bytes) is treated as still
		// downloading, so the button offers cancel.
		if (FileState.downLoadState(DialogFileNetDetailActivity.this, msgResId)
				&& f.exists()) {// 已经下载了
			if (doc != null) {
				if (f.length() >= doc.getFile().getSize()) {
					hasDownload = true;
				} else {
					hasDownload = false;
					downLoading = true;
				}
			}
		}
		else {// 没有下载
			
			if (doc != null ) {
				// inOut 1 marks a message this user sent. If the original file it was sent from
				// still exists, localPath switches to it and no download is needed.
				if(fileItem != null && fileItem.getInOut() == 1){//表示自己发的消息,并且是没有下载过的
					String tempPath = doc.getFile().getPath();
					if(tempPath == null){
						hasDownload = false;
					}else{
						File file = new File(tempPath);
						if(file.exists()){//原始文件还存在
							localPath = tempPath;
							hasDownload = true;
						}else{
							hasDownload = false;
						}
					}
				}else{//收到的消息
					hasDownload = false;
				}
				
			}
			
		}
	}
	
	
	
	
	
	/**
	 * 初始化下载状态
	 */
	private void initDownloadState() {
		if (hasDownload) {// 已经下载完成，改为打开状态
			downloadOpenView.setText(getResources().getString(R.string.msg_file_open_bt));
			
			
			downloadOpenView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// For the user's own messages the original file is opened if it still exists;
					// otherwise the downloaded copy at localPath is used.
					String tempPath = localPath;// 默认是缓存原始文件
					if (doc != null ) {
						if(fileItem != null && fileItem.getInOut() == 1){//表示自己发的消息
							String originPath = doc.getFile().getPath();
							if(originPath != null){
								File file = new File(originPath);
								if(file.exists()){// 原始文件存在
									tempPath = originPath;
								}
							}
						}
					}
					FileUtil.openFile(getApplicationContext(), tempPath, format);
				}
			});
			
			
		} else {
			if (!downLoading) {// 由于没有下载完成的时候，或者没有点下载
				downloadOpenView.setText(getResources().getString(R.string.msg_download_file));
			}
			else {
				downloadOpenView.setText(getResources().getString(R.string.msg_cancel_download_file));
			}
			
			downloadOpenView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!downLoading) {
						downloadFile();
						downloadOpenView.setText(getResources().getString(R.string.msg_cancel_download_file));
					} else {
						// Cancelling stops the task keyed by chatId, deletes the partial file,
						// clears both flags, rebuilds the button as "download" and hides the
						// progress views.
						FileDownMngr.getInstance().stopTask(chatId);
						File f = new File(localPath);
						if (f.exists()) {
							f.delete();
						}
						downLoading = false;
						hasDownload = false;
						
						initDownloadState();
						progressBar.setProgress(0);
						progressBar.setVisibility(View.INVISIBLE);
						progressText.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * 进行文件的下载
	 */
	private void downloadFile() {
		// 保存文件的更名
		localPath = FileState.reNameFile(localPath);
		
		// The final file name (everything after the last "/") is saved under msgResId before the
		// download starts, so a later visit through initView looks for the same renamed file.
		FileState stateItem = new FileState();
		stateItem.setMsgId(msgResId);
		stateItem.setFileName(localPath.substring(localPath.lastIndexOf("/") + 1));
		FileState.saveFileState(DialogFileNetDetailActivity.this, stateItem);
		
		File f = new File(localPath);
		// The task is keyed by chatId, the same key that stopTask uses and progressChange filters
		// on. On success the name is refreshed and, for images, the file is displayed.
		FileDownMngr.getInstance().downLoadTask(chatId, downloadUrl, f,
				new FileDownMngr.TaskHanlder() {
					
					@Override
					public void onTaskOK(String id, String url, File tempFile) {
						String name = FileState.loadFileName(DialogFileNetDetailActivity.this, msgResId);
						
						if(name !=null && name.length() > 0){
							docName = name;
						}
						
						nameView.setText(docName);
						
						String type = FileUtil.getFileTypeByFormat(DialogFileNetDetailActivity.this, format);

						if (type.equals("pic")) {
							ImageLoader.getInstance().displayImage(
									"file:///" + localPath, picView,
									photoOptions);
						}
						
					}
				});
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 恢复图片加载
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		// The listener is added here and removed in onPause, so progress that happens while paused
		// never reaches these views.
		FileDownMngr.getInstance().addListenner(progressChange);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// 暂停图片加载
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		FileDownMngr.getInstance().removeListenner(progressChange);
	}
	
	
	/**
	 * 进度条的改变
	 */
	FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {
		
		@Override
		public void onSuccess(String id) {
			// The download manager reports every task to all listeners, so events whose id is not
			// this chatId are ignored.
			if (id == null || !id.equals(chatId)) {
				return;
			}
			progressBar.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			
			hasDownload = true;
			initDownloadState();
		}
		
		@Override
		public void onProgressChange(String id, int progress) {
			if (id == null || !id.equals(chatId)) {
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			
			progressBar.setProgress(progress);
			progressText.setText("正在下载  " + progress + "%");
			
			// A progress event marks the download as running, so the next button tap cancels it
			// instead of starting it again.
			downLoading = true;
		}
		
		@Override
		public void onFailure(String id) {
		}
	};
	
	
}

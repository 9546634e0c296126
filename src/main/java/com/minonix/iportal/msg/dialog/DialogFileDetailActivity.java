/*
 * Shows one chat or group file for preview, opening, downloading and forwarding, given either a
 * ChatDocument ("doc") or a GroupFile ("file") in the intent extras; doc is checked first
 * everywhere. onCreate wires the forward button and calls initView. initView works out the display
 * name, the FileState key, the download URL and the local path, then calls checkFileExist and
 * initDownloadState. Downloads run through FileDownMngr under the chatId tag, and the
 * progressChange listener, registered only between onResume and onPause, drives the progress bar
 * and switches the button to Open. The methods share hasDownload, downLoading, localPath and
 * msgResId.
 */
package com.minonix.iportal.msg.dialog;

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
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.sql.SQLException;

public class DialogFileDetailActivity extends SudyActivity {

	private ImageView picView;
	private LinearLayout otherLayout;
	private ImageView headView;
	private TextView nameView;
	private TextView downloadOpenView;
	private TextView transmitView;
	private ProgressBar progressBar;
	private TextView progressText;
	
	private String docName;
	private String format;
	private String filePath;//文件夹路径
	private String localPath;//文件路径（带文件名）
	private long length;
	private String downloadUrl;
	/**
	 * hasDownload means a complete local copy is at localPath; downLoading means a partial file or
	 * a running task. Together they pick the button's label and click action.
	 */
	private boolean hasDownload = false;
	private boolean downLoading = false;
	private String chatId;
	/**
	 * Key for FileState records, built as "<id>_<resId>"; for example an id of "42" and a resId of
	 * "abc" give "42_abc".
	 */
	private String msgResId;
	
	public static RequestHandle handle;
	
	private DisplayImageOptions photoOptions;
	
	private Chat chat;
	private ChatDocument doc;
	private GroupFile file;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_file_normal);
		
		initActionBar();
		
		Intent intent = getIntent();
		chatId = intent.getStringExtra("chatId");
		doc = (ChatDocument)intent.getExtras().get("doc");
		file = (GroupFile)intent.getExtras().get("file");
		
		picView = (ImageView)findViewById(R.id.msg_file_pic);
		otherLayout = (LinearLayout)findViewById(R.id.msg_file_other);
		headView = (ImageView)findViewById(R.id.msg_file_head);
		nameView = (TextView)findViewById(R.id.msg_file_name);
		downloadOpenView = (TextView)findViewById(R.id.msg_file_download_open);
		transmitView = (TextView)findViewById(R.id.msg_file_transmit);
		
		progressBar = (ProgressBar) findViewById(R.id.msg_dialog_detail_file_download_process);
		progressText = (TextView) findViewById(R.id.msg_dialog_detail_file_download_text);
		
		//文件信息分享 
		transmitView.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Chat refChat;
						
						// Forwarding builds a reference chat and lets the user choose a target
						// conversation in DialogRefSelectConvActivity.
						if (doc != null) {
							ChatFile chatFile = doc.getFile();
							// Prefixes the resource id once with "ref:<chatId>:"; for example
							// chatId "c1" and resId "r9" give "ref:c1:r9". The startsWith("ref")
							// test stops a second prefix on a repeat forward. This changes the
							// ChatFile held by doc itself.
							if (chatFile.getResId()!=null && chatFile.getResId().length()>0 
								&& !chatFile.getResId().startsWith("ref")) {
								chatFile.setResId("ref:" + chatId + ":" + chatFile.getResId());
							}
							refChat = ChatOperationUtil.refChat(
									getApplicationContext(), 
									ReflectUtil.toJsonString(doc), 
									Chat.CONTENT_TYPE_IM_FILE);
							// Reloads the chat row so the forwarded copy takes its delivery
							// status; if no row is found, status 3 is used.
							try {
								chat = DBHelper.getInstance(getApplicationContext()).getChatDao().queryForId(chatId);
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							refChat.setDeliverStatus(chat == null ? 
									3 : chat.getDeliverStatus());
						} else {
							// A group file has no ChatDocument, so one is built from its ChatFile
							// and name before serialising to JSON.
							ChatDocument document = new ChatDocument();
							ChatFile chatFile = file.getFile();
							if (chatFile.getResId().length()>0 && !chatFile.getResId().startsWith("ref")) {
								chatFile.setResId("ref:" + chatId + ":" + chatFile.getResId());
							}
							document.setFile(chatFile);
							document.setName(file.getName());
							
							refChat = ChatOperationUtil.refChat(
									getApplicationContext(), 
									ReflectUtil.toJsonString(document), 
									Chat.CONTENT_TYPE_IM_FILE);
							refChat.setDeliverStatus(2);
						}
						Intent intent = new Intent(getApplicationContext(), DialogRefSelectConvActivity.class);
						intent.putExtra("refChat", refChat);
						startActivity(intent);
					}
				});
		
		initView();
	}
	
	private void initActionBar(){
		//ActionBar
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("文件预览", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	private void initView() {
		
		// Cached in memory and on disk; used both for the header icon and for the picture preview.
		photoOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
		
		ChatFile f;
		if (doc != null) {
			try {
				chat = DBHelper.getInstance(this).getChatDao().queryForId(chatId);
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			docName = doc.getName();
			f = doc.getFile();
			doc.showImage(headView, this, photoOptions, chatId);
			// msgResId comes from the chat's IM file ids when the chat row has a non-empty file
			// id; otherwise it comes from chatId and the document's resId.
			if (chat != null && chat.getImFileId().length() > 0) {
				msgResId = new StringBuilder(String.valueOf(chat.getImFileId()))
				.append("_").append(chat.getImFileResId()).toString();
			} else {
				msgResId = new StringBuilder(String.valueOf(chatId)).append("_")
				.append(doc.getFile().getResId()).toString();
			}
			
		} else {
			docName = file.getName();
			f = file.getFile();
			file.showImage(headView, this, photoOptions, chatId);
			msgResId = new StringBuilder(String.valueOf(file.getFileId()))
			.append("_").append(file.getFile().getResId()).toString();
		}
		
		// A name saved in FileState for this key, possibly renamed by downloadFile, replaces the
		// original name so the screen and localPath match the file on disk.
		String name = FileState.loadFileName(this, msgResId);
		if(name != null && name.length() >0 ){
			docName = name;
		}
		
		nameView.setText(docName);
		format = f.getFormat();
		length = f.getSize();
		
		downloadUrl = SeuUtil.analyzeFileUrl(f.getResId(), chatId);
		filePath = FileUtil.getFilePathByFormat(this, format);
		// Only the last path segment of the name is appended, so the file stays inside the folder
		// for its format.
		localPath = new StringBuilder(String.valueOf(filePath)).append(baseFileName(docName)).toString();
		
		if (FileUtil.getFileTypeByFormat(this, format).equals("pic")) {
			picView.setVisibility(View.VISIBLE);
			otherLayout.setVisibility(View.GONE);
			
			checkFileExist();
			if(!hasDownload){
				downloadFile();
			}else{
				ImageLoader.getInstance().displayImage("file:///" + localPath, picView, photoOptions);
			}
			hasDownload = true;
			initDownloadState();
		} else {
			otherLayout.setVisibility(View.VISIBLE);
			picView.setVisibility(View.GONE);
			
			checkFileExist();
			initDownloadState();
		}
	}
	
	/**
	 * Keeps the text after the last '/' or '\'; for example "a/b\\c.pdf" gives "c.pdf". A bare "."
	 * or ".." becomes "_" or "__". Null returns null.
	 */
	private static String baseFileName(String name) {
		if (name == null) {
			return null;
		}
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}
	
	/**
	 * Creates the target folder first. With a recorded download and an existing file, the file's
	 * length is compared with the expected size: for example 500 of 1000 bytes counts as partial
	 * and sets downLoading. Without one, only the sender or creator may reuse the original file
	 * path, and that path then replaces localPath.
	 */
	private void checkFileExist() {
		File f = new File(localPath);
		File dir = f.getParentFile();
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		if (FileState.downLoadState(this, msgResId) && f.exists()) {
			if (doc != null) {
				if (f.length() >= doc.getFile().getSize()) {
					hasDownload = true;
				} else {
					hasDownload = false;
					downLoading = true;
				}
			} else {
				if (f.length() >= file.getFile().getSize()) {
					hasDownload = true;
				} else {
					hasDownload = false;
					downLoading = true;
				}
			}
		} else {
			if (doc != null) {
				// For an outgoing message the sender's own source file can be opened in place.
				if (chat != null && chat.getInOut() == Chat.OUT) {
					String tempPath = doc.getFile().getPath();
					if (tempPath == null) {
						hasDownload = false;
					} else {
						File file = new File(tempPath);
						if (file.exists()) {
							localPath = tempPath;
							hasDownload = true;
						} else {
							hasDownload = false;
						}
					}
				} else {
					hasDownload = false;
				}
			} else {
				// The login user id, turned into a string, is compared with the group file's
				// creator id.
				if ((new StringBuilder(String.valueOf(SeuMobileUtil.getLoginUserId(this))).toString()).equals(file.getCreaterId())) {
					String tempPath = file.getFile().getPath();
					if (tempPath == null) {
						hasDownload = false;
					} else {
						File file = new File(tempPath);
						if (file.exists()) {
							localPath = tempPath;
							hasDownload = true;
						} else {
							hasDownload = false;
						}
					}
				} else {
					hasDownload = false;
				}
			}
		}
	}
	
	/**
	 * Sets one of three button states: Open when hasDownload, Cancel when downLoading, otherwise
	 * Download.
	 */
	private void initDownloadState() {
		if (hasDownload) {
			downloadOpenView.setText(getResources().getString(R.string.msg_file_open_bt));
			downloadOpenView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sender's original path is checked again at click time; if it is gone,
					// localPath is used.
					String path = localPath;
					if (doc != null) {
						if (chat != null && chat.getInOut() == Chat.OUT) {
							String tempPath = doc.getFile().getPath();
							if (tempPath != null) {
								File file = new File(tempPath);
								if (file.exists()) {
									path = tempPath;
								}
							}
						}
					} else {
						if ((new StringBuilder(String.valueOf(SeuMobileUtil.getLoginUserId(DialogFileDetailActivity.this))).toString()).equals(file.getCreaterId())){
							String tempPath = file.getFile().getPath();
							if (tempPath != null) {
								File file = new File(tempPath);
								if (file.exists()) {
									path = tempPath;
								}
							}
						}
					}
					FileUtil.openFile(getApplicationContext(), path, format);
				}
			});
		} else {
			if (!downLoading) {
				downloadOpenView.setText(getResources().getString(R.string.msg_download_file));
			} else {
				downloadOpenView.setText(getResources().getString(R.string.msg_cancel_download_file));
			}

			downloadOpenView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!downLoading) {
						// The size, converted by changeBtoKb, goes to checkNet. The download
						// starts only in checkDone, and checkFail leaves everything unchanged.
						String size = SeuUtil.changeBtoKb(length);
						SeuMobileUtil.checkNet(DialogFileDetailActivity.this, new SeuMobileUtil.CheckNetListener() {
							
							@Override
							public void checkDone() {
								downloadFile();
								downloadOpenView.setText(
										getResources().getString(R.string.msg_cancel_download_file));
							
							}
							
							@Override
							public void checkFail() {
							}
						}, size);
					} else {
						// Cancel stops the task tagged with chatId, deletes the partial file,
						// clears both flags, rebuilds the button as Download and hides the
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
	 * reNameFile may change localPath. The resulting file name is saved under msgResId, so a later
	 * visit reads the same name back in initView and checkFileExist looks at the same file.
	 */
	private void downloadFile(){
		localPath = FileState.reNameFile(localPath);
		FileState item = new FileState();
		item.setMsgId(msgResId);
		item.setFileName(localPath.substring(localPath.lastIndexOf("/") + 1));
		FileState.saveFileState(this, item);
		
		File f = new File(localPath);
		FileDownMngr.getInstance().downLoadTask(chatId, downloadUrl, f, new FileDownMngr.TaskHanlder() {
					@Override
					public void onTaskOK(String flag, String url, File f) {
						// On completion the saved name is read again and shown, and a picture is
						// loaded from its local file.
						String name = FileState.loadFileName(DialogFileDetailActivity.this, msgResId);
						if(name != null && name.length() >0 ){
							docName = name;
						}
						nameView.setText(docName);
						
						if (FileUtil.getFileTypeByFormat(DialogFileDetailActivity.this, format).equals("pic")) {
							ImageLoader.getInstance().displayImage("file:///" + localPath, picView, photoOptions);
						}
					}
		});
	}
	/**
	 * Closes the screen; the action bar back button calls this.
	 */
	public void exitActivity() {
		finish();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// The download listener is attached only while the screen is in the foreground, so
		// progress sent while it is paused is not shown.
		BusProvider.getInstance().register(this);
		FileDownMngr.getInstance().addListenner(progressChange);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		FileDownMngr.getInstance().removeListenner(progressChange);
	}
	
	/**
	 * Every callback ignores events whose flag is not this chatId. Progress sets downLoading so
	 * the next click cancels. Success sets hasDownload and rebuilds the button as Open. Failure
	 * does nothing.
	 */
	FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {
		@Override
		public void onSuccess(String flag) {
			if (flag == null || !flag.equals(chatId)) {
				return;
			}
			progressBar.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			hasDownload = true;
			initDownloadState();
		}
		
		@Override
		public void onProgressChange(String flag, int progress) {
			if (flag == null || !flag.equals(chatId)) {
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
			progressBar.setProgress(progress);
			progressText.setText("正在下载  " + progress + "%");
			downLoading = true;
		}
		
		@Override
		public void onFailure(String flag) {
		}
	};
}

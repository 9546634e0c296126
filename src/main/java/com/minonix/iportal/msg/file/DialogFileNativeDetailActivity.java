/*
 * Shows a chat file that is already on the device, either as an image or as a type icon with its
 * file name, and lets the user open it or forward it to another conversation. onCreate reads the
 * ChatFile from the intent, keeps its path and format in fields, binds the views and wires the
 * forward button. It then calls initView, which picks the layout by file type and installs the
 * open handler through initEvent. onResume and onPause pair image-loader resume/pause with
 * event-bus register/unregister, so the activity is subscribed only while it is visible.
 */
package com.minonix.iportal.msg.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;

/**
 * 会话的本地文件预览
 */
public class DialogFileNativeDetailActivity extends SudyActivity {
	
	private String localPath;
	private String format;
	private ImageView picView;
	private LinearLayout otherLayout;
	
	private ImageView headView;
	private TextView nameView;
	private TextView downloadOpenView;
	private TextView transmitView;
	private ChatFile chatFile;
	
	@Override
	protected void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_msg_file_normal);
		
		// actionBar
		initActionBar();
		
		
		Intent intent = getIntent();
		// The "chatFile" extra must be present and be a ChatFile; there is no fallback, and every
		// later field is read from it.
		chatFile = (ChatFile) intent.getExtras().get("chatFile");
		
		localPath = chatFile.getPath();
		format = chatFile.getFormat();
		
		picView = (ImageView) findViewById(R.id.msg_file_pic);
		otherLayout = (LinearLayout) findViewById(R.id.msg_file_other);
		
		headView = (ImageView) findViewById(R.id.msg_file_head);
		nameView = (TextView) findViewById(R.id.msg_file_name);
		downloadOpenView = (TextView) findViewById(R.id.msg_file_download_open);
		transmitView = (TextView) findViewById(R.id.msg_file_transmit);
		
		transmitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String filePath = chatFile.getPath();
				File file = new File(filePath);
				
				// Forwarding wraps the file in a ChatDocument named after the last path segment
				// (for example "/sdcard/a/report.pdf" gives "report.pdf"), serializes it to JSON
				// and builds an IM-file chat from that JSON.
				ChatDocument doc = new ChatDocument();
				doc.setFile(chatFile);
				doc.setName(file.getName());
				

				Chat refChat = ChatOperationUtil.refChat(getApplicationContext(), ReflectUtil.toJsonString(doc), Chat.CONTENT_TYPE_IM_FILE);
				refChat.setDeliverStatus(1);// 这种情况下，是来自本地的文件
				
				
				Intent intent = new Intent(getApplicationContext(), DialogRefSelectConvActivity.class);
				intent.putExtra("refChat", refChat);
				// "isNative" set to 1 tells the conversation picker that the forwarded file is on
				// this device, matching the delivery status of 1 set above.
				intent.putExtra("isNative", 1);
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
	
	/**
	 * 初始化信息
	 */
	private void initView(){
		
		DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		
		
		// The format is mapped to a category; only "pic" shows the image view, and every other
		// category uses the icon-and-name layout.
		String type = FileUtil.getFileTypeByFormat(this, format);

		if (type.equals("pic")) {
			picView.setVisibility(View.VISIBLE);
			otherLayout.setVisibility(View.GONE);
			initEvent();
			
			ImageLoader.getInstance().displayImage("file:///"+ localPath, picView, photoOptions);
			
		}else {
			otherLayout.setVisibility(View.VISIBLE);
			picView.setVisibility(View.GONE);
			
			ImageUtil.showFileImage(headView, format, this);
			File f = new File(localPath);
			nameView.setText(f.getName());
			
			initEvent();
		}
	}
	
	

	
	private void initEvent(){
		// Both branches call this method; because the file is already local, the button only ever
		// reads "open" and passes the stored path and format to FileUtil.openFile.
		downloadOpenView.setText(getResources().getString(R.string.msg_file_open_bt));
		
		downloadOpenView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tempPath = localPath;
				FileUtil.openFile(getApplicationContext(), tempPath, format);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 恢复图片加载
		ImageLoader.getInstance().resume();
		// Registration here is undone in onPause, which keeps the bus subscription balanced across
		// pause/resume cycles.
		BusProvider.getInstance().register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// 暂停图片加载
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}
	
}

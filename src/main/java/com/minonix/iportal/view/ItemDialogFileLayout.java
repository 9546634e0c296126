/*
 * Displays a file message inside a chat dialog. The constructor inflates the file layout into this
 * view, and setChatData fills in the icon, name, size, state and progress from a Chat. Ids from
 * the chat build a key that FileState uses to look up a saved file name and a download flag.
 * Progress comes from the shared SettingManager.FILE_PROCESS map, keyed by chat id.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;

import java.io.File;

public class ItemDialogFileLayout extends LinearLayout {
	
	private Chat chatData = new Chat();
	private ImageView fileIconView;
	private TextView fileTitleView;
	private TextView fileSizeView;
	private TextView fileDownloadState;
	private ProgressBar fileDownloadProcess;
	private DisplayImageOptions photoOptions;
	
	public ItemDialogFileLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_dialog_model_file, this, true);
		fileIconView = (ImageView)view.findViewById(R.id.msg_dialog_detail_file_icon);
		fileTitleView = (TextView)view.findViewById(R.id.msg_dialog_detail_file_title);
		fileSizeView = (TextView)view.findViewById(R.id.msg_dialog_detail_file_size);
		fileDownloadState = (TextView)view.findViewById(R.id.msg_dialog_detail_file_download);
		fileDownloadProcess = (ProgressBar)view.findViewById(R.id.msg_dialog_detail_file_download_process);
	}

	public Chat getChatData() {
		return chatData;
	}

	public void setChatData(Chat chatData) {
		// The options are rebuilt on each bind. They show app_icon_bg while loading and on
		// failure, and cache in memory and on disk.
		photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		this.chatData = chatData;
		// This runs after the field is assigned, because showImage reads chatData, not the
		// argument.
		showImage();
		String msgResId = "";
		// An IM file id gives the key "imFileId_imFileResId". Otherwise the chat id and the
		// document file's resId form the key.
		if (chatData.getImFileId() != null && chatData.getImFileId().length() > 0) {
			msgResId = chatData.getImFileId() + "_" + chatData.getImFileResId();
		} else if (chatData.getChatDocument().getFile() != null) {
			msgResId = chatData.getId() + "_" + chatData.getChatDocument().getFile().getResId();
		}
		String fileName = FileState.loadFileName(getContext(), msgResId);
		// Falls back to the document's own name when FileState has no stored name for the key.
		if (fileName == null || fileName.length() == 0) {
			fileName = chatData.getChatDocument().getName();
		}
		fileTitleView.setText(fileName);
		
		long filesize = 0;
		// With no file attached, the size shown is that of 0 bytes.
		if (chatData.getChatDocument().getFile() != null) {
			filesize = chatData.getChatDocument().getFile().getSize();
		}
		String size = FileUtil.changeBtoKb(filesize);
		fileSizeView.setText(size);
		// An incoming file counts as downloaded only if its format directory is known, FileState
		// marks the key as downloaded, and the file exists at that path. An outgoing file counts
		// as sent when its upload state is 1.
		if (chatData.getInOut() == Chat.IN) {
			String dir = chatData.getChatDocument().getFile() != null
					? FileUtil.getFilePathByFormat(getContext(), chatData.getChatDocument().getFile().getFormat()) : null;
			String path = dir + fileName;
			File file = new File(path);
			if (dir != null && FileState.downLoadState(getContext(), msgResId) && file.exists()) {
				fileDownloadState.setText("已下载");
			} else {
				fileDownloadState.setText("未下载");
			}
		} else {
			if (chatData.getUploadState() == 1) {
				fileDownloadState.setText("已发送");
			} else {
				fileDownloadState.setText("未发送");
			}
		}
		// The progress bar shows only while the shared map holds an entry for this chat id.
		if (SettingManager.FILE_PROCESS.containsKey(chatData.getId())) {
			fileDownloadProcess.setVisibility(View.VISIBLE);
			fileDownloadProcess.setProgress(SettingManager.FILE_PROCESS.get(chatData.getId()));
		} else {
			fileDownloadProcess.setVisibility(View.GONE);
		}
		// The bar is tagged with the chat id, the same key used by the progress map.
		fileDownloadProcess.setTag(chatData.getId());
	}

	private void showImage() {
		chatData.getChatDocument().showImage(fileIconView, getContext(), photoOptions, chatData.getId());
	}
}

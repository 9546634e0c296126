/*
 * Shows a chat video message as a thumbnail with a centred play icon and, on click, hands the
 * video to an external player. setChatData must be called before any click, because onClick reads
 * the stored Chat. The source is chosen in order: a file named after the chat id in the dialog
 * file directory, then the video's own local path if that file exists, then a URL built from the
 * resource id.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

/**
 * 聊天中的小视频消息：显示缩略图，点击播放（本地有文件则播本地，否则播服务器上的文件）
 */
public class ItemDialogVideoLayout extends FrameLayout implements View.OnClickListener {

	private Chat chatData;
	private ImageView thumbView;
	/**
	 * Loader options: the same placeholder is shown while loading and on failure, and images are
	 * cached in memory and on disk.
	 */
	private DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.app_icon_bg).showImageOnFail(R.drawable.app_icon_bg)
			.cacheInMemory(true).cacheOnDisk(true).build();

	public ItemDialogVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The thumbnail is added first so the play icon added after it is drawn on top.
		thumbView = new ImageView(context);
		addView(thumbView);
		ImageView play = new ImageView(context);
		play.setImageResource(R.drawable.video_start);
		addView(play, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		setOnClickListener(this);
	}

	public void setChatData(Chat chatData) {
		this.chatData = chatData;
		chatData.getChatVideo().showImage(thumbView, getContext(), photoOptions, chatData.getId());
	}

	@Override
	public void onClick(View v) {
		ChatVideo video = chatData.getChatVideo();
		// Example: chat id 42 looks for 42.mp4 in the dialog file directory.
		File local = new File(SettingManager.DIALOG_FILE_PATH, chatData.getId() + ".mp4");
		Uri uri;
		if (local.exists()) {
			uri = Uri.fromFile(local);
		} else if (video.getVideo() != null && video.getVideo().getPath() != null
				&& new File(video.getVideo().getPath()).exists()) {
			uri = Uri.fromFile(new File(video.getVideo().getPath()));
		} else {
			// With no video object, an empty string is passed as the resource id.
			uri = Uri.parse(SeuUtil.analyzeFileUrl(video.getVideo() == null ? "" : video.getVideo().getResId(), chatData.getId()));
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/mp4");
		// NEW_TASK lets startActivity work even when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}
}

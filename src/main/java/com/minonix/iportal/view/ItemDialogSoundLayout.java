/*
 * Voice-message row that builds its own speaker icon and length label and plays the clip when
 * tapped. The MediaPlayer is static, so one clip plays at a time across all rows, and tapping any
 * row while something plays just stops it. Playback prefers the cached mp3 named after the chat
 * id, then the audio's own file, then the server download URL.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

/**
 * 聊天中的语音消息：显示时长，点击播放（本地有文件则播本地，否则播服务器上的文件），再点停止
 */
public class ItemDialogSoundLayout extends LinearLayout implements View.OnClickListener {

	/**
	 * Shared by every instance; null means nothing is playing.
	 */
	private static MediaPlayer player;
	private Chat chatData;
	private TextView timeView;

	public ItemDialogSoundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		ImageView icon = new ImageView(context);
		icon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
		addView(icon);
		timeView = new TextView(context);
		addView(timeView);
		setOnClickListener(this);
	}

	public void setChatData(Chat chatData) {
		this.chatData = chatData;
		ChatAudio audio = chatData.getChatSound().getAudio();
		// A missing audio object shows 0 as its length.
		timeView.setText((audio == null ? 0 : audio.getTimeLength()) + "''");
	}

	@Override
	public void onClick(View v) {
		if (player != null) {
			player.release();
			player = null;
			return;
		}
		ChatAudio audio = chatData.getChatSound().getAudio();
		File local = new File(SettingManager.DIALOG_VOICE_PATH, chatData.getId() + ".mp3");
		String source = local.exists() ? local.getAbsolutePath()
				: (audio != null && audio.getPath() != null && new File(audio.getPath()).exists() ? audio.getPath()
						: SeuUtil.analyzeFileUrl(audio == null ? "" : audio.getResId(), chatData.getId()));
		try {
			player = new MediaPlayer();
			player.setDataSource(source);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					player = null;
				}
			});
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Preparation runs asynchronously: onPrepared starts playback, and completion releases
			// the player and clears the shared field.
			player.prepareAsync();
		} catch (Exception e) {
			player.release();
			player = null;
		}
	}
}

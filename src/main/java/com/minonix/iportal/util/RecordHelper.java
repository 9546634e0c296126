/*
 * Lazily created, process-wide singleton that reports the recorder's current peak level and stops
 * playback.
 */
package com.minonix.iportal.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

/**
 * 语音的录制音量与播放
 */
public class RecordHelper {
	private static RecordHelper instance;
	private MediaRecorder recorder;
	private MediaPlayer player;

	public static synchronized RecordHelper getInstance() {
		if (instance == null) {
			instance = new RecordHelper();
		}
		return instance;
	}

	public int getMaxAmplitude() {
		try {
			// Returns 0 when no recorder is set or when the call throws, for example when the
			// recorder is not recording, so callers can poll it at any time.
			return recorder == null ? 0 : recorder.getMaxAmplitude();
		} catch (Exception e) {
			return 0;
		}
	}

	public void stopPlayback() {
		if (player != null) {
			player.stop();
			player.release();
			// The field is nulled after release, so a second call does nothing instead of touching
			// a released player.
			player = null;
		}
	}
}

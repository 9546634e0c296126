// Replaces lame4android's LameActivity (the LAME MP3 encoder through a native library), which can't be had:
// init(rawPath) encodes the recording (16 kHz mono 16-bit PCM, big-endian as DataOutputStream writes it) to
// recording.mp3 beside it, through jump3r, a Java port of LAME.
package com.samsung.sample.lame4android;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class LameActivity {

	private static final int SAMPLE_RATE = 16000;
	private static final int BITRATE = 128;
	private static final int QUALITY = 2;

	public void init(String rawPath) {
		File raw = new File(rawPath);
		LameEncoder encoder = new LameEncoder(new AudioFormat(SAMPLE_RATE, 16, 1, true, true), BITRATE,
				LameEncoder.CHANNEL_MODE_MONO, QUALITY, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(raw);
			out = new FileOutputStream(new File(raw.getParentFile(), "recording.mp3"));
			int n;
			while ((n = in.read(pcm)) > 0) {
				out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n - n % 2, mp3));
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		} catch (IOException e) {
			Log.e("LameActivity", "encode " + rawPath, e);
		} finally {
			encoder.close();
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e("LameActivity", "close", e);
			}
		}
	}
}

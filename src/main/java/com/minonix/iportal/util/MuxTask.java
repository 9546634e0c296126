/*
 * Joins recorded MP4 segments into one file in the background: tracks are created from the first
 * segment, each segment's samples are then copied with timestamps shifted past the earlier
 * segments, and the listener from params[3] is returned to onPostExecute, which calls it even when
 * muxing failed.
 */
package com.minonix.iportal.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 把分段录制的mp4依次拼接为一个文件，完成后回调MuxOverListener
 * 参数：Context, List&lt;String&gt; 分段路径, String 目标路径, MuxOverListener
 */
class MuxTask extends AsyncTask<Object, Void, MuxOverListener> {

	@SuppressWarnings("unchecked")
	@Override
	protected MuxOverListener doInBackground(Object... params) {
		List<String> videos = (List<String>) params[1];
		String finalPath = (String) params[2];
		MediaMuxer muxer = null;
		try {
			muxer = new MediaMuxer(finalPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			Map<String, Integer> tracks = new HashMap<String, Integer>();
			MediaExtractor first = new MediaExtractor();
			first.setDataSource(videos.get(0));
			for (int i = 0; i < first.getTrackCount(); i++) {
				MediaFormat format = first.getTrackFormat(i);
				// Tracks are keyed by the first five MIME characters, so "video/avc" maps to
				// "video" and "audio/mp4a-latm" to "audio"; tracks of a kind missing here are
				// skipped in every segment.
				tracks.put(format.getString(MediaFormat.KEY_MIME).substring(0, 5), muxer.addTrack(format));
			}
			first.release();
			muxer.start();
			ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			long offset = 0;
			for (String path : videos) {
				MediaExtractor ex = new MediaExtractor();
				ex.setDataSource(path);
				long last = 0;
				for (int i = 0; i < ex.getTrackCount(); i++) {
					Integer track = tracks.get(ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME).substring(0, 5));
					if (track == null) {
						continue;
					}
					ex.selectTrack(i);
					ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					int size;
					// Tracks of a segment are read one after another, each sample copied through
					// the 1 MiB buffer with the segment offset added to its time.
					while ((size = ex.readSampleData(buf, 0)) >= 0) {
						info.set(0, size, offset + ex.getSampleTime(), ex.getSampleFlags());
						last = Math.max(last, ex.getSampleTime());
						muxer.writeSampleData(track, buf, info);
						ex.advance();
					}
					ex.unselectTrack(i);
				}
				ex.release();
				// The next segment starts 33000 microseconds after this one's latest sample, e.g.
				// a last sample at 2000000 moves the offset from 0 to 2033000.
				offset += last + 33000;
			}
			muxer.stop();
		} catch (Exception e) {
			SeuLogUtil.error(e);
		} finally {
			if (muxer != null) {
				try {
					muxer.release();
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
			}
		}
		return (MuxOverListener) params[3];
	}

	@Override
	protected void onPostExecute(MuxOverListener listener) {
		listener.muxOver();
	}
}

/*
 * Hands outcomes to a ResultReceiver, routing each callback through an optional Handler when one
 * was supplied. Each getInstance call builds a new manager, so no state is shared between
 * instances.
 */
package com.minonix.iportal.logic;

import android.os.Handler;

import java.util.Map;

public class SeuMobileMgr {
	private Handler handler;

	public SeuMobileMgr(Handler handler) {
		this.handler = handler;
	}
	public SeuMobileMgr() {
	}

	public static SeuMobileMgr getInstance() {
		return new SeuMobileMgr();
	}

	public static SeuMobileMgr getInstance(Handler handler) {
		return new SeuMobileMgr(handler);
	}

	public void getHomePageArticle(Map<String, Object> params,final  ResultReceiver cb) {
	}

	/**
	 * With a Handler, the callback is queued and runs later on that Handler's thread; without one,
	 * it runs synchronously on the calling thread.
	 */
	private void sendResult(final ResultReceiver cb, final Object result) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					cb.setResult(result);
				}

			});
		} else {
			cb.setResult(result);
		}

	}

	private void sendError(final ResultReceiver cb, final Throwable e) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					cb.setError(e);
				}

			});
		} else {
			cb.setError(e);
		}
	}

}

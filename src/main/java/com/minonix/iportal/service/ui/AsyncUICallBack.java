/*
 * Callback that delivers success and error results on the thread that created it rather than on
 * the calling thread. Each result is posted as a Runnable to a Handler.
 */
package com.minonix.iportal.service.ui;

import android.os.Handler;

/**
 * 在UI线程中执行回调方法
 */
public abstract class AsyncUICallBack<K> extends UICallBack<K> implements Runnable {
	/**
	 * Handler() binds to the Looper of the constructing thread, so instances must be created on a
	 * thread that has a Looper, normally the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	public void doSuccess(final K result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onSuccess(result);
			}
		});
	}

	@Override
	public void doError(final String description, final Throwable t) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onError(description, t);
			}
		});
	}
}

/*
 * Provides a shared background thread pool and a cached Handler on Android's main looper, so work
 * can run off the UI thread and post results back onto it.
 */
package com.minonix.iportal.service.async;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncUtil {
	private static Handler HANDLER;
	private static ExecutorService EXECUTORS;
	static {
		// With no core threads, tasks queue first and one worker drains them. More threads, up to
		// 30, start only after 10 tasks are waiting, and once both limits are full the default
		// policy makes execute throw.
		EXECUTORS = new ThreadPoolExecutor(0, 30, 120L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10), new ThreadFactory() {
		    private final AtomicInteger mCount = new AtomicInteger(1);
		    public Thread newThread(Runnable r) {
		     return new Thread(r, "MyAsync #" + mCount.getAndIncrement());
		    }
		});
	}
	
	public static void execute(Runnable task) {
		EXECUTORS.execute(task);
	}
	
	public static void runOnMainThread(Runnable runnable) {
		getMainHandler().post(runnable);
	}

	public static Handler getMainHandler() {
		android.os.Looper looper = android.os.Looper.getMainLooper();
		if(HANDLER == null || HANDLER.getLooper() != looper) {
			if(looper != null) {
				HANDLER = new Handler(looper);
			} else {
				throw new RuntimeException("Can't find UI thread!");
			}
		}
		return HANDLER;
	}
	
}

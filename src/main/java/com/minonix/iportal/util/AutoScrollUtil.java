/*
 * Keeps a static timer that, once started, posts a message with what set to 1 to a RoundHandler
 * built for the current indicator every SCROLL_TIME seconds (10 s, or 10000 ms). It runs until
 * stop, destory, or an init call with a different indicator.
 */
package com.minonix.iportal.util;

import android.os.Handler;
import android.os.Message;

import com.viewpagerindicator.RoundCirclePageIndicator;

/**
 * 轮播定时器辅助工具
 * 
 */
public class AutoScrollUtil {

	public static int SCROLL_TIME = 10; // 单位：秒

	private static Handler handler;
	private static Task task;
	public static RoundCirclePageIndicator MINDICATOR;

	public static void init(RoundCirclePageIndicator mIndicator) {
		if (MINDICATOR != mIndicator) {
			destory();
			MINDICATOR = mIndicator;
			handler = new RoundHandler(mIndicator);
		}
	}

	public static void destory() {
		stop();
		handler = null;
	}

	/**
	 * The flag, not removal from the queue, ends the loop: a task already posted still runs once
	 * and does nothing.
	 */
	public static void stop() {
		if (task != null) {
			task.stop = true;
			task = null;
		}
	}

	public static void start() {
		if (task != null) {
			stop();
		}
		task = new Task();
		// If init has not supplied a handler, the task is created but never posted.
		if (handler != null) {
			handler.postDelayed(task, SCROLL_TIME * 1000);
		}
	}

	private static class Task implements Runnable {
		private boolean stop;

		@Override
		public void run() {
			if (!stop) {	
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
				handler.postDelayed(this, SCROLL_TIME * 1000);
			}
		}
	}

}

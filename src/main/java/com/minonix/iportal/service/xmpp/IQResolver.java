/*
 * Tracks pending IQ response handlers by message id in one shared instance and fails those that
 * time out. register stores a handler and starts a timer that every 2000 ms drops expired handlers
 * and calls doFailure with code 101. All map access holds the instance lock. Once the map is empty
 * and 600000 ms have passed since the timer task was created, the timer cancels itself, and the
 * next register starts a new one.
 */
package com.minonix.iportal.service.xmpp;

import com.minonix.iportal.util.SeuLogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * IQ回复器
 */
public class IQResolver {
	private static IQResolver instance = new IQResolver();
	private Map<String, IQResponseHandler> resolver = new HashMap<String, IQResponseHandler>();

	public static IQResolver getInstance() {
		return instance;
	}

	/**
	 * Cleared only by the timer task under the same lock that register holds while calling start.
	 */
	private volatile boolean running;
	private Timer timer;

	private void start() {
		if (running) {
			return;
		}
		running = true;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			private long startTime;
			{
				startTime = System.currentTimeMillis();
			}

			@Override
			public void run() {
				try {
					synchronized (IQResolver.this) {
						removeOverTimer();
						if (resolver.isEmpty()) {
							if (System.currentTimeMillis() - startTime > 10 * 60 * 1000l) {
								timer.cancel();
								running = false;
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		}, 0, 2000l);
	}

	public synchronized void register(String messageId, IQResponseHandler iqHandler) {
		resolver.put(messageId, iqHandler);
		start();
	}

	public synchronized void unregister(String messageId) {
		resolver.remove(messageId);
	}

	public synchronized IQResponseHandler getIQResponseHandler(String messageId) {
		return resolver.get(messageId);
	}

	private synchronized void removeOverTimer() {
		if (!resolver.isEmpty()) {
			Iterator<Map.Entry<String, IQResponseHandler>> iter = resolver.entrySet().iterator();
			long time = System.currentTimeMillis();
			while (iter.hasNext()) {
				Map.Entry<String, IQResponseHandler> entry = iter.next();
				IQResponseHandler handler = entry.getValue();
				// getOverTime is compared as an absolute epoch-millisecond deadline.
				if (time > handler.getOverTime()) {
					// Removing the entry first means later sweeps never fail the same handler
					// again.
					iter.remove();
					handler.doFailure(101, "响应超时");
				}
			}
		}
	}

}

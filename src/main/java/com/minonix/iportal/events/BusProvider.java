/*
 * Supplies one process-wide Otto Bus whose post delivers every event on the Android main thread.
 */
package com.minonix.iportal.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * 全局事件总线；其他线程(XMPP、HTTP)发出的事件转到主线程分发
 */
public class BusProvider {
	private static final Bus BUS = new MainThreadBus();

	public static Bus getInstance() {
		return BUS;
	}

	private static class MainThreadBus extends Bus {
		private final Handler handler = new Handler(Looper.getMainLooper());

		MainThreadBus() {
			// ANY turns off Otto's thread check, because post may now be called from any thread
			// and performs the hop to the main thread itself.
			super(ThreadEnforcer.ANY);
		}

		@Override
		public void post(final Object event) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				super.post(event);
			} else {
				// Off the main thread, the event is queued on the main looper, so delivery happens
				// later, after post has returned.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The qualified super call goes to Bus.post directly instead of passing
						// through this override again.
						MainThreadBus.super.post(event);
					}
				});
			}
		}
	}
}

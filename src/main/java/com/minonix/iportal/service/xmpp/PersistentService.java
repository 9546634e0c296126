/*
 * Keeps the XMPP connection running: each start command stores the application context in
 * XMPPManager and runs start0 on a background task, destruction runs disconnect the same way, and
 * binding is not offered.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.minonix.iportal.service.async.AsyncUtil;

/**
 * 保持XMPP长连接的后台服务，由 XMPPManager.start() 启动
 */
public class PersistentService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		XMPPManager.getInstance().setContext(getApplicationContext());
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				XMPPManager.getInstance().start0();
			}
		});
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				XMPPManager.getInstance().disconnect();
			}
		});
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

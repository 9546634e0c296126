/*
 * Watches connectivity changes while the hosting service lives and, when the app's package name is
 * "cn.edu.nju.iportal", starts the WifiProcess service on each change. onCreate registers the
 * receiver and keeps the context that both the receiver and onDestroy rely on.
 */
package com.minonix.iportal.service.httpserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.minonix.iportal.service.net.WifiProcess;

public class NJUService implements IService{

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if(context.getPackageName().equals("cn.edu.nju.iportal")) {
				context.startService(new Intent(context, WifiProcess.class));
			}
		}
	};
	private Context context;
	@Override
	public void onCreate(Context context) {
		this.context = context;
		IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return 0;
	}

	@Override
	public void onDestroy() {
		// Requires onCreate to have run first; unregistering a receiver twice throws
		// IllegalArgumentException.
		context.unregisterReceiver(receiver);
	}
}

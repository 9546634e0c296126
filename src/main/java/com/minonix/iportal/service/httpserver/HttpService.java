/*
 * Android Service that hosts HttpImpl, NoticeService and NJUService and forwards onCreate, start
 * and destroy calls to each one in list order. onStartCommand returns START_STICKY so the system
 * recreates the service after it is killed, and onBind returns null so the service cannot be
 * bound.
 */
package com.minonix.iportal.service.httpserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.minonix.iportal.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class HttpService extends Service{
	List<IService> services = new ArrayList<IService>();
	public HttpService() {
		services.add(new HttpImpl());
		services.add(new NoticeService());
		services.add(new NJUService());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PreferenceUtil.setMainProccess(false);
		for(IService s : services) {
			s.onCreate(this);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The legacy onStart funnels into onStartCommand and passes START_STICKY as the flags
		// value.
		onStartCommand(intent, START_STICKY, startId);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		for(IService s : services) {
			s.onStartCommand(intent, flags, startId);
		}
		return START_STICKY;
	}
	@Override
	public void onDestroy() {
		for(IService s : services) {
			s.onDestroy();
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

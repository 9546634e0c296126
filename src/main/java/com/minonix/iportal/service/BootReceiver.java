/*
 * Reacts to any broadcast it receives by logging it as a boot broadcast, starting HttpService,
 * then calling the application's startJPush.
 */
package com.minonix.iportal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.minonix.iportal.SeuMobileAppliaction;
import com.minonix.iportal.service.httpserver.HttpService;
import com.minonix.iportal.util.SeuMobileUtil;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BootReceiver", "receive a boot cast.");
		 context.startService( new Intent(context,HttpService.class));
		// This call uses the context from SeuMobileUtil.getContext() rather than the receiver's
		// context.
		SeuMobileAppliaction.startJPush(SeuMobileUtil.getContext());
	}

}

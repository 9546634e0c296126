/*
 * Sends Bundles between components as broadcasts on two actions, one for calls and one for
 * responses. Incoming broadcasts are dispatched by action in a MessageReceiver that init registers
 * on the Context from SeuMobileUtil.
 */
package com.minonix.iportal.service.httpserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.minonix.iportal.service.ui.UICallBack;
import com.minonix.iportal.service.xmpp.MessageReceiver;
import com.minonix.iportal.util.SeuMobileUtil;

public class IServiceMngr {
	/**
	 * Actions are built from the class name, so the call action ends in "IServiceMngr_Call".
	 * Senders and receivers agree only while this class keeps its name and package.
	 */
	private static final String ACTION_CALL = IServiceMngr.class.getName()+"_Call";
	private static final String ACTION_RESP = IServiceMngr.class.getName()+"_Response";
	private BroadcastReceiver receiver = new MessageReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(ACTION_CALL.equals(action)) {
				// TODO 处理调用指令
			} else if(ACTION_RESP.equals(action)) {
				// TODO 处理返回数据
			} else {
				// TODO 其它逻辑
			}
		}
	};
	private void init() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CALL);
		filter.addAction(ACTION_RESP);
		SeuMobileUtil.getContext().registerReceiver(receiver, filter);
	}
	
	public void sendResponse(Bundle result) {
		Intent intent = new Intent(ACTION_RESP);
		intent.putExtras(result);
		SeuMobileUtil.getContext().sendBroadcast(intent);
	}
	
	public void callService(Bundle params, UICallBack<Bundle> callback) {
		// The params are copied into the Intent extras and sent as a call broadcast.
		Intent intent = new Intent(ACTION_CALL);
		intent.putExtras(params);
		SeuMobileUtil.getContext().sendBroadcast(intent);
	}
}

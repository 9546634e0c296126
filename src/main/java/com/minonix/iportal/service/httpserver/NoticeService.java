/*
 * Starts the persistent connection service on each start command when the login user id is not 0;
 * it needs a context from onCreate and does nothing before that or after onDestroy clears it.
 */
package com.minonix.iportal.service.httpserver;

import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.service.xmpp.PersistentService;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * 消息提醒服务：HttpService 启动时（开机、应用启动），已登录用户确保消息长连接服务在运行
 */
public class NoticeService implements IService {
	private Context context;

	@Override
	public void onCreate(Context c) {
		this.context = c;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (context != null && SeuMobileUtil.getLoginUserId(context) != 0) {
			context.startService(new Intent(context, PersistentService.class));
		}
		return 0;
	}

	@Override
	public void onDestroy() {
		this.context = null;
	}
}

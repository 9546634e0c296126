/*
 * Broadcast receiver that reads the messageId extra, the unique ID of an IM message, from the
 * incoming intent.
 */
package com.minonix.iportal.service.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageActivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String messageId = (String) intent.getExtras().get("messageId"); // 作为IM消息唯一ID
	}
}

/*
 * Handles the push command that forces this device offline. It reads the date and the sending
 * device name from the command parameters, drops the XMPP connection, and then opens the
 * forced-offline screen with those two values.
 */
package com.minonix.iportal.service.pushcmd;

import android.content.Context;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.Map;

public class ForceOffLineCmd implements CommandExecutor {

	@Override
	public void execute(Command cmd) {
		Context context = SeuMobileUtil.getContext();
		Map<String, Object> map = cmd.getParams();
		// If the date or fromDeviceName parameter is missing, toString throws NullPointerException
		// before the disconnect runs. Any non-string JSON value is turned into text.
		String date = map.get("date").toString();
		String fromDeviceName = map.get("fromDeviceName").toString();

		// 强制下线
		XMPPManager.getInstance().disconnect();
		ForceOfflineActivity.startSelfActivity(context, date, fromDeviceName);

	}

}

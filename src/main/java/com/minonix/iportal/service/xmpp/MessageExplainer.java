/*
 * Routes incoming XMPP messages by type. Type 2 carries a JSON push command that is parsed and run
 * by its registered executor. All other types become chat events posted on the event bus.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.broadcast.CommandFactory;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.MessageSaveUtil;

public class MessageExplainer {
	private static MessageExplainer instance = new MessageExplainer();

	public static MessageExplainer getInstance() {
		return instance;
	}

	public void explainMessage(final Message message, Context context) {
		// 类型2的消息为推送命令
		if (message.getXmppType() == 2) {
			// Parsing and execution run on the main thread, so executors such as the
			// forced-offline handler can start activities.
			AsyncUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					Command cmd = MessageParser.getInstance().parseCommand(message.getContent());
					if (cmd != null) {
						CommandExecutor cmdExecutor = CommandFactory.getInstance().getCommandExecutor(cmd);
						if (cmdExecutor == null) {
							Log.i("MessageExplainer", "unknown command " + message.getContent());
						} else {
							cmdExecutor.execute(cmd);
						}
					}
				}
			});
		} else {
			ReceiveChatMsgEvent event = new ReceiveChatMsgEvent(message);
			// The event is prepared by MessageSaveUtil before it is posted, and it is posted on
			// the calling thread rather than the main thread.
			MessageSaveUtil.prepareEvent(event, context);
			BusProvider.getInstance().post(event);
		}
	}
}

/*
 * Event reporting a send status, optionally with a message id or a chat. Unless a constructor sets
 * them, messageId stays 0 and chat stays null.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;

public class SendChatEvent {
	public int status = 1; // 0-发送成功，1-服务器返回失败，2-超时
	public long messageId = 0;
	public Chat chat;

	public SendChatEvent(int status) {
		this.status = status;
	}

	public SendChatEvent(int status, long messageId) {
		this.status = status;
		this.messageId = messageId;
	}

	public SendChatEvent(int status, Chat chat) {
		this.status = status;
		this.chat = chat;
	}
}

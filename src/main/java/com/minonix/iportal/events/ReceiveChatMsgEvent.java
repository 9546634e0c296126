/*
 * Event carrying a message, or a chat together with its conversation, or nothing at all. Fields
 * the chosen constructor does not set remain null.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;

public class ReceiveChatMsgEvent {
	public Message message;
	public Chat chat;
	public Conversation conv;

	public ReceiveChatMsgEvent() {
	}

	public ReceiveChatMsgEvent(Message message) {
		this.message = message;
	}

	public ReceiveChatMsgEvent(Chat chat, Conversation conv) {
		this.chat = chat;
		this.conv = conv;
	}

}

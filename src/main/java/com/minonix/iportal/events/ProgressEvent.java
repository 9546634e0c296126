/*
 * Event reporting an int state for either a string id or a chat; the one not passed stays null.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;

public class ProgressEvent {
	public String id;
	public Chat chat;
	public int state;

	public ProgressEvent(String id, int state) {
		this.id = id;
		this.state = state;
	}

	public ProgressEvent(Chat chat, int state) {
		this.chat = chat;
		this.state = state;
	}

}

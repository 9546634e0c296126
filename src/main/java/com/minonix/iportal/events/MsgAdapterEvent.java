/*
 * Event whose type is set by the constructor used. A timestamp alone gives type 0, scroll the
 * list. A chat plus file path gives type 1, partial update.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;

public class MsgAdapterEvent {
	public int type = 0;// 0--滚动列表，1--局部更新
	public Chat chat;
	public long timeStamp;
	public String filePath;

	public MsgAdapterEvent(long timeStamp) {
		this.timeStamp = timeStamp;
		this.type = 0;
	}

	public MsgAdapterEvent(Chat chat, String filePath) {
		this.chat = chat;
		this.filePath = filePath;
		this.type = 1;
	}

}

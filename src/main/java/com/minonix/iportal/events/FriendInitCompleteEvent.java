/*
 * Event with a message string, where the constants give "1" for success and "0" for failure.
 */
package com.minonix.iportal.events;

public class FriendInitCompleteEvent {
	
	public final static String MSG_SUCCESS = "1";
	public final static String MSG_FAILURE = "0";
	
	public String msg = "";
	
	public FriendInitCompleteEvent(String msg) {
		this.msg = msg;
	}
}

/*
 * Event carrying one message string, given at construction.
 */
package com.minonix.iportal.events;

public class SelectMsgFileEvent {
	public String msg = "";
	
	public SelectMsgFileEvent(String msg) {
		this.msg = msg;
	}
}

/*
 * Event carrying one message string, given at construction.
 */
package com.minonix.iportal.events;

public class MsgFilesSelectEvent {
	
	public String msg = "";
	
	public MsgFilesSelectEvent(String msg) {
		this.msg = msg;
	}
}

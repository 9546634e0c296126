/*
 * Event carrying one message string, given at construction.
 */
package com.minonix.iportal.events;

public class MsgFilesEditEvent {
	public String msg = "";
	
	public MsgFilesEditEvent(String msg) {
		this.msg = msg;
	}
}

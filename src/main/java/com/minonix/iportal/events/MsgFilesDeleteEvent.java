/*
 * Event carrying one message string, given at construction.
 */
package com.minonix.iportal.events;

public class MsgFilesDeleteEvent {
	public String msg = "";
	
	public MsgFilesDeleteEvent(String msg) {
		this.msg = msg;
	}
}

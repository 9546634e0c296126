/*
 * Event carrying one message string, given at construction.
 */
package com.minonix.iportal.events;

public class LoadMsgFragmentOkEvent {
	
	public String msg = "";
	
	public LoadMsgFragmentOkEvent(String msg) {
		this.msg = msg;
	}
}

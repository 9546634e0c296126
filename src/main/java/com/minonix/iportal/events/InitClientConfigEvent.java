/*
 * Event carrying one message string, given at construction.
 */
package com.minonix.iportal.events;

public class InitClientConfigEvent {
	
	public String msg = "";
	
	public InitClientConfigEvent(String msg) {
		this.msg = msg;
	}
}

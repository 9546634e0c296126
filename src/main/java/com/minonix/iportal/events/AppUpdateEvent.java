/*
 * Event carrying one message string, given at construction.
 */
package com.minonix.iportal.events;

public class AppUpdateEvent {
	public String msg;
	
	public AppUpdateEvent(String msg) {
		this.msg = msg;
	}
	
}

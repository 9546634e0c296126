/*
 * Event carrying one message string, given at construction.
 */
package com.minonix.iportal.events;

public class ContactInitCompleteEvent {
	public String msg;
	
	public ContactInitCompleteEvent(String msg) {
		this.msg = msg;
	}
}

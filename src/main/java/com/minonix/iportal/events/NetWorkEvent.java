/*
 * Event pairing an optional string id with an arbitrary payload. The constants are status strings,
 * and the one-argument constructor leaves id null.
 */
package com.minonix.iportal.events;

public class NetWorkEvent {
	public static final String NORMAL = "success";
	public static final String NORMAL_UPLOAD_SUCCESS = "upload_success";
	public static final String NORMAL_UPLOAD_FAILURE = "upload_failure";

	public String id;
	public Object obj;

	public NetWorkEvent(Object obj) {
		this.obj = obj;
	}

	public NetWorkEvent(String id, Object obj) {
		this.obj = obj;
		this.id = id;
	}

}

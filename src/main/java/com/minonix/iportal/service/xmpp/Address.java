/*
 * Message address in the form "protocol:path", for example "b:0", where "b" is the box protocol
 * and "u" the user protocol. It can be parsed from that string and written back by toString.
 */
package com.minonix.iportal.service.xmpp;

public class Address {

	//系统消息ID
	public static final String SYSTEM_ID = "b:0";
	//加好友消息ID
	public static final String FRIENDREQUEST_ID = "b:1";
	//盒子协议
	public static final String BOX_PROTOCOL = "b";
	//用户协议
	public static final String USER_PROTOCOL = "u";
	// 格式为：protocol:path
	private String protocol;
	private String path;

	public Address(String address) {
		super();
		if (address == null || address.trim().length() == 0) {
			protocol = "";
			path = "";
			return;
		}
		// Input without a colon throws ArrayIndexOutOfBoundsException. With several colons, only
		// the text between the first two becomes the path: "u:a:b" gives path "a".
		String[] splits = address.split(":");
		protocol = splits[0];
		path = splits[1];
	}

	public Address(String protocol, String path) {
		super();
		this.protocol = protocol;
		this.path = path;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String toString() {
		return new StringBuilder(String.valueOf(protocol)).append(":").append(path).toString();
	}
}

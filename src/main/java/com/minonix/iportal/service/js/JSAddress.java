/*
 * Splits an address at its first colon into protocol and path: "w:x:y" gives "w" and "x:y", while
 * text without a colon gives an empty protocol and the whole text as path, and null gives two
 * empty strings.
 */
package com.minonix.iportal.service.js;

/**
 * 页面窗口标识，格式 protocol:path ("a"/"m" 微应用, "w" 组件)
 */
public class JSAddress {
	private String protocol;
	private String path;

	public JSAddress(String address) {
		int i = address == null ? -1 : address.indexOf(':');
		protocol = i < 0 ? "" : address.substring(0, i);
		path = i < 0 ? (address == null ? "" : address) : address.substring(i + 1);
	}

	public JSAddress(String protocol, String path) {
		this.protocol = protocol;
		this.path = path;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPath() {
		return path;
	}

	public String toString() {
		return protocol + ":" + path;
	}
}

/*
 * Plain holder for the three app settings that the login request sends.
 */
package com.telratra.sso.sdk;

public class AppInfo {
	/**
	 * 在易班开发者平台注册的应用唯一标识符
	 */
	public String AppId;
	/**
	 * 通信令牌
	 */
	public String secToken;
	/**
	 * 回调URL
	 */
	public String callbackAction;
}

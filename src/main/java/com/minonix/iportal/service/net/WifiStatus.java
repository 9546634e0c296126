/*
 * Serializable holder for the campus network login status and the time of the next login attempt.
 */
package com.minonix.iportal.service.net;

import java.io.Serializable;

/**
 * 校园网登录状态
 */
public class WifiStatus implements Serializable {
	private static final long serialVersionUID = -7062011636136086448L;
	public int status;
	public long nextTryTime;

}

/*
 * Holds the class name of an activity to launch and the string parameters to pass to it.
 */
package com.minonix.iportal.util;

import java.util.Map;

/**
 * 原生应用的启动路径：Activity类名及参数
 */
public class IntentPath {
	private String name;
	private Map<String, String> params;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}

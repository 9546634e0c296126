/*
 * Holds a method name and a parameter map, and turns them into a JSON command string through
 * toString.
 */
package com.minonix.iportal.broadcast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 远程命令：{"command":方法名,"params":{参数}}
 */
public class Command {
	private String method;
	private Map<String, Object> params = new HashMap<String, Object>();

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("command", method);
			// A null map is sent as an empty object, so "params" is always present. A null method
			// makes put drop the "command" key.
			json.put("params", new JSONObject(params == null ? new HashMap<String, Object>() : params));
		} catch (JSONException e) {
			// On error the exception is printed and whatever was built so far is returned.
			e.printStackTrace();
		}
		return json.toString();
	}
}

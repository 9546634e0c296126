/*
 * Turns a JSON push payload such as {"command":"forceOffLine","params":{...}} into a Command with
 * a method name and a parameter map.
 */
package com.minonix.iportal.service.xmpp;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.util.SeuLogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息解析器
 */
public class MessageParser {
	private final static MessageParser instance = new MessageParser();

	public static MessageParser getInstance() {
		return instance;
	}

	private MessageParser() {
	}

	public Command parseCommand(String data) {
		Command rv = null;
		do {
			if (data == null) {
				break;
			}
			try {
				JSONObject json = new JSONObject(data);
				rv = new Command();
				rv.setMethod(json.getString("command"));
				JSONObject params;
				// A payload without "params" gives an empty map, not a null one.
				if (json.has("params")) {
					params = json.getJSONObject("params");
				} else {
					params = new JSONObject();
				}
				Map<String, Object> maps = new HashMap<String, Object>();
				Iterator<String> iter = params.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					// Values keep their JSON types (String, Integer, nested JSONObject and so on),
					// so executors convert them themselves, as ForceOffLineCmd does with toString.
					maps.put(key, params.get(key));
				}
				rv.setParams(maps);
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
				rv = null;
			}
		} while (false);
		return rv;
	}
}

/*
 * Holds objects in a static map under random UUID keys, so an intent can carry just the key
 * string.
 */
package com.minonix.iportal.service.js;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ParameterPipe {
	/**
	 * Entries expire 20 minutes (1,200,000 ms) after being put.
	 */
	private static final long OVER_TIME = 60 * 1000 * 20L;
	private static final int MAX_SIZE = 500;
	private static Map<String, XParam> PIPE = new HashMap<String, XParam>();

	public static String putParam(Object param) {
		String key = UUID.randomUUID().toString();

		// Expired entries are purged only when more than 500 are held, e.g. at 501; unexpired ones
		// stay, so the map can exceed 500.
		if (PIPE.size() > MAX_SIZE) {
			long now = System.currentTimeMillis();
			Iterator<Map.Entry<String, XParam>> iter = PIPE.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, XParam> entry = iter.next();
				XParam paramAge = entry.getValue();
				if (now > paramAge.overTime) {
					iter.remove();
				}
			}
		}

		PIPE.put(key, new XParam(param));
		return key;
	}

	public static Object takeParam(String key) {
		// The entry is not removed; an unknown or purged key gives null.
		XParam data = PIPE.get(key);
		return data == null ? null : data.param;
	}

	private static class XParam {
		private Object param; // held until overTime: a picker's callback has no other reference while the picker is open
		private long overTime;

		public XParam(Object param) {
			this.param = param;
			this.overTime = System.currentTimeMillis() + OVER_TIME;
		}
	}
}

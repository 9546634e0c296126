/*
 * Null-tolerant string checks and number parsing.
 */
package com.minonix.iportal.util;

public class StringUtil {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static float toFloat(String str, float def) {
		try {
			// Null, blank or non-numeric input throws and returns def; " 2.5 " parses to 2.5.
			return Float.parseFloat(str.trim());
		} catch (Exception e) {
			return def;
		}
	}
}

/*
 * Produces lowercase hex MD5 strings; a fresh MessageDigest is made per call, MD5_key appends KEY
 * before hashing, and string input is encoded with the platform default charset.
 */
package com.minonix.iportal.util;

import java.security.MessageDigest;

public class MdUtil {
	private static final String KEY = "iportal";

	public static String MD5(String str) {
		return MD5(str.getBytes());
	}

	/**
	 * 设备号加盐后的MD5，作为设备标识
	 */
	public static String MD5_key(String str) {
		return MD5(str + KEY);
	}

	static String MD5(byte[] data) {
		return hex(digest().digest(data));
	}

	static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking gives 0–255, so byte -1 prints as ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}

/*
 * Time-limited string cache stored in SharedPreferences through PreferenceUtil. Entries are
 * system-wide (user id -1) or scoped to the logged-in user. The key is stored as
 * "pcache_<userId>_<key>" and the value as "<expireTime>_<value>". Reads decode the value and
 * return null once the deadline has passed.
 */
package com.minonix.iportal.service.ui;

import android.content.Context;

import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * SharedPreferences 缓存
 */
public class PreferenceCache {
	/**
	 * Working record that holds a key and value in both raw and encoded form while the build and
	 * parse methods rewrite its fields in place.
	 */
	public static class MCache {
		private String key;
		private long userId;
		private String value;
		private long expireTime;
	}

	private static final String PEFER_CACHE = "pcache_";
	/**
	 * User id that marks entries shared by all users. It encodes as "-1" in the stored key.
	 */
	private static final int SYS_USERID = -1;
	private Context context;

	private PreferenceCache(Context context) {
		super();
		this.context = context;
	}

	public static PreferenceCache getInstance(Context context) {
		return new PreferenceCache(context);
	}

	public void saveSysCache(String key, String value, int timeOut) {
		saveCache(SYS_USERID, key, value, timeOut);
	}

	public String getSysCache(String key) {
		return getCache(key, SYS_USERID);
	}

	/**
	 * The user-scoped methods throw RuntimeException when nobody is logged in.
	 */
	private User getUser() {
		User user = SeuMobileUtil.getCurrentUser(context);
		if (user == null)
			throw new RuntimeException("用户未登陆");
		return user;
	}

	public String getUserCache(String key) {
		return getCache(key, getUser().getId());
	}

	public void saveUserCache(String key, String value, int timeOut) {
		saveCache(getUser().getId(), key, value, timeOut);
	}

	private void saveCache(long userId, String key, String value, int timeOut) {
		MCache cache = new MCache();
		// timeOut is in milliseconds. Saving "x" for user 7 under key "a" with timeOut 300000 at
		// time 1000 stores key "pcache_7_a" and value "301000_x".
		cache.expireTime = System.currentTimeMillis() + timeOut;
		cache.userId = userId;
		cache.value = value;
		cache.key = key;
		buildKey(cache);
		buildValue(cache);
		PreferenceUtil.getInstance(context).saveCacheUser(cache.key, cache.value);
	}

	/**
	 * Strips the prefix and splits at the first underscore, so "pcache_-1_a_b" gives userId -1 and
	 * key "a_b".
	 */
	private void parseKey(MCache cache) {
		String key = cache.key;
		key = key.substring(PEFER_CACHE.length());
		int index = key.indexOf("_");
		long userId = Long.valueOf(key.substring(0, index));
		key = key.substring(index + 1);
		cache.key = key;
		cache.userId = userId;
	}

	/**
	 * Splits at the first underscore. The expire time has only digits, so underscores inside the
	 * cached value are kept.
	 */
	private void parseValue(MCache cache) {
		String value = cache.value;
		int index = value.indexOf("_");
		cache.expireTime = Long.valueOf(value.substring(0, index));
		cache.value = value.substring(index + 1);
	}

	private void buildValue(MCache cache) {
		String value = new StringBuilder(String.valueOf(cache.expireTime)).append("_").append(cache.value).toString();
		cache.value = value;
	}

	private void buildKey(MCache cache) {
		String key = PEFER_CACHE + cache.userId + "_" + cache.key;
		cache.key = key;
	}

	private String getCache(String key, long userId) {
		String result = null;
		MCache cache = new MCache();
		cache.key = key;
		cache.userId = userId;
		buildKey(cache);
		String value = PreferenceUtil.getInstance(context).queryCacheUserString(cache.key);
		do {
			if (value == null || value.length() == 0)
				break;
			cache.value = value;
			parseValue(cache);
			// An expired entry yields null like a missing one but stays in storage until it is
			// overwritten.
			if (System.currentTimeMillis() <= cache.expireTime) {
				result = cache.value;
			}
		} while (false);
		return result;
	}

}

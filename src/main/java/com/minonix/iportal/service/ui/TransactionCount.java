/*
 * Gets the badge count for a micro app. It first tries the per-user cache, then the app's
 * transaction count URL. Every path that runs a lookup ends in exactly one call to the callback.
 */
package com.minonix.iportal.service.ui;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.common.CallBack;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取角标
 */
public class TransactionCount {

	private static final String KEY_PREFER = "TransactionCount";

	private Context context;

	private TransactionCount(Context context) {
		super();
		this.context = context;
	}

	public static TransactionCount getInstance(Context context) {
		return new TransactionCount(context);
	}

	public void saveNoticeCount(MicroApp app, int noticeCount) {
		PreferenceCache cache = PreferenceCache.getInstance(context);
		// Counts are cached for 5 × 60 × 1000 = 300000 ms, so a fresh count is fetched from the
		// server at most once every five minutes per app.
		cache.saveUserCache(KEY_PREFER + app.getId(), new StringBuilder(String.valueOf(noticeCount)).toString(), 5 * 60
				* 1000);
	}

	public void getNoticeCount(final MicroApp app, final CallBack.ValueResultCallBack<Integer> result) {
		// With no logged-in user the method returns without calling the callback. This check also
		// stops getUserCache from throwing.
		if (SeuMobileUtil.getCurrentUser() == null) {
			return;
		}
		PreferenceCache cache = PreferenceCache.getInstance(context);
		String noticeCount = cache.getUserCache(KEY_PREFER + app.getId());
		do {
			// A cached hit is stored as String.valueOf(int), so Integer.valueOf parses it back.
			if (noticeCount != null) {
				result.onResult(Integer.valueOf(noticeCount));
				break;
			}

			String url = app.getTransactionCountUrl();
			if (null == url) {
				result.onResult(0);
				break;
			}
			ParameterMap params = SeuMobileUtil.buildSignUrlParam(context, app);
			if (url.indexOf("?") != -1) {
				url = String.format("%s&%s", url, params);
			} else {
				url = String.format("%s?%s", url, params);
			}

			SeuHttpClient.getClient().get(url, new RequestParams(), new SudyJsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// A null body or a missing or non-integer "transactionCount" field falls
					// through to report 0. Only a parsed count is cached.
					do {
						if (response == null) {
							break;
						}
						try {
							int noticeCount = response.getInt("transactionCount");
							saveNoticeCount(app, noticeCount);
							result.onResult(noticeCount);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
					} while (false);
					result.onResult(0);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					result.onResult(0);
				}
			});
		} while (false);

	}
}

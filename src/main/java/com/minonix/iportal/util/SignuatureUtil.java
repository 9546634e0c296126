/*
 * Gets a signed parameter string for the current user from the WIFI_SIGNATURE endpoint and caches
 * it in persistent preferences for 30 seconds. checkSignature first reads the cache through
 * getSignature. When there is no user or the cache has a fresh entry, it answers at once;
 * otherwise it posts the user, device, app group and Wi-Fi IP and answers from the HTTP callback.
 * On a good response it joins the server's fields and local values into an "&"-joined ParameterMap
 * string, stores it through saveSignature and delivers it as CommonResult.value.
 */
package com.minonix.iportal.util;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.ParameterMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SignuatureUtil {
	/**
	 * Preference key prefix; the user id is appended so each user has a separate cache entry.
	 */
	private static final String PREFER_KEY = "wifi.signature_";

	private static void saveSignature(long user, String signature) {
		String key = PREFER_KEY + user;
		// Stored as signature + "_" + millis so getSignature can check the entry's age.
		long current = System.currentTimeMillis();
		PreferenceUtil.getInstance(SeuMobileUtil.getContext()).savePersistSys(
				key, signature + "_" + current);

	}

	private static String getSignature(long user) {
		String key = PREFER_KEY + user;
		long current = System.currentTimeMillis();
		String value = PreferenceUtil.getInstance(SeuMobileUtil.getContext())
				.queryPersistSysString(key);
		String signature = null;
		if (value != null && value.length() != 0) {
			// Splits at the last underscore, so underscores inside the signature are kept:
			// "x_y_5000" gives signature "x_y" and time 5000.
			int index = value.lastIndexOf("_");

			signature = value
					.substring(0, index);

			long old = Long.valueOf(value.substring(index + 1));

			// An entry is valid for 30 000 ms after saving: one saved at 5000 is still returned at
			// 35000 and gives null at 35001.
			if (current <= old + 30 * 1000) {
				return signature;
			} else {
				// outof date
				signature = null;
			}
		}

		return signature;
	}

	public static void checkSignature(final Result<CommonResult> result) {
		final User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			CommonResult cr = new CommonResult(CommonResult.ERROR, "no user");
			result.onResult(cr);
		} else {
			// check store first
			String signature = getSignature(user.getId());
			if (signature != null) {
				CommonResult cr = new CommonResult(CommonResult.SUCCESS, "");
				cr.value = signature;
				result.onResult(cr);

			} else {

				// request from server
				RequestParams params = new RequestParams();

				params.put("userId", user.getId());
				params.put("uxid", user.getUxid());
				final String group = SystemConfigUtil.getInstance(
						SeuMobileUtil.getContext()).getAppOpenType();
				params.put("group", group);
				params.put("device", user.getDevice());
				final String ip = NetWorkHelper.getWifiIp(SeuMobileUtil
						.getContext());
				params.put("ip", ip);
				Log.d("checkSignature", params.toString());

				// The handler runs later, so the values it needs (user, group, ip) are captured as
				// finals.
				SeuHttpClient.getClient().post(Urls.WIFI_SIGNATURE, params,
						new SudyJsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								super.onSuccess(statusCode, headers, response);

								// Starts as ERROR with an empty message and switches to 0
								// (SUCCESS) only when result is "1" and every field parses; any
								// other result code or a missing field reports ERROR.
								CommonResult cr = new CommonResult(
										CommonResult.ERROR, "");
								if (response != null) {
									try {
										// This String shadows the Result parameter only inside the
										// try block; the call after the block still reaches the
										// callback.
										String result = response
												.getString("result");
										// 成功
										if (result.equals("1")) {
											JSONObject jsonObject = response
													.getJSONObject("data");
											ParameterMap params = new ParameterMap(
													"&");
											params.putParameter("iportal.uxid",
													user.getUxid());
											params.putParameter("iportal.uid",
													jsonObject
															.getString("iportal.uid"));
											params.putParameter(
													"iportal.group", group);
											params.putParameter(
													"iportal.device",
													user.getDevice());
											params.putParameter(
													"iportal.timestamp",
													jsonObject
															.getString("iportal.timestamp"));
											params.putParameter(
													"iportal.nonce",
													jsonObject
															.getString("iportal.nonce"));
											params.putParameter("iportal.ip",
													ip);
											params.putParameter(
													"iportal.signature3",
													jsonObject
															.getString("iportal.signature3"));
											// The order of putParameter calls sets the order of
											// fields in the joined string.
											String signature = params.toString();
											saveSignature(user.getId(),
													signature);
											cr.code = 0;
											cr.value = signature;
										}
									} catch (JSONException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								}

								result.onResult(cr);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								// The message is the throwable's text, or empty when there is no
								// throwable.
								CommonResult cr = new CommonResult(
										CommonResult.ERROR,
										throwable == null ? "" : throwable
												.toString());
								result.onResult(cr);
							}
							
							@Override
							public void onCancel() {
								super.onCancel();
								// Cancellation has its own code so callers can tell it apart from
								// an error.
								CommonResult cr = new CommonResult(
										CommonResult.CANCEL, "");
								result.onResult(cr);
							}
							
						});
			}

		}
	}

	/**
	 * Callback that receives the outcome of checkSignature.
	 */
	public static interface Result<T> {
		public void onResult(T result);
	}

	/**
	 * Outcome of checkSignature: code is SUCCESS, CANCEL or ERROR, msg holds error text, and value
	 * holds the signature string on success.
	 */
	public static class CommonResult {
		public static final int SUCCESS = 0;
		public static final int CANCEL = -1;
		public static final int ERROR = 1;
		
		public int code;
		public String msg;

		public Object value;

		public CommonResult(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}
	}
}

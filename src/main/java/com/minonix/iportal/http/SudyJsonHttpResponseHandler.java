/*
 * Base callback for JSON requests on the async HTTP client. The library calls the final
 * String-based onSuccess and onFailure. These parse the body into a JSONObject and pass it to the
 * JSONObject overloads, which subclasses override and can call through to super for default
 * toasts. Toast codes are prefixed with the request URI's entry in Urls.URL_CODE, or "000" when
 * the URI is absent. The hasCalled flag, cleared before and checked after each failure dispatch,
 * detects overrides that skip super.
 */
package com.minonix.iportal.http;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SudyJsonHttpResponseHandler extends TextHttpResponseHandler {
	
	/**
	 * Set by the JSON onFailure. The string onFailure clears it first and reads it afterwards to
	 * see whether this base version ran.
	 */
	private boolean hasCalled;
	
	/**
	 * When true, suppresses the warning logged when an override of the JSON onFailure does not
	 * call super.
	 */
	private boolean ignoreError;
	public SudyJsonHttpResponseHandler() {
		// Uses UTF-8 for decoding the body and leaves ignoreError false.
		this("UTF-8");
	}
	
	public SudyJsonHttpResponseHandler(boolean ignoreError) {
		this("UTF-8");
		this.ignoreError = ignoreError;
	}
	
	public SudyJsonHttpResponseHandler(String encoding) {
		super(encoding);
	}

	/**
	 * Default failure handling. It records the request URI in the response object, then toasts
	 * "<URL code>_<detail>" and logs. Status 2001 skips both the toast and the log.
	 */
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		// Read by the final string onFailure to confirm an override reached this method.
		hasCalled = true;
		if (errorResponse == null) {
			errorResponse = new JSONObject();
		}
		String uri = getRequestURI() != null ? getRequestURI().toString() : "NULL";
		String code = Urls.URL_CODE.get(uri);
		if (code == null) {
			code = "000";
		}
		try {
			errorResponse.put("RequestURI", uri);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (statusCode != 2001) {
			String message = "";
			// Status 0 means no HTTP response arrived. UnknownHostException gives 0003, an
			// IOException whose message contains "time out" gives 0002, and any other IOException
			// gives 0001. Anything else shows the exception's own message; for example, an unknown
			// host on an unmapped URI toasts the "000_0003" suffix.
			if (statusCode == 0) {
				if (throwable instanceof IOException) {
					if (throwable instanceof UnknownHostException) {
						message = "0003";
					} else {
						String msg = throwable.getMessage();
						if (msg != null && msg.indexOf("time out") != -1) {
							message = "0002";
						} else {
							message = "0001";
						}
					}
				} else {
					message = throwable.getMessage();
				}
				ToastUtil.show("无法连接服务器" + code + "_" + message);
			} else {// 服务器返回的异常码
				// An int "code" in the body replaces the HTTP status in the toast. If getInt
				// fails, the HTTP status is kept.
				int real_code = statusCode;
				if (errorResponse.has("code")) {
					try {
						real_code = errorResponse.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}
				ToastUtil.show("服务器异常" + code + "_" + real_code);
			}
			SeuLogUtil.error(SeuUtil.SUDY_TAG, errorResponse, throwable, headers, statusCode);
		}
	}

	/**
	 * Default success handling. A null body, meaning empty or not JSON, toasts suffix _0004. Only
	 * result "0" counts as an error; any other result, or none, shows nothing. For codes
	 * 2003–2006, 30001 and 30002, a non-empty server reason is shown instead of the code. Other
	 * codes show "<URL code>_<code>", e.g. code 500 on an unmapped URI gives "000_500". Without a
	 * code, a non-empty reason is shown, an empty one shows the HTTP status, and an absent one
	 * shows nothing.
	 */
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		String uri = getRequestURI() != null ? getRequestURI().toString() : "NULL";
		String code = Urls.URL_CODE.get(uri);
		if (code == null) {
			code = "000";
		}
		if (response == null) {
			ToastUtil.show("服务器异常，数据无法解析" + code + "_0004");
		}
		if (response != null) {
			if (response.has("result")) {// 有响应
				try {
					String result = response.getString("result");
					if (result.equals("0")) {// 错误响应
						int real_code = statusCode;
						if (response.has("code")) {
							real_code = response.getInt("code");
							if (real_code==2003 || real_code==2004|| real_code==2005 || real_code==2006 || real_code==30001 || real_code==30002) {
								String reason = "";
								if (response.has("reason")) {
									reason = response.getString("reason");
								}
								if (reason!=null && reason.length()>0) {
									ToastUtil.show(reason);
								} else {
									ToastUtil.show("服务器异常" + code + "_" + real_code);
								}
							} else {
								ToastUtil.show("服务器异常" + code + "_" + real_code);
							}
						} else if (response.has("reason")) {
							String reason = response.getString("reason");
							if (reason!=null && reason.length()>0) {
								ToastUtil.show(reason);
							} else {
								ToastUtil.show("服务器异常" + code + "_" + real_code);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.show("服务器异常" + code + "_0004");
					SeuLogUtil.error(e);
				}
			}
		}
	}
	
	@Override
	public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		JSONObject jo = parseJson(responseString);
		if (jo == null) {
			jo = new JSONObject();
		}
		// Reset just before dispatch, so the check below reflects only this call.
		hasCalled = false;
		onFailure(statusCode, headers, throwable, jo);
		// An override that skips super leaves hasCalled false. The warning then points to the
		// ignoreError constructor.
		if (!ignoreError && !hasCalled) {
			Log.w("SudyJsonHttpResponseHandler", getClass().getName()+" Please set ignoreError true. eg: new SudyJsonHttpResponseHandler(true)");
		}
	}

	/**
	 * Returns null for null, empty or non-JSON text, logging the parse error in the last case.
	 */
	public JSONObject parseJson(String responseString) {
		JSONObject jo=null;
		if (responseString != null && responseString.length() != 0) {
			try {
				jo = new JSONObject(responseString);
			} catch (JSONException e) {
				SeuLogUtil.error(e);
			}
		}
		return jo;
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers, String responseString) {
		onSuccess(statusCode, headers, parseJson(responseString));
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
		super.onSuccess(statusCode, headers, responseBytes);
	}
}

/*
 * Handles a web page's JavaScript request to open a chat screen. call first checks the IM
 * permission for the web view's current window and, if it is missing, sends an error Result
 * through the callback. Otherwise, for the "openChat" action, it stores the web view's context and
 * sends the address to a user or box query according to its prefix. Each query posts
 * asynchronously, and on a response whose result is "1" it starts a dialog activity with the
 * stored context and the returned name. call returns null on every path.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class IMCall implements JsCall {

	private Context context;
	@Override
	public Result call(WebView webView, String action, Map<String, String> params,
			Callback callback) {
		if (!JSCheckPermission.getInstance().hasPermission(webView.getContext(), JSCheckPermission.PermOpen_IM,
				((SeuWebView) webView).getCurWindowId())) {
			String permJsCheck = webView.getContext().getResources().getString(R.string.permJsCheck);
			// The permission message pattern is filled with the feature label as the first
			// argument and the permission constant as the second.
			String tip = MessageFormat.format(permJsCheck, "聊天", JSCheckPermission.PermOpen_IM);
			callback.sendResult(new Result(Result.ERROR, tip, null));
		} else if ("openChat".equals(action)) {
			// A missing "address" parameter makes startsWith throw a NullPointerException, and an
			// address with neither prefix does nothing.
			String address = params.get("address");
			// Kept in a field because the asynchronous handlers read it later, so a second
			// openChat before the first response replaces the context both will use.
			context = webView.getContext();
			if (address.startsWith("u:")) {
				httpQueryUser(address);
			} else if (address.startsWith("b:")) {
				httpQueryBox(address);
			}
		} 
		return null;
	}

	private void httpQueryBox(final String address) {
		Address addr = new Address(address);
		RequestParams params = new RequestParams();
		// Only the path part of the parsed address goes to the server, while the intents below
		// carry the full prefixed address.
		params.put("boxId", addr.getPath());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GET_MESSAGE_BOX_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
				super.onFailure(statusCode, headers, throwable, obj);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							String type = obj.getString("boxType");
							String name = obj.getString("name");
							// Only boxType "2" opens DialogClusterActivity; any other value opens
							// DialogPersonActivity with the same extras.
							if (type != null && type.equals("2")) {
								Intent intent = new Intent(context, DialogClusterActivity.class);
								intent.putExtra("userId", "");
								intent.putExtra("targetId", address);
								intent.putExtra("targetName", name);
								JSUtil.startActivity(context, intent);
							} else {
								Intent intent = new Intent(context, DialogPersonActivity.class);
								intent.putExtra("userId", "");
								intent.putExtra("targetId", address);
								intent.putExtra("targetName", name);
								JSUtil.startActivity(context, intent);
							}
						} else {
							// A result other than "1" only logs the reason, and no screen opens.
							Log.e("onSuccess", "JSON_FAILREASON:" + response.getString("reason"));
						}
					} catch (JSONException e) {
						// A missing key such as result, data, boxType or name throws here, so
						// nothing opens.
						SeuLogUtil.error(e);
					}
				}
				// The superclass still runs after handling, even when the response is null.
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});
	}

	private void httpQueryUser(final String address) {
		Address addr = new Address(address);
		RequestParams params = new RequestParams();
		params.put("userId", addr.getPath());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.LOAD_USER_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
				super.onFailure(statusCode, headers, throwable, obj);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// A user address always opens the person dialog, named from data.name.
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							String name = obj.getString("name");
							Intent intent = new Intent(context, DialogPersonActivity.class);
							intent.putExtra("userId", "");
							intent.putExtra("targetId", address);
							intent.putExtra("targetName", name);
							JSUtil.startActivity(context, intent);
						} else {
							Log.e("onSuccess", "JSON_FAILREASON:" + response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});
	}
}

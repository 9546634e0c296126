/*
 * Opens the contact detail screen for the user named in a showUserDetail command; other actions
 * are ignored and the result is always null.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;

import java.util.Map;

/**
 * 打开用户信息
 */
public class OpenUserInfoCall implements JsCall {

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, Callback callback) {
		if ("showUserDetail".equals(action)) {
			Intent intent = new Intent(webView.getContext(),
					ContactSomeOneDetailActivity.class);
			final String id = params.get("userId");
			final String userName = params.get("userName");
			// userId must be numeric: a missing or malformed value throws NumberFormatException,
			// which exec reports as an ERROR result.
			intent.putExtra("user", Long.parseLong(id));
			intent.putExtra("userName", userName);
			intent.putExtra("fromType", "");
			intent.putExtra("fromActivity", "");
			JSUtil.startActivity(webView.getContext(), intent);

		}
		return null;
	}

}

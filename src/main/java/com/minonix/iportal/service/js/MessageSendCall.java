/*
 * Handles the SMS service: after a permission check for the calling window, sendMsg opens the
 * messaging app addressed to phoneNumber with msg prefilled; it sends nothing itself.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

/**
 * 发送短信
 */
public class MessageSendCall implements JsCall {

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, final Callback callback) {

		if (!JSCheckPermission.getInstance().hasPermission(
				webView.getContext(), JSCheckPermission.PermSend_SMS,
				((SeuWebView) webView).getCurWindowId())) {
			String permJsCheck = webView.getContext().getResources()
					.getString(R.string.permJsCheck);
			String tip = MessageFormat.format(permJsCheck, "发送短信",
					JSCheckPermission.PermSend_SMS);
			Result result = new Result(Result.ERROR, tip, null);
			// A denial is reported only through the callback; exec still receives null and returns
			// an empty string.
			callback.sendResult(result);
		} else {
			if ("sendMsg".equals(action)) {
				String phoneNum = params.get("phoneNumber");
				String content = params.get("msg");

				// ACTION_SENDTO with an smsto: URI leaves sending to the user.
				Intent i = new Intent(android.content.Intent.ACTION_SENDTO,
						Uri.parse("smsto:" + phoneNum));
				i.putExtra("sms_body", content);
				JSUtil.startActivity(webView.getContext(), i);

			}
		}
		return null;
	}

}

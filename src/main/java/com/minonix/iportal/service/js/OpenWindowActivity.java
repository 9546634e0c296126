/*
 * Shows a page in a new screen for WindowServiceCall: the CallbackHandler stored under the
 * intent's handlerId supplies the opener's WebView and receives one report when this screen
 * closes.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.util.SeuWebView;

public class OpenWindowActivity extends HtmlAppActivity {

	private String url = "";
	private String handlerId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		handlerId = intent.getStringExtra("handlerId");
		WindowServiceCall.CallbackHandler handler = (WindowServiceCall.CallbackHandler) WindowServiceCall
				.getHandlers().get(handlerId);

		if (handler == null) {
			finish();
		} else {
			// 保证新Activity的数据可以和原来一致
			SeuWebView openner = (SeuWebView) handler.getWebView();
			// Copying the window id and extras makes window-scoped checks treat this page like its
			// opener.
			webView.setCurWindowId(openner.getCurWindowId());
			webView.setExtras(openner.getExtras());

			webView.loadUrl(url);

		}
	}

	@Override
	public void finish() {
		super.finish();
		callback(null);
	}
	
	public void finishWithResult( String result ){
		// super.finish skips the overridden finish, so null is not reported before the result.
		super.finish();
		callback(result);
	}

	private void callback(String result) {
		WindowServiceCall.CallbackHandler toWindowHandler = (WindowServiceCall.CallbackHandler) WindowServiceCall
				.getHandlers().get(handlerId);
		// Removed before calling, so the report happens once per handlerId.
		WindowServiceCall.getHandlers().remove(handlerId);
		if (null != toWindowHandler) {
			toWindowHandler.doCallback(result);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		callback(null);
	}

}

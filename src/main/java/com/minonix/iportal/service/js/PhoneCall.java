/*
 * Handles the phone service: when the calling window holds the call permission, the call action
 * opens the dialer with phoneNumber filled in; otherwise an ERROR result with a formatted tip goes
 * to the callback.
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
 * 调用拨打电话的服务
 * 
 */
public class PhoneCall implements JsCall {

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, final Callback callback) {
		
		if ( !JSCheckPermission.getInstance().hasPermission( webView.getContext(), JSCheckPermission.PermCall_Phone, ((SeuWebView)webView).getCurWindowId() ) ) {
			String permJsCheck = webView.getContext().getResources().getString( R.string.permJsCheck );
			String tip = MessageFormat.format( permJsCheck, "拨打电话", JSCheckPermission.PermCall_Phone );
			Result result = new Result( Result.ERROR, tip, null );
			callback.sendResult( result );
		}
		else if ("call".equals(action)) {
			String phoneNum = params.get("phoneNumber");
			// ACTION_DIAL only shows the number; the user places the call. A missing phoneNumber
			// yields tel:null.
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ phoneNum));
			JSUtil.startActivity(webView.getContext(), i);

		}
		return null;
	}

}

/*
 * Lets page JavaScript launch Android activities. startActivity builds an intent from string
 * parameters, and openSchema views a URI; both start through JSUtil with the caller's callback,
 * and nothing is returned directly.
 */
package com.minonix.iportal.service.js;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minonix.iportal.util.SeuLogUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动activity
 * 
 * 
 */
public class SystemCall implements JsCall {

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, final Callback callback) {
		if ("startActivity".equals(action)) {
			String packageName = params.get("packageName");
			String className = params.get("className");
			if (null == className || className.trim().length() == 0) {
				// A missing or blank className falls back to the calssName parameter.
				className = params.get("calssName");
			}
			String actionStr = params.get("action");
			String data = params.get("data");
			String type = params.get("type");
			String extras = params.get("extras");

			Intent i = new Intent();
			// A non-empty packageName makes the intent explicit, and the action parameter is then
			// ignored; otherwise the action alone selects the target.
			if (packageName != null && packageName.length() > 0) {
				ComponentName componentName = new ComponentName(packageName,
						className);
				i.setComponent(componentName);
			} else {
				i.setAction(actionStr);
			}

			if (data != null && data.length() > 0 && type != null
					&& type.length() > 0) {
				i.setDataAndType(Uri.parse(data), type);
			} else if (data != null && data.length() > 0) {
				i.setData(Uri.parse(data));
			} else if (type != null && type.length() > 0) {
				i.setType(type);
			}

			try {
				// A missing extras value is parsed as an empty object, so no extras are added;
				// each value is added as a String.
				JSONObject obj = new JSONObject(extras != null ? extras : "{}");
				Iterator it = obj.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = obj.getString(key);
					i.putExtra(key, value);
				}
			} catch (JSONException e) {
				// A parse failure is only logged, and the activity is still started with any
				// extras added before the failure.
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// The new-task flag is needed when the web view's context is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			JSUtil.startActivity(webView.getContext(), i, callback);
		} else if ("openSchema".equals(action)) {
			String schema = params.get("schema");
			final Intent intent = new Intent("android.intent.action.VIEW");
			Uri data = Uri.parse(schema);
			intent.setData(data);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
			JSUtil.startActivity(webView.getContext(), intent, callback);
		}
		
		
		return null;
	}

}

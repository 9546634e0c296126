/*
 * Returns the device location to page script, but only when the window's app holds the location
 * permission. Otherwise the callback gets a failure Result with a message naming the permission.
 * Both outcomes go through the callback and call always returns null. A permitted call with any
 * action other than "currentPosition" sends nothing.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.PositionUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentPositionServiceCall implements JsCall {
	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, Callback callback) {
		
		// 验证权限
		if (!JSCheckPermission.getInstance().hasPermission(webView.getContext(), JSCheckPermission.PermAccess_Location,
				((SeuWebView)webView).getCurWindowId())) {
			String permJsCheck = webView.getContext().getResources().getString(R.string.permJsCheck);
			String permName = "获取地理位置";
			// The permJsCheck pattern receives the permission's display name as {0} and its key as
			// {1}.
			String message = MessageFormat.format(permJsCheck, permName, JSCheckPermission.PermAccess_Location);
			Result result = new Result(0, message, null);
			callback.sendResult(result);
		} else if ("currentPosition".equals(action)) {
			PositionUtil positionUtil = new PositionUtil(webView.getContext());
			JSONObject object = null;
			try {
				object = new JSONObject(positionUtil.getLocationStr());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// If the location string does not parse, the Result still has code 1, with null data.
			Result result = new Result(1, null, object);
			callback.sendResult(result);
		}
		return null;
	}

}

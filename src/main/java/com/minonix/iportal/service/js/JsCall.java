/*
 * Defines the contract for native services called from page JavaScript: call gets the WebView, an
 * action name and string params, and may return a Result at once or report later through
 * Callback.sendResult. Result renders as the JSON text handed back to the page.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.util.SeuLogUtil;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public interface JsCall {

	Result call(WebView webView, String action, Map<String, String> params,
			JsCall.Callback callback);

	public static interface Callback extends Serializable {
		public void sendResult(Result result);
	}

	public static class Result {
		public static final int SUCCESS = 1;
		public static final int ERROR = 0;
		private int result;
		private String desc;
		private JSONObject data;

		public Result(int result, String desc, JSONObject data) {
			this.result = result;
			this.desc = desc;
			this.data = data;
		}

		@Override
		public String toString() {
			// A null desc or data is left out of the JSON, since JSONObject.put with null removes
			// the key; if building fails, the error is logged and Object's default text is
			// returned.
			JSONObject json = new JSONObject();
			String s;
			try {
				json.put("result", result);
				json.put("desc", desc);
				json.put("data", data);
				s = json.toString();
			} catch (Exception e) {
				SeuLogUtil.error(e);
				s = super.toString();
			}
			return s;
		}

	}
}

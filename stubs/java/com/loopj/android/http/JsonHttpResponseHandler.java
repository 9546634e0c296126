// Replaces android-async-http's JsonHttpResponseHandler (the app's fork): hands a JSON object answer to onSuccess.
package com.loopj.android.http;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpResponseHandler extends TextHttpResponseHandler {

	public JsonHttpResponseHandler() {
		super("UTF-8");
	}

	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	}

	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	}

	@Override
	public final void onSuccess(int statusCode, Header[] headers, String responseString) {
		try {
			onSuccess(statusCode, headers, new JSONObject(responseString == null ? "" : responseString));
		} catch (JSONException e) {
			onFailure(statusCode, headers, e, null);
		}
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		// Unlike the library, failure bodies are never parsed, so errorResponse is always null.
		onFailure(statusCode, headers, throwable, null);
	}
}

// Replaces android-async-http's TextHttpResponseHandler (the app's fork): the answer as a string in the given encoding.
package com.loopj.android.http;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {

	private final String responseCharset;

	public TextHttpResponseHandler(String encoding) {
		responseCharset = encoding;
	}

	public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

	public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
		onSuccess(statusCode, headers, getResponseString(responseBytes));
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
		onFailure(statusCode, headers, getResponseString(responseBytes), throwable);
	}

	private String getResponseString(byte[] bytes) {
		try {
			return bytes == null ? null : new String(bytes, responseCharset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}

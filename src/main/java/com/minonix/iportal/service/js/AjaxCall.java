/*
 * Performs an HTTP request for page script. The JSON in the "request" parameter is parsed into a
 * Request, built into an Apache HttpClient GET or POST and run with the shared client. The reply
 * is wrapped as JSON holding the status, headers and body. A synchronous call returns that Result
 * directly. An async call runs on the async executor, delivers its Result through the callback and
 * returns null. Parse or build errors give a failure Result that carries the exception message.
 */
package com.minonix.iportal.service.js;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AjaxCall implements JsCall {
	@Override
	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		String josnRequest = params.get("request");
		Result result;
		try {
			final Request request = new Request(josnRequest);
			final HttpUriRequest req = buildRequest(request);
			final HttpClient client = getClient();
			// The synchronous path blocks the calling thread until the whole response body has
			// been read.
			if (!request.async) {
				HttpResponse resp = client.execute(req);
				Response response = new Response(resp);
				result = new Result(1, "", new JSONObject(response.toString()));
			} else {
				AsyncUtil.execute(new Runnable() {
					@Override
					public void run() {
						try {
							HttpResponse resp = client.execute(req);
							Response response = new Response(resp);
							callback.sendResult(new Result(1, "", new JSONObject(response.toString())));
						} catch (Exception e) {
							callback.sendResult(new Result(0, e.getMessage(), null));
							
							SeuLogUtil.error(e);
						}
					}
				});
				// A null return means the answer comes later through the callback.
				result = null;
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
			result = new Result(0, e.getMessage(), null);
		}
		return result;
	}
	
	/**
	 * Copies every header, including the injected Cookie, onto the request. A POST also gets the
	 * body encoded in the request's charset. The method match is exact and case-sensitive, so
	 * "post" or "PUT" returns null.
	 */
	HttpUriRequest buildRequest(Request request) throws Exception {
		String method = request.method;
		if ("POST".equals(method)) {
			HttpPost post = new HttpPost(request.url);
			HttpRequestBase base = post;
			
			Map<String, String> headers = request.headers;
			for (Iterator<?> iter = headers.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				post.setHeader(key, headers.get(key));
			}

			HttpEntity entity = null;
			// An unknown charset name throws UnsupportedEncodingException, which reaches call's
			// catch and becomes a failure Result.
			entity = new ByteArrayEntity(
					request.body.getBytes(request.charset));

			post.setEntity(entity);

			return base;
		}
		if ("GET".equals(method)) {
			HttpGet get = new HttpGet(request.url);
			
			Map<String, String> headers = request.headers;
			for (Iterator<?> iter = headers.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				get.setHeader(key, headers.get(key));
			}
			return get;
		}
		return null;
	}
	
	/**
	 * Every request goes through the one client held by SeuHttpClient, so that client's settings
	 * apply to all of them.
	 */
	HttpClient getClient() {
		return SeuHttpClient.getClient().getHttpClient();
	}
	
	private class Request {
		private String method;
		private boolean async;
		private String url;
		private Map<String, String> headers;
		private String body;
		private String charset;
		
		Request(String jsonRequest) throws JSONException {
			parse(jsonRequest);
		}
		
		/**
		 * url, method, headers, async, body and charset are all required, because the getters
		 * throw JSONException when a key is missing. A GET must therefore still send body and
		 * charset.
		 */
		private void parse(String request) throws JSONException {
			JSONObject json = new JSONObject(request);
			url = json.getString("url");
			method = json.getString("method");
			headers = new HashMap<String, String> ();
			CookieManager cookieManager = SeuMobileUtil.getCookieManager();
			  // 注意这里需要把session拷贝进去
			String cookieString = cookieManager.getCookie(url);
			// The WebView's cookies for the url are added first so the request carries the page's
			// session. A "Cookie" entry in the JSON headers is put later and replaces them.
			headers.put("Cookie", cookieString);
			JSONObject jsonHeaders = json.getJSONObject("headers");
			for (Iterator<?> iter = jsonHeaders.keys(); iter.hasNext(); ) {
				String key = (String) iter.next();
				headers.put(key, jsonHeaders.getString(key));
			}
			async = json.getBoolean("async");
			body = json.getString("body");
			charset = json.getString("charset");
		}
	}

	private class Response {
		private int status;
		private String statusLine;
		private String statusText;
		private JSONObject headers = new JSONObject();
		private String body;

		Response(HttpResponse resp) throws ParseException, IOException {
			status = resp.getStatusLine().getStatusCode();
			statusLine = resp.getStatusLine().toString();
			// Takes the text after the second space. For example, "HTTP/1.1 404 Not Found" gives
			// "Not Found". With no second space, indexOf returns -1, so the substring starts at 0
			// and gives the whole line.
			statusText = statusLine
					.substring(statusLine.indexOf(" ", statusLine.indexOf(" ") + 1) + 1);
			for (Header header : resp.getAllHeaders()) {
				try {
					// Headers are keyed by name, so a repeated header name keeps only its last
					// value.
					headers.put(header.getName(), header.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
					
					SeuLogUtil.error(e);
				}
			}
			HttpEntity entity = resp.getEntity();
			// EntityUtils uses the charset declared by the entity and falls back to ISO-8859-1
			// when none is given.
			body = EntityUtils.toString(entity);// 将entity当中的数据转换为字符串
		}

		@Override
		public String toString() {
			JSONObject json = new JSONObject();
			try {
				json.put("statusLine", statusLine);
				json.put("status", status);
				json.put("statusText", statusText);
				json.put("headers", headers);
				json.put("body", body);
			} catch (JSONException e) {
				SeuLogUtil.error(e);
			}
			return json.toString();
		}
	}
}

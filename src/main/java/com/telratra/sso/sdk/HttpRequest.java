/*
 * Sends one synchronous form POST: the params are URL-encoded in the given charset, the response
 * body is decoded with that same charset whatever the status, and the client's connections are
 * shut down afterwards even when reading fails.
 */
package com.telratra.sso.sdk;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.List;

/**
 * 向易班接口提交表单并返回响应文本
 */
class HttpRequest {
	static String post(String url, List<? extends NameValuePair> params, String encoding) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, encoding));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			return EntityUtils.toString(response.getEntity(), encoding);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}

// Replaces the app's fork of android-async-http (com.loopj.android.http.AsyncHttpClient), written from its callers:
// requests run on a thread pool through Apache httpclient 4.2.6; the cookie store of getHttpClient() is shared.
package com.loopj.android.http;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpClient {

	private final DefaultHttpClient httpClient;
	private final PoolingClientConnectionManager connManager;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private final Map<Context, List<RequestHandle>> requestMap = new WeakHashMap<Context, List<RequestHandle>>();

	/**
	 * Unlike android-async-http, this constructor installs no gzip request or response
	 * interceptors and no retry handler, so bodies arrive as sent and Apache's default retry
	 * handler applies until setMaxRetriesAndTimeout is called.
	 */
	public AsyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", httpPort, PlainSocketFactory.getSocketFactory()));
		schemes.register(new Scheme("https", httpsPort, fixNoHttpResponseException
				? MySSLSocketFactory.getFixedSocketFactory() : SSLSocketFactory.getSocketFactory()));
		connManager = new PoolingClientConnectionManager(schemes);
		httpClient = new DefaultHttpClient(connManager);
		setTimeout(10000);
		setMaxConnections(10);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	@SuppressWarnings("deprecation")
	public void setRedirectHandler(RedirectHandler redirectHandler) {
		httpClient.setRedirectHandler(redirectHandler);
	}

	/** retries: how often a failed request is sent again; timeout: ms to wait before each retry */
	public void setMaxRetriesAndTimeout(int retries, final int timeout) {
		// Unlike the library's RetryHandler, with its own lists of retryable and non-retryable
		// exceptions, Apache's default handler decides here which failures are retried.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(retries, false) {
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				boolean retry = super.retryRequest(exception, executionCount, context);
				if (retry) {
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException e) {
						return false;
					}
				}
				return retry;
			}
		});
	}

	public void setTimeout(int timeout) {
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		params.setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, timeout);
	}

	public void setMaxConnections(int maxConnections) {
		connManager.setMaxTotal(maxConnections);
		connManager.setDefaultMaxPerRoute(maxConnections);
	}

	public void setUserAgent(String userAgent) {
		HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
	}

	public RequestHandle get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		String query = params == null ? "" : params.getParamString();
		if (query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		return sendRequest(context, new HttpGet(url), responseHandler);
	}

	public RequestHandle post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		HttpPost post = new HttpPost(url);
		if (params != null) {
			post.setEntity(params.getEntity(responseHandler));
		}
		return sendRequest(context, post, responseHandler);
	}

	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		List<RequestHandle> handles;
		synchronized (requestMap) {
			handles = requestMap.remove(context);
		}
		if (handles != null) {
			for (RequestHandle handle : handles) {
				handle.cancel(mayInterruptIfRunning);
			}
		}
	}

	private RequestHandle sendRequest(Context context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
		responseHandler.setRequestURI(request.getURI());
		responseHandler.updateRequestHeaders(request);
		AsyncHttpRequest asyncRequest = new AsyncHttpRequest(httpClient, request, responseHandler);
		asyncRequest.future = threadPool.submit(asyncRequest);
		RequestHandle handle = new RequestHandle(asyncRequest);
		if (context != null) {
			synchronized (requestMap) {
				List<RequestHandle> handles = requestMap.get(context);
				if (handles == null) {
					handles = new ArrayList<RequestHandle>();
					requestMap.put(context, handles);
				}
				for (int i = handles.size() - 1; i >= 0; i--) {
					if (handles.get(i).shouldBeGarbageCollected()) {
						handles.remove(i);
					}
				}
				handles.add(handle);
			}
		}
		return handle;
	}
}

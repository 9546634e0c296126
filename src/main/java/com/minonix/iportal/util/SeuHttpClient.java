/*
 * Wraps the async HTTP library in two process-wide clients: a long-timeout client and a
 * short-timeout client that share one cookie store, so a session held by one is sent by both. GET
 * and POST requests flagged as needing login first wait for LoginService.checkAuth, and only then
 * go out. Until that happens, the caller holds a RequestHandleWraper that later forwards to the
 * real handle. When RequestParams carries an overtime value, a CancelTask posted to the main
 * handler cancels the request if its response handler has gone quiet for too long.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.login.LoginRedirectHandler;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class SeuHttpClient {

    public static final String CHECH_LOGIN_FIRST = "CHECH_LOGIN_FIRST__";
    private static SeuHttpClient seuHttpClient;
    private static SeuHttpClient seuShortHttpClient;
    private AsyncHttpClient client;
    private static LoginRedirectHandler redirectHandler = new LoginRedirectHandler(
            true);
    public final static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

    /**
     * Builds the long-timeout client lazily on first call. Each later call reapplies the timeout,
     * connection cap and retry settings to the existing instance, which undoes any changes made
     * through it between calls.
     */
    public static SeuHttpClient getClient() {
        if (seuHttpClient == null) {
            // The library is told to use ports 80 and 443 for HTTP and HTTPS.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            client.setRedirectHandler(redirectHandler);
            // Up to 3 retries, 3000 ms apart. The 150000 ms socket timeout on the next line is
            // what sets this client apart from the short one.
            client.setMaxRetriesAndTimeout(3, 3000);
            client.setTimeout(150000);
            client.setMaxConnections(50);
            client.setUserAgent(USER_AGENT);
            seuHttpClient = new SeuHttpClient();
            seuHttpClient.client = client;
        } else {
            seuHttpClient.client.setTimeout(150000);
            seuHttpClient.client.setMaxConnections(50);
            seuHttpClient.client.setMaxRetriesAndTimeout(3, 3000);
        }
        return seuHttpClient;
    }

    /**
     * Unlike getClient, later calls return the existing short client without reapplying its
     * settings.
     */
    public static SeuHttpClient getShortClient() {
        if (seuShortHttpClient == null) {
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            client.setRedirectHandler(redirectHandler);
            client.setMaxRetriesAndTimeout(2, 3000);
            client.setTimeout(10000);
            client.setMaxConnections(50);
            client.setUserAgent(USER_AGENT);
            ((DefaultHttpClient) client.getHttpClient()).setCookieStore(getClient().cookieStore());
            seuShortHttpClient = new SeuHttpClient();
            seuShortHttpClient.client = client;
        }
        return seuShortHttpClient;
    }

    private SeuHttpClient() {

    }

    public HttpClient getHttpClient() {
        return client.getHttpClient();
    }

    public RequestHandle get(final String url, final RequestParams params,
                             final AsyncHttpResponseHandler responseHandler) {
        return get(null, url, params, responseHandler);
    }

    /**
     * Runs on the main handler after a request's overtime has passed. It cancels the request only
     * if the request is still running and the handler has been idle long enough.
     */
    static class CancelTask implements Runnable {

        private RequestHandle requestHandle;
        private AsyncHttpResponseHandler responseHandler;
        /**
         * Holds the request's overtime value and is set by the caller after construction. run
         * compares idle time against delay minus 2000.
         */
        private long delay;

        public CancelTask(RequestHandle requestHandle,
                          AsyncHttpResponseHandler responseHandler) {
            this.requestHandle = requestHandle;
            this.responseHandler = responseHandler;
        }

        @Override
        public void run() {
            // The task is posted at overtime + 2000 ms. With an overtime of 10000, it runs at
            // 12000 ms and cancels only if the handler has been idle for at least 8000 ms.
            // Otherwise it does nothing and is not posted again.
            if (!requestHandle.isCancelled() && !requestHandle.isFinished()
                    && System.currentTimeMillis()
                    - responseHandler.getLastActiveTime() >= delay - 2000) {
                requestHandle.cancel(true);
                ToastUtil.show("请求超时，请重试");
            }
        }

    }

    /**
     * Returns a handle at once. For login-gated requests, that handle is a wrapper whose real
     * request may not exist yet.
     */
    public RequestHandle get(final Context context, final String url,
                             final RequestParams params,
                             final AsyncHttpResponseHandler responseHandler) {
        RequestHandle requestHandle = null;
        if (params.isNeedLogin()) {
            // The wrapper starts with a placeholder proxy. It is swapped for the real handle only
            // if the login check succeeds.
            final RequestHandleWraper wraper = new RequestHandleWraper(null);
            requestHandle = wraper;
            LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
                @Override
                public void loginBack(boolean isLogin) {
                    // If the caller cancelled the wrapper before the login check answered, the
                    // request is still started and then cancelled immediately.
                    if (wraper.hasCanceled) {
                        client.get(context, url, params, responseHandler)
                                .cancel(true);
                    } else if (isLogin) {
                        RequestHandle requestHandle = client.get(context, url,
                                params, responseHandler);
                        wraper.setProxy(requestHandle);
                    } else {
                        // The URI is recorded on the handler before the failure is reported. If
                        // the URL cannot be parsed, the error is logged and the failure is still
                        // sent.
                        try {
                            responseHandler.setRequestURI(new URL(url).toURI());
                        } catch (MalformedURLException e) {
                            SeuLogUtil.error(e);
                        } catch (URISyntaxException e) {
                            SeuLogUtil.error(e);
                        }
                        // Reports code 2001 with empty headers and no body or throwable, then
                        // sends finish. The caller's failure and finish callbacks run even though
                        // no request was sent.
                        responseHandler.sendFailureMessage(
                                2001, new Header[]{},
                                null, null);
                        responseHandler.sendFinishMessage();
                    }
                }
            });
        } else {
            requestHandle = client.get(context, url, params, responseHandler);
        }
        // requestHandle may be the wrapper here. In that case the cancel check reads the state of
        // whatever proxy it holds when the task runs.
        if (params.getOvertime() > 0) {
            CancelTask run = new CancelTask(requestHandle, responseHandler);
            run.delay = params.getOvertime();
            AsyncUtil.getMainHandler().postDelayed(run,
                    params.getOvertime() + 2000);
        }

        return requestHandle;
    }

    public RequestHandle post(final String url, final RequestParams params,
                              final AsyncHttpResponseHandler responseHandler) {
        return post(null, url, params, responseHandler);
    }

    /**
     * Same flow as get, including the login gate and the overtime cancel, but issues POST
     * requests.
     */
    public RequestHandle post(final Context context, final String url,
                              final RequestParams params,
                              final AsyncHttpResponseHandler responseHandler) {
        RequestHandle requestHandle = null;
        if (params.isNeedLogin()) {
            final RequestHandleWraper wraper = new RequestHandleWraper(null);
            requestHandle = wraper;
            LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
                @Override
                public void loginBack(boolean isLogin) {
                    if (wraper.hasCanceled) {
                        client.post(context, url, params, responseHandler)
                                .cancel(true);
                    } else if (isLogin) {
                        RequestHandle requestHandle = client.post(context, url,
                                params, responseHandler);
                        wraper.setProxy(requestHandle);
                    } else {
                        try {
                            responseHandler.setRequestURI(new URL(url).toURI());
                        } catch (MalformedURLException e) {
                            SeuLogUtil.error(e);
                        } catch (URISyntaxException e) {
                            SeuLogUtil.error(e);
                        }
                        responseHandler.sendFailureMessage(
                                2001, new Header[]{},
                                null, null);
                        responseHandler.sendFinishMessage();
                    }
                }
            });
        } else {
            requestHandle = client.post(context, url, params, responseHandler);
        }
        if (params.getOvertime() > 0) {
            CancelTask run = new CancelTask(requestHandle, responseHandler);
            run.delay = params.getOvertime();
            AsyncUtil.getMainHandler().postDelayed(run,
                    params.getOvertime() + 2000);
        }
        return requestHandle;
    }

    /**
     * Cancels, with interruption, only the requests that were issued with this same context.
     */
    public void cancelByContext(Context context) {
        client.cancelRequests(context, true);
    }

    public void cancel(RequestHandle handle) {
        handle.cancel(true);
    }

    public CookieStore cookieStore() {
        return ((DefaultHttpClient) client.getHttpClient()).getCookieStore();
    }

    /**
     * Stands in for a request that waits on the login check. It records whether cancel was called
     * and forwards status queries and cancel to the current proxy.
     */
    static class RequestHandleWraper extends RequestHandle {

        /**
         * Set by cancel and read by the login callbacks in get and post. There it decides whether
         * the new request is cancelled right away.
         */
        private boolean hasCanceled;
        /**
         * Starts as a handle with no request, so calls made before setProxy go to this empty
         * handle instead of hitting null.
         */
        private RequestHandle proxy = new RequestHandle(null);

        public RequestHandleWraper(AsyncHttpRequest request) {
            super(request);
        }

        public RequestHandle getProxy() {
            return proxy;
        }

        public void setProxy(RequestHandle proxy) {
            this.proxy = proxy;
        }

        @Override
        public boolean shouldBeGarbageCollected() {
            return proxy.shouldBeGarbageCollected();
        }

        @Override
        public boolean isCancelled() {
            return proxy.isCancelled();
        }

        @Override
        public boolean isFinished() {
            return proxy.isFinished();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // The flag is set before forwarding, so the pending login callback sees the cancel
            // even though the proxy is still the placeholder.
            hasCanceled = true;
            return proxy.cancel(mayInterruptIfRunning);
        }

    }

}

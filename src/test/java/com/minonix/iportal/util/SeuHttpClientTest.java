/*
 * Sends requests through the shared SeuHttpClient to the local portal server and collects every
 * outcome of one response handler in got, in arrival order. Success adds the parsed JSON, failure
 * adds the status code, and cancellation adds "cancel". The tests cover requests flagged as
 * needing login, which make the client log in by serial password before the real call. They also
 * cover connection failures, a cancel during that login check and a multipart upload. The server
 * records each request, so tests can check order and content.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.service.LoginService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Requests through SeuHttpClient to the stand-in: login gating, parsed answers, failures, cancel, uploads. */
@RunWith(IPortalTestRunner.class)
public class SeuHttpClientTest {
	private PortalServer server;
	/**
	 * Shared by all callbacks; tests wait until it is non-empty and then read its first entry.
	 */
	private final List<Object> got = new ArrayList<Object>();

	private final SudyJsonHttpResponseHandler handler = new SudyJsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			got.add(response);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// The base failure handling runs before the status is recorded.
			super.onFailure(statusCode, headers, throwable, errorResponse);
			got.add(statusCode);
		}

		@Override
		public void onCancel() {
			got.add("cancel");
		}
	};

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static RequestParams needLogin() {
		RequestParams params = new RequestParams();
		// setNeedLogin(true) makes the client check the login before it sends.
		params.setNeedLogin(true);
		return params;
	}

	/** A fresh process: no cookies and no valid login; the stored user and serial password are kept. */
	private static void restart() {
		LoginService.getInstance().clearAuth();
		// Cookies are cleared as well as the auth state, so the next flagged request has to log in
		// again.
		SeuHttpClient.getClient().cookieStore().clear();
	}

	@Test
	public void flaggedRequestLogsInSilentlyFirst() throws Exception {
		AppTestSupport.login("zhangsan", "123456");
		restart();
		SeuHttpClient.getClient().post(Urls.Query_New_Apps, needLogin(), handler);
		AppTestSupport.waitFor(() -> !got.isEmpty());
		JSONObject answer = (JSONObject) got.get(0);
		assertEquals("1", answer.getString("result"));
		assertEquals(3, answer.getJSONObject("data").getJSONArray("apps").length());
		// Exactly one serialLogin call, recorded before queryNewApps, shows that the silent login
		// came first.
		assertEquals(1, server.requests("/_mi/serialLogin").size());
		assertTrue(server.requests.indexOf(server.requests("/_mi/serialLogin").get(0))
				< server.requests.indexOf(server.requests("/_app/queryNewApps").get(0)));
	}

	@Test
	public void failuresReachTheirCallbacks() throws Exception {
		SeuHttpClient.getClient().post(Urls.Query_New_Apps, needLogin(), handler); // nobody logged in
		AppTestSupport.waitFor(() -> !got.isEmpty());
		// With no stored user the login check fails with 2001, and the request never reaches the
		// server.
		assertEquals(2001, got.get(0));
		assertEquals(0, server.requests("/_app/queryNewApps").size());
		got.clear();
		// With the server stopped, the request fails with status 0 and a connection-error toast.
		server.stop();
		SeuHttpClient.getClient().post(Urls.Query_New_Apps, new RequestParams(), handler);
		AppTestSupport.waitFor(() -> !got.isEmpty());
		assertEquals(0, got.get(0));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法连接服务器"));
	}

	@Test
	public void requestCancelledDuringTheLoginCheckGetsOnlyItsCancel() throws Exception {
		AppTestSupport.login("zhangsan", "123456");
		restart();
		// a host that takes the request and never answers, so no answer can beat the cancel that follows the pool's send
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			// cancel(true) on the handle that get returns, issued right after the send while the
			// login check is still running.
			SeuHttpClient.getClient().get("http://127.0.0.1:" + silent.getLocalPort() + "/_app/queryNewApps", needLogin(), handler).cancel(true);
			AppTestSupport.waitFor(() -> !got.isEmpty());
			// Waits longer so that any late success or failure would have had time to arrive; only
			// the cancel may be recorded.
			Thread.sleep(300);
			AppTestSupport.waitFor(() -> true);
		}
		assertEquals("[cancel]", got.toString());
	}

	@Test
	public void multipartUploadCarriesTheFile() throws Exception {
		File log = File.createTempFile("crash", ".log");
		Files.write(log.toPath(), "java.lang.NullPointerException\n\tat 崩溃".getBytes("UTF-8"));
		RequestParams params = new RequestParams();
		params.put("remark", "crash log");
		// Sent as application/octet-stream under the part name upload; the server's record of that
		// part must equal the file's bytes.
		params.put("upload", log, RequestParams.APPLICATION_OCTET_STREAM);
		SeuHttpClient.getClient().post(Urls.SaveErrorLog_URL, params, handler);
		AppTestSupport.waitFor(() -> !got.isEmpty());
		assertEquals("1", ((JSONObject) got.get(0)).getString("result"));
		assertArrayEquals(Files.readAllBytes(log.toPath()), server.requests("/_client/saveErrorLog").get(0).files.get("upload"));
	}
}

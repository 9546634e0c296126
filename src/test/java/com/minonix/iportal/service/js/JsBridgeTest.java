/*
 * Tests the page-to-app bridge JsInterface that HtmlAppActivity registers on its web view. Before
 * each test, a micro app with id 101 and the phone and photo permissions is stored, and its HTML
 * page is opened. exec builds the command JSON and returns either the bridge's synchronous answer
 * or the callback the bridge later loads into the web view. started reads the application-wide
 * queue of started activities, so tests check which screens a service opened and that refused
 * services opened none.
 */
package com.minonix.iportal.service.js;

import static org.junit.Assert.*;

import android.content.Intent;
import android.util.Base64;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** A web app's page calls the bridge as _suAndroidCall.exec(JSON.stringify({service, action, callback, params})). */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class JsBridgeTest {
	private PortalServer server;
	private HtmlAppActivity page;
	private JsInterface bridge;
	private ShadowWebView web;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		// The app is stored before the page opens, so its jsPermission list is in place when the
		// bridge checks a service against it.
		MicroApp app = new MicroApp();
		app.setId(101);
		app.setName("课程表");
		app.setJsPermission("iapp.perm.Call_Phone,iapp.perm.Take_Photo");
		DBHelper.getInstance(AppTestSupport.context()).getMicroAppDao().createOrUpdate(app);
		// the extras AppOperationUtil.openAppMethod1 passes for a URL app
		Intent i = new Intent(AppTestSupport.context(), HtmlAppActivity.class).putExtra("appUrl", server.baseUrl() + "/_client/help.html?")
				.putExtra("appName", "课程表").putExtra("APP_ID", "101");
		page = Robolectric.buildActivity(HtmlAppActivity.class, i).setup().get();
		web = Shadows.shadowOf((SeuWebView) page.findViewById(R.id.app_html_webview));
		// The bridge object is taken from the web view under the name a page calls it by.
		bridge = (JsInterface) web.getJavascriptInterface("_suAndroidCall");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the command; its answer is the synchronous return or, when the call answers later, the callback the page gets. */
	private JSONObject exec(String service, String action, JSONObject params) throws Exception {
		// Remembers the last loaded URL, so a callback can be recognised as a new load.
		final String before = web.getLastLoadedUrl();
		String sync = bridge.exec(new JSONObject().put("service", service).put("action", action).put("callback", "cb").put("params", params).toString());
		// A non-empty return is the synchronous answer.
		if (sync.length() > 0) return new JSONObject(sync);
		// Waits up to 3 seconds for a callback and returns null when the web view loads nothing
		// new.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end && web.getLastLoadedUrl() == before) AppTestSupport.waitFor(() -> true);
		String u = web.getLastLoadedUrl();
		// Drops the "javascript:cb(" prefix and the two closing characters, leaving the JSON
		// passed to the callback.
		return u == before ? null : new JSONObject(u.substring("javascript:cb(".length(), u.length() - 2));
	}

	private Intent started() {
		// Pops the next activity started anywhere in the app, or null when none is queued.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void permittedServicesStartTheirScreensOthersAreRefused() throws Exception {
		// The phone service answers nothing, so exec returns null; the dial intent is the result.
		assertNull(exec("PhoneService", "call", new JSONObject().put("phoneNumber", "02512345678")));
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02512345678", dial.getDataString());
		JSONObject refused = exec("MessageService", "sendMsg", new JSONObject().put("phoneNumber", "10086").put("msg", "hi"));
		// A service missing from the app's permission list gets result 0, and desc names the
		// missing permission.
		assertEquals(0, refused.getInt("result"));
		assertTrue(refused.getString("desc").contains("iapp.perm.Send_SMS"));
		assertNull(started());
		// Location is not in the permission list either, so it is refused with result 0.
		assertEquals(0, exec("LocationService", "currentPosition", new JSONObject()).getInt("result"));
		JSONObject chat = exec("IMService", "openChat", new JSONObject().put("address", "u:1002"));
		assertTrue(chat.getString("desc").contains("iapp.perm.Open_IM"));
		assertNull(started());
	}

	@Test
	public void cryptorEncryptsWithThePagesPublicKey() throws Exception {
		// Generates a fresh RSA key pair. The page gets the public key in Base64 and the test
		// decrypts with the private one.
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		JSONObject r = exec("CryptorService", "RSA", new JSONObject().put("pubKey", Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP)).put("data", "123456"));
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		assertEquals("123456", new String(c.doFinal(Base64.decode(r.getJSONObject("data").getString("code"), Base64.NO_WRAP))));
	}

	@Test
	public void ajaxReachesTheServerAndLogIsStored() throws Exception {
		// With async false the ajax request is answered in the return value.
		JSONObject req = new JSONObject().put("url", server.baseUrl() + "/_client/about.html").put("method", "GET").put("async", false)
				.put("headers", new JSONObject()).put("body", "").put("charset", "UTF-8");
		// a synchronous call needs no callback
		JSONObject r = new JSONObject(bridge.exec(new JSONObject().put("service", "Ajax").put("action", "send")
				.put("params", new JSONObject().put("request", req.toString())).toString()));
		assertEquals(200, r.getJSONObject("data").getInt("status"));
		assertTrue(r.getJSONObject("data").getString("body").contains("东方大学门户"));
		exec("LogService", "log", new JSONObject().put("content", "page error"));
		// A LogService log call ends up as a local error log.
		AppTestSupport.waitFor(() -> SeuLogUtil.checkHasErrorLog());
	}

	@Test
	public void systemImUserAndNewsServicesOpenTheirScreens() throws Exception {
		// From here on, starting an activity that does not resolve fails, so the unknown package
		// gets the not-installed answer.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		JSONObject r = exec("SystemService", "startActivity", new JSONObject().put("packageName", "com.example.none").put("className", "com.example.none.Main").put("extras", "{}"));
		assertEquals("应用未安装", r.getString("desc"));
		com.minonix.iportal.my.MyPagesTest.login("zhangsan", "123456");
		// Throws away the intent the login flow started, so the next started() returns the chat
		// screen.
		started();
		// Replaces app 101's permissions with Open_IM only, so openChat is now allowed.
		DBHelper.getInstance(AppTestSupport.context()).getMicroAppDao().updateRaw("update t_m_microapp set jsPermission='iapp.perm.Open_IM' where id=101");
		bridge.exec(new JSONObject().put("service", "IMService").put("action", "openChat").put("callback", "cb")
				.put("params", new JSONObject().put("address", "u:1002")).toString());
		// The chat opens asynchronously, so the test waits until an activity is queued.
		AppTestSupport.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent chat = started();
		assertEquals("com.minonix.iportal.msg.dialog.DialogPersonActivity", chat.getComponent().getClassName());
		exec("UserService", "showUserDetail", new JSONObject().put("userId", "1002").put("userName", "李四"));
		AppTestSupport.waitFor(() -> true);
		// The user screen receives the id as the long extra "user".
		assertEquals(1002L, started().getLongExtra("user", 0));
		exec("NewsService", "showNewsDetail", new JSONObject().put("siteId", "1").put("siteName", "门户").put("articleId", "2").put("articleTitle", "通知").put("url", ""));
		AppTestSupport.waitFor(() -> true);
		assertEquals("com.minonix.iportal.news.ArticleDetailNoExtraActivity", started().getComponent().getClassName());
	}

	@Test
	public void openWindowPassesItsOptions() throws Exception {
		exec("WindowService", "openWindow", new JSONObject().put("url", server.baseUrl() + "/_client/about.html").put("callback", "closed")
				.put("options", new JSONObject().put("orientation", "landscape").put("title", "关于").toString()));
		Intent w = started();
		assertEquals(OpenWindowActivity.class.getName(), w.getComponent().getClassName());
		assertEquals("landscape", w.getStringExtra("orientation"));
		assertEquals("关于", w.getStringExtra("title"));
	}

	@Test
	public void fileInputOfThePageGetsTheChosenFile() throws Exception {
		final android.net.Uri[] got = {null};
		android.webkit.ValueCallback<android.net.Uri> input = new android.webkit.ValueCallback<android.net.Uri>() {
			@Override
			public void onReceiveValue(android.net.Uri value) {
				got[0] = value;
			}
		};
		// what the WebView does when the page's <input type=file> is tapped (it holds the callback until answered)
		web.getWebChromeClient().openFileChooser(input, "", "");
		FileChooseActivity f = Robolectric.buildActivity(FileChooseActivity.class, started()).setup().get();
		// FileChooseActivity starts a chooser for a result, with the GET_CONTENT request inside
		// EXTRA_INTENT.
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(f).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		android.net.Uri chosen = android.net.Uri.parse("content://media/external/file/7");
		// Feeding back a picked URI must pass it to the page's callback and finish the chooser
		// screen.
		Shadows.shadowOf(f).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(chosen));
		assertEquals(chosen, got[0]);
		assertTrue(f.isFinishing());
	}
}

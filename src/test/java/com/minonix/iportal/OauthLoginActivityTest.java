/*
 * Tests OauthLoginActivity in its two login modes, chosen by the persisted loginType preference
 * before the activity is built. post plays the user's part: it fetches the page the WebView last
 * loaded, posts the credentials with the form's fields to the server, stores the returned cookie
 * and reports the page start. Each test then finds the JavaScript call in the answer page with a
 * regex, invokes the registered bridge object directly, and waits until login_user names zhangsan.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** OAuth and web login: the stand-in's login page closes through the activity's JS bridge (Robolectric runs no JavaScript). */
@RunWith(IPortalTestRunner.class)
public class OauthLoginActivityTest {
	private PortalServer server;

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

	private OauthLoginActivity activity;

	@Test
	public void oauthPageClosesWithTheCookies() throws Exception {
		PreferenceUtil.getInstance(AppTestSupport.context()).savePersistSys("loginType", "OAuth");
		activity = Robolectric.buildActivity(OauthLoginActivity.class).setup().get();
		String page = post(activity);
		// Group 1 is a single digit and group 2 a JSON string literal with its quotes, which
		// JSON.parse turns back into the Java string.
		Matcher m = Pattern.compile("myLoginJsCall\\.closeWindow\\(\"(\\d)\", (\".*\")\\);").matcher(page);
		assertTrue(page, m.find());
		SeuWebView web = (SeuWebView) activity.findViewById(R.id.webview);
		((OauthLoginActivity.JsInterface) shadowOf(web).getJavascriptInterface("myLoginJsCall")).closeWindow(m.group(1),
				(String) JSON.parse(m.group(2)));
		// The bridge call returns before the user is saved, so the test polls the preference.
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(activity).queryPersistSysString("login_user").contains("zhangsan"));
	}

	@Test
	public void webPageClosesWithTheUser() throws Exception {
		PreferenceUtil.getInstance(AppTestSupport.context()).savePersistSys("loginType", "WebView");
		activity = Robolectric.buildActivity(OauthLoginActivity.class).setup().get();
		String page = post(activity);
		Matcher m = Pattern.compile("_suAndroidCall\\.exec\\((\".*\")\\);").matcher(page);
		assertTrue(page, m.find());
		SeuWebView web = (SeuWebView) activity.findViewById(R.id.webview);
		((JsInterface) shadowOf(web).getJavascriptInterface("_suAndroidCall")).exec((String) JSON.parse(m.group(1)));
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(activity).queryPersistSysString("login_user").contains("zhangsan"));
		// Web login must also store a non-empty password.
		assertTrue(PreferenceUtil.getInstance(activity).queryPersistSysString("USER_PASSWORD").length() > 0);
	}

	/** Posts the login form the activity's page shows (the user typing in the page) and returns the answer page. */
	private String post(OauthLoginActivity a) throws Exception {
		SeuWebView web = (SeuWebView) a.findViewById(R.id.webview);
		// The login form is fetched from the same URL the WebView last loaded.
		String url = shadowOf(web).getLastLoadedUrl(), form = AppTestSupport.fetch(url, null);
		StringBuilder body = new StringBuilder("username=zhangsan&password=123456");
		// Every name/value attribute pair in the form, hidden fields included, is appended
		// URL-encoded after the credentials; the regex needs name before value, double quotes and
		// a word-character name.
		Matcher h = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
		while (h.find()) body.append('&').append(h.group(1)).append('=').append(URLEncoder.encode(h.group(2), "UTF-8"));
		// The form is posted to the loaded URL without its query string; a URL with no '?' makes
		// indexOf return -1 and substring throw.
		String action = url.substring(0, url.indexOf('?'));
		HttpURLConnection c = (HttpURLConnection) new URL(action).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
		// what the WebView does with the answer: keeps its cookie and reports the page started
		CookieManager.getInstance().setCookie(action, c.getHeaderField("Set-Cookie"));
		// The client may be null if the activity set none; otherwise it is told the post target
		// started loading, as a real WebView would report.
		if (shadowOf(web).getWebViewClient() != null) shadowOf(web).getWebViewClient().onPageStarted(web, action, null);
		return page;
	}
}

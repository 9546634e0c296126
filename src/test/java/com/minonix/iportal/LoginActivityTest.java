/*
 * Logs in through LoginActivity against PortalServer in three cases: a good password stores the
 * user after one login request and at least one user query, refused logins show the server's
 * reason in a toast and store no user, and a first login goes through EditLoginInfoActivity and
 * logs in again. Each test starts the server, applies its client config and initialises the
 * database, and stops the server afterwards.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(IPortalTestRunner.class)
public class LoginActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		// startServer saves the base address that the config request is sent to, so it must run
		// first.
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * submit fills both fields and taps the button, returning at once; callers wait for the effect
	 * with waitFor.
	 */
	private LoginActivity submit(String user, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText(user);
		((EditText) a.findViewById(R.id.password_login)).setText(password);
		((TextView) a.findViewById(R.id.btn_login)).performClick();
		return a;
	}

	@Test
	public void passwordLoginStoresTheUser() throws Exception {
		LoginActivity a = submit("zhangsan", "123456");
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains("zhangsan"));
		assertEquals(1, server.requests("/_mi/login").size());
		assertTrue(server.requests("/_mi/loginedUser").size() > 0);
	}

	@Test
	public void refusedLoginShowsTheServersReason() throws Exception {
		submit("zhangsan", "wrong");
		AppTestSupport.waitFor(() -> "用户名或密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
		submit("zhaoliu", "222222");
		AppTestSupport.waitFor(() -> "此账号已禁用".equals(ShadowToast.getTextOfLatestToast()));
		// An empty login_user after both refusals shows neither attempt stored a user.
		assertEquals("", PreferenceUtil.getInstance(AppTestSupport.context()).queryPersistSysString("login_user"));
	}

	// 首次登录：服务器给出完善信息页(5002)，页面关闭返回 success 后重新登录
	@Test
	public void firstLoginPageThenLogsInAgain() throws Exception {
		LoginActivity a = submit("wangwu", "111111");
		ShadowActivity shadow = shadowOf(a);
		// Polls until the login has started a screen for a result.
		AppTestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(5002, started.requestCode);
		String actionUrl = started.intent.getStringExtra("editUrl");
		EditLoginInfoActivity edit = Robolectric.buildActivity(EditLoginInfoActivity.class, started.intent).setup().get();
		SeuWebView web = (SeuWebView) edit.findViewById(R.id.edit_login_info_webview);
		assertEquals(actionUrl, shadowOf(web).getLastLoadedUrl());
		// the user fills in the page; the answer closes the window through the app's JS bridge
		String ticket = actionUrl.substring(actionUrl.indexOf("ticket=") + 7);
		String page = AppTestSupport.fetch(actionUrl, "ticket=" + ticket + "&phone=13800000000&email=");
		// The answer page calls _suAndroidCall.exec with a JSON string literal; the group keeps
		// the quotes so JSON.parse turns it into the plain argument.
		Matcher m = Pattern.compile("_suAndroidCall\\.exec\\((\".*\")\\);").matcher(page);
		assertTrue(page, m.find());
		((JsInterface) shadowOf(web).getJavascriptInterface("_suAndroidCall")).exec((String) com.alibaba.fastjson.JSON.parse(m.group(1)));
		AppTestSupport.waitFor(edit::isFinishing);
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals("success", result.getStringExtra("webViewResult"));
		// Handing the result back by hand triggers the second login that the count below checks.
		shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains("wangwu"));
		// Two login requests: the first one and the one after the info page closes.
		assertEquals(2, server.requests("/_mi/login").size());
	}
}

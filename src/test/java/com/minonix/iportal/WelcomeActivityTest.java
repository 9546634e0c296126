/*
 * Tests WelcomeActivity's start-up against the server: a first launch, an announced newer version,
 * a popup page, and a version and popup the server later withdraws. welcome builds the activity
 * and waits until the config timestamp is saved and a visit statistic was posted, so each test
 * continues after those requests. next advances the main looper by some seconds and returns the
 * class name of the activity started by then, or null. Tests change server.data before calling
 * welcome so the activity reads the altered config.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.PreferenceUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(IPortalTestRunner.class)
public class WelcomeActivityTest {
	private PortalServer server;
	private PreferenceUtil prefs;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		prefs = PreferenceUtil.getInstance(AppTestSupport.context());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private WelcomeActivity welcome() throws Exception {
		WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Init_Net_Config_Tag is 0 until set; both conditions must hold before the test goes on.
		AppTestSupport.waitFor(() -> prefs.queryPersistSysLong("Init_Net_Config_Tag") != 0 && server.requests("/_app/visitStatistic").size() > 0);
		return a;
	}

	private static String next(Activity a, int seconds) {
		// idleFor runs the delayed tasks due within the given seconds, so countdowns pass without
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	// 首次启动：建库、取客户端配置、上传访问统计和上次的崩溃日志，3 秒后进入引导页
	@Test
	public void firstStartBuildsDataFetchesConfigUploadsLogsThenGuide() throws Exception {
		// The crash log is on disk before the activity starts, so the start must upload it and
		// clear the crash directory.
		CrashHandler.getInstance().saveLog(new IllegalStateException("上次崩溃"));
		WelcomeActivity a = welcome();
		AppTestSupport.waitFor(() -> server.crashLogs.size() == 1 && new File(FileUtil.PERSONAL_PATH + "/crash/").list().length == 0);
		assertTrue(server.crashLogs.get(0).contains("上次崩溃"));

		String deviceKey = prefs.queryPersistSysString("USER_SERIAL_NUMBER_MD5");
		// The device key saved in preferences must be what both requests sent, as deviceKey to
		// initConfig and as mobileId to visitStatistic; isFirst is "1" on this first start.
		assertEquals(deviceKey, server.requests("/_client/initConfig").get(0).p("deviceKey"));
		assertEquals("1", server.requests("/_client/initConfig").get(0).p("isFirst"));
		assertEquals(deviceKey, server.requests("/_app/visitStatistic").get(0).p("mobileId"));
		assertEquals(1, server.requests("/_app/queryCategories").size());
		assertTrue(prefs.queryPersistSysBoolean("Enter_App_Tag"));
		// 推送别名就是设备号，首次启动也不为空
		assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(l -> l.msg.equals("alias: " + deviceKey)));

		assertEquals("21.9", prefs.queryPersistSysString("Base_Line"));
		List<Long> ids = new ArrayList<Long>();
		for (Component c : DBHelper.getInstance(a).getComponentDao().queryForAll()) ids.add(c.getId());
		for (Group g : DBHelper.getInstance(a).getGroupDao().queryForAll()) ids.add(g.getId());
		// Component and group ids are pooled into one list that must hold 1, 3, -1 and -10 from
		// either table; the list is the failure message.
		assertTrue(ids.toString(), ids.containsAll(java.util.Arrays.asList(1L, 3L, -1L, -10L)));

		// This test sets no noNeedGuide preference, and three seconds of looper time lead to the
		// guide.
		assertEquals(GuideActivity.class.getName(), next(a, 3));
	}

	// 配置公布了新版本：提示升级，点“更新”下载安装包并交给系统安装
	@Test
	public void announcedVersionIsDownloadedAndOpened() throws Exception {
		server.data.getJSONObject("client").put("version", "1.2.0");
		server.data.getJSONObject("client").put("versionContent", "修复若干问题");
		// The popup and withdrawn tests set the same preference and reach PopWindowActivity and
		// MainActivity instead of GuideActivity.
		prefs.savePersistSys("noNeedGuide1.1.1", "1");
		WelcomeActivity a = welcome();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(((TextView) d.findViewById(R.id.dialog_content)).getText().toString().contains("1.2.0"));
		d.findViewById(R.id.dialog_but2).performClick();
		// The download runs in the background, so the test polls with peek, which leaves the
		// intent for getNextStartedActivity to take.
		AppTestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
		// The file the intent points at must have content, and the server must have served the
		// package exactly once.
		assertTrue(new File(open.getData().getPath()).length() > 0);
		assertEquals(1, server.requests("/_client/download/iportal-1.2.0.apk").size());
	}

	// 启动弹屏：显示配置的页面，倒计时后可关闭进入主界面；只显示一次的弹屏不再显示
	@Test
	public void popupPageThenMain() throws Exception {
		server.data.getJSONObject("client").put("popupBox",
				JSON.parse("{id:'7',title:'迎新',content:'欢迎新同学',disappearType:'auto',showTime:2,showCount:1}"));
		prefs.savePersistSys("noNeedGuide1.1.1", "1");
		WelcomeActivity a = welcome();
		// Five seconds of looper time cover the wait before PopWindowActivity starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent pop = shadowOf(a).getNextStartedActivity();
		assertEquals(PopWindowActivity.class.getName(), pop.getComponent().getClassName());
		PopWindowActivity p = Robolectric.buildActivity(PopWindowActivity.class, pop).setup().get();
		assertEquals("迎新", ((TextView) p.findViewById(R.id.pop_window_title)).getText().toString());
		assertEquals(server.baseUrl() + "/_client/popup?id=7", shadowOf((android.webkit.WebView) p.findViewById(R.id.pop_window_webview)).getLastLoadedUrl());
		// Three seconds pass without any start; only the click on the left layout leads to
		// MainActivity.
		assertEquals(null, next(p, 3));
		p.findViewById(R.id.pop_window_left_layout).performClick();
		assertEquals(MainActivity.class.getName(), next(p, 0));
		// The count key is built from the popup id, POPUP_WINDOW_COUNT_7 here, and must read as
		// empty after the popup closes.
		assertEquals("", prefs.queryPersistSysString("POPUP_WINDOW_COUNT_7"));
	}

	// 服务器不再公布新版本和弹屏后，启动不再提示升级、不再弹屏，直接进入主界面
	@Test
	public void withdrawnVersionAndPopupAreForgotten() throws Exception {
		server.data.getJSONObject("client").put("version", "1.2.0");
		server.data.getJSONObject("client").put("popupBox", JSON.parse("{id:'7',title:'迎新',content:'欢迎',disappearType:'auto',showTime:2,showCount:0}"));
		// A config with version 1.2.0 and a popup is applied first; the server data is then
		// reverted, so welcome must drop both and reach MainActivity within five seconds.
		AppTestSupport.applyClientConfig(server);
		server.data.getJSONObject("client").put("version", "1.1.1");
		server.data.getJSONObject("client").remove("popupBox");
		prefs.savePersistSys("noNeedGuide1.1.1", "1");
		assertEquals(MainActivity.class.getName(), next(welcome(), 5));
	}
}

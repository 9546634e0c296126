package com.minonix.iportal;

import android.content.Context;

import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.Upgrader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test support: the portal stand-in on a free port, the app pointed at it through its settings, waiting on the app's threads. */
public final class AppTestSupport {
	static {
		// XMPPManager turns Smack's debugger on; on the JVM Smack would pick its Swing LiteDebugger, which fails headless
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
	}

	private AppTestSupport() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in and sets the one address the app starts from (the app centre base, as a saved setting). */
	public static PortalServer startServer() throws Exception {
		Upgrader.initer = null; // each test is a new process: the upgrader reads this test's settings
		// Port 0 lets the system choose a free port, and baseUrl carries the one chosen.
		PortalServer server = PortalServer.start(0);
		PreferenceUtil.getInstance(context()).savePersistSys(SettingManager.InitConfig_APP, server.baseUrl());
		// Urls builds its addresses from the saved setting, so this call must come after the save.
		Urls.init();
		return server;
	}

	/** The client configuration the stand-in answers, applied by the app's own code as WelcomeActivity does. */
	public static void applyClientConfig(PortalServer server) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Urls.URL_APP_INITCONFIG).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("deviceKey=" + SeuMobileUtil.getUserSerialNoMd5(context()) + "&version=1.1.1&clientType=android").getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		// Throws JSONException if the answer has no data object, which fails the test before any
		// config is applied.
		SeuMobileUtil.analyzeClientConfig(context(), new JSONObject(body).getJSONObject("data"));
	}

	/** Logs in through LoginActivity as the user does, and waits for the stored user. */
	public static void login(String loginName, String password) throws Exception {
		LoginActivity a = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
		((android.widget.EditText) a.findViewById(R.id.username_login)).setText(loginName);
		((android.widget.EditText) a.findViewById(R.id.password_login)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
		// Login finishes on another thread. The stored user containing the name shows that it
		// completed.
		waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains(loginName));
	}

	/** What the stand-in answers to a GET (body null) or a form POST, as a browser page would fetch it. */
	public static String fetch(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Setting doOutput makes HttpURLConnection send a POST; without a body the request stays a
		// GET.
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// getInputStream throws on a 4xx or 5xx status, so an error answer fails the test instead
		// of returning a page.
		InputStream in = c.getInputStream();
		String page = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return page;
	}

	/** The database as the start creates it (Upgrader.init on an empty store). */
	public static void initDatabase() {
		Upgrader.init(context());
	}

	/** The phone as the app expects it for installs: on Wi-Fi (a network that names its type), external storage mounted. */
	@SuppressWarnings("deprecation")
	public static void onWifiWithStorage() {
		android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so the field is set directly.
		org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	/** The app's database helper is a static singleton that outlives a test: empty the installed and cached apps after one. */
	public static void clearApps() throws Exception {
		// Clears only the rows. The tables stay, so the next test still finds the schema.
		com.j256.ormlite.support.ConnectionSource c = com.minonix.iportal.db.DBHelper.getInstance(context()).getConnectionSource();
		com.j256.ormlite.table.TableUtils.clearTable(c, com.minonix.iportal.db.app.MicroApp.class);
		com.j256.ormlite.table.TableUtils.clearTable(c, com.minonix.iportal.db.app.CacheApp.class);
	}

	/** Runs the main looper while the HTTP and XMPP threads work, until the condition holds (30 s at most: tests share the machine). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Uses a wall-clock deadline because the condition depends on real threads, not on the
		// looper's clock.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling runs callbacks that the worker threads posted to the main looper, and the
			// condition may depend on them.
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 30 s");
			}
			// A short sleep lets the other threads make progress instead of spinning.
			Thread.sleep(20);
		}
	}
}

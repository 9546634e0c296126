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
		PortalServer server = PortalServer.start(0);
		PreferenceUtil.getInstance(context()).savePersistSys(SettingManager.InitConfig_APP, server.baseUrl());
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
		SeuMobileUtil.analyzeClientConfig(context(), new JSONObject(body).getJSONObject("data"));
	}

	/** The database as the start creates it (Upgrader.init on an empty store). */
	public static void initDatabase() {
		Upgrader.init(context());
	}

	/** Runs the main looper while the HTTP and XMPP threads work, until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			Thread.sleep(20);
		}
	}
}

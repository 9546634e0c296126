/*
 * Logs in, starts PersistentService by hand and waits until the server sees the device online. The
 * server then forces that device offline, naming another device type, and the app opens
 * ForceOfflineActivity, whose tip text is checked. One test relogs in and the other exits; both
 * expect the current user to be cleared. tearDown disconnects the XMPPManager singleton before
 * stopping the server, so no connection carries into the next test.
 */
package com.minonix.iportal.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.service.xmpp.PersistentService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuMobileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The stand-in forces the phone off over XMPP (forceOffLine); the user exits or logs in again. */
@RunWith(IPortalTestRunner.class)
public class ForceOfflineActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// XMPPManager turns Smack's debugger on; its default one opens a Swing window, which fails headless
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() {
		XMPPManager.getInstance().disconnect();
		server.stop();
	}

	private ForceOfflineActivity forcedOff() throws Exception {
		AppTestSupport.login("zhangsan", "123456");
		// Robolectric does not run services that the app starts, so the test creates it and
		// delivers a single start command.
		Robolectric.buildService(PersistentService.class).create().startCommand(0, 1); // started by the login
		String device = SeuMobileUtil.getCurrentUser().getDevice();
// The forced-offline push is sent only once the server reports this device online.
AppTestSupport.waitFor(() -> server.isOnline(device));
		server.forceOffline(server.device(device), "iPhone");
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] started = new Intent[1];
		// Polls because the push arrives asynchronously, taking started activities until one is
		// ForceOfflineActivity and discarding the rest.
		AppTestSupport.waitFor(() -> (started[0] = app.getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(ForceOfflineActivity.class.getName()));
		ForceOfflineActivity a = Robolectric.buildActivity(ForceOfflineActivity.class, started[0]).setup().get();
		String tip = ((TextView) a.findViewById(R.id.force_offline_tip_view)).getText().toString();
		// The tip holds a minute-precision timestamp and the device name passed to forceOffline.
		assertTrue(tip, tip.matches("您的账号于\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d在另一台iPhone手机登录。"));
		return a;
	}

	@Test
	public void logInAgain() throws Exception {
		ForceOfflineActivity a = forcedOff();
		a.findViewById(R.id.relogin_view).performClick();
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// returns it.
		AppTestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(null, SeuMobileUtil.getCurrentUser()); // cleared before the login screen opens
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromOffline", false));
	}

	@Test
	public void exit() throws Exception {
		ForceOfflineActivity a = forcedOff();
		a.findViewById(R.id.exit_view).performClick();
		// Both buttons are hidden straight after the click, before the activity finishes.
		assertFalse(a.findViewById(R.id.exit_view).isShown() || a.findViewById(R.id.relogin_view).isShown()); // hidden while it exits
		AppTestSupport.waitFor(a::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, SeuMobileUtil.getCurrentUser());
	}
}

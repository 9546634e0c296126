/*
 * Runs the campus Wi-Fi account screens against the local portal server, whose wifiAccounts data
 * holds the account state that the app logs in, reads and changes. setUp logs the test user in
 * through LoginActivity and clears the process-wide AutoWifi singleton. It then fakes an active
 * Wi-Fi connection with a chosen SSID and binds WifiProcess the way the app does. Tests step from
 * screen to screen with next, which checks the started intent and builds that activity. They edit
 * the account JSON directly to steer what the server reports: balance, the online flag and the
 * session start.
 */
package com.minonix.iportal.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IndexAdapter;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;


import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class WifiTest {
	private PortalServer server;
	/**
	 * The first account in the server's data; the server reads and updates this object, so tests
	 * steer answers through it and read login and logout from it.
	 */
	private JSONObject account;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText("zhangsan");
		((EditText) a.findViewById(R.id.password_login)).setText("123456");
		((TextView) a.findViewById(R.id.btn_login)).performClick();
		// Login is complete once the persisted login_user names the user.
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains("zhangsan"));
		while (shadowOf(a).getNextStartedActivity() != null) ; // the login's own next screens
		account = server.data.getJSONArray("wifiAccounts").getJSONObject(0);
		Field f = Class.forName("com.minonix.iportal.service.net.AutoWifi").getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null); // the process-wide auto-login singleton, fresh per test as per process
		// on the campus network NJU-WLAN; the auto-login service bound as the app binds it
		Context c = AppTestSupport.context();
		// The active network is a connected Wi-Fi network, as on campus.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("NJU-WLAN");
		shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// bindService for WifiProcess is answered with the binder of a WifiProcess instance
		// created here.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(c, WifiProcess.class),
				Robolectric.buildService(WifiProcess.class).create().get().onBind(null));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Expects an intent to be pending on the activity, asserts its target class and runs the
	 * target activity's full lifecycle.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void manualLoginAccountPageAndLogout() throws Exception {
		WifiLoginSelfActivity self = Robolectric.buildActivity(WifiLoginSelfActivity.class).setup().get();
		self.findViewById(R.id.selflog_set_view).performClick(); // first use: auto-login on; the user turns it off
		self.findViewById(R.id.login_again_view).performClick();
		// The login answers asynchronously; the next screen appears only after it finishes.
		AppTestSupport.waitFor(() -> shadowOf(self).peekNextStartedActivity() != null);
		assertTrue(account.getBooleanValue("online"));
		WifiLoginSuccessActivity ok = next(self, WifiLoginSuccessActivity.class);
		// Waits until the account query has filled in the balance.
		AppTestSupport.waitFor(() -> text(ok, R.id.logsucess_balance_view).length() > 0);
		assertEquals("12.5元", text(ok, R.id.logsucess_balance_view)); // balance in fen
		assertEquals("1.5h", text(ok, R.id.logsucess_time_view)); // seconds used, shown in hours
		assertEquals("仙林校区", text(ok, R.id.logsucess_address_view));
		// Start in seconds, 7200 s before now, so the session closed by the logout below lasts 2.0
		// h.
		long start = System.currentTimeMillis() / 1000 - 7200;
		account.put("acctstarttime", start); // two hours on line
		ok.findViewById(R.id.exit_wifi_view).performClick();
		// Logout must set the account offline and close the success screen, which leads back to
		// the self-login screen.
		AppTestSupport.waitFor(() -> !account.getBooleanValue("online") && ok.isFinishing());
		next(ok, WifiLoginSelfActivity.class);
		// the session just ended heads this month's usage: start in seconds, length in hours
		DetailOnlineActivity d = Robolectric.buildActivity(DetailOnlineActivity.class).setup().get();
		ListView l = (ListView) d.findViewById(R.id.detail_online_listview);
		// Waits for more than two rows; row 1 is read as the newest session.
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() > 2);
		View row = l.getAdapter().getView(1, null, l);
		assertEquals("仙林校区", ((TextView) row.findViewById(R.id.wifi_address_view)).getText().toString());
		// The shown date comes from the start in milliseconds, hence seconds times 1000.
		assertEquals(DateUtil.convertLongToDateString(start * 1000), ((TextView) row.findViewById(R.id.wifi_date_view)).getText().toString());
		assertEquals("2.0h", ((TextView) row.findViewById(R.id.wifi_time_view)).getText().toString());
	}

	@Test
	public void usageBillsAndRechargesInYuanAndDates() throws Exception {
		DetailOnlineActivity d = Robolectric.buildActivity(DetailOnlineActivity.class).setup().get();
		d.findViewById(R.id.history_consumption_eventview).performClick();
		// Switching to the billing tab hides the online-detail list.
		assertFalse(d.findViewById(R.id.detail_online_listview).isShown());
		ListView bills = (ListView) d.findViewById(R.id.history_consumption_listview);
		AppTestSupport.waitFor(() -> bills.getAdapter().getCount() > 2);
		View bill = bills.getAdapter().getView(1, null, bills);
		assertEquals("2014年9月", ((TextView) bill.findViewById(R.id.wifi_month_view)).getText().toString());
		// A bill row shows its year and month, and its amount in 元 with one decimal.
		assertEquals("20.0元", ((TextView) bill.findViewById(R.id.wifi_money_view)).getText().toString());
		RechargeSheetActivity r = Robolectric.buildActivity(RechargeSheetActivity.class).setup().get();
		ListView l = (ListView) r.findViewById(R.id.recharge_listview);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() > 2);
		View row = l.getAdapter().getView(1, null, l);
		assertTrue(((TextView) row.findViewById(R.id.recharge_time_view)).getText().toString().startsWith("2014-09-0"));
		// A recharge row shows the date and an amount with one decimal and no unit.
		assertEquals("50.0", ((TextView) row.findViewById(R.id.recharge_spend_view)).getText().toString());
	}

	@Test
	public void autoLoginLogsInWhenStateSaysNotLoggedInAndStopsWhenRefused() throws Exception {
		// Zero balance makes the server refuse the login, so auto-login stops, as the error page
		// reports.
		account.put("balance", 0);
		WifiLoginSelfActivity self = Robolectric.buildActivity(WifiLoginSelfActivity.class).setup().get();
		self.findViewById(R.id.login_again_view).performClick(); // first use: auto-login is on
		WifiLoginErrorActivity err = next(self, WifiLoginErrorActivity.class);
		AppTestSupport.waitFor(() -> text(err, R.id.error_info_view).equals("自动登录已经停止。")); // reply_code 3: stop
		// At least one login request reached the server, yet the account stayed offline.
		assertTrue(server.requests("/_wifi/login").size() > 0 && !account.getBooleanValue("online"));
		// With balance 800 the next login can succeed.
		account.put("balance", 800);
		Robolectric.buildService(WifiProcess.class).create().startCommand(0, 1); // as MainActivity starts it
		AppTestSupport.waitFor(() -> account.getBooleanValue("online")); // state reply_code 2 -> login
		AppTestSupport.waitFor(() -> shadowOf(err).peekNextStartedActivity() != null);
		// The success screen is reached from the error page with log_way_boolean set to true.
		assertTrue(next(err, WifiLoginSuccessActivity.class).getIntent().getBooleanExtra("log_way_boolean", false));
	}

	@Test
	public void homeCardShowsTheStateAndOpensTheAccountPage() throws Exception {
		// A session started 600 s ago and already online, so the card needs no login.
		long start = System.currentTimeMillis() / 1000 - 600;
		account.put("online", true);
		account.put("acctstarttime", start);
		WifiLoginSelfActivity host = Robolectric.buildActivity(WifiLoginSelfActivity.class).setup().get();
		DBHelper db = DBHelper.getInstance(host);
		// The component row with id 4 is rendered through IndexAdapter as the Wi-Fi card; the
		// adapter's first argument is null.
		IndexAdapter adapter = new IndexAdapter(null, host, Arrays.asList(db.getComponentDao().queryForId(4L)), db);
		View card = adapter.getView(0, null, new ListView(host));
		// The card fills in its state asynchronously; after 已上网 appears, the login time and the
		// bind state are checked.
		AppTestSupport.waitFor(() -> ((TextView) card.findViewById(R.id.connect_network_state)).getText().toString().equals("已上网"));
		assertEquals(DateUtil.convertLongToDateString(start * 1000), ((TextView) card.findViewById(R.id.login_time)).getText().toString());
		assertEquals("已绑定", ((TextView) card.findViewById(R.id.account_bind_state)).getText().toString());
		// Tapping the state button while online opens the success screen.
		card.findViewById(R.id.wifi_state_set).performClick();
		AppTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
		next(host, WifiLoginSuccessActivity.class);
	}
}

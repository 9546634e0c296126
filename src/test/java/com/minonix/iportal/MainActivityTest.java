/*
 * Drives MainActivity under Robolectric against a locally started PortalServer, applying its
 * client config and readying the database before each test and stopping the server after. One test
 * checks that the footer tabs swap the visible fragment and that the message tab sends a user who
 * is not logged in to LoginActivity. The other logs in through LoginActivity and seeds a
 * conversation row, then checks the unread badge, the new-app dialog, the app-tab marker and the
 * first back press. shownFragment turns the fragment manager's state into a string that assertions
 * can match on class names.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.SeuMobileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(IPortalTestRunner.class)
public class MainActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// The config is applied from the server object just started, so startServer must come
		// first; initDatabase then readies the tables the activities query.
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Idles the main looper first so fragment transactions posted by a click are committed, then
	 * joins the simple class names of fragments that are added and not hidden, each followed by a
	 * space; an empty string means none is visible.
	 */
	private static String shownFragment(MainActivity m) {
		shadowOf(Looper.getMainLooper()).idle();
		String shown = "";
		for (Fragment f : m.getSupportFragmentManager().getFragments()) {
			if (f != null && f.isAdded() && !f.isHidden()) shown += f.getClass().getSimpleName() + " ";
		}
		return shown;
	}

	// 未登录：首页、资讯、应用标签切换页面；消息标签要先登录
	@Test
	public void tabsSwitchPagesAndMessagesNeedLogin() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// startsWith requires the home fragment to be the first visible one in manager order; the
		// same string doubles as the failure message.
		assertTrue(shownFragment(m), shownFragment(m).startsWith("Index"));
		m.findViewById(R.id.news_footer).performClick();
		assertTrue(shownFragment(m), shownFragment(m).contains("News"));
		m.findViewById(R.id.app_footer).performClick();
		assertTrue(shownFragment(m), shownFragment(m).contains("App"));
		m.findViewById(R.id.msg_footer).performClick();
		// No fragment switch is expected here: the tab starts LoginActivity for a result, which
		// Robolectric records instead of launching.
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	// 已登录：未读消息数、新应用提示（查看详情进入应用列表）、应用标签小红点；返回键先提示再按一次退出
	@Test
	public void loggedInShowsBadgeNewAppsRedDotAndBackTip() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_login)).setText("zhangsan");
		((EditText) login.findViewById(R.id.password_login)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// Login finishes off the main thread against the server, so the test polls until a current
		// user exists before reading its id.
		AppTestSupport.waitFor(() -> SeuMobileUtil.getCurrentUser() != null);
		Conversation c = new Conversation();
		c.setId(99);
		// The row is tied to the logged-in user in the "u:" form also used by the target "u:2";
		// its unread count of 3 is what the badge must then show.
		c.setUserId("u:" + SeuMobileUtil.getLoginUserId(login));
		c.setTargetId("u:2");
		c.setUnReadCount(3);
		DBHelper.getInstance(login).getConversationDao().createOrUpdate(c);

		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView badge = (TextView) m.findViewById(R.id.msg_footer_badge);
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The new-app dialog appears only after a network round trip, so the test waits for it
		// instead of idling once.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("课程表"));
		assertEquals(View.VISIBLE, m.findViewById(R.id.app_footer_update).getVisibility());
		// Clicking the positive button and then idling lets its handler run and start
		// AppAddActivity.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppAddActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		// Only one back press is sent, so the test sees the toast and the activity is still
		// running.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing()); // 两秒内再按会 System.exit，测试里不按
	}
}

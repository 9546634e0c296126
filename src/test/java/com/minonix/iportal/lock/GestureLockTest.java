/*
 * Covers the gesture lock. The lock is drawn on LockRegisterActivity with synthetic touch events,
 * then switched off in LockSettingActivity, and a preset pattern is unlocked in LockLoginActivity.
 * Each test logs in against a fresh server first, because the stored lock is keyed by the
 * logged-in user's id. draw turns dot indices into touches, and lock reads back the JSON that the
 * screens persist.
 */
package com.minonix.iportal.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.GestureLockView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Gesture lock: set it (LockRegisterActivity), switch it (LockSettingActivity), unlock at start (LockLoginActivity). */
@RunWith(IPortalTestRunner.class)
public class GestureLockTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		AppTestSupport.login("zhangsan", "123456");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Draws a pattern through the nine dots with the finger, then lets the view clear itself. */
	private static void draw(GestureLockView v, int... dots) {
		// Each cell is a third of the shorter side, and the 3x3 grid is centred in the view. For a
		// 300x450 view the cell is 100 and the y offset 75, so dot 5 (column 2, row 1) is touched
		// at (250, 225).
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length; i++) {
			float x = (v.getWidth() - cell * 3) / 2 + cell * (dots[i] % 3 + 0.5f), y = (v.getHeight() - cell * 3) / 2 + cell * (dots[i] / 3 + 0.5f);
			// The first dot is a DOWN and the rest are MOVEs, all stamped with the same time; the
			// last dot also gets an UP at the same point.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == dots.length - 1) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
		// Advances the main looper 1100 ms, so delayed work the view posts within that time runs
		// before the tip is read or the next pattern is drawn.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
	}

	/**
	 * The lock is stored as a JSON string under gestureLock followed by the login user id, holding
	 * password and openClose.
	 */
	private static JSONObject lock() throws Exception {
		return new JSONObject(PreferenceUtil.getInstance(AppTestSupport.context())
				.queryPersistSysString("gestureLock" + SeuMobileUtil.getLoginUserId(AppTestSupport.context())));
	}

	@Test
	public void setAndSwitchTheLock() throws Exception {
		LockRegisterActivity reg = Robolectric.buildActivity(LockRegisterActivity.class).setup().get();
		GestureLockView v = (GestureLockView) reg.findViewById(R.id.registerview);
		// A laid-out width is needed, since draw derives every touch coordinate from it.
		assertTrue(v.getWidth() > 0);
		// Two dots are refused, and the tip keeps asking for at least three.
		draw(v, 0, 1);
		assertEquals("请绘制解锁图案，至少连接三个点", ((TextView) reg.findViewById(R.id.tip)).getText().toString());
		draw(v, 0, 4, 8, 5);
		assertEquals("确认解锁图案", ((TextView) reg.findViewById(R.id.tip)).getText().toString());
		// A confirmation that differs from the first pattern keeps the screen open. The matching
		// one below finishes it and stores the dot indices joined as "0485", with openClose 1.
		draw(v, 0, 4, 8, 7);
		assertTrue(!reg.isFinishing());
		draw(v, 0, 4, 8, 5);
		assertTrue(reg.isFinishing());
		assertEquals("0485", lock().getString("password"));
		assertEquals(1, lock().getInt("openClose"));

		LockSettingActivity set = Robolectric.buildActivity(LockSettingActivity.class).setup().get();
		ToggleButton toggle = (ToggleButton) set.findViewById(R.id.slipBtn_lock);
		assertTrue(toggle.isChecked());
		// Switching the toggle off writes openClose 0 and hides the change-pattern row.
		toggle.performClick();
		assertEquals(0, lock().getInt("openClose"));
		assertEquals(View.GONE, set.findViewById(R.id.change_gesture_lock).getVisibility());
	}

	@Test
	public void unlockCountsWrongPatterns() throws Exception {
		// A throwaway view presets the stored pattern, so the login screen has one to check
		// against.
		new GestureLockView(AppTestSupport.context()).resetPassWord("0485", AppTestSupport.context());
		LockLoginActivity a = Robolectric.buildActivity(LockLoginActivity.class).setup().get();
		GestureLockView v = (GestureLockView) a.findViewById(R.id.loginView);
		draw(v, 2, 4, 6);
		// One wrong pattern leaves four tries, and the correct one then finishes the screen and
		// starts MainActivity.
		assertEquals("密码错误，还可以再试4次", ((TextView) a.findViewById(R.id.lock_log_tip_red)).getText().toString());
		draw(v, 0, 4, 8, 5);
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}

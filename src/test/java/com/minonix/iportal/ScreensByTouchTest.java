/*
 * Runs the app from its launch intent through the welcome, guide and main screens, the four tabs,
 * the login and the message tab, checking each step by a real touch. touch finds the shown view
 * with an id, checks that it has a size and fits inside the decor view, and taps its centre.
 * settle lets background work finish and drains the main looper. next waits for an activity start,
 * and shown names the visible fragments so each tab can be checked. A local PortalServer is
 * started for the whole test and stopped at the end.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.SeuMobileUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The first screens on a phone of 360 by 740 dp, followed from the start by touch: each control touched has a size, lies on the screen and gets the touch. */
@RunWith(IPortalTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensByTouchTest {

	/** A phone's status bar over the top of the window (Robolectric shows none unless asked), which the app draws its tint under. */
	private static void statusBar() throws Exception {
		// Reaches the SystemUi shadow by name and by reflection, then sets the default display's
		// status bar to the standard one; the test calls this before any activity is built.
		Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
		java.lang.reflect.Method set = ui.getMethod("setStatusBarBehavior", Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"));
		java.lang.reflect.Method display = ui.getMethod("systemUiForDefaultDisplay");
		java.lang.reflect.Field standard = ui.getField("STANDARD_STATUS_BAR");
		set.setAccessible(true);
		display.setAccessible(true);
		standard.setAccessible(true);
		set.invoke(display.invoke(null), standard.get(null));
	}

	private static <T extends Activity> T open(Intent intent, Class<T> type) throws Exception {
		// A start that targets the wrong screen fails here, showing both class names, before any
		// activity is built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return a;
	}

	private static void settle() throws Exception {
		// Twenty rounds, each with a 20 ms sleep, give background threads at least 400 ms of real
		// time. The looper is then advanced 500 ms of virtual time, so delayed posts also run.
		for (int t = 0; t < 20; t++) {
			AppTestSupport.waitFor(() -> true);
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static Intent next(Activity a) throws Exception {
		// Peeking leaves the recorded start in place and get takes it. If no start appears after
		// 20 settles, null is returned and open then fails on getComponent.
		for (int t = 0; t < 20 && shadowOf(a).peekNextStartedActivity() == null; t++) {
			settle();
		}
		return shadowOf(a).getNextStartedActivity();
	}

	/** A finger on the middle of the control, as the screen dispatches it. */
	private static void touch(Activity a, int id) throws Exception {
		View root = a.getWindow().getDecorView(), v = null;
		// Walks up from each touchable to find an ancestor with the id. The first shown match
		// wins, because both loops stop adding once v is set.
		for (View c : root.getTouchables()) { // the one on show, where several views share the id
			for (View p = c; p != null && v == null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
				if (p.getId() == id && p.isShown()) v = p;
			}
		}
		String name = a.getClass().getSimpleName() + "/" + a.getResources().getResourceEntryName(id);
		assertTrue(name + " is not on show", v != null);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		assertTrue(name + " is " + v.getWidth() + "x" + v.getHeight() + " px", v.getWidth() > 0 && v.getHeight() > 0);
		// The view must lie wholly within the decor view's width and height; a tab button pushed
		// below the window fails here.
		assertTrue(name + " lies off the screen at " + at[0] + "," + at[1], at[0] >= 0 && at[1] >= 0
				&& at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight());
		// For example, a view at 0,1200 that is 240 by 168 px is tapped at 120,1284.
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap rather than a long press.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	private static String shown(MainActivity m) {
		String s = "";
		for (android.support.v4.app.Fragment f : m.getSupportFragmentManager().getFragments()) {
			if (f != null && f.isAdded() && !f.isHidden()) {
				s += f.getClass().getSimpleName();
				// The child list is checked for null on every pass, and each shown child is added
				// after a slash, as in MsgFragment/ContactsFragment.
				for (int i = 0; f.getChildFragmentManager().getFragments() != null && i < f.getChildFragmentManager().getFragments().size(); i++) {
					android.support.v4.app.Fragment c = f.getChildFragmentManager().getFragments().get(i);
					if (c != null && c.isAdded() && !c.isHidden()) s += "/" + c.getClass().getSimpleName();
				}
			}
		}
		return s;
	}

	// 首次启动：引导页 → 首页；四个标签；消息要先登录，登录后进入消息与联系人
	@Test
	public void fromTheStartEachScreenIsReachedByTouch() throws Exception {
		statusBar();
		PortalServer server = AppTestSupport.startServer();
		try {
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			WelcomeActivity welcome = open(intent, WelcomeActivity.class);
			GuideActivity guide = open(next(welcome), GuideActivity.class);
			ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_view_pager);
			// Jumps to the last page without animation, since guide_start is only tapped there.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
			settle();
			touch(guide, R.id.guide_start);
			MainActivity main = open(next(guide), MainActivity.class);
			assertTrue(shown(main), shown(main).startsWith("Index"));

			touch(main, R.id.news_footer);
			assertTrue(shown(main), shown(main).contains("News"));
			touch(main, R.id.app_footer);
			assertTrue(shown(main), shown(main).contains("App"));
			touch(main, R.id.right_actionbar_app);
			// getNextStartedActivity takes the start off the record, so a later check sees only
			// newer starts.
			assertEquals(com.minonix.iportal.app.AppUpdateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			touch(main, R.id.index_footer);
			assertTrue(shown(main), shown(main).startsWith("Index"));
			touch(main, R.id.left_actionbar_index);
			assertEquals(com.minonix.iportal.my.MyMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

			touch(main, R.id.msg_footer);
			// With no user signed in, the message tab starts the login for a result rather than
			// switching tabs.
			Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
			LoginActivity login = open(toLogin, LoginActivity.class);
			touch(login, R.id.username_login);
			assertTrue("the touch reaches the user name", login.findViewById(R.id.username_login).isFocused());
			((EditText) login.findViewById(R.id.username_login)).setText("zhangsan");
			touch(login, R.id.password_login);
			assertTrue("the touch reaches the password", login.findViewById(R.id.password_login).isFocused());
			((EditText) login.findViewById(R.id.password_login)).setText("123456");
			touch(login, R.id.btn_login);
			AppTestSupport.waitFor(() -> SeuMobileUtil.getCurrentUser() != null && login.isFinishing());

			// The login activity was built on its own, not started by main, so its OK result is
			// handed to main here.
			shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, null);
			settle();
			assertTrue(((RadioButton) main.findViewById(R.id.msg_footer)).isChecked());
			assertTrue(shown(main), shown(main).contains("Msg"));
			touch(main, R.id.title_actionbar_icon_base_2);
			assertTrue(shown(main), shown(main).contains("Contacts"));
		} finally {
			// Stops the server even when an assertion fails.
			server.stop();
		}
	}
}

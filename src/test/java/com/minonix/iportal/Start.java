/*
 * Walks the launch path as a user would: starts the server, resolves the manifest's launcher
 * intent, builds that activity and follows each activity it starts, for at most six hops, until
 * MainActivity. While waiting for the next start it idles the main looper in half-second steps,
 * and on GuideActivity it pages to the last guide page and clicks the start button. The visible
 * texts of each screen reached, list rows included, are printed, and the test passes only if the
 * last activity built is MainActivity.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.minonix.iportal.server.PortalServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: the stand-in, then the manifest's launcher as Android runs it, following each started activity to MainActivity. */
@RunWith(IPortalTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		PortalServer server = AppTestSupport.startServer();
		try {
			System.out.println("stand-in: " + server.baseUrl());
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity a = null;
			// The loop stops when an activity starts nothing or after six activities; a is then
			// the last one built.
			for (int i = 0; i < 6 && intent != null; i++) {
				a = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
				// Up to 50 rounds per activity, each sleeping 20 ms and advancing the looper 500
				// ms, so delayed starts within 25 s of looper time are caught.
				for (int t = 0; t < 50 && (intent = shadowOf(a).getNextStartedActivity()) == null; t++) {
					AppTestSupport.waitFor(() -> true);
					Thread.sleep(20);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
					if (a instanceof GuideActivity) {
						ViewPager p = (ViewPager) a.findViewById(R.id.guide_view_pager);
						// Moving to the last page (count minus one) shows the start button, which
						// click then finds by id.
						p.setCurrentItem(p.getAdapter().getCount() - 1);
						shadowOf(Looper.getMainLooper()).idle();
						click(a.getWindow().getDecorView(), R.id.guide_start);
					}
				}
				if (a instanceof MainActivity) { // 首页的网络请求返回后再看
					// 100 rounds of 20 ms give the home page's requests about two seconds of real
					// time before printing.
					for (int t = 0; t < 100; t++) {
						AppTestSupport.waitFor(() -> true);
						Thread.sleep(20);
					}
				}
				print(a);
			}
			assertEquals(MainActivity.class, a.getClass());
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> intentClass(Intent intent) throws Exception {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/**
	 * Depth-first over the view tree, clicking each visible view with the id; a matching view that
	 * is not visible is not clicked, but if it is a ViewGroup its children are still searched.
	 */
	private static void click(View v, int id) {
		if (v.getId() == id && v.getVisibility() == View.VISIBLE) {
			v.performClick();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				click(((ViewGroup) v).getChildAt(i), id);
			}
		}
	}

	private static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
		StringBuilder sb = new StringBuilder();
		texts(a.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	/**
	 * Skips invisible views with their children; a list view is printed through its adapter,
	 * building each row with getView, so rows off screen are included, and only non-empty
	 * TextViews are printed in brackets.
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof AbsListView) {
			Adapter ad = ((AbsListView) v).getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(ad.getView(i, null, (ViewGroup) v), row);
				sb.append("   row ").append(i).append(":").append(row).append('\n');
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" [").append(((TextView) v).getText()).append(']');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}

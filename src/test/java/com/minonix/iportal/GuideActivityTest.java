/*
 * Drives the guide screen to its last page and taps start, checking that MainActivity opens only
 * after the saved init tag goes from 0 to 1 and an InitClientConfigEvent is posted, and that the
 * guide is then marked as seen and finishes.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.InitClientConfigEvent;
import com.minonix.iportal.util.PreferenceUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class GuideActivityTest {

	// 首次启动：看完引导页时配置还在加载，等到 InitClientConfigEvent 后进入主界面
	@Test
	public void guideWaitsForClientConfigThenLeadsToMain() {
		GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
		PreferenceUtil prefs = PreferenceUtil.getInstance(activity);
		// With the tag at 0, the start tap is expected to wait rather than move on.
		prefs.savePersistSys("Init_Net_Config_Tag", 0L);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_view_pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		View start = null;
		// The start button is searched on every child showing it, since the pager's child index
		// need not match the page index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i).findViewById(R.id.guide_start);
			if (v.getVisibility() == View.VISIBLE) start = v;
		}
		assertNotNull("start button on the last page", start);
		start.performClick();
		// Three seconds of main-looper time let delayed steps run, so a null next activity shows
		// the screen is really waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull("still waiting for the client config", shadowOf(activity).getNextStartedActivity());

		prefs.savePersistSys("Init_Net_Config_Tag", 1L);
		BusProvider.getInstance().post(new InitClientConfigEvent("ok"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", prefs.queryPersistSysString("noNeedGuide1.1.1"));
		assertTrue(activity.isFinishing());
	}
}

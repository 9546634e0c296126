/*
 * Checks that each message 1 sent to RoundHandler advances the ViewPager behind its indicator by
 * one page, wrapping from the last page back to the first.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.RoundCirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class RoundHandlerTest {

	@Test
	public void carouselShowsTheNextPageAndWrapsAround() {
		final Context ctx = RuntimeEnvironment.getApplication();
		ViewPager pager = new ViewPager(ctx);
		// Three pages of empty views; instantiateItem adds each view to the container and returns
		// it, matching isViewFromObject's identity check.
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return 3;
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				View v = new View(ctx);
				container.addView(v);
				return v;
			}
		});
		RoundCirclePageIndicator indicator = new RoundCirclePageIndicator(ctx, null);
		indicator.setViewPager(pager, 0);
		RoundHandler handler = new RoundHandler(indicator);
		// Starting on page 0 of 3: 0 goes to 1, 1 goes to 2, then 2 wraps to 0.
		int[] expected = { 1, 2, 0 };
		for (int page : expected) {
			handler.sendEmptyMessage(1);
			// Runs the queued message on the main looper before the page is read.
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			assertEquals(page, pager.getCurrentItem());
		}
	}
}

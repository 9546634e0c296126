package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class OutLilnkArticleDetailActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		AppTestSupport.onWifiWithStorage();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The carousel page showing this title, among the pages the home pager holds. */
	private static View page(MainActivity a, String title) {
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.imageview_pager_index);
		for (int i = 0; pager != null && i < pager.getChildCount(); i++)
			if (title.equals(((TextView) pager.getChildAt(i).findViewById(R.id.index_all_photo_title)).getText().toString())) return pager.getChildAt(i);
		return null;
	}

	@Test
	public void aHomeCarouselOutsideLinkOpensInItsOwnPage() throws Exception {
		// the home list lays itself out again on every frame while the carousel shows: let frames come with the clock only
		ShadowChoreographer.setPaused(true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitFor(() -> {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			ViewPager pager = (ViewPager) a.findViewById(R.id.imageview_pager_index);
			return pager != null && pager.getAdapter().getCount() == 5; // the three pictures, the last and the first again at the ends
		});
		((ViewPager) a.findViewById(R.id.imageview_pager_index)).setCurrentItem(2, false); // swipe to the second picture
		page(a, "校园开放日").performClick();
		Intent open = Shadows.shadowOf(a).getNextStartedActivity();
		while (open != null && open.getComponent().getClassName().endsWith("DefaultAppInstallActivity")) open = Shadows.shadowOf(a).getNextStartedActivity(); // the anonymous default apps' screen
		assertEquals(OutLilnkArticleDetailActivity.class.getName(), open.getComponent().getClassName());
		OutLilnkArticleDetailActivity o = Robolectric.buildActivity(OutLilnkArticleDetailActivity.class, open).setup().get();
		assertEquals("http://www.example.edu.cn/open-day", Shadows.shadowOf((android.webkit.WebView) o.findViewById(R.id.outlink_article_webview)).getLastLoadedUrl());
	}
}

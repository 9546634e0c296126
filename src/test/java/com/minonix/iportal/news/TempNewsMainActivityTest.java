/*
 * Tests TempNewsMainActivity, the per-site news screen reached from the site list. The tests cover
 * subscribing and unsubscribing a column from the action bar, and opening a sub-column then
 * returning by the breadcrumb. They also cover the no-data image for a site without columns, and
 * two sites opened in turn each showing their own tabs. The started intent from the site list is
 * reused to build the screen, and subscriptions are checked in the server's data for user 1001.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.view.GifMovieView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class TempNewsMainActivityTest {
	/**
	 * A new server is started per test and stopped in tearDown.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Finds user 1001's subscription by columnId, or returns null when there is none.
	 */
	private JSONObject sub(long columnId) {
		for (Object o : server.data.getJSONObject("newsSubscriptions").getJSONArray("1001"))
			if (((JSONObject) o).getLongValue("columnId") == columnId) return (JSONObject) o;
		return null;
	}

	/** TempNewsMainActivity as the site list starts it; the login may have started the default apps' screen too. */
	private static Intent next(NewsSiteSelectActivity s) {
		// Skips intents for other activities, and returns null once the queue is empty.
		Intent i = Shadows.shadowOf(s).getNextStartedActivity();
		while (i != null && !i.getComponent().getClassName().equals(TempNewsMainActivity.class.getName())) i = Shadows.shadowOf(s).getNextStartedActivity();
		return i;
	}

	@Test
	public void pickASiteThenUnsubscribeAndSubscribeItsColumns() throws Exception {
		NewsLogin.login("zhangsan", "123456");
		NewsSiteSelectActivity s = Robolectric.buildActivity(NewsSiteSelectActivity.class).setup().get();
		ListView sites = (ListView) s.findViewById(R.id.siteListView);
		AppTestSupport.waitFor(() -> sites.getAdapter().getCount() == 2);
		sites.performItemClick(null, 0, 0);
		TempNewsMainActivity t = Robolectric.buildActivity(TempNewsMainActivity.class, next(s)).setup().get();
		ViewPager pager = (ViewPager) t.findViewById(R.id.fragment_view_pager);
		// The first site shows five tabs, with 学术讲座 at index 2.
		AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 5);
		assertEquals("学术讲座", pager.getAdapter().getPageTitle(2));
		TextView right = (TextView) t.findViewById(R.id.right_actionbar_text_base);
		// The label is set after the subscription state arrives, so the test waits for it.
		AppTestSupport.waitFor(() -> "退订".equals(right.getText().toString()));
		t.findViewById(R.id.right_actionbar_base).performClick(); // 校园新闻 is a system subscription
		assertEquals("对不起，这是系统订阅，无法退订哦！", ShadowToast.getTextOfLatestToast());

		// Tab 2 is column 4; unsubscribing it needs a confirmation, and the label then becomes 订阅.
		pager.setCurrentItem(2);
		AppTestSupport.waitFor(() -> "退订".equals(right.getText().toString()));
		t.findViewById(R.id.right_actionbar_base).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> "订阅".equals(right.getText().toString()));
		assertNull(sub(4));
		// Subscribing again is checked with no dialog click, and the label returns to 退订 with
		// column 4 back in the data.
		t.findViewById(R.id.right_actionbar_base).performClick();
		AppTestSupport.waitFor(() -> "退订".equals(right.getText().toString()));
		assertNotNull(sub(4));
	}

	/**
	 * Scans positions 1 to count-2, skipping the first and last; with 13 rows that is 1 through
	 * 11. Returns -1 when there is no adapter or no matching name.
	 */
	private static int row(ListView l, String name) {
		for (int i = 1; l.getAdapter() != null && i < l.getAdapter().getCount() - 1; i++) {
			TextView t = (TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.txt_dept_conncat);
			if (t != null && name.equals(t.getText().toString())) return i;
		}
		return -1;
	}

	@Test
	public void openASubColumnAndGoBackByTheBreadcrumb() throws Exception {
		NewsLogin.login("zhangsan", "123456");
		NewsSiteSelectActivity s = Robolectric.buildActivity(NewsSiteSelectActivity.class).setup().get();
		ListView sites = (ListView) s.findViewById(R.id.siteListView);
		AppTestSupport.waitFor(() -> sites.getAdapter().getCount() == 2);
		sites.performItemClick(null, 0, 0);
		TempNewsMainActivity t = Robolectric.buildActivity(TempNewsMainActivity.class, next(s)).setup().get();
		ViewPager pager = (ViewPager) t.findViewById(R.id.fragment_view_pager);
		// The first tab lists sub-columns before articles, so the test waits until 院系动态 appears.
		AppTestSupport.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
		AppTestSupport.waitFor(() -> pager.findViewById(R.id.listview_index_news2) != null
				&& row((ListView) pager.findViewById(R.id.listview_index_news2), "院系动态") > 0);
		assertFalse(t.findViewById(R.id.empty_gif_view).isShown()); // the loading image is gone once the tabs are in
		ListView first = (ListView) pager.findViewById(R.id.listview_index_news2); // 校园新闻: its sub-columns, then its articles
		first.performItemClick(null, row(first, "院系动态"), 0);
		ListView child = (ListView) t.findViewById(R.id.child_level_listiew);
		// The child list holds three rows, with the first article title read at position 1.
		AppTestSupport.waitFor(() -> child.getVisibility() == android.view.View.VISIBLE && child.getAdapter().getCount() == 3);
		assertEquals("计算机学院举办编程竞赛", ((TextView) child.getAdapter().getView(1, null, child).findViewById(R.id.title2_news)).getText().toString());
		android.widget.AdapterView<?> crumbs = (android.widget.AdapterView<?>) t.findViewById(R.id.tabs_news);
		// Two breadcrumbs while inside the sub-column, and one after going back.
		assertEquals(2, crumbs.getAdapter().getCount());
		crumbs.performItemClick(null, 0, 0); // back to 校园新闻
		assertEquals(android.view.View.VISIBLE, t.findViewById(R.id.fist_level_layout).getVisibility());
		assertEquals(1, crumbs.getAdapter().getCount());
	}

	@Test
	public void aSiteWithNoColumnsShowsItsNoDataImage() throws Exception {
		// Built directly with site 7 and no login.
		Intent i = new Intent(AppTestSupport.context(), TempNewsMainActivity.class).putExtra("siteId", 7L).putExtra("siteName", "空站点");
		TempNewsMainActivity t = Robolectric.buildActivity(TempNewsMainActivity.class, i).setup().get();
		Field image = GifMovieView.class.getDeclaredField("mBitmap");
		image.setAccessible(true);
		AppTestSupport.waitFor(() -> image.get(t.findViewById(R.id.empty_gif_view)) != null
				&& Shadows.shadowOf((Bitmap) image.get(t.findViewById(R.id.empty_gif_view))).getCreatedFromResId() == R.drawable.no_data);
		// A single columnsByParent request is made, and the empty answer leaves the pager without
		// tabs.
		assertEquals(1, server.requests("/_pub/columnsByParent").size());
		assertEquals(0, ((ViewPager) t.findViewById(R.id.fragment_view_pager)).getAdapter().getCount());
	}

	@Test
	public void twoSitesOpenedOneAfterTheOtherEachShowTheirOwnColumns() throws Exception {
		NewsLogin.login("zhangsan", "123456");
		NewsSiteSelectActivity s = Robolectric.buildActivity(NewsSiteSelectActivity.class).setup().get();
		ListView sites = (ListView) s.findViewById(R.id.siteListView);
		AppTestSupport.waitFor(() -> sites.getAdapter().getCount() == 2);
		sites.performItemClick(null, 0, 0);
		ViewPager first = (ViewPager) Robolectric.buildActivity(TempNewsMainActivity.class, next(s)).setup().get().findViewById(R.id.fragment_view_pager);
		AppTestSupport.waitFor(() -> first.getAdapter().getCount() == 5);
		// The second site is picked from the same list, and its screen is a separate activity
		// built from its own intent.
		sites.performItemClick(null, 1, 1);
		ViewPager second = (ViewPager) Robolectric.buildActivity(TempNewsMainActivity.class, next(s)).setup().get().findViewById(R.id.fragment_view_pager);
		// The second site has one tab, 研究生招生, so the first site's five tabs are not carried over.
		AppTestSupport.waitFor(() -> second.getAdapter().getCount() == 1);
		assertEquals("研究生招生", second.getAdapter().getPageTitle(0));
	}
}

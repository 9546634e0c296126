/*
 * Covers editing the signed-in user's news channels: deleting, adding and reordering them, and
 * cancelling a history subscription. Each change is checked against the PortalServer's stored
 * navigations and subscriptions for user 1001. open signs in, waits for the three-channel news tab
 * and follows the select-column button into RssColumnEditActivity. nav looks a column up in the
 * server's data, and the two list helpers build fresh row views or send raw touches.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.server.PortalServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class RssColumnEditActivityTest {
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
	 * Scans user 1001's navigation entries on the server for the given column id and returns the
	 * first match, or null when the column is no longer a channel.
	 */
	private JSONObject nav(long columnId) {
		for (Object o : server.data.getJSONObject("newsNavigations").getJSONArray("1001"))
			if (((JSONObject) o).getLongValue("columnId") == columnId) return (JSONObject) o;
		return null;
	}

	private RssColumnEditActivity open() throws Exception {
		NewsLogin.login("zhangsan", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.news_footer).performClick();
		// The select-column button is clicked only after the three channels have loaded.
		AppTestSupport.waitFor(() -> main.findViewById(R.id.fragment_view_pager) != null
				&& ((ViewPager) main.findViewById(R.id.fragment_view_pager)).getAdapter().getCount() == 3);
		main.findViewById(R.id.fragment_select_column).performClick();
		Intent edit = Shadows.shadowOf(main).getNextStartedActivity();
		// Builds the edit screen with the same intent and extras the news tab started it with.
		return Robolectric.buildActivity(RssColumnEditActivity.class, edit).setup().get();
	}

	@Test
	public void columnSelectRowsGiveTheirIdsAndOnlyDeletableRowsDelete() throws Exception {
		NavigationRss nav = new NavigationRss();
		nav.setId(7);
		nav.setName("要闻");
		// The navigation is stored locally before the screen opens, so its list shows that one
		// row.
		DBHelper.getInstance(AppTestSupport.context()).getNavRssDao().create(nav);
		RssColumnSelectActivity a = Robolectric.buildActivity(RssColumnSelectActivity.class).setup().get();
		SwipeListView swipe = (SwipeListView) a.findViewById(R.id.column_to_rss_delete_list);
		AppTestSupport.waitFor(() -> swipe.getAdapter().getCount() == 1);
		assertEquals(7, swipe.getAdapter().getItemId(0)); // the lists share their rows: here a navigation
		RssOption sub = new RssOption();
		sub.setColumnType(2);
		RssOption sys = new RssOption(); // type 0: a system column, not deleted
		// The row list is built by hand to test SwipeAdapter directly: one deletable subscription
		// of type 2 and one default option.
		SwipeAdapter adapter = new SwipeAdapter(a, Arrays.<Object>asList(sub, sys), swipe);
		View row = adapter.getView(0, null, swipe);
		// Row 0, the type 2 option, gets a click handler on its delete text.
		assertTrue(row.findViewById(R.id.rss_delete_text_l).hasOnClickListeners());
		adapter.getView(1, row, swipe); // the deletable row's view reused
		assertFalse(row.findViewById(R.id.rss_delete_text_l).hasOnClickListeners());
	}

	/**
	 * Builds the row without a convertView, so each call shows the row's current data.
	 */
	private static View row(ListView l, int i) {
		return l.getAdapter().getView(i, null, l);
	}

	@Test
	public void deleteAChannelThenAddOneAndCancelAHistorySubscription() throws Exception {
		RssColumnEditActivity a = open();
		ListView mine = (ListView) a.findViewById(R.id.rss_column_edit_list);
		AppTestSupport.waitFor(() -> mine.getAdapter().getCount() == 2);
		assertEquals("校友风采", ((TextView) row(mine, 1).findViewById(R.id.rss_column_name_text)).getText().toString());
		// The add page's loading view shares the screen, so it must not be shown above the channel
		// list.
		assertFalse(a.findViewById(R.id.default_no_data_view).isShown()); // the add page's "正在加载中" is not under the list
		row(mine, 1).findViewById(R.id.rss_column_delete_img).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> mine.getAdapter().getCount() == 1);
		// The channel in row 1 was column 6, and it is gone from the server.
		assertNull(nav(6));

		// The right action button opens the add page with its two lists.
		a.findViewById(R.id.right_actionbar_base).performClick();
		ListView subscribable = (ListView) a.findViewById(R.id.default_rss_column_listview);
		ListView history = (ListView) a.findViewById(R.id.history_rss_column_listview);
		AppTestSupport.waitFor(() -> subscribable.getAdapter().getCount() == 2 && history.getAdapter().getCount() == 1);
		// the history subscription (院系动态) can be cancelled, the recommended columns only added
		assertEquals("院系动态", ((TextView) row(history, 0).findViewById(R.id.column_to_rss_name_text)).getText().toString());
		// Recommended columns show no delete control.
		assertEquals(View.GONE, row(subscribable, 0).findViewById(R.id.column_to_rss_delete).getVisibility());
		row(history, 0).findViewById(R.id.column_to_rss_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> history.getAdapter().getCount() == 0);
		JSONArray subs = server.data.getJSONObject("newsSubscriptions").getJSONArray("1001");
		// One entry is left after the cancel.
		assertEquals(1, subs.size());

		String name = ((TextView) row(subscribable, 0).findViewById(R.id.column_to_rss_name_text)).getText().toString();
		row(subscribable, 0).findViewById(R.id.column_to_rss_add).performClick();
		AppTestSupport.waitFor(() -> server.requests("/_pub/rss/addNavigation").size() == 1);
		AppTestSupport.waitFor(() -> subscribable.getAdapter().getCount() == 1);
		// Which column row 0 offers depends on the list order, so the expected column id is chosen
		// from its name: 5 for that one name, 6 otherwise.
		assertNotNull(nav("就业信息".equals(name) ? 5 : 6));
	}

	/**
	 * Unlike the news tab helper, this one goes through dispatchTouchEvent at x 20, so the list's
	 * own touch handling sees the event.
	 */
	private static void touch(ListView l, int action, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		l.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, 20, y, 0));
	}

	@Test
	public void aDraggedChannelKeepsItsNewPlace() throws Exception {
		RssColumnEditActivity a = open();
		ListView mine = (ListView) a.findViewById(R.id.rss_column_edit_list);
		AppTestSupport.waitFor(() -> mine.getChildCount() == 2);
		View first = mine.getChildAt(0), second = mine.getChildAt(1);
		// Presses the middle of the first row.
		touch(mine, android.view.MotionEvent.ACTION_DOWN, (first.getTop() + first.getBottom()) / 2f);
		// Runs the main looper past the long-press timeout plus 100 ms, so the long press fires
		// and the drag starts before the move.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(mine, android.view.MotionEvent.ACTION_MOVE, (second.getTop() + second.getBottom()) / 2f);
		touch(mine, android.view.MotionEvent.ACTION_UP, (second.getTop() + second.getBottom()) / 2f);
		// The first channel now sits in row 1, so the two rows have swapped.
		assertEquals("学术讲座", ((TextView) row(mine, 1).findViewById(R.id.rss_column_name_text)).getText().toString());
		// Leaving the screen saves the new order to the server.
		a.onBackPressed();
		AppTestSupport.waitFor(() -> a.isFinishing());
		// The saved order gives column 6 sort 0 and column 4 sort 1.
		assertEquals(0, nav(6).getIntValue("sort"));
		assertEquals(1, nav(4).getIntValue("sort"));
	}
}

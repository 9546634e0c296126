/*
 * Runs the news tab and its article lists through Robolectric against a PortalServer that every
 * test starts and stops. Tests open the tab through MainActivity's footer and then wait for the
 * ViewPager's adapter to reach the expected number of channels. Two tests change static state:
 * Urls.IndexBarType, which is restored in finally, and MainActivity.isLogin, which is cleared in
 * setUp. touch sends raw touch events to a list so the pull-to-refresh gesture can be driven.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class NewsFragmentTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		MainActivity.isLogin = false; // as in a fresh process: nobody signed in yet
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The ViewPager belongs to a fragment that attaches after the footer click, so the helper
	 * waits until the view exists before returning it.
	 */
	private ViewPager openNewsTab() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.news_footer).performClick();
		AppTestSupport.waitFor(() -> a.findViewById(R.id.fragment_view_pager) != null);
		return (ViewPager) a.findViewById(R.id.fragment_view_pager);
	}

	/**
	 * Sends one event at x 10 and the given y straight to the list's onTouchEvent, skipping
	 * dispatchTouchEvent. Down time and event time are both now.
	 */
	private static void touch(ListView l, int action, float y) {
		long t = SystemClock.uptimeMillis();
		l.onTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	@Test
	public void anonymousNewsTabShowsSystemChannelsLoadsMoreAndRefreshes() throws Exception {
		ViewPager pager = openNewsTab();
		// Signed out, only the two system channels are shown.
		AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 2);
		assertEquals("校园新闻", pager.getAdapter().getPageTitle(0));
		assertEquals("通知公告", pager.getAdapter().getPageTitle(1));
		ListView list = (ListView) pager.findViewById(R.id.listview_index_news2);
		// header, the headline carousel, a page of 10 articles, footer
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 13);
		// Index 12 is the last of the 13 rows, the footer, whose first child is the load-more
		// control.
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(12, null, list);
		footer.getChildAt(0).performClick();
		// The next page adds 3 articles, so the count goes from 13 to 16.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 16);
		int before = server.requests("/_pub/articlesByColumn").size();
		// The load-more request asks from row 10, right after the 10 articles already shown.
		assertEquals("10", server.requests("/_pub/articlesByColumn").get(before - 1).p("rowId"));

		// Pressing at y 0 and dragging 2000 pixels down pulls the list far enough to trigger a
		// refresh.
		touch(list, MotionEvent.ACTION_DOWN, 0);
		touch(list, MotionEvent.ACTION_MOVE, 2000);
		touch(list, MotionEvent.ACTION_UP, 2000);
		AppTestSupport.waitFor(() -> server.requests("/_pub/articlesByColumn").size() > before);
		// A refresh starts again from row 0.
		assertEquals("0", server.requests("/_pub/articlesByColumn").get(before).p("rowId"));
		// The count goes back to 13 after the refresh, so the extra page loaded before is dropped.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 13);
	}

	@Test
	public void articleFragmentListsTheColumnsStoredArticles() throws Exception {
		// Stores one page of articles under column 77, ids 901 upward, with publish times one
		// minute apart going back in time.
		for (int i = 1; i <= SettingManager.PageSize; i++) {
			Article stored = new Article();
			stored.setId(900 + i);
			stored.setColumnId(77);
			stored.setTitle("第" + i + "条");
			stored.setPublishTimestamp(System.currentTimeMillis() - i * 60000L);
			DBHelper.getInstance(AppTestSupport.context()).getArticleDao().create(stored);
		}
		SudyActivity host = Robolectric.buildActivity(SudyActivity.class).setup().get();
		// Given 77, the column the articles were stored under.
		NewsArticleFragment f = NewsArticleFragment.newInstance(1, 77);
		host.getSupportFragmentManager().beginTransaction().add(f, "articles").commit();
		// Runs the commit at once so that f.getView() is not null on the next line.
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = (ListView) f.getView().findViewById(R.id.listview_index_news1);
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == SettingManager.PageSize + 2); // with header and footer
	}

	@Test
	public void newsTabWithNoChannelsShowsItsNoDataImage() throws Exception {
		// Replaces the system channel list with an empty array before the tab loads it.
		server.data.put("newsSysColumns", new com.alibaba.fastjson.JSONArray());
		ViewPager pager = openNewsTab();
		// The empty-state view is looked up through the pager's parent, where it sits next to the
		// pager.
		android.view.View empty = ((android.view.View) pager.getParent()).findViewById(R.id.empty_gif_view);
		// GifMovieView keeps its image in the private field mBitmap, which is read by reflection.
		Field image = GifMovieView.class.getDeclaredField("mBitmap");
		image.setAccessible(true);
		// Waits until that image exists and was decoded from R.drawable.no_data.
		AppTestSupport.waitFor(() -> image.get(empty) != null && Shadows.shadowOf((Bitmap) image.get(empty)).getCreatedFromResId() == R.drawable.no_data);
		assertEquals(0, pager.getAdapter().getCount());
	}

	@Test
	public void systemSubscriptionsAreSyncedWhenTheServerSaysTheyChanged() throws Exception {
		NewsLogin.login("zhangsan", "123456");
		ViewPager pager = openNewsTab();
		// Signed in, the tab shows three channels before syncing.
		AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 3);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("系统订阅有更新，是否立即同步？", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		// Accepting the sync sends one updateSysColumns request and adds a fourth channel.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 4);
		assertEquals(1, server.requests("/_pub/rss/updateSysColumns").size());
		assertEquals("通知公告", pager.getAdapter().getPageTitle(1));
	}

	@Test
	public void newsAsTheHomeScreenLogsTheUserOut() throws Exception {
		NewsLogin.login("zhangsan", "123456");
		// Urls.IndexBarType is static, so it is reset to 1 in finally even if an assertion fails.
		Urls.IndexBarType = 0; // the customer build where news is the home screen
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			AppTestSupport.waitFor(() -> a.findViewById(R.id.fragment_view_pager) != null
					&& ((ViewPager) a.findViewById(R.id.fragment_view_pager)).getAdapter().getCount() == 3);
			assertEquals("登出", ((TextView) a.findViewById(R.id.left_actionbar_text_base)).getText().toString());
			// With news as the home screen, the left action button logs out.
			a.findViewById(R.id.left_actionbar_base).performClick();
			AppTestSupport.waitFor(() -> "登录".equals(((TextView) a.findViewById(R.id.left_actionbar_text_base)).getText().toString()));
			// Logging out keeps the id of the last user, 1001.
			assertEquals(1001, PreferenceUtil.getInstance(a).queryPersistSysLong("Last_Login_User_Id"));
			ViewPager pager = (ViewPager) a.findViewById(R.id.fragment_view_pager);
			AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 2); // the system channels again
			a.findViewById(R.id.left_actionbar_base).performClick(); // 登录 now opens the login screen
			// Skips any other intents the screen started. If the login screen never started, login
			// becomes null and the next getComponent fails the test.
			android.content.Intent login = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
			while (!login.getComponent().getClassName().endsWith(".OauthLoginActivity")) login = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
		} finally {
			Urls.IndexBarType = 1;
		}
	}

	@Test
	public void aHomeCardWidgetOpensANewsChannel() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// what a card page's script sends through the app's JS bridge
		new JsInterface(new android.webkit.WebView(a)).exec("{\"service\":\"NewsService\",\"action\":\"showColumnList\","
				+ "\"callback\":\"\",\"params\":{\"siteId\":\"1\",\"columnId\":\"4\",\"columnName\":\"学术讲座\"}}");
		AppTestSupport.waitFor(() -> a.findViewById(R.id.fragment_view_pager) != null
				&& ((ViewPager) a.findViewById(R.id.fragment_view_pager)).getAdapter().getCount() == 3);
		ViewPager pager = (ViewPager) a.findViewById(R.id.fragment_view_pager);
		assertEquals("学术讲座", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		// The channel that was opened must also fetch its own articles, with columnId 4.
		AppTestSupport.waitFor(() -> server.requests("/_pub/articlesByColumn").stream().anyMatch(r -> r.p("columnId").equals("4")));
	}
}

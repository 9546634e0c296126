/*
 * Tests the app category screen reached from MainActivity's app tab, with appDisplayType set to
 * "4" in the server's client config before it is applied. names lists only the IportalApp items of
 * an adapter, each followed by a space, and skips other rows such as the pinned recommendation
 * list. The test opens the first category, then switches between the recommend and rank tabs,
 * checking order and that no app repeats.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.server.PortalServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class AppCategoryActivityTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		server.data.getJSONObject("client").put("appDisplayType", "4"); // 一次性显示全部
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * For the recommend tab this yields "成绩查询 课程表 ", with a trailing space that the expected
	 * strings include.
	 */
	static String names(ListAdapter l) {
		String s = "";
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItem(i) instanceof IportalApp) s += ((IportalApp) l.getItem(i)).getName() + " ";
		return s;
	}

	// 分类：推荐（置顶轮播，新发布在前）与排行两个标签；来回切换第一个应用不丢、列表不重复
	@Test
	public void categoryShowsRecommendedAndRankedTabs() throws Exception {
		final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.app_footer).performClick();
		// The grid exists only after the app tab's fragment loads categories, so the test waits
		// for it and for its first child.
		AppTestSupport.waitFor(() -> m.findViewById(R.id.app_categorys_gridview) != null
				&& ((GridView) m.findViewById(R.id.app_categorys_gridview)).getChildCount() > 0);
		GridView g = (GridView) m.findViewById(R.id.app_categorys_gridview);
		// Clicking position 0 starts AppCategoryActivity with the category's name as an extra.
		g.performItemClick(g.getChildAt(0), 0, 0);
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals("教学", i.getStringExtra(AppCategoryActivity.CategoryName));

		final AppCategoryActivity a = Robolectric.buildActivity(AppCategoryActivity.class, i).setup().get();
		final ListAdapter l = ((ListView) a.findViewById(R.id.listview_app_category)).getAdapter();
		AppTestSupport.waitFor(() -> names(l).equals("成绩查询 课程表 "));
		// Row 1 holds a list of RecommendApp, and its first entry must be the pinned 课程表.
		assertEquals("课程表", ((RecommendApp) ((List<?>) l.getItem(1)).get(0)).getName()); // 分类置顶
		a.findViewById(R.id.app_rank_radio).performClick();
		// The rank tab shows the same two apps in reverse order; switching back must give the
		// first string exactly, so a repeated app would fail.
		AppTestSupport.waitFor(() -> names(l).equals("课程表 成绩查询 "));
		a.findViewById(R.id.app_recommend_radio).performClick();
		AppTestSupport.waitFor(() -> names(l).equals("成绩查询 课程表 "));
		// All three views must come from one queryCategoryApps request.
		assertTrue(server.requests("/_app/anony/queryCategoryApps").size() == 1);
	}
}

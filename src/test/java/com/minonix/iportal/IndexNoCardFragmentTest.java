/*
 * Runs the home with Urls.IndexCardType at 0, takes app 102 off the home in the store, opens
 * IndexAppAddActivity from the add tile, picks its single listed app and waits for that app to
 * return to the grid after the result.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.minonix.iportal.util.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class IndexNoCardFragmentTest extends StandInTest {
	// 无卡片首页：显示已安装应用，"+"打开首页应用添加，添加的应用回到首页
	@Test
	public void noCardHomeShowsAppsAndPlusAddsOne() throws Exception {
		int type = Urls.IndexCardType;
		// IndexCardType is static, so the old value is put back in finally and no later test sees
		// 0.
		Urls.IndexCardType = 0;
		try {
			final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			AppTestSupport.waitFor(() -> a.findViewById(R.id.appInfo_index) != null
					&& ((GridView) a.findViewById(R.id.appInfo_index)).getChildCount() == 3);
			GridView g = (GridView) a.findViewById(R.id.appInfo_index);
			assertEquals("[成绩查询, 通讯录, 添加]", IndexFragmentTest.titles(g).toString());
			com.minonix.iportal.db.app.MicroApp grade = com.minonix.iportal.db.DBHelper.getInstance(a).getMicroAppDao().queryForId(102L);
			grade.setIsIndexApp(0);
			// With isIndexApp at 0, app 102 is expected to be the one entry in the add list.
			com.minonix.iportal.db.DBHelper.getInstance(a).getMicroAppDao().update(grade);

			g.performItemClick(g.getChildAt(2), 2, 2);
			Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(IndexAppAddActivity.class.getName(), add.getComponent().getClassName());
			IndexAppAddActivity b = Robolectric.buildActivity(IndexAppAddActivity.class, add).setup().get();
			ListView l = (ListView) b.findViewById(R.id.listview_app_add_index);
			assertEquals(1, l.getAdapter().getCount());
			l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
			// Back ends the add screen; the result is then passed to the home by hand, since the
			// shadows do not deliver it between activities.
			b.onBackPressed();
			shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
			AppTestSupport.waitFor(() -> IndexFragmentTest.titles((GridView) a.findViewById(R.id.appInfo_index)).contains("成绩查询"));
		} finally {
			Urls.IndexCardType = type;
		}
	}
}

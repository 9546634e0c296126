/*
 * Opens the app tab so the store list loads, then searches 成绩 in AppSearchActivity. The test
 * expects exactly one hit, 成绩查询, and clicking it must start AppDetailActivity for result with app
 * id 102.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class AppSearchActivityTest extends StandInTest {
	// 搜索应用：按名称找到商店里的应用，点开其详情
	@Test
	public void searchFindsAppByName() throws Exception {
		final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.app_footer).performClick();
		// The search result is asserted right after the button click with no wait, so the store's
		// apps have to be loaded here first.
		AppTestSupport.waitFor(() -> m.findViewById(R.id.listview_app_add) != null
				&& AppStoreTest.row((ListView) m.findViewById(R.id.listview_app_add), "课程表") != null);
		AppSearchActivity a = Robolectric.buildActivity(AppSearchActivity.class).setup().get();
		((EditText) a.findViewById(R.id.app_search_edit)).setText("成绩");
		a.findViewById(R.id.app_search_btn).performClick();
		ListView l = (ListView) a.findViewById(R.id.app_search_listview);
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("成绩查询", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.item_app_name_text)).getText().toString());
		// Clicks list position 0. The detail intent must then carry that row's app id.
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(102L, detail.getLongExtra(AppDetailActivity.AppId, 0));
	}
}

/*
 * Installs app 91 from its detail screen, then opens AppUpdateActivity. That screen must query
 * /_app/queryUpdate with appIds "91" and list 课程表 as one row. Pressing update must replace local
 * app 91 with app 101 at version 1.1.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.StandInTest;
import com.minonix.iportal.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class AppUpdateActivityTest extends StandInTest {
	// 装了旧版（1.0）的应用出现在应用更新列表，点"更新"后换成新版（1.1）
	@Test
	public void oldVersionIsListedAndUpdated() throws Exception {
		AppStoreTest.login("zhangsan", "123456");
		final AppDetailActivity d = AppDetailActivityTest.detail(91, "课程表");
		final TextView install = (TextView) d.findViewById(R.id.app_detail_open_install);
		AppTestSupport.waitFor(() -> "安装".equals(install.getText().toString()));
		install.performClick();
		AppTestSupport.waitFor(() -> DBHelper.getInstance(d).getMicroAppDao().queryForId(91L) != null);

		final AppUpdateActivity a = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.app_update_listview);
		AppTestSupport.waitFor(() -> list.getChildCount() == 1);
		assertEquals("课程表", ((TextView) list.getChildAt(0).findViewById(R.id.app_update_name)).getText().toString());
		assertEquals("91", server.requests("/_app/queryUpdate").get(0).params.get("appIds"));
		list.getChildAt(0).findViewById(R.id.app_update_update).performClick();
		// The update counts as done only when 101 is present and 91 is gone, so both conditions
		// are polled together.
		AppTestSupport.waitFor(() -> DBHelper.getInstance(a).getMicroAppDao().queryForId(101L) != null
				&& DBHelper.getInstance(a).getMicroAppDao().queryForId(91L) == null);
		assertEquals("1.1", DBHelper.getInstance(a).getMicroAppDao().queryForId(101L).getVersion());
	}
}

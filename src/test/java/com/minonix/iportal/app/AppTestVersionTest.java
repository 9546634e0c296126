/*
 * Without logging in, opens the store, clicks the button on the 迎新 row (app 106), and expects the
 * app in the local database plus one /_app/install request for 106. This shows that install is
 * allowed by authentication type, since 106 is a test app. The tall screen qualifier keeps that
 * row among the list's attached children.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.StandInTest;
import com.minonix.iportal.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(IPortalTestRunner.class)
public class AppTestVersionTest extends StandInTest {
	// 未登录也可装匿名可用（authType 2）的测试版应用：按认证类型判断，不按应用类型
	@Test
	@Config(qualifiers = "h1200dp")
	public void anonymousInstallsAnAnonymousTestApp() throws Exception {
		final AppAddActivity store = Robolectric.buildActivity(AppAddActivity.class).setup().get();
		AppTestSupport.waitFor(() -> AppStoreTest.row((ListView) store.findViewById(R.id.listview_app_add), "迎新") != null);
		AppStoreTest.row((ListView) store.findViewById(R.id.listview_app_add), "迎新").findViewById(R.id.item_app_open_install).performClick();
		AppTestSupport.waitFor(() -> DBHelper.getInstance(store).getMicroAppDao().queryForId(106L) != null);
		assertEquals("106", server.requests("/_app/install").get(0).params.get("appId"));
	}
}

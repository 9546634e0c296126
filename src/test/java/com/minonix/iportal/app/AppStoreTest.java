/*
 * Covers the store list end to end for a logged-in user: install the local HTML app 101, open it
 * twice, then delete it. Install must save a MicroApp with an index.html main URL and send one
 * /_app/install request. The first launch only appends the one-time cached parameter, and both
 * launches together make a single /_app/openMethod request. Deleting after confirmation removes
 * the app from the database and turns the row back to 安装. login and row are shared with the other
 * app tests.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.StandInTest;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(IPortalTestRunner.class)
public class AppStoreTest extends StandInTest {
	/**
	 * Logs in through the real LoginActivity and returns once the persisted login_user value
	 * contains the name.
	 */
	static void login(String name, String password) throws Exception {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText(name);
		((EditText) a.findViewById(R.id.password_login)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains(name));
	}

	/** The store list row showing this app name. */
	static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.item_app_name_text);
			if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	// 应用标签：分类、置顶、应用列表；安装本地HTML应用，随后打开、删除
	@Test
	public void storeListInstallsOpensAndDeletesAnApp() throws Exception {
		login("zhangsan", "123456");
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.app_footer).performClick();
		AppTestSupport.waitFor(() -> a.findViewById(R.id.listview_app_add) != null && row((ListView) a.findViewById(R.id.listview_app_add), "课程表") != null);
		ListView list = (ListView) a.findViewById(R.id.listview_app_add);
		String names = "";
		// Items that are not IportalApp are skipped, so names lists only apps in adapter order,
		// each followed by a space.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof IportalApp) names += ((IportalApp) list.getAdapter().getItem(i)).getName() + " ";
		assertEquals("课程表 成绩查询 校园卡 通讯录 迎新 ", names);
		TextView button = (TextView) row(list, "课程表").findViewById(R.id.item_app_open_install);
		assertEquals("安装", button.getText().toString());
		button.performClick();
		AppTestSupport.waitFor(() -> DBHelper.getInstance(a).getMicroAppDao().queryForId(101L) != null);
		MicroApp app = DBHelper.getInstance(a).getMicroAppDao().queryForId(101L);
		assertTrue(app.getMainUrl(), app.getMainUrl().endsWith("/apps/101/www/index.html"));
		assertEquals("101", server.requests("/_app/install").get(0).params.get("appId"));

		AppTestSupport.waitFor(() -> "打开".equals(((TextView) row(list, "课程表").findViewById(R.id.item_app_open_install)).getText().toString()));
		while (shadowOf(a).getNextStartedActivity() != null) ;
		// The cached parameter applies to one launch only. On loop pass 1 the appUrl must end with
		// "&week=3", and on pass 2 it must not.
		PreferenceUtil.getInstance(a).saveCacheSys("PARAMS_" + app.getPackageName(), "week=3"); // an iportal-app: link's, for the next launch only
		for (int n = 1; n <= 2; n++) {
			row(list, "课程表").findViewById(R.id.item_app_open_install).performClick();
			// peek waits without taking the intent, so the next line can still read it.
			AppTestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
			Intent open = shadowOf(a).getNextStartedActivity();
			assertEquals(HtmlAppActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(n == 1, open.getStringExtra("appUrl").endsWith("&week=3"));
		}
		// Two launches produce only one /_app/openMethod request.
		assertEquals(1, server.requests("/_app/openMethod").size());

		// Delete asks for confirmation first, and the positive button of the latest dialog
		// confirms it.
		row(list, "课程表").findViewById(R.id.item_app_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> DBHelper.getInstance(a).getMicroAppDao().queryForId(101L) == null);
		AppTestSupport.waitFor(() -> "安装".equals(((TextView) row(list, "课程表").findViewById(R.id.item_app_open_install)).getText().toString()));
	}
}

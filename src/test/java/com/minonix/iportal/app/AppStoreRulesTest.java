/*
 * Checks the store row labels and the new-app marks. A local old build of 课程表 shows 更新, installed
 * apps show 打开, uninstalled ones show 安装, and app 106 shows 测试版. Ids published after the last
 * check are kept in the NEW_APPS_IDS preference. Opening an app's detail removes it from that set,
 * and a later check adds only apps published later still. newIds and state turn preference and row
 * state into comparable strings.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.StandInTest;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.PreferenceUtil;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(IPortalTestRunner.class)
public class AppStoreRulesTest extends StandInTest {
	/** The apps marked new (the start may ask twice at once, so an id can be listed twice). */
	static String newIds() {
		// Splits the comma list, then drops duplicates and sorts them with a TreeSet. For example
		// "103,101,103" prints as "[101, 103]". Ids are compared as strings, which matches numeric
		// order while all ids have three digits.
		return new TreeSet<String>(Arrays.asList(PreferenceUtil.getInstance(AppTestSupport.context()).queryPersistSysString("NEW_APPS_IDS").split(","))).toString();
	}

	/**
	 * Returns the row button's label, followed by " NEW" when the row's new marker is visible, for
	 * example "更新 NEW".
	 */
	static String state(ListView l, String name) {
		View row = AppStoreTest.row(l, name);
		return ((TextView) row.findViewById(R.id.item_app_open_install)).getText()
				+ (row.findViewById(R.id.item_app_new).getVisibility() == View.VISIBLE ? " NEW" : "");
	}

	// 应用行按钮：装了旧版→更新，已装→打开，未装→安装，测试应用→测试版；
	// 新应用：上次检查之后发布的记为新（NEW），看过详情的去掉，下次只加更晚发布的
	@Test
	@Config(qualifiers = "h1200dp") // 一屏放下全部应用行
	public void storeRowsShowInstallStateAndNewApps() throws Exception {
		// Adds app 106 with a publish time so that it counts as new. Its row later shows 测试版.
		server.data.getJSONArray("apps").add(JSONObject.parseObject("{appId:106, appName:'迎新', categoryId:2, pubTime:1420000000000}"));
		AppTestSupport.login("zhangsan", "123456");
		// Local app 91 records 101 as its origin app, so the store row for 101 offers an update.
		MicroApp old = new MicroApp(); // 手机上装着课程表的旧版本
		old.setId(91);
		old.setOrginAppId(101);
		old.setName("课程表");
		old.setIconUrl(server.baseUrl() + "/_app/icon/91.png");
		old.setState(1);
		DBHelper.getInstance(AppTestSupport.context()).getMicroAppDao().create(old);
		final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait needs the new-id set, three local apps (91 plus the defaults 102 and 104) and
		// the new-app dialog all at once.
		m.findViewById(R.id.app_footer).performClick();
		// 新应用提示，匿名默认应用 102、104 装好
		AppTestSupport.waitFor(() -> newIds().equals("[101, 102, 103, 106]") && DBHelper.getInstance(m).getMicroAppDao().countOf() == 3
				&& ShadowAlertDialog.getLatestDialog() != null);
		while (shadowOf(m).getNextStartedActivity() != null) ;
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The started-activity queue was emptied before the dialog click, so the next intent is
		// the one the positive button started.
		final AppAddActivity store = Robolectric.buildActivity(AppAddActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		// row scans only attached children, and the tall h1200dp screen keeps every row, including
		// 迎新, on screen.
		AppTestSupport.waitFor(() -> AppStoreTest.row((ListView) store.findViewById(R.id.listview_app_add), "迎新") != null);
		ListView l = (ListView) store.findViewById(R.id.listview_app_add);
		assertEquals("更新 NEW", state(l, "课程表"));
		assertEquals("打开 NEW", state(l, "成绩查询"));
		assertEquals("安装 NEW", state(l, "校园卡"));
		// 通讯录 is installed but its id is not in the new set, so it has no NEW mark.
		assertEquals("打开", state(l, "通讯录"));
		assertEquals("测试版 NEW", state(l, "迎新"));

		View row = AppStoreTest.row(l, "成绩查询");
		l.performItemClick(row, l.getPositionForView(row), 0);
		Intent detail = shadowOf(store).getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(AppDetailActivity.class, detail).setup();
		// Opening the detail of 成绩查询 (102) removed it from the set, while the other ids stay.
		assertEquals("[101, 103, 106]", newIds());
		// App 107 is published later than every earlier app. The next check must add only 107 and
		// leave 102 out.
		server.data.getJSONArray("apps").add(JSONObject.parseObject("{appId:107, appName:'校园地图', categoryId:2, pubTime:1430000000000}"));
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.app_footer).performClick();
		AppTestSupport.waitFor(() -> newIds().equals("[101, 103, 106, 107]"));
	}
}

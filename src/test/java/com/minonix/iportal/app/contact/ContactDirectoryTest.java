/*
 * Tests the staff directory against a local PortalServer. Each test gets a fresh server, logged in
 * as zhangsan with the directory downloaded once by setUp, and stops it afterwards. The tests
 * cover browsing departments and their breadcrumb, the sync rules (an unforced sync inside the
 * interval sends no request, a forced one sends the stored version and applies additions and
 * deletions), the retry dialog after a network failure, and local search by pinyin initials or
 * phone with the A–Z index. start is also used by other tests to get the same starting state.
 */
package com.minonix.iportal.app.contact;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class ContactDirectoryTest {
	/**
	 * Server for the current test. setUp assigns it and tearDown stops it.
	 */
	PortalServer server;

	/** Started and logged in (through LoginActivity) as the user, with the directory downloaded as the app's entry does. */
	static PortalServer start(String user, String pwd, boolean directory) throws Exception {
		PortalServer s = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(s);
		AppTestSupport.initDatabase();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText(user);
		((EditText) a.findViewById(R.id.password_login)).setText(pwd);
		((TextView) a.findViewById(R.id.btn_login)).performClick();
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains(user));
		if (directory) {
			ContactUtilNew.initContactFomeNet(a, false);
			AppTestSupport.waitFor(() -> !ContactUtilNew.isIniting);
		}
		return s;
	}

	/**
	 * Joins the adapter's ContactItem names, each followed by a comma, for example "计算机学院,教务处,".
	 */
	static String rows(ListView l) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(((ContactItem) l.getAdapter().getItem(i)).getName()).append(',');
		return sb.toString();
	}

	@Before
	public void setUp() throws Exception {
		server = start("zhangsan", "123456", true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void browseDepartmentsMembersAndBack() throws Exception {
		// The root shows two departments. The first opens to one sub-department plus its members,
		// and that sub-department opens to 孙七. The breadcrumb then holds two entries, and the root
		// button returns to the top level.
		ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview_contact);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("计算机学院,教务处,", rows(list));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppTestSupport.waitFor(() -> rows(list).contains("张三"));
		assertEquals("软件工程系,王五,张三,", rows(list));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppTestSupport.waitFor(() -> rows(list).contains("孙七"));
		assertEquals(2, ((android.widget.AdapterView<?>) a.findViewById(R.id.horizontallistview_contact)).getAdapter().getCount());
		a.findViewById(R.id.rootorg_contact).performClick();
		AppTestSupport.waitFor(() -> rows(list).equals("计算机学院,教务处,"));
	}

	@Test
	public void syncSkippedWithinIntervalIncrementalWhenForced() throws Exception {
		// The sync in setUp sent an empty version. The unforced call right after it must make no
		// request, so the count stays 1.
		assertEquals("", server.requests("/_ab/queryDeptUsers").get(0).p("version"));
		ContactUtilNew.initContactFomeNet(AppTestSupport.context(), false);
		AppTestSupport.waitFor(() -> !ContactUtilNew.isIniting);
		assertEquals(1, server.requests("/_ab/queryDeptUsers").size());
		// The server moves to version 2, adds user 1007, and marks the first staff entry deleted
		// at version 2; that entry is 1005 in the later assertion.
		server.data.getJSONObject("directory").put("version", "2");
		server.data.getJSONArray("staff").add(com.alibaba.fastjson.JSON.parseObject(
				"{\"userId\":1007,\"loginName\":\"wujiu\",\"username\":\"吴九\",\"sex\":\"男\",\"deptId\":20,\"ver\":2,\"since\":2}"));
		server.data.getJSONArray("staff").getJSONObject(0).put("ver", 2);
		server.data.getJSONArray("staff").getJSONObject(0).put("deleted", true);
		// A forced sync sends the stored version "1" and gets only the changes. The user count
		// stays 6 + 1 − 1 = 6, and the stored version becomes "2".
		ContactUtilNew.initContactFomeNet(AppTestSupport.context(), true);
		AppTestSupport.waitFor(() -> server.requests("/_ab/queryDeptUsers").size() == 2 && !ContactUtilNew.isIniting);
		assertEquals("1", server.requests("/_ab/queryDeptUsers").get(1).p("version"));
		DBHelper db = DBHelper.getInstance(AppTestSupport.context());
		assertEquals("吴九", db.getUserDao().queryForId(1007L).getUserName());
		assertEquals(null, db.getUserDao().queryForId(1005L));
		assertEquals(6, db.getUserDao().countOf());
		assertEquals("2", PreferenceUtil.getInstance(AppTestSupport.context()).queryPersistUserString(SettingManager.Contact_Version));
	}

	/**
	 * Collects the shown AlertDialogs that carry the retry message. It returns the n-th only when
	 * exactly n exist, so waiting on retryDialogs(1) also fails if a second retry dialog shows.
	 */
	static android.app.AlertDialog retryDialogs(int n) throws Exception {
		java.util.List<android.app.AlertDialog> l = new java.util.ArrayList<>();
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && "网络原因更新通讯录失败，是否重试？".equals(
					String.valueOf(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage()))) l.add((android.app.AlertDialog) d);
		return l.size() == n ? l.get(n - 1) : null;
	}

	@Test
	public void networkErrorOffersRetry() throws Exception {
		ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
		// With the server stopped, the forced sync fails and must raise isErrorResult and the
		// retry dialog.
		server.stop();
		ContactUtilNew.initContactFomeNet(a, true);
		AppTestSupport.waitFor(() -> retryDialogs(1) != null && ContactUtilNew.isErrorResult && !ContactUtilNew.isIniting);
		// The negative button must clear isErrorResult.
		retryDialogs(1).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		AppTestSupport.waitFor(() -> !ContactUtilNew.isErrorResult);
	}

	@Test
	public void localSearchByPinyinAndPhoneWithAzIndex() throws Exception {
		// Department id 0 searches the whole directory, so all 6 users are counted before any
		// query.
		Intent in = new Intent(AppTestSupport.context(), SearchContactActivity.class).putExtra(ContactActivity.DEPTID, 0L);
		SearchContactActivity a = Robolectric.buildActivity(SearchContactActivity.class, in).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listView_sc);
		TextView total = (TextView) a.findViewById(R.id.total_searchcontact);
		AppTestSupport.waitFor(() -> "6".equals(total.getText().toString()));
		((EditText) a.findViewById(R.id.searchtext_sc)).setText("zs");
		AppTestSupport.waitFor(() -> "1".equals(total.getText().toString()));
		assertEquals("张三", ((SearchContactActivity.SearchSimpleUser) list.getAdapter().getItem(0)).userName);
		((EditText) a.findViewById(R.id.searchtext_sc)).setText("1390000000");
		AppTestSupport.waitFor(() -> "2".equals(total.getText().toString()));
		((EditText) a.findViewById(R.id.searchtext_sc)).setText("");
		AppTestSupport.waitFor(() -> "6".equals(total.getText().toString()));
		android.view.View az = a.findViewById(R.id.myaz_view);
		// The index view is laid out by hand at 20×270, so a touch at y = height − 1 = 269 lands
		// on its bottom letter, Z. The list must then select position 3.
		az.layout(0, 0, 20, 270);
		az.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, az.getHeight() - 1, 0));
		assertEquals("Z", ((TextView) a.findViewById(R.id.az_letter)).getText().toString());
		assertEquals(3, list.getSelectedItemPosition());
	}
}

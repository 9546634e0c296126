/*
 * Drives the account screens through Robolectric against a PortalServer that each test starts,
 * configures the client for and stops again, and whose recorded requests and stored data the
 * assertions read. Most tests sign in with the shared login helper first, open a screen, click
 * through it and then check both the views and the server's state. Nearly every step after a click
 * waits with AppTestSupport.waitFor, because the screens load and save their data asynchronously.
 * Two tests change static build switches in Urls and restore them in finally, so later tests still
 * see the default build.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.my.favorite.MyFavoriteActivity;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class MyPagesTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// Setup runs before every test, so each test works against its own server; the client
		// config and database are prepared only once the server is running.
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() {
		// Stops the server so the next test can start its own.
		server.stop();
	}

	/**
	 * Signs in through the real login screen and returns only once the persisted "login_user"
	 * preference contains the name. The caller can then build any screen and find the user already
	 * signed in. JsBridgeTest reuses this helper.
	 */
	public static void login(String name, String pwd) throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText(name);
		((EditText) a.findViewById(R.id.password_login)).setText(pwd);
		a.findViewById(R.id.btn_login).performClick();
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains(name));
	}

	/**
	 * Takes the intent that from most recently queued, asserts that it targets c, and builds c
	 * with that same intent so the new screen gets the caller's extras.
	 */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void myPageShowsLoginStateAndProfile() throws Exception {
		// Built before any login, so the title must still show the not-signed-in text.
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		assertEquals(my.getString(R.string.my_nologon), ((TextView) my.findViewById(R.id.content_title_my)).getText().toString());
		login("zhangsan", "123456");
		// A second MyMainActivity is built because the first one was set up while signed out and
		// is not checked again.
		my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		assertEquals("张三", ((TextView) my.findViewById(R.id.content_title_my)).getText().toString());
		my.findViewById(R.id.my_login).performClick();
		final UserDetailActivity d = next(my, UserDetailActivity.class);
		// The profile loads from the server after the screen opens, so the test waits for the
		// self-introduction text before comparing it.
		AppTestSupport.waitFor(() -> ((TextView) d.findViewById(R.id.userdetail_self_intro15)).getText().length() > 0);
		assertEquals("喜欢跑步和读书。", ((TextView) d.findViewById(R.id.userdetail_self_intro15)).getText().toString());
		// visibility scopes: ["a"] everybody, ["d"] some, [""] nobody
		assertEquals("(公开)", ((TextView) d.findViewById(R.id.userinfo_share_view)).getText().toString());
		// share reads the last row of each profile list, which holds that list's visibility label.
		assertEquals("(半公开)", share(d, R.id.userdetail_simplelistview_phone));
		assertEquals("(不公开)", share(d, R.id.userdetail_simplelistview_livemsg));
	}

	@Test
	public void messageBuildAsksForTheUsersConversationsOnOpen() throws Exception {
		login("zhangsan", "123456");
		// Clearing the throttle time lets the new activity send its query at once rather than skip
		// it.
		PreferenceUtil.getInstance(AppTestSupport.context()).saveCacheUser("QUERY_SESSION_LIST", 0L); // none asked in the last 30 s
		// Counts the requests made before the screen opens, so get(before) below is the first
		// request this screen sent.
		int before = server.requests("/_im/querySessions").size();
		Urls.NeedMsg = 0; // the build with messages
		try {
			Robolectric.buildActivity(MyMainActivity.class).setup();
			AppTestSupport.waitFor(() -> server.requests("/_im/querySessions").size() > before);
			// The owner is sent in the "u:" plus user id form, here for user 1001.
			assertEquals("u:1001", server.requests("/_im/querySessions").get(before).p("ownerId"));
		} finally {
			// Urls.NeedMsg is static, so it is reset even when the assertions fail. Otherwise the
			// messages build would leak into later tests.
			Urls.NeedMsg = 1;
		}
	}

	/** The visibility shown on the last row of one of the profile's lists. */
	static String share(Activity a, int list) {
		// Builds the row view fresh, without a convertView, so it shows the adapter's current
		// data.
		ListView l = (ListView) a.findViewById(list);
		// The index is getCount() - 1; for a list with three rows the label comes from row 2.
		return ((TextView) l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).findViewById(R.id.phone_share_text)).getText().toString();
	}

	@Test
	public void logOutUnbindsThePhoneAndWipesTheUser() throws Exception {
		login("zhangsan", "123456");
		// Signing in binds this phone, which gives exactly one device on the server.
		assertEquals(1, server.devices.size());
		UserDetailActivity d = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		d.findViewById(R.id.exit_textview).performClick();
		// The screen finishes only after the unbind call has come back, so the server's device
		// list is checked after that.
		AppTestSupport.waitFor(() -> d.isFinishing());
		// The phone's binding is gone from the server, and the next assertion checks that the
		// stored login user is cleared locally.
		assertEquals(0, server.devices.size());
		assertEquals("", PreferenceUtil.getInstance(d).queryPersistSysString("login_user"));
	}

	@Test
	public void boundPhonesListedAndAnotherUnbound() throws Exception {
		login("zhangsan", "123456");
		// A second device for the same user 1001 is added before the device screen opens, so that
		// screen's fetch returns two rows.
		PortalServer.Device other = new PortalServer.Device();
		other.id = 7;
		other.userId = 1001;
		other.serialNo = other.device = "other";
		other.name = "小米";
		other.deviceName = "MI 4";
		server.devices.add(other);
		SeniorSettingActivity senior = Robolectric.buildActivity(SeniorSettingActivity.class).setup().get();
		senior.findViewById(R.id.my_device_setting).performClick();
		UserDeviceManageActivity m = next(senior, UserDeviceManageActivity.class);
		ListView list = (ListView) m.findViewById(R.id.user_device_listview);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		// Row 1 is the added device. Row 0 is checked only for its state marker.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("小米", ((TextView) row.findViewById(R.id.item_user_device_name)).getText().toString());
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.item_user_device_state).getVisibility());
		row.findViewById(R.id.item_user_device_op).performClick();
		// The remove button on row 1 sends the unbind, and the test waits until the server has
		// dropped that device.
		AppTestSupport.waitFor(() -> !server.devices.contains(other));
		assertEquals(1, server.devices.size());
	}

	@Test
	public void messageSettingsReadAndSaved() throws Exception {
		login("zhangsan", "123456");
		SeniorSettingActivity senior = Robolectric.buildActivity(SeniorSettingActivity.class).setup().get();
		senior.findViewById(R.id.my_setting).performClick();
		MsgSettingManagerActivity m = next(senior, MsgSettingManagerActivity.class);
		ToggleButton voice = (ToggleButton) m.findViewById(R.id.msg_voice_slipBtn);
		// The toggle starts checked only after the stored setting has been read, so clicking
		// earlier would not turn it off.
		AppTestSupport.waitFor(() -> voice.isChecked());
		voice.performClick();
		// Turning the toggle off is saved both locally as "0" and on the server as isVoiceAlert
		// "0".
		AppTestSupport.waitFor(() -> "0".equals(PreferenceUtil.getInstance(m).queryPersistUserString("msgVoiceConfig")));
		assertEquals("0", server.user(1001).getString("isVoiceAlert"));
	}

	@Test
	public void editSelfIntroductionKeepsItsVisibility() throws Exception {
		login("zhangsan", "123456");
		UserDetailActivity d = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		d.findViewById(R.id.userdetail_edit_textview).performClick();
		EditUserDetailActivity e = next(d, EditUserDetailActivity.class);
		// The self-note row appears only once the profile has loaded.
		AppTestSupport.waitFor(() -> e.findViewById(R.id.self_note_layout).getVisibility() == View.VISIBLE);
		e.findViewById(R.id.self_note_layout).performClick();
		UpdateSelfDescripActivity u = next(e, UpdateSelfDescripActivity.class);
		AppTestSupport.waitFor(() -> ((TextView) u.findViewById(R.id.share_content_textview)).length() > 0); // its visibility, once loaded
		((EditText) u.findViewById(R.id.update_self_view)).setText("喜欢游泳。");
		u.findViewById(R.id.right_actionbar_base).performClick();
		AppTestSupport.waitFor(() -> u.isFinishing());
		// Index 1 of the "normal" attribute array is where the self-introduction entry sits in
		// this server data.
		JSONObject intro = server.data.getJSONObject("myProfiles").getJSONObject("1001").getJSONArray("normal").getJSONObject(1);
		assertEquals("喜欢游泳。", intro.getString("value"));
		// The save must send back the existing scope ["a"] and not a default, which is why the
		// visibility text is waited for before editing.
		assertEquals("[\"a\"]", intro.getJSONArray("shares").toJSONString());
	}

	@Test
	public void parentAccountOpensTheEditScreen() throws Exception {
		// The identity is changed before login so that the account is signed in with the parent
		// identity 128.
		server.user(1002).put("identity", 128);
		login("lisi", "654321");
		EditUserDetailActivity e = Robolectric.buildActivity(EditUserDetailActivity.class).setup().get();
		assertFalse(e.isFinishing()); // the parents' attribute list has neither selfIntro nor Gender
	}

	@Test
	public void favouritesListedDeletedInEditModeAndOpened() throws Exception {
		login("zhangsan", "123456");
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		my.findViewById(R.id.my_fav).performClick();
		MyFavoriteActivity f = next(my, MyFavoriteActivity.class);
		ListView list = (ListView) f.findViewById(R.id.listView_myfavorite);
		// The list wraps its adapter in a HeaderViewListAdapter. Using the wrapped adapter gives
		// counts and indexes of favourites only, without header or footer rows.
		BaseAdapter a = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		AppTestSupport.waitFor(() -> a.getCount() == 2);
		View first = a.getView(0, null, list);
		assertEquals("关于国庆放假的通知", ((TextView) first.findViewById(R.id.content_title_mf)).getText().toString());
		// The right action button switches the list into edit mode, which shows the delete button
		// on each row.
		f.findViewById(R.id.right_actionbar_base).performClick();
		a.getView(0, null, list).findViewById(R.id.item_delete_myfavor).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> a.getCount() == 1);
		// The delete is sent to the server, leaving one entry under user 1001.
		assertEquals(1, server.data.getJSONObject("newsFavorites").getJSONArray("1001").size());
		// performItemClick counts by ListView position, which includes any header rows, unlike the
		// wrapped adapter's indexes used above.
		list.performItemClick(null, 1, 0);
		Intent open = Shadows.shadowOf(f).getNextStartedActivity();
		assertEquals("com.minonix.iportal.news.ArticleDetailNoExtraActivity", open.getComponent().getClassName());
		// The remaining favourite opens the article with id 1.
		assertEquals(1L, open.getLongExtra("articleId", 0));
	}

	@Test
	public void errorLogSentZippedThenDeleted() throws Exception {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the SD card the log is zipped on
		login("zhangsan", "123456");
		SeuLogUtil.error("MyPagesTest", "崩溃了");
		// The error log is written asynchronously, so the test waits for it before opening the
		// send screen.
		AppTestSupport.waitFor(() -> SeuLogUtil.checkHasErrorLog());
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		my.findViewById(R.id.my_send_log).performClick();
		// Sending deletes the local log, and the server must have stored exactly one upload with
		// the app version.
		AppTestSupport.waitFor(() -> !SeuLogUtil.checkHasErrorLog());
		assertEquals(1, server.data.getJSONArray("errorLogs").size());
		assertEquals("21.9", server.data.getJSONArray("errorLogs").getJSONObject(0).getString("iportalVersion"));
	}

	@Test
	public void anonymousErrorLogSentWithTheCaptcha() throws Exception {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// No login in this test, so sending takes the anonymous path, which asks for a captcha
		// first.
		SeuLogUtil.error("MyPagesTest", "崩溃了");
		AppTestSupport.waitFor(() -> SeuLogUtil.checkHasErrorLog());
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		my.findViewById(R.id.my_send_log).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView ok = (TextView) d.findViewById(R.id.identify_code_plsBtnConfirm);
		// Confirm stays disabled until the captcha image has been fetched; that fetch is what
		// gives the key used below.
		AppTestSupport.waitFor(() -> ok.isEnabled()); // the captcha picture has loaded
		// The server stores each captcha's answer under the key the client requested it with, so
		// the test can type the correct answer.
		String key = server.requests("/_client/validCodeImage").get(0).p("key");
		((EditText) d.findViewById(R.id.identify_code_edittext_edit)).setText(server.data.getJSONObject("errorLogCaptchas").getString(key));
		ok.performClick();
		AppTestSupport.waitFor(() -> !SeuLogUtil.checkHasErrorLog());
		assertEquals(1, server.data.getJSONArray("errorLogs").size());
		// The anonymous upload must carry the same key the captcha image was requested with.
		assertEquals(key, server.requests("/_client/anony/submitErrorLog").get(0).p("idcodeKey"));
	}

	@Test
	public void addressBookRefreshedNow() throws Exception {
		login("zhangsan", "123456");
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		my.findViewById(R.id.my_updateContact).performClick();
		// Both conditions are needed: one fetch of department users, and ContactUtilNew.isIniting
		// back to false, meaning the import has finished writing.
		AppTestSupport.waitFor(() -> server.requests("/_ab/queryDeptUsers").size() == 1 && !ContactUtilNew.isIniting);
		// The contact fetched from the server is now in the local user table under id 1002.
		assertEquals("李四", DBHelper.getInstance(my).getUserDao().queryForId(1002L).getUserName());
	}

	@Test
	public void fileAssistantListsTheFilesOfMyChats() throws Exception {
		login("zhangsan", "123456");
		// A message of content type 12 from user 1002 to user 1001.
		JSONObject file = JSONObject.parseObject("{'from':'u:1002','fromName':'李四','to':'u:1001','toName':'张三','contentType':12,'attributes':{}}");
		// The content field holds the file description as a serialized JSON string, not as a
		// nested object.
		file.put("content", JSONObject.parseObject("{'name':'课表.pdf','file':{'format':'pdf','size':2048}}").toJSONString());
		// The message is stored on the server for both participants, 1002 and 1001.
		server.store(file, new JSONArray(java.util.Arrays.asList((Object) 1002L, 1001L)));
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		my.findViewById(R.id.my_file_layout).performClick();
		MsgFileSelectActivity f = next(my, MsgFileSelectActivity.class);
		assertEquals("编辑", ((TextView) f.findViewById(R.id.right_actionbar_text_base_2)).getText().toString()); // browse and delete only
		// The file screen syncs the chat files into the local FileItem table, and the test waits
		// for the one stored file.
		AppTestSupport.waitFor(() -> DBHelper.getInstance(f).getFileItemDao().countOf() == 1);
		FileItem item = DBHelper.getInstance(f).getFileItemDao().queryForAll().get(0);
		assertEquals("课表.pdf", item.getChatDocument().getName());
		assertEquals("u:1001", item.getMyId());
		assertEquals("李四", item.getChatterName());
	}
}

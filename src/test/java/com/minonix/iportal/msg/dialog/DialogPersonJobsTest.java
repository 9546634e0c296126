/*
 * Covers chat screen work besides sending text, with user 1001 logged in through
 * ChatTestSupport.startLoggedIn and the server stopped after each test. Tests seed server data or
 * store messages, open DialogPersonActivity through open(), click through menus and dialogs, and
 * check the intents the screens start. row() finds a list row by its text and chat() looks up the
 * local database, so waits can wait for both appearing and vanishing. The server records each
 * request, and the tests check the targetId or messageId parameters of those requests. The
 * forwarding tests share forward(), confirm() and next() to walk from the long-press menu through
 * the picker screens to the chat that receives the forwarded message.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.service.xmpp.XMPPManager;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Chat screen jobs beyond sending: details (mute, clear), box threads, the long-press menu and forwarding. */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class DialogPersonJobsTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ChatTestSupport.startLoggedIn();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * setup() runs the activity through create, start and resume, so its loading has begun when
	 * this returns.
	 */
	private DialogPersonActivity open(Intent i) {
		return Robolectric.buildActivity(DialogPersonActivity.class, i).setup().get();
	}

	/**
	 * Every chat is opened as user u:1001; only the target id and the title shown change.
	 */
	private DialogPersonActivity open(String targetId, String targetName) {
		return open(new Intent(AppTestSupport.context(), DialogPersonActivity.class).putExtra("userId", "u:1001").putExtra("targetId", targetId)
				.putExtra("targetName", targetName));
	}

	/** The list row showing this text, or null. */
	private static View row(DialogPersonActivity a, String text) {
		// The adapter is searched, not the visible children, so a row counts even if the list has
		// not laid it out.
		ListView l = (ListView) a.findViewById(R.id.dialogListView);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof Chat && text.equals(((Chat) l.getAdapter().getItem(i)).getContent()))
				return l.getAdapter().getView(i, null, l);
		return null;
	}

	private static Chat chat(String text) throws Exception {
		// queryForFirst gives null when no stored chat has this content, which the waits use to
		// detect a deletion.
		return DBHelper.getInstance(AppTestSupport.context()).getChatDao().queryBuilder().where().eq("content", text).queryForFirst();
	}

	@Test
	public void detailsShowTheMuteAndClearTheHistory() throws Exception {
		// Mutes are keyed by the user id; listing u:1002 under 1001 is what makes the detail
		// screen's toggle come up checked.
		server.data.put("imMutes", JSON.parseObject("{\"1001\":[\"u:1002\"]}"));
		ChatTestSupport.say(server, 1002, "u:1001", "清掉我");
		DialogPersonActivity a = open("u:1002", "李四");
		AppTestSupport.waitFor(() -> row(a, "清掉我") != null);
		// The right action bar button opens the details screen for a result, which is fed back by
		// hand further down.
		a.findViewById(R.id.right_actionbar_base).performClick();
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		DialogPersonDetailActivity d = Robolectric.buildActivity(DialogPersonDetailActivity.class, next.intent).setup().get();
		AppTestSupport.waitFor(() -> ((ToggleButton) d.findViewById(R.id.gmsg_channel_toggle)).isChecked());
		d.findViewById(R.id.clear_chat_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing removes the message from the local database, not only from the screen.
		AppTestSupport.waitFor(() -> chat("清掉我") == null);
		assertEquals("u:1002", server.requests("/_im/deleteSession").get(0).p("targetId"));
		d.onBackPressed();
		// Leaving the details screen after a clear reports RESULT_OK, which tells the chat to
		// reload.
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// The result is not delivered automatically between screens built this way, so it is
		// handed to the chat directly.
		shadowOf(a).receiveResult(next.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals(null, row(a, "清掉我"));
	}

	@Test
	public void boxThreadMarksAllRead() throws Exception {
		// Box 7 with showReadAll "1" is what makes the action bar text visible in the wait below.
		server.data.put("messageBoxes", JSON.parseArray("[{\"id\":\"7\",\"name\":\"教务通知\",\"showReadAll\":\"1\"}]"));
		JSONObject m = JSON.parseObject("{\"from\":\"b:7\",\"fromName\":\"教务通知\",\"to\":\"u:1001\",\"toName\":\"张三\",\"messageType\":3,"
				+ "\"contentType\":0,\"content\":\"明天停课\",\"attributes\":{}}");
		// Only user 1001 is listed as owner, as a box message has no second party.
		server.store(m, new com.alibaba.fastjson.JSONArray(java.util.Arrays.asList((Object) 1001L)));
		AppTestSupport.waitFor(() -> chat("明天停课") != null);
		DialogPersonActivity a = open("b:7", "教务通知");
		AppTestSupport.waitFor(() -> a.findViewById(R.id.right_actionbar_text_base).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.right_actionbar_base).performClick();
		// The server adds readers to the stored object's "_read" array, so polling the same
		// JSONObject sees the read mark.
		AppTestSupport.waitFor(() -> m.getJSONArray("_read").contains(1001L));
		assertEquals("b:7", server.requests("/_im/setSessionRead").get(0).p("targetId"));
	}

	@Test
	public void longPressCopiesAndDeletes() throws Exception {
		XMPPManager.getInstance().disconnect(); // it comes with the history the screen loads, not before
		ChatTestSupport.say(server, 1002, "u:1001", "复制我");
		// Without the sleep the message could carry the same millisecond as the opening time and
		// be left out of the history.
		Thread.sleep(3); // the screen lists what is older than the time it opened
		DialogPersonActivity a = open("u:1002", "李四");
		AppTestSupport.waitFor(() -> row(a, "复制我") != null);
		row(a, "复制我").findViewById(R.id.dialog_content_view).performLongClick();
		// Item 0 of the long-press menu copies the text to the clipboard.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("复制我", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		row(a, "复制我").findViewById(R.id.dialog_content_view).performLongClick();
		// Item 1 deletes the message, which must disappear both from the list and from the local
		// database.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppTestSupport.waitFor(() -> row(a, "复制我") == null && chat("复制我") == null);
		// The server holds only this one message, so its id must be the one the delete request
		// named.
		assertEquals(server.messages.get(0).getString("id"), server.requests("/_im/deleteMessage").get(0).p("messageId"));
	}

	/** Sends this text to 李四, then long-press → 转发: the screen picking where it goes. */
	private DialogRefSelectConvActivity forward(String text) throws Exception {
		// Each call opens a new chat screen with u:1002 and sends one message through the send
		// button.
		DialogPersonActivity a = open("u:1002", "李四");
		((EditText) a.findViewById(R.id.dialog_content)).setText(text);
		a.findViewById(R.id.dialog_voice_send).performClick();
		// Waits until the message is stored with deliver status 2 and shown, so the menu acts on
		// the sent copy.
		AppTestSupport.waitFor(() -> chat(text) != null && chat(text).getDeliverStatus() == 2 && row(a, text) != null);
		row(a, text).findViewById(R.id.dialog_content_view).performLongClick();
		// Item 2 of the long-press menu starts the picker of where the message goes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		return Robolectric.buildActivity(DialogRefSelectConvActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	/** 发送 in the "发送到 …" dialog. */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted, which starts the next screen.
		ShadowLooper.idleMainLooper();
	}

	private static <T extends Activity> T next(Activity from, Class<T> c) {
		// Consumes the next started intent of this activity; calling it twice reads two different
		// starts.
		return Robolectric.buildActivity(c, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	@Test
	public void sentMessageForwardedToAGroupAFriendAndASearchHit() throws Exception {
		server.data.getJSONObject("client").put("clusterIsOpen", "1"); // 我的群组 is shown when the client configuration turns groups on
		// The changed client configuration has to be applied before forward() builds the picker,
		// or the groups entry stays hidden.
		AppTestSupport.applyClientConfig(server);
		DialogRefSelectConvActivity s = forward("转给大家");
		s.findViewById(R.id.ref_msg_select_my_clusters_layout).performClick();
		com.minonix.iportal.msg.cluster.MsgClusterActivity m = next(s, com.minonix.iportal.msg.cluster.MsgClusterActivity.class);
		ListView l = (ListView) m.findViewById(R.id.cluster_listview);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 2);
		// The order of the two groups is not fixed, so the row is chosen by name.
		int g = "软件工程课程群".equals(((Cluster) l.getAdapter().getItem(0)).getGroupName()) ? 0 : 1;
		// A real row view is passed so the click handler has a view to read from.
		l.performItemClick(l.getAdapter().getView(g, null, l), g, 0);
		confirm();
		DialogClusterActivity c = next(m, DialogClusterActivity.class); // sends the forwarded message 2 s after opening
		// Advances the main looper's clock by the 2 s the group chat waits before sending the
		// forwarded message.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The first server message is the one forward() sent; the forwarded copy is the second.
		AppTestSupport.waitFor(() -> server.messages.size() == 2);
		assertEquals(c.getIntent().getStringExtra("targetId"), server.messages.get(1).getString("to"));
		assertEquals("转给大家", server.messages.get(1).getString("content"));
		// The picker is still alive, so the same screen is reused for the friend and search
		// routes.
		s.findViewById(R.id.ref_msg_select_my_friends_layout).performClick();
		com.minonix.iportal.msg.friend.SelectFriendFromGroupActivity f = next(s, com.minonix.iportal.msg.friend.SelectFriendFromGroupActivity.class);
		android.widget.ExpandableListView e = (android.widget.ExpandableListView) f.findViewById(R.id.select_friend_listview);
		// Waits for a first group holding exactly one friend before expanding it.
		AppTestSupport.waitFor(() -> e.getExpandableListAdapter().getGroupCount() > 0 && e.getExpandableListAdapter().getChildrenCount(0) == 1);
		e.expandGroup(0);
		// With group 0 expanded, flat position 0 is the group header and position 1 its only
		// friend.
		e.performItemClick(null, 1, 0);
		confirm();
		forwardedTo(f, "u:1002");
		s.findViewById(R.id.search_layout).performClick();
		DialogRefSearchActivity r = next(s, DialogRefSearchActivity.class);
		((EditText) r.findViewById(R.id.search_editText)).setText("篮球");
		((ListView) r.findViewById(R.id.friend_search_listview)).performItemClick(null, 0, 0);
		forwardedTo(r, "b:2002");
	}

	/** The chat this screen opened: to this target, carrying the forwarded message. */
	private static void forwardedTo(Activity from, String targetId) {
		// Each forward route opens the target chat with the original Chat object attached as
		// refChat.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(targetId, i.getStringExtra("targetId"));
		assertEquals("转给大家", ((Chat) i.getSerializableExtra("refChat")).getContent());
	}

	@Test
	public void sentMessageForwardedToARecentConversation() throws Exception {
		// A message from 1003 gives user 1001 a recent conversation with that sender, which the
		// picker lists.
		ChatTestSupport.say(server, 1003, "u:1001", "我是王五");
		AppTestSupport.waitFor(() -> chat("我是王五") != null);
		DialogRefSelectConvActivity s = forward("转给王五");
		ListView l = (ListView) s.findViewById(R.id.ref_msg_select_conv_listview);
		// A one-element array lets the lambda report the index it found.
		int[] at = {-1};
		AppTestSupport.waitFor(() -> {
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				if ("王五".equals(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.cluster_name)).getText().toString())) at[0] = i;
			return at[0] >= 0;
		});
		l.performItemClick(l.getAdapter().getView(at[0], null, l), at[0], 0);
		confirm();
		Intent to = shadowOf(s).getNextStartedActivity();
		assertEquals("u:1003", to.getStringExtra("targetId"));
		// Opening the target chat with the picker's intent is what sends the forwarded copy.
		open(to);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Three messages: the one from 1003, the text sent by forward(), and the forwarded copy.
		AppTestSupport.waitFor(() -> server.messages.size() == 3);
		assertEquals("u:1003", server.messages.get(2).getString("to"));
		assertEquals("转给王五", server.messages.get(2).getString("content"));
	}

	@Test
	public void appMessageOpensItsPageAndIsMarkedRead() throws Exception {
		// Content type 20 with im_unReadStyle "app" is the kind of message whose card opens a
		// page.
		JSONObject m = JSON.parseObject("{\"from\":\"b:7\",\"fromName\":\"教务通知\",\"to\":\"u:1001\",\"toName\":\"张三\",\"messageType\":3,"
				+ "\"contentType\":20,\"attributes\":{\"im_unReadStyle\":\"app\"}}");
		m.put("content", "<xml><font size=\"14\" fontColor=\"#FF000000\"/>成绩已发布</xml>"); // a mixed XML app card
		// The link points at a page of the test server so the page URL can be checked against
		// baseUrl().
		m.getJSONObject("attributes").put("im_linkUrl", server.baseUrl() + "/_client/help.html");
		server.store(m, new com.alibaba.fastjson.JSONArray(java.util.Arrays.asList((Object) 1001L)));
		AppTestSupport.waitFor(() -> chat(m.getString("content")) != null);
		DialogPersonActivity a = open("b:7", "教务通知");
		AppTestSupport.waitFor(() -> row(a, m.getString("content")) != null);
		row(a, m.getString("content")).findViewById(R.id.msg_compon_layout).performClick();
		// store() gives m its id, and the screen appends that id as the iportal.im.imid query
		// parameter of the page URL.
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("appUrl").startsWith(server.baseUrl() + "/_client/help.html?iportal.im.imid=" + m.getString("id")));
		// Opening the card also marks the message read for user 1001 on the server.
		AppTestSupport.waitFor(() -> m.getJSONArray("_read").contains(1001L));
	}
}

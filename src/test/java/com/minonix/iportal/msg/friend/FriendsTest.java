/*
 * Covers friend groups and friend management against a contact-directory test server logged in as
 * zhangsan. setUp loads friends from the server and waits for the sync flag and three local
 * groups, so every test starts from the same state. The tests create, rename, delete and
 * drag-reorder groups on GroupManageActivity. They move lisi (user 1002) between groups and into
 * and out of the blacklist through the chooser that MoreOperationAboutFriendActivity opens, then
 * delete him. They also search the remote directory up to the add-friend form and filter
 * zhangsan's own friends by typed text. Results are read from the server's data arrays and request
 * log as well as from the screens.
 */
package com.minonix.iportal.msg.friend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactDirectoryTestAccess;
import com.minonix.iportal.app.contact.MoreOperationAboutFriendActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.dialog.ChatTestSupport;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.FriendUtil;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(IPortalTestRunner.class)
public class FriendsTest {
	PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ContactDirectoryTestAccess.start("zhangsan", "123456", true);
		FriendUtil.initFriendFomeNet(AppTestSupport.context());
		AppTestSupport.waitFor(() -> FriendUtil.initDone && DBHelper.getInstance(AppTestSupport.context()).getGroupDao().countOf() == 3);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Finds a server-side group by name, or returns null when none has it.
	 */
	static JSONObject group(PortalServer s, String name) {
		for (Object o : s.data.getJSONArray("friendGroups")) if (((JSONObject) o).getString("name").equals(name)) return (JSONObject) o;
		return null;
	}

	/** The dialog with the text field (item_msg_group_dialog): types the name and confirms. */
	static void typeInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edittext_edit)).setText(text);
		d.findViewById(R.id.plsBtnConfirm).performClick();
	}

	@Test
	public void groupsCreatedRenamedDeleted() throws Exception {
		GroupManageActivity a = Robolectric.buildActivity(GroupManageActivity.class).setup().get();
		ListView l = (ListView) a.findViewById(R.id.group_listview);
		// The list starts with one row, so each create or delete can be checked by the count
		// alone.
		assertEquals(1, l.getAdapter().getCount());
		a.findViewById(R.id.right_actionbar_base).performClick();
		typeInDialog("室友");
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 2);
		// The new group gets sort 2, one above 同学's sort 1.
		assertEquals(2, group(server, "室友").getIntValue("sort"));
		// Row 0 is 室友, the highest sort, so row 1 is 同学; it is renamed to 老同学, and 室友 is then
		// found by name for deletion.
		l.performItemClick(null, 1, 0);
		typeInDialog("老同学");
		AppTestSupport.waitFor(() -> group(server, "老同学") != null);
		int i = 0;
		while (!"室友".equals(((com.minonix.iportal.db.user.Group) l.getAdapter().getItem(i)).getName())) i++;
		// The row is built fresh through the adapter, so its delete icon reaches the adapter's
		// listener.
		l.getAdapter().getView(i, null, l).findViewById(R.id.img_delete_group).performClick();
		AppTestSupport.waitFor(() -> group(server, "室友") == null && l.getAdapter().getCount() == 1);
	}

	@Test
	public void groupsReorderedByDragging() throws Exception {
		GroupManageActivity a = Robolectric.buildActivity(GroupManageActivity.class).setup().get();
		ListView l = (ListView) a.findViewById(R.id.group_listview);
		a.findViewById(R.id.right_actionbar_base).performClick();
		typeInDialog("室友");
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 2 && l.getChildCount() == 2); // 室友 (sort 2), 同学 (sort 1)
		View r0 = l.getChildAt(0), r1 = l.getChildAt(1); // 室友 is held and dragged below 同学
		// Touch points are the horizontal middle of the rows and the vertical centre of each.
		float x = r0.getWidth() / 2f, y0 = (r0.getTop() + r0.getBottom()) / 2f, y1 = (r1.getTop() + r1.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Advances the clock past the long-press timeout (plus 100 ms) while the finger is down,
		// so the hold starts a drag.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x, y1, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, y1, 0));
		// After the drop, 同学 is the first row.
		assertEquals("同学", ((com.minonix.iportal.db.user.Group) l.getAdapter().getItem(0)).getName());
		a.onBackPressed(); // the order is sent on leaving
		AppTestSupport.waitFor(() -> a.isFinishing());
		// Leaving sends the new order, numbered so the top row has the higher sort: 同学 1, 室友 0.
		assertEquals(0, group(server, "室友").getIntValue("sort"));
		assertEquals(1, group(server, "同学").getIntValue("sort"));
		// The local database agrees: 同学 has the highest sort among ids above 0, which leaves out
		// groups with ids such as -10, used for the blacklist below.
		assertEquals("同学", DBHelper.getInstance(a).getGroupDao().queryBuilder().orderBy("sort", false).where().gt("id", 0).queryForFirst().getName());
	}

	static MoreOperationAboutFriendActivity more() {
		Intent in = new Intent(AppTestSupport.context(), MoreOperationAboutFriendActivity.class).putExtra("fromActivity", "ContactActivity")
				.putExtra("userId", 1002L);
		MoreOperationAboutFriendActivity a = Robolectric.buildActivity(MoreOperationAboutFriendActivity.class, in).setup().get();
		// Lets work posted in the first 600 ms of the screen's life run before the test reads it.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		return a;
	}

	/** Picks a group in the chooser the screen opens and hands the result back. */
	static void moveTo(MoreOperationAboutFriendActivity a, String name) {
		a.findViewById(R.id.group_layout).performClick();
		// The chooser is started for a result; the test builds it from that same intent.
		org.robolectric.shadows.ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		MsgGroupManageActivity g = Robolectric.buildActivity(MsgGroupManageActivity.class, f.intent).setup().get();
		ListView l = (ListView) g.findViewById(R.id.groupmanage_listview);
		int i = 0;
		while (!name.equals(((com.minonix.iportal.db.user.Group) l.getAdapter().getItem(i)).getName())) i++;
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		// Moving to 黑名单 asks for confirmation first.
		if (name.equals("黑名单")) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Hands the chooser's result code and intent back to the screen, as the framework would.
		shadowOf(a).receiveResult(f.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
	}

	static long groupOfLisi(PortalServer s) {
		// The first server friends entry is taken to be lisi's.
		return s.data.getJSONArray("friends").getJSONObject(0).getLongValue("groupId");
	}

	@Test
	public void friendMovedToAnotherGroup() throws Exception {
		MoreOperationAboutFriendActivity a = more();
		assertEquals("我的好友", ((TextView) a.findViewById(R.id.group_textview)).getText().toString());
		moveTo(a, "同学");
		// On the server, 同学 has id 2.
		AppTestSupport.waitFor(() -> groupOfLisi(server) == 2);
		AppTestSupport.waitFor(() -> "同学".equals(((TextView) a.findViewById(R.id.group_textview)).getText().toString()));
	}

	@Test
	public void friendBlacklistedThenDeleted() throws Exception {
		moveTo(more(), "黑名单");
		// The blacklist is group -10.
		AppTestSupport.waitFor(() -> groupOfLisi(server) == -10);
		XMPPConnection lisi = ChatTestSupport.lisi(server); // the stand-in now refuses 李四's messages to 张三
		Message m = new Message("from=u%3A1002#fromname=%E6%9D%8E%E5%9B%9B#xmpptype=0@chat.im.vendor.example");
		m.setBody("{\"to\":\"u:1001\",\"messageType\":1,\"contentType\":0,\"content\":\"在吗\"}");
		PacketCollector ack = lisi.createPacketCollector(new PacketIDFilter(m.getPacketID()));
		lisi.sendPacket(m);
		// The ack, matched by packet id, must carry code 20005 instead of the message being
		// delivered.
		assertEquals("20005", com.alibaba.fastjson.JSON.parseObject(((Message) ack.nextResult(5000)).getBody()).getString("code"));
		lisi.disconnect();
		MoreOperationAboutFriendActivity a = more();
		moveTo(a, "同学");
		// Leaving the blacklist also sends exactly one /_ab/moveFromBlacklist request.
		AppTestSupport.waitFor(() -> groupOfLisi(server) == 2 && server.requests("/_ab/moveFromBlacklist").size() == 1);
		a.findViewById(R.id.delete_friend).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting drops lisi's entry on the server, leaving one, and his local friend row.
		AppTestSupport.waitFor(() -> server.data.getJSONArray("friends").size() == 1
				&& DBHelper.getInstance(a).getFriendDao().queryForEq("userId", 1002L).isEmpty());
	}

	@Test
	public void remoteSearchThenAddFriendForm() throws Exception {
		// fromType is static and shared between tests, so it is set before the search screen is
		// built.
		ContactActivity.fromType = 0;
		SearchContactActivity s = Robolectric.buildActivity(SearchContactActivity.class).setup().get();
		// The screen first shows a total of 6 before any search.
		AppTestSupport.waitFor(() -> "6".equals(((TextView) s.findViewById(R.id.total_searchcontact)).getText().toString()));
		((EditText) s.findViewById(R.id.searchtext_sc)).setText("孙");
		s.findViewById(R.id.remote_search_layout).performClick();
		ListView l = (ListView) s.findViewById(R.id.listView_sc);
		// The remote search goes to the server once and lists a single result.
		AppTestSupport.waitFor(() -> server.requests("/_ab/searchContacts").size() == 1 && l.getAdapter().getCount() == 1);
		l.getAdapter().getView(0, null, l).findViewById(R.id.user_conncat_add_friend_view).performClick();
		Intent[] in = new Intent[1];
		AppTestSupport.waitFor(() -> (in[0] = shadowOf(s).getNextStartedActivity()) != null
				&& in[0].getComponent().getClassName().equals(MsgFriendsAddConfirmActivity.class.getName()));
		// The add button opens the confirm form for user 1005.
		assertEquals(1005L, in[0].getLongExtra("userId", 0));
		MsgFriendsAddConfirmActivity c = Robolectric.buildActivity(MsgFriendsAddConfirmActivity.class, in[0]).setup().get();
		((EditText) c.findViewById(R.id.friends_add_confirm_remark)).setText("小孙");
		((EditText) c.findViewById(R.id.friends_add_confirm_reason)).setText("我是张三");
		// The form starts with the default group 我的好友.
		assertEquals("我的好友", ((TextView) c.findViewById(R.id.friends_add_confirm_groupname)).getText().toString());
	}

	@Test
	public void ownFriendsSearched() throws Exception {
		MsgFriendsSearchActivity a = Robolectric.buildActivity(MsgFriendsSearchActivity.class).setup().get();
		((EditText) a.findViewById(R.id.search_editText)).setText("li");
		ListView l = (ListView) a.findViewById(R.id.friend_search_listview);
		AppTestSupport.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 1);
		((EditText) a.findViewById(R.id.search_editText)).setText("wang");
		// Changing the text re-filters the same list; "wang" matches none of zhangsan's friends.
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() == 0);
	}
}

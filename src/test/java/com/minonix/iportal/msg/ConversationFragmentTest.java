/*
 * Checks the message tab's conversation list and search. ChatTestSupport starts a server with a
 * user logged in, and messages are stored on it from user 1002 to 1001, or to group b:2002.
 * MainActivity opens the tab, and row finds a conversation by its latest message text, because the
 * database may hold conversations from other tests. The tests cover the unread badge and opening a
 * person chat, deleting through a long press with the server request checked, and searching by
 * conversation name to open a person or a group chat.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.dialog.ChatTestSupport;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.server.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class ConversationFragmentTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ChatTestSupport.startLoggedIn();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listShowsLatestMessageAndUnreadThenOpensTheChat() throws Exception {
		// Two messages make the badge count 2 and leave the later one as the row's content.
		ChatTestSupport.say(server, 1002, "u:1001", "在吗");
		ChatTestSupport.say(server, 1002, "u:1001", "明天开会");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.msg_footer).performClick();
		// The list view is fetched inside the poll because it may not exist until the tab is
		// shown; row returns -1 for a null list.
		AppTestSupport.waitFor(() -> row((ListView) a.findViewById(R.id.msgListView), "明天开会") >= 0);
		ListView list = (ListView) a.findViewById(R.id.msgListView);
		View row = list.getAdapter().getView(row(list, "明天开会"), null, list);
		assertEquals("李四", ((TextView) row.findViewById(R.id.msg_title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.msg_icon_unread)).getText().toString().contains("2"));
		// The conversation is with a u: user, so clicking opens DialogPersonActivity.
		list.performItemClick(row, row(list, "明天开会"), 0);
		assertEquals(DialogPersonActivity.class.getName(),
				Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressDeletesTheConversationOnTheServerAndFromTheList() throws Exception {
		ChatTestSupport.say(server, 1002, "u:1001", "删掉这条");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.msg_footer).performClick();
		AppTestSupport.waitFor(() -> row((ListView) a.findViewById(R.id.msgListView), "删掉这条") >= 0);
		ListView list = (ListView) a.findViewById(R.id.msgListView);
		int at = row(list, "删掉这条");
		// Calls the long-click listener directly with a built row; item 0 of the resulting dialog
		// deletes.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(at, null, list), at, 0);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppTestSupport.waitFor(() -> row(list, "删掉这条") < 0);
		// The deleteSession request names the other party as targetId and the logged-in user as
		// ownerId.
		assertEquals("u:1002", server.requests("/_im/deleteSession").get(0).p("targetId"));
		assertEquals("u:1001", server.requests("/_im/deleteSession").get(0).p("ownerId"));
	}

	@Test
	public void searchFindsConversationsByNameAndOpensPersonOrGroup() throws Exception {
		ChatTestSupport.say(server, 1002, "u:1001", "找我");
		// A group message whose attributes name the speaker is stored for members 1001 and 1002.
		// The list shows it as the speaker name, a colon and the content.
		com.alibaba.fastjson.JSONObject g = com.alibaba.fastjson.JSON.parseObject("{\"from\":\"u:1002\",\"fromName\":\"李四\",\"to\":\"b:2002\","
				+ "\"toName\":\"篮球社\",\"messageType\":1,\"contentType\":0,\"content\":\"周六打球\",\"attributes\":{\"sys_groupMsg_speakerId\":\"u:1002\","
				+ "\"sys_groupMsg_speakerName\":\"李四\"}}");
		server.store(g, new com.alibaba.fastjson.JSONArray(java.util.Arrays.asList((Object) 1001L, 1002L)));
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.msg_footer).performClick();
		AppTestSupport.waitFor(() -> row((ListView) a.findViewById(R.id.msgListView), "找我") >= 0
				&& row((ListView) a.findViewById(R.id.msgListView), "李四: 周六打球") >= 0);
		assertFalse(a.findViewById(R.id.msg_empty_view).isShown()); // no loading image over the conversations
		a.findViewById(R.id.search_layout).performClick();
		MsgConversationSearchActivity s = Robolectric.buildActivity(MsgConversationSearchActivity.class, Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		ListView hits = (ListView) s.findViewById(R.id.friend_search_listview);
		((EditText) s.findViewById(R.id.search_editText)).setText("篮球");
		assertEquals(1, hits.getAdapter().getCount());
		hits.performItemClick(null, 0, 0);
		Intent open = Shadows.shadowOf(s).getNextStartedActivity();
		assertEquals(DialogClusterActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("b:2002", open.getStringExtra("targetId"));
		((EditText) s.findViewById(R.id.search_editText)).setText("李");
		assertEquals(1, hits.getAdapter().getCount());
		hits.performItemClick(null, 0, 0);
		assertEquals("u:1002", Shadows.shadowOf(s).getNextStartedActivity().getStringExtra("targetId"));
	}

	/** The row showing this latest message (the database may hold other tests' conversations). */
	private static int row(ListView list, String content) {
		// Builds each row in turn and returns the first whose msg_content text equals content
		// exactly.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.msg_content)).getText().toString().equals(content)) return i;
		return -1;
	}
}

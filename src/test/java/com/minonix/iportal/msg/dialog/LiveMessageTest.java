/*
 * Checks how an open chat screen reacts to messages that arrive live from the test server while it
 * is on screen. One test keeps the chat with u:1003 open and has u:1002 write to u:1001. It
 * expects an in-screen tip, exactly one notification naming the sender, and a tap on the tip that
 * opens the chat with u:1002. The other test stores an earlier friend request in the server
 * history, opens the request thread for b:1, and then has lisi send a second request over his XMPP
 * connection. It expects the new request listed before the stored one. Each test gets a fresh
 * logged-in server and lisi connection in setUp, and tearDown closes both.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.server.PortalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Messages arriving while a screen is open (own class: MNotification and AsyncTask's serial executor are process-wide). */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class LiveMessageTest {
	private PortalServer server;
	private XMPPConnection lisi;

	@Before
	public void setUp() throws Exception {
		server = ChatTestSupport.startLoggedIn();
		// A separate XMPP client on the same server, used to push packets to the logged-in user.
		lisi = ChatTestSupport.lisi(server);
	}

	@After
	public void tearDown() {
		lisi.disconnect();
		server.stop();
	}

	@Test
	public void messageForAnotherChatShowsATipAndANotification() throws Exception {
		DialogPersonActivity a = Robolectric.buildActivity(DialogPersonActivity.class, new Intent(AppTestSupport.context(),
				DialogPersonActivity.class).putExtra("userId", "u:1001").putExtra("targetId", "u:1003").putExtra("targetName", "王五")).setup().get();
		// The sender 1002 is not the open chat's target u:1003, so the message belongs to another
		// conversation; that is the case that must raise the tip.
		ChatTestSupport.say(server, 1002, "u:1001", "你在哪");
		TextView tip = (TextView) a.findViewById(R.id.other_msg_tip);
		AppTestSupport.waitFor(() -> tip.getVisibility() == View.VISIBLE && tip.getText().toString().contains("你在哪"));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification: a single incoming message must not be notified twice.
		AppTestSupport.waitFor(() -> Shadows.shadowOf(nm).size() == 1);
		// The ticker joins sender name and body with a colon, here 李四:你在哪.
		assertTrue(Shadows.shadowOf(nm).getAllNotifications().get(0).tickerText.toString().contains("李四:你在哪"));
		tip.performClick();
		// The tip leads to the sender's chat, so targetId is u:1002 rather than the open u:1003.
		assertEquals("u:1002", Shadows.shadowOf(a).getNextStartedActivity().getStringExtra("targetId"));
	}

	/** The 新朋友 thread open: an earlier request from the server's history, then lisi's arriving live. */
	@Test
	public void requestShownLiveInTheOpenThread() throws Exception {
		JSONObject w = JSON.parseObject("{\"from\":\"b:1\",\"fromName\":\"新朋友\",\"to\":\"u:1001\",\"toName\":\"张三\",\"messageType\":0,"
				+ "\"contentType\":0,\"content\":\"王五请求添加你为好友\",\"attributes\":{\"im_sys_subType\":\"im_friendVerify\","
				+ "\"im_friendVerify_command\":\"apply\",\"im_friendVerify_fromUserId\":\"u:1003\",\"im_friendVerify_fromUserName\":\"王五\","
				+ "\"sys_myProp_friendVerify_status\":\"0\"}}");
		// Only 1001 is listed as recipient, so the history entry is zhangsan's alone.
		server.store(w, new JSONArray(Arrays.asList((Object) 1001L)));
		// The request must already be in the local chat table before the screen opens, so the
		// screen has it to show.
		AppTestSupport.waitFor(() -> !DBHelper.getInstance(AppTestSupport.context()).getChatDao().queryForEq("content", "王五请求添加你为好友").isEmpty());
		Intent in = new Intent(AppTestSupport.context(), DialogRequestActivity.class).putExtra("targetId", "b:1");
		DialogRequestActivity d = Robolectric.buildActivity(DialogRequestActivity.class, in).setup().get();
		AppTestSupport.waitFor(() -> shown(d).contains("王五请求添加你为好友"));
		// An addFriend command from user 1002 aimed at u:1001, with empty reason and note name.
		Message m = new Message("from=u%3A1002#xmpptype=2@chat.im.vendor.example");
		m.setBody("{\"command\":\"addFriend\",\"params\":{\"targetUserId\":\"u:1001\",\"myReason\":\"\",\"categoryId\":\"1\",\"noteName\":\"\"}}");
		lisi.sendPacket(m);
		AppTestSupport.waitFor(() -> shown(d).contains("李四请求添加你为好友"));
		// Index 0 holds lisi's request even though it arrived after the stored one, so the newest
		// is shown first.
		assertEquals("李四请求添加你为好友", shown(d).get(0));
	}

	/**
	 * Collects the content of every Chat item in adapter order, skipping any item that is not a
	 * Chat.
	 */
	static List<String> shown(DialogRequestActivity d) {
		ListAdapter ad = ((ListView) d.findViewById(R.id.dialog_request_listview)).getAdapter();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < ad.getCount(); i++) if (ad.getItem(i) instanceof Chat) l.add(((Chat) ad.getItem(i)).getContent());
		return l;
	}
}

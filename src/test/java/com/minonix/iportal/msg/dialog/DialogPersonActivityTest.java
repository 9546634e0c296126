package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.MessageSaveUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class DialogPersonActivityTest {
	private PortalServer server;
	private XMPPConnection lisi;

	@Before
	public void setUp() throws Exception {
		server = ChatTestSupport.startLoggedIn();
		lisi = ChatTestSupport.lisi(server);
	}

	@After
	public void tearDown() {
		// The field may have been replaced by a reconnection during the test; whichever connection
		// is current gets closed.
		lisi.disconnect();
		server.stop();
	}

	private DialogPersonActivity open(String targetId, String targetName) {
		Intent i = new Intent(AppTestSupport.context(), DialogPersonActivity.class);
		i.putExtra("userId", "u:1001");
		i.putExtra("targetId", targetId);
		i.putExtra("targetName", targetName);
		return Robolectric.buildActivity(DialogPersonActivity.class, i).setup().get();
	}

	@Test
	public void sendTextReachesTheOtherPhoneAndIsAcked() throws Exception {
		// The collector only gathers packets that arrive after it is created, so it has to exist
		// before the send.
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
		DialogPersonActivity a = open("u:1002", "李四");
		((EditText) a.findViewById(R.id.dialog_content)).setText("你好 http://www.example.com");
		((ImageView) a.findViewById(R.id.dialog_voice_send)).performClick();
		AppTestSupport.waitFor(() -> server.messages.size() == 1);
		String id = server.messages.get(0).getString("id");
		AppTestSupport.waitFor(() -> DBHelper.getInstance(a).getChatDao().queryForId(id) != null);
		// The local row is keyed by the id the server gave the message and is written only after
		// the server answers, hence the wait above.
		Chat sent = DBHelper.getInstance(a).getChatDao().queryForId(id);
		// 2 is the status this test expects once the server has accepted the message.
		assertEquals(2, sent.getDeliverStatus());
		Message got = (Message) inbox.nextResult(5000);
		assertEquals("你好 http://www.example.com", JSON.parseObject(got.getBody()).getString("content"));
	}

	private static List<String> shown(DialogPersonActivity a) {
		ListAdapter ad = ((ListView) a.findViewById(R.id.dialogListView)).getAdapter();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < ad.getCount(); i++) if (ad.getItem(i) instanceof Chat) l.add(((Chat) ad.getItem(i)).getContent());
		return l;
	}

	@Test
	public void receivedMessageShowsInTheOpenChatWithoutUnread() throws Exception {
		DialogPersonActivity a = open("u:1002", "李四");
		// The local part of the JID carries the sender's fields, percent-encoded and separated by
		// '#'.
		Message m = new Message("from=u%3A1002#fromname=%E6%9D%8E%E5%9B%9B#xmpptype=0@chat.im.vendor.example");
		m.setBody("{\"to\":\"u:1001\",\"messageType\":1,\"contentType\":0,\"content\":\"收到请回复\"}");
		lisi.sendPacket(m);
		AppTestSupport.waitFor(() -> shown(a).contains("收到请回复"));
		// With this conversation open, the incoming message must leave the unread count at 0.
		assertEquals(0, MessageSaveUtil.getUnreadCount("u:1001", "u:1002", a));
	}

	@Test
	public void historyPagesFromTheServerNewestFirstThenOlder() throws Exception {
		XMPPManager.getInstance().disconnect(); // they came while the phone was off
		for (int i = 1; i <= 12; i++) {
			ChatTestSupport.say(server, 1002, "u:1001", "消息" + i);
			// A few milliseconds apart so the 12 messages get distinct, increasing times and a
			// fixed order.
			Thread.sleep(3);
		}
		DialogPersonActivity a = open("u:1002", "李四");
		// The first page is the newest 10 of 12, oldest on top: 消息3 at row 0 through 消息12 at row
		// 9.
		AppTestSupport.waitFor(() -> shown(a).size() >= 10);
		assertFalse(a.findViewById(R.id.dialog_empty_view).isShown()); // no loading image over the messages
		assertEquals(Arrays.asList("消息3", "消息12"), Arrays.asList(shown(a).get(0), shown(a).get(9)));
		a.onLoadMore();
		// The second page brings the remaining 2, so 消息1 becomes row 0.
		AppTestSupport.waitFor(() -> shown(a).size() == 12);
		assertEquals("消息1", shown(a).get(0));
		List<PortalServer.Req> q = server.requests("/_im/queryMessages");
		// The first query starts from an empty id. The last one anchors at the oldest message
		// shown, server.messages index 2, which is 消息3.
		assertEquals("", q.get(0).p("messageId"));
		assertEquals(server.messages.get(2).getString("id"), q.get(q.size() - 1).p("messageId"));
	}

	@Test
	public void refusalCodesMarkTheSentMessage() throws Exception {
		server.data.getJSONArray("friends").getJSONObject(1).put("groupId", -10); // 李四 has put 张三 on his blacklist
		send(open("u:1002", "李四"), "拉黑了吗");
		send(open("u:9999", "无此人"), "有人吗");
		// Both sends are refused before delivery, so the server stores neither message.
		AppTestSupport.waitFor(() -> status("拉黑了吗") == 6 && status("有人吗") == 7);
		assertTrue(server.messages.isEmpty());
	}

	@Test
	public void messagesToAnOfflinePhoneArriveWhenItComesOnline() throws Exception {
		String device = lisi.getUser().split("@")[0];
		lisi.disconnect();
		// Until the server sees the device offline, the message would still be delivered live.
		AppTestSupport.waitFor(() -> !server.isOnline(device));
		send(open("u:1002", "李四"), "离线消息");
		// The status is 2 even with the peer offline, because the server keeps the message for
		// later.
		AppTestSupport.waitFor(() -> status("离线消息") == 2);
		lisi = ChatTestSupport.lisi(server, false);
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
		// The queued message arrives only after this available presence, so the collector is
		// created first.
		lisi.sendPacket(new org.jivesoftware.smack.packet.Presence(org.jivesoftware.smack.packet.Presence.Type.available));
		assertEquals("离线消息", JSON.parseObject(((Message) inbox.nextResult(5000)).getBody()).getString("content"));
	}

	private static void send(DialogPersonActivity a, String text) {
		((EditText) a.findViewById(R.id.dialog_content)).setText(text);
		((ImageView) a.findViewById(R.id.dialog_voice_send)).performClick();
	}

	private int status(String text) throws Exception {
		List<Chat> l = DBHelper.getInstance(AppTestSupport.context()).getChatDao().queryForEq("content", text);
		// Returns 0 while no row has this text yet. Only the first row is read, so texts must be
		// unique within a test.
		return l.isEmpty() ? 0 : l.get(0).getDeliverStatus();
	}
}

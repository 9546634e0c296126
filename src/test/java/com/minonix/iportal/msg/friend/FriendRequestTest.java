/*
 * Exercises friend requests between zhangsan, logged in through the app, and lisi, a raw XMPP
 * client on the same test server. ask() fills and submits the add-friend form, then waits for the
 * confirmation toast. request() has lisi send an addFriend command, waits for it to land under
 * chatter b:1 in the local database, and opens the handling screen with that row's fields. inbox
 * collects every Message packet lisi receives, so the tests read them in arrival order: first the
 * ack, then whatever zhangsan's choice produces. The tests check the command sent, acceptance with
 * both sides' server entries, refusal with its reason, and a refusal as zhangsan sees it.
 */
package com.minonix.iportal.msg.friend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.dialog.ChatTestSupport;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.server.PortalServer;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friend requests over XMPP: sent from the confirm form, answered from the 新朋友 thread. */
@RunWith(IPortalTestRunner.class)
public class FriendRequestTest {
	PortalServer server;
	XMPPConnection lisi;
	PacketCollector inbox;

	@Before
	public void setUp() throws Exception {
		server = ChatTestSupport.startLoggedIn();
		lisi = ChatTestSupport.lisi(server);
		// The collector is made before anything is sent, so no packet addressed to lisi is missed.
		inbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
	}

	@After
	public void tearDown() {
		lisi.disconnect();
		server.stop();
	}

	/** zhangsan asks someone to be his friend through the confirm form. */
	static void ask(long userId, String name) throws Exception {
		Intent in = new Intent(AppTestSupport.context(), MsgFriendsAddConfirmActivity.class).putExtra("userId", userId).putExtra("userName", name);
		MsgFriendsAddConfirmActivity c = Robolectric.buildActivity(MsgFriendsAddConfirmActivity.class, in).setup().get();
		((EditText) c.findViewById(R.id.friends_add_confirm_remark)).setText("小孙");
		((EditText) c.findViewById(R.id.friends_add_confirm_reason)).setText("我是张三");
		c.findViewById(R.id.right_actionbar_base).performClick();
		// Completion is judged by the latest toast matching the tip_request_friend_ed string.
		AppTestSupport.waitFor(() -> c.getString(R.string.tip_request_friend_ed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void requestSentFromConfirmForm() throws Exception {
		ask(1005L, "孙七");
		// Each test starts a new server, so command 0 is the one this form just sent.
		JSONObject p = server.commands.get(0).getJSONObject("params");
		assertEquals("addFriend", server.commands.get(0).getString("command"));
		// The numeric userId 1005 travels as "u:1005".
		assertEquals("u:1005", p.getString("targetUserId"));
		assertEquals("小孙", p.getString("noteName"));
		assertEquals("我是张三", p.getString("myReason"));
	}

	/** lisi asks zhangsan; the request as the 新朋友 thread opens it. */
	DealFriendRequestActivity request() throws Exception {
		Message m = new Message("from=u%3A1002#xmpptype=2@chat.im.vendor.example");
		m.setBody("{\"command\":\"addFriend\",\"params\":{\"targetUserId\":\"u:1001\",\"myReason\":\"我是李四\",\"categoryId\":\"3\",\"noteName\":\"三哥\"}}");
		lisi.sendPacket(m);
		// Consumes the ack of lisi's own command, so lisiGets() later reads the answer instead;
		// nextResult gives up after 5000 ms.
		inbox.nextResult(5000); // the ack
		Chat[] ch = new Chat[1];
		// The request is stored under chatter b:1, the 新朋友 thread; the first such row is taken.
		AppTestSupport.waitFor(() -> (ch[0] = DBHelper.getInstance(AppTestSupport.context()).getChatDao().queryBuilder().where()
				.eq("chatterId", "b:1").queryForFirst()) != null);
		// The extras are copied from that row, giving the screen the fields it would get from the
		// thread.
		Intent in = new Intent(AppTestSupport.context(), DealFriendRequestActivity.class).putExtra("fromUserId", ch[0].getImFromUserId())
				.putExtra("fromUserName", ch[0].getImFromUserName()).putExtra("myReason", ch[0].getImMyReason()).putExtra("chatId", ch[0].getId())
				.putExtra("categoryId", ch[0].getImCategoryId()).putExtra("noteName", ch[0].getImNoteName());
		return Robolectric.buildActivity(DealFriendRequestActivity.class, in).setup().get();
	}

	String lisiGets() {
		// Reads lisi's next packet and returns the content field of its JSON body.
		Message got = (Message) inbox.nextResult(5000);
		return JSON.parseObject(got.getBody()).getString("content");
	}

	@Test
	public void requestAccepted() throws Exception {
		// With no friends left on the server, accepting has to create both entries checked below.
		server.data.getJSONArray("friends").clear(); // lisi and zhangsan are not friends yet
		DealFriendRequestActivity d = request();
		d.findViewById(R.id.accept_friend_request).performClick();
		AcceptFriendRequestActivity a = Robolectric.buildActivity(AcceptFriendRequestActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		((EditText) a.findViewById(R.id.user_remark)).setText("小李");
		// The screen's groupId must be loaded (non-zero) before saving, since it ends up in
		// zhangsan's server entry.
		AppTestSupport.waitFor(() -> (long) org.robolectric.util.ReflectionHelpers.getField(a, "groupId") != 0);
		a.findViewById(R.id.right_actionbar_base).performClick();
		// Acceptance counts as done once the local friend 1002 carries the remark 小李.
		AppTestSupport.waitFor(() -> {
			for (Friend f : DBHelper.getInstance(a).getFriendDao().queryForAll())
				if (f.getUserId() == 1002 && "小李".equals(f.getRemark())) return true;
			return false;
		});
		assertEquals("张三已通过你的好友请求", lisiGets());
		StringBuilder both = new StringBuilder(); // each one's friend list on the server: owner>friend:group:remark
		for (Object o : server.data.getJSONArray("friends")) {
			JSONObject f = (JSONObject) o;
			both.append(f.get("ownerId")).append('>').append(f.get("userId")).append(':').append(f.get("groupId")).append(':').append(f.get("noteName")).append(' ');
		}
		// zhangsan's entry puts 1002 in the chosen group with remark 小李, while lisi's puts 1001 in
		// category 3 as 三哥, both taken from his request. With groupId 1 the string would be
		// "1001>1002:1:小李 1002>1001:3:三哥 ".
		assertEquals("1001>1002:" + org.robolectric.util.ReflectionHelpers.getField(a, "groupId") + ":小李 1002>1001:3:三哥 ", both.toString());
	}

	@Test
	public void requestRefused() throws Exception {
		DealFriendRequestActivity d = request();
		d.findViewById(R.id.refuse_friend_request).performClick();
		Dialog dl = ShadowDialog.getLatestDialog();
		((EditText) dl.findViewById(R.id.edittext_edit)).setText("不认识");
		dl.findViewById(R.id.plsBtnConfirm).performClick();
		assertEquals("张三拒绝了你的好友请求", lisiGets());
		// The last command sent carries the reason typed in the refusal dialog.
		assertEquals("不认识", server.commands.get(server.commands.size() - 1).getJSONObject("params").getString("myReason"));
	}

	@Test
	public void refusalSeenWithReason() throws Exception {
		ask(1002L, "李四");
		// lisi's first packet is zhangsan's request; its id is what the rejection must name.
		String apply = JSON.parseObject(((Message) inbox.nextResult(5000)).getBody()).getString("id");
		Message m = new Message("from=u%3A1002#xmpptype=2@chat.im.vendor.example");
		m.setBody("{\"command\":\"rejectAddFriend\",\"params\":{\"targetUserId\":\"u:1001\",\"messageId\":\"" + apply + "\",\"myReason\":\"不认识\"}}");
		lisi.sendPacket(m);
		// The rejection shows up as exactly one row under b:1.
		AppTestSupport.waitFor(() -> DBHelper.getInstance(AppTestSupport.context()).getChatDao().queryForEq("chatterId", "b:1").size() == 1);
		Intent in = new Intent(AppTestSupport.context(), DialogRequestActivity.class).putExtra("userId", "u:1001").putExtra("targetId", "b:1")
				.putExtra("targetName", "新朋友"); // as the 新朋友 conversation opens it
		DialogRequestActivity d = Robolectric.buildActivity(DialogRequestActivity.class, in).setup().get();
		ListView l = (ListView) d.findViewById(R.id.dialog_request_listview);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() > 2); // header, the refusal, footer
		// Position 1 is the refusal, just after the header.
		l.performItemClick(null, 1, 0);
		FriendRequestStateActivity f = Robolectric.buildActivity(FriendRequestStateActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		assertEquals("李四", ((TextView) f.findViewById(R.id.friend_request_name)).getText().toString());
		assertEquals("不认识", ((TextView) f.findViewById(R.id.friend_request_remark)).getText().toString());
		assertEquals("对方拒绝了你的好友申请", ((TextView) f.findViewById(R.id.friend_request_deal_result)).getText().toString());
	}
}

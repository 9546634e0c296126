/*
 * Exercises commands sent through XMPPManager.sendCommand against the local server while a second
 * XMPP client, for user u:1002, collects the messages it receives. The send helper clears the
 * shared answer slot, sends one command and blocks until the success or failure callback fills the
 * slot, so commands run strictly one after another. The test checks the result codes for a repeat
 * request, an unknown target and an unknown command. It then plays the other side's acceptance and
 * waits for the app to store the resulting notice.
 */
package com.minonix.iportal.service.xmpp;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.dialog.ChatTestSupport;
import com.minonix.iportal.server.PortalServer;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Commands (xmpptype 2) sent by the app's XMPPManager: acks and refusal codes, routing of friend requests to the 新朋友 thread. */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class FriendCommandTest {
	private PortalServer server;
	private XMPPConnection lisi;
	/**
	 * A single slot shared with the callbacks; null means no answer has arrived yet.
	 */
	private final String[] answer = new String[1];

	@After
	public void tearDown() {
		lisi.disconnect();
		server.stop();
	}

	private String send(String method, Map<String, Object> params) throws Exception {
		Command cmd = new Command();
		cmd.setMethod(method);
		cmd.setParams(params);
		answer[0] = null;
		XMPPManager.getInstance().sendCommand(cmd, new IQResponseHandler() {
			protected void success(String s) {
				answer[0] = s;
			}

			protected void failure(int code, String message) {
				// A failure becomes the text "failure " plus the code, so the wait ends on errors
				// too and the caller sees the code.
				answer[0] = "failure " + code;
			}
		});
		AppTestSupport.waitFor(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void friendRequestReachesTheTargetAndIsAcked() throws Exception {
		server = ChatTestSupport.startLoggedIn();
		lisi = ChatTestSupport.lisi(server);
		// The collector is created before anything is sent, so the forwarded request cannot arrive
		// unseen.
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("targetUserId", "u:1002");
		p.put("fromUserId", "u:1001");
		p.put("myReason", "我是张三");
		p.put("categoryId", 1);
		String r = send("addFriend", p);
		assertEquals(r, "1", JSON.parseObject(r).getString("result"));
		// Waits up to 5000 ms; the forwarded request comes from b:1, with the verify command and
		// the reason in its attributes.
		Message got = (Message) inbox.nextResult(5000);
		JSONObject m = JSON.parseObject(got.getBody());
		assertEquals("b:1", m.getString("from"));
		assertEquals("apply", m.getJSONObject("attributes").getString("im_friendVerify_command"));
		assertEquals("我是张三", m.getJSONObject("attributes").getString("im_friendVerify_myReason"));
		// Repeating the same request yields code 20002, and the unknown target u:9999 yields
		// 20001.
		assertEquals(20002, JSON.parseObject(send("addFriend", p)).getIntValue("code"));
		p.put("targetUserId", "u:9999");
		assertEquals(20001, JSON.parseObject(send("addFriend", p)).getIntValue("code"));
		p.clear();
		p.put("messageId", m.getString("id"));
		assertEquals("1", JSON.parseObject(send("setMessageRead", p)).getString("result"));
		// An unrecognised command name gets code 30001.
		assertEquals(30001, JSON.parseObject(send("noSuchCommand", p)).getIntValue("code"));
		// lisi accepts: zhangsan's phone gets the 新朋友 notice, saved by the app
		Message accept = new Message("from=u%3A1002#xmpptype=2@chat.im.vendor.example");
		accept.setBody("{\"command\":\"acceptAddFriend\",\"params\":{\"targetUserId\":\"u:1001\",\"messageId\":\"" + m.getString("id")
				+ "\",\"categoryId\":\"1\",\"noteName\":\"\"}}");
		lisi.sendPacket(accept);
		// Passes once exactly one chat row from b:1 carries the acceptance text.
		AppTestSupport.waitFor(() -> DBHelper.getInstance(AppTestSupport.context()).getChatDao().queryBuilder().where()
				.eq("chatterId", "b:1").and().eq("content", "李四已通过你的好友请求").countOf() == 1);
	}
}

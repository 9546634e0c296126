package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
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
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Message.class));
		DialogPersonActivity a = open("u:1002", "李四");
		((EditText) a.findViewById(R.id.dialog_content)).setText("你好 http://www.example.com");
		((ImageView) a.findViewById(R.id.dialog_voice_send)).performClick();
		AppTestSupport.waitFor(() -> server.messages.size() == 1);
		String id = server.messages.get(0).getString("id");
		AppTestSupport.waitFor(() -> DBHelper.getInstance(a).getChatDao().queryForId(id) != null);
		Chat sent = DBHelper.getInstance(a).getChatDao().queryForId(id);
		assertEquals(2, sent.getDeliverStatus());
		Message got = (Message) inbox.nextResult(5000);
		assertEquals("你好 http://www.example.com", JSON.parseObject(got.getBody()).getString("content"));
	}
}

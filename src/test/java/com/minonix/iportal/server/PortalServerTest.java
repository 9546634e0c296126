package com.minonix.iportal.server;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.IPortalTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The server stand-in against the seed. The login is checked over plain HTTP for now: LoginService and
 * LoginActivity don't compile yet (other pieces are missing); XMPP goes through Smack 3.2.1, the app's library.
 */
@RunWith(IPortalTestRunner.class)
public class PortalServerTest {
	private PortalServer server;

	@Before
	public void start() throws Exception {
		server = PortalServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void passwordLoginIsCheckedAgainstTheSeed() throws Exception {
		HttpURLConnection c = post("/_mi/login", "serialNo=0355&username=zhangsan&password=123456&apnsKey=j&deviceName=N5", null);
		assertEquals(200, c.getResponseCode());
		assertNotNull(c.getHeaderFields().get("userPwd"));
		JSONObject user = JSON.parseObject(body(c)).getJSONObject("data");
		assertEquals("张三", user.getString("username"));
		assertEquals(server.devices.get(0).device, user.getString("device"));
		String token = JSON.parseArray(c.getHeaderFields().get("ssoCookie").get(0)).getJSONObject(0).getString("cookieValue");
		c = post("/_mi/loginedUser", "", "MISSO=" + token);
		assertEquals(1001, JSON.parseObject(body(c)).getJSONObject("data").getIntValue("userId"));

		c = post("/_mi/login", "serialNo=0355&username=zhangsan&password=12345&apnsKey=j", null);
		assertEquals(401, c.getResponseCode());
		assertEquals("20001", c.getHeaderFields().get("loginErrCode").get(0));
	}

	@Test
	public void smackClientsLogInWithTheirDeviceAndChat() throws Exception {
		XMPPConnection a = xmpp(login("zhangsan", "123456", "0111")), b = xmpp(login("lisi", "654321", "0222"));
		PacketCollector inbox = b.createPacketCollector(new PacketTypeFilter(Message.class));
		PacketCollector acks = a.createPacketCollector(new PacketIDFilter("m1"));
		for (int i = 0; i < 50 && !server.isOnline(b.getUser().split("@")[0]); i++) Thread.sleep(50);
		Message m = new Message("from=u%3A1001#fromname=%E5%BC%A0%E4%B8%89#xmpptype=0@chat.im.vendor.example");
		m.setPacketID("m1");
		m.setBody("{\"id\":\"77\",\"from\":\"u:1001\",\"to\":\"u:1002\",\"contentType\":0,\"content\":\"你好\"}");
		a.sendPacket(m);

		Message got = (Message) inbox.nextResult(5000);
		assertTrue(got.getFrom().startsWith("from=u%3A1001#") && got.getFrom().endsWith("xmpptype=0@chat.im.vendor.example"));
		JSONObject body = JSON.parseObject(got.getBody());
		assertEquals("你好", body.getString("content"));
		JSONObject ack = JSON.parseObject(((Message) acks.nextResult(5000)).getBody());
		assertEquals("1", ack.getString("result"));
		assertEquals(body.getString("id"), ack.getString("messageid"));

		a.disconnect();
		b.disconnect();
		try {
			xmpp("nosuchdevice");
			fail("unknown device logged in");
		} catch (XMPPException expected) {
		}
	}

	private String login(String name, String password, String serial) throws Exception {
		HttpURLConnection c = post("/_mi/login", "serialNo=" + serial + "&username=" + name + "&password=" + password, null);
		return JSON.parseObject(body(c)).getJSONObject("data").getString("device");
	}

	private XMPPConnection xmpp(String device) throws XMPPException {
		// as XMPPManager.Connection.config does
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.xmppPort(), "im.vendor.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		config.setReconnectionAllowed(false);
		config.setSASLAuthenticationEnabled(false);
		config.setCompressionEnabled(false);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(device, String.valueOf(System.currentTimeMillis()));
		return c;
	}

	private HttpURLConnection post(String path, String form, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

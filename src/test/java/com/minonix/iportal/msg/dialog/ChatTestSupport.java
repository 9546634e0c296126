package com.minonix.iportal.msg.dialog;

import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.service.xmpp.PersistentService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.PreferenceUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;

/** Chat tests: zhangsan logged in through the app with its XMPP connection up; lisi as a plain Smack client. */
public final class ChatTestSupport {
	private ChatTestSupport() {
	}

	public static PortalServer startLoggedIn() throws Exception {
		// The XMPPManager singleton outlives a test, so its earlier connection is closed before
		// logging in again.
		XMPPManager.getInstance().disconnect(); // the app's connection of an earlier test
		final PortalServer server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText("zhangsan");
		((EditText) a.findViewById(R.id.password_login)).setText("123456");
		((TextView) a.findViewById(R.id.btn_login)).performClick();
		// Login is done once the persisted login_user names the account.
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains("zhangsan"));
		// the service LoginActivity starts (XMPPManager.start)
		Robolectric.buildService(PersistentService.class).create().startCommand(0, 1);
		// Waits until the server sees the first registered device online.
		AppTestSupport.waitFor(() -> server.devices.size() > 0 && server.isOnline(server.devices.get(0).device));
		return server;
	}

	/** lisi's phone: logs in over HTTP and connects as XMPPManager does. */
	public static XMPPConnection lisi(PortalServer server) throws Exception {
		return lisi(server, true);
	}

	/** lisi's phone; without the presence at login, what was kept for lisi comes only on a presence the caller sends. */
	public static XMPPConnection lisi(PortalServer server, boolean sendPresence) throws Exception {
		// The HTTP login returns the device id, which is then used as the XMPP user name.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/_mi/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("serialNo=0222&username=lisi&password=654321".getBytes("UTF-8"));
		}
		String device;
		try (InputStream in = c.getInputStream()) {
			device = JSON.parseObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data").getString("device");
		}
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.xmppPort(), "im.vendor.example");
		// Logs in without SASL, using the device id returned above.
		config.setSASLAuthenticationEnabled(false);
		config.setSendPresence(sendPresence);
		XMPPConnection x = new XMPPConnection(config);
		x.connect();
		x.login(device, "x");
		return x;
	}

	/** A text message from one user to another, stored (and delivered) by the stand-in as if sent from a phone. */
	public static void say(PortalServer s, long from, String to, String text) {
		// Both sender and recipient own the message, so it is stored for each. The to id drops its
		// two-character prefix, e.g. "u:1002" → 1002; a non-numeric rest throws.
		JSONArray owners = new JSONArray();
		owners.add(from);
		owners.add(Long.parseLong(to.substring(2)));
		JSONObject m = new JSONObject();
		m.put("from", "u:" + from);
		m.put("fromName", s.user(from).getString("username"));
		m.put("to", to);
		m.put("toName", s.user(Long.parseLong(to.substring(2))).getString("username"));
		m.put("messageType", 1);
		m.put("contentType", 0);
		m.put("content", text);
		m.put("attributes", new JSONObject());
		s.store(m, owners);
	}
}

/*
 * Replaces the campus portal server (HTTP, the Urls.* endpoints) and the IM server (XMPP, Smack 3.2.1 with legacy
 * jabber:iq:auth) that the app talks to. It does their work on the data it keeps, seeded from seed.json beside it.
 * HTTP is served over plain sockets, not com.sun.net.httpserver: that one rewrites header names ("Ssocookie"),
 * while the app reads ssoCookie, userPwd, loginErrCode... case-sensitively.
 */
package com.minonix.iportal.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class PortalServer {
	public static final String DOMAIN = "im.vendor.example";
	static final String SERVICE = "@chat." + DOMAIN;
	static final String SALT = "iportal"; // the app's MdUtil.MD5_key: device = md5(serialNo + salt)
	static final String COOKIE = "MISSO";

	/** Seed data, kept and changed as the app works (users, client, apps...). */
	public final JSONObject data;
	public final List<Req> requests = new CopyOnWriteArrayList<>();
	public final List<Device> devices = new CopyOnWriteArrayList<>();
	public final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** Chat messages routed over XMPP (as delivered), commands received from clients, uploaded crash logs. */
	public final List<JSONObject> messages = new CopyOnWriteArrayList<>(), commands = new CopyOnWriteArrayList<>();
	public final List<String> crashLogs = new CopyOnWriteArrayList<>();
	final Map<String, Xmpp> online = new ConcurrentHashMap<>();
	final Map<String, Route> routes = new HashMap<>();
	final AtomicLong ids = new AtomicLong(100000);
	final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "portal-server");
		t.setDaemon(true);
		return t;
	});
	ServerSocket http, xmpp;
	String base;

	public interface Route {
		Object handle(Req r) throws Exception;
	}

	public static class Req {
		public String method, path;
		public final Map<String, String> headers = new HashMap<>(), params = new LinkedHashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();
		public Session session;

		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}
	}

	public static class Resp {
		int status = 200;
		String type;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Resp(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Resp h(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	public static class Device {
		public long id, userId, time;
		public String serialNo, device, deviceName, name, apnsKey, userPwd, mobileId;
	}

	public static class Session {
		public String token;
		public long userId;
		public Device device;
	}

	public PortalServer(File seed) throws IOException {
		data = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
		routes();
	}

	/** Starts on 127.0.0.1 with the seed stubs/server/seed.json (or -Diportal.seed); port 0 = a free port. */
	public static PortalServer start(int port) throws IOException {
		PortalServer s = new PortalServer(new File(System.getProperty("iportal.seed", "stubs/server/seed.json")));
		s.listen(port, 0);
		return s;
	}

	public void listen(int httpPort, int xmppPort) throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = new ServerSocket(httpPort, 50, lo);
		xmpp = new ServerSocket(xmppPort, 50, lo);
		base = "http://127.0.0.1:" + http.getLocalPort();
		accept(http, false);
		accept(xmpp, true);
	}

	public String baseUrl() {
		return base;
	}

	public int xmppPort() {
		return xmpp.getLocalPort();
	}

	public void stop() {
		try {
			http.close();
			xmpp.close();
		} catch (IOException e) {
		}
		for (Xmpp x : online.values()) x.close();
		pool.shutdownNow();
	}

	/** Requests that reached a path, oldest first. */
	public List<Req> requests(String path) {
		List<Req> l = new ArrayList<>();
		for (Req r : requests) if (r.path.equals(path)) l.add(r);
		return l;
	}

	public static void main(String[] a) throws Exception {
		PortalServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
		System.out.println("portal " + s.baseUrl() + " xmpp 127.0.0.1:" + s.xmppPort());
		Thread.currentThread().join();
	}

	void accept(final ServerSocket ss, final boolean im) {
		pool.execute(() -> {
			while (!ss.isClosed()) {
				try {
					final Socket so = ss.accept();
					if (ss.isClosed() || pool.isShutdown()) { // stopped: a connection the closing socket still took is refused
						so.close();
						return;
					}
					pool.execute(() -> {
						if (im) new Xmpp(so).run();
						else serve(so);
					});
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	// ---------------------------------------------------------------- HTTP

	void serve(Socket so) {
		// Each connection carries one request only: the reply always says Connection: close and
		// the socket is closed after it. HTTP/1.1 servers keep connections open by default.
		try (Socket s = so) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String[] line = readLine(in).split(" ");
			Req r = new Req();
			r.method = line[0];
			String target = line[1];
			for (String h; (h = readLine(in)).length() > 0; ) {
				int i = h.indexOf(':');
				r.headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(r.headers.get("expect")))
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			byte[] body = readBody(in, r.headers);
			int q = target.indexOf('?');
			r.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0) form(r, target.substring(q + 1));
			String type = r.headers.getOrDefault("content-type", "");
			if (type.startsWith("multipart/form-data")) multipart(r, body, type.substring(type.indexOf("boundary=") + 9).split(";")[0]);
			else form(r, new String(body, StandardCharsets.UTF_8));
			String token = cookie(r, COOKIE);
			r.session = token == null ? null : sessions.get(token);
			requests.add(r);
			Route route = routes.get(r.path);
			Object o;
			try {
				o = route != null ? route.handle(r) : r.path.startsWith("/_client/download/") ? download(r) : null;
			} catch (Exception e) {
				o = fail("服务器错误: " + e);
			}
			Resp resp = o == null ? new Resp(404, "text/plain", "not found")
					: o instanceof Resp ? (Resp) o : new Resp(200, "application/json;charset=UTF-8", JSON.toJSONString(o));
			// Any status other than 200 and 302 goes out with the reason phrase Error, where HTTP
			// servers send the standard phrase, such as Not Found for 404 or Unauthorized for 401.
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + resp.status + (resp.status == 200 ? " OK" : resp.status == 302 ? " Found" : " Error") + "\r\n");
			sb.append("Content-Type: ").append(resp.type).append("\r\nContent-Length: ").append(resp.body.length)
					.append("\r\nConnection: close\r\n");
			for (Map.Entry<String, String> h : resp.headers.entrySet())
				sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(resp.body);
			out.flush();
		} catch (Exception e) {
			// client went away
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) throw new EOFException();
			if (c != '\r') b.write(c);
		}
		return b.toString("UTF-8");
	}

	static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
				b.write(in.readNBytes(n));
			while (readLine(in).length() > 0) ;
		} else if (headers.containsKey("content-length")) {
			b.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
		}
		return b.toByteArray();
	}

	static void form(Req r, String s) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			r.params.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static void multipart(Req r, byte[] body, String boundary) {
		byte[] sep = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, sep, 0);
		while (at >= 0) {
			int start = at + sep.length + 2, next = indexOf(body, sep, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attr(head, "name"), file = attr(head, "filename");
			if (file != null) {
				r.files.put(name, value);
				r.params.put(name, file);
			} else r.params.put(name, new String(value, StandardCharsets.UTF_8));
			at = next;
		}
	}

	static String attr(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0) i = head.indexOf(";" + name + "=\"");
		if (i < 0) return null;
		int s = i + name.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	static String cookie(Req r, String name) {
		for (String c : r.headers.getOrDefault("cookie", "").split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(name)) return kv[1];
		}
		return null;
	}

	static JSONObject ok(Object data) {
		JSONObject o = new JSONObject();
		o.put("result", "1");
		o.put("data", data);
		return o;
	}

	static JSONObject fail(String reason) {
		JSONObject o = new JSONObject();
		o.put("result", "0");
		o.put("reason", reason);
		return o;
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static Resp page(String title, String body) {
		return new Resp(200, "text/html;charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
				+ esc(title) + "</title></head><body>" + body + "</body></html>");
	}

	// ---------------------------------------------------------------- data

	JSONObject client() {
		return data.getJSONObject("client");
	}

	public JSONObject user(String loginName) {
		for (Object o : data.getJSONArray("users"))
			if (((JSONObject) o).getString("loginName").equals(loginName)) return (JSONObject) o;
		return null;
	}

	public JSONObject user(long userId) {
		for (Object o : data.getJSONArray("users"))
			if (((JSONObject) o).getLongValue("userId") == userId) return (JSONObject) o;
		return null;
	}

	public Device device(String device) {
		for (Device d : devices) if (d.device.equals(device)) return d;
		return null;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The user as the app reads it (SeuMobileUtil.parseUser), with the device the session is bound to. */
	static JSONObject userJson(JSONObject u, Device d) {
		return obj("userId", u.getLongValue("userId"), "username", u.getString("username"), "loginName",
				u.getString("loginName"), "uxid", u.containsKey("uxid") ? u.getString("uxid") : "", "hasPhoto",
				u.getBooleanValue("hasPhoto") ? "1" : "0", "sex", u.getString("sex"), "device", d == null ? "" : d.device,
				"identity", u.getIntValue("identity"));
	}

	Session newSession(JSONObject u, Device d) {
		Session s = new Session();
		s.token = UUID.randomUUID().toString().replace("-", "");
		s.userId = u.getLongValue("userId");
		s.device = d;
		sessions.put(s.token, s);
		return s;
	}

	static JSONArray ssoCookie(Session s) {
		JSONArray a = new JSONArray();
		a.add(obj("cookieName", COOKIE, "cookieValue", s.token, "cookieDomain", "", "cookiePath", "/"));
		return a;
	}

	/** The login error code for these credentials, or null when they are good. */
	static String check(JSONObject u, String password) {
		if (u == null || !u.getString("password").equals(password)) return "20001";
		String state = u.getString("state");
		if ("disabled".equals(state)) return "20005";
		if ("stopped".equals(state)) return "20004";
		if ("locked".equals(state)) return "20010";
		return u.getBooleanValue("firstLogin") ? "20003" : null;
	}

	/** Binds the phone (serialNo) to the user; with client.multiDevice "0" the user's other phones are forced off. */
	Device bind(JSONObject u, Req r) {
		String serial = r.p("serialNo");
		Device d = null;
		for (Device x : devices) if (x.serialNo.equals(serial)) d = x;
		if (d == null) {
			d = new Device();
			d.id = ids.incrementAndGet();
			d.serialNo = serial;
			d.device = md5(serial + SALT);
			devices.add(d);
		}
		d.userId = u.getLongValue("userId");
		d.deviceName = r.p("deviceName");
		d.name = r.p("name");
		d.apnsKey = r.p("apnsKey");
		d.userPwd = UUID.randomUUID().toString().replace("-", "");
		d.time = System.currentTimeMillis();
		if ("0".equals(client().getString("multiDevice")))
			for (Device x : devices) if (x != d && x.userId == d.userId) forceOffline(x, d.deviceName);
		return d;
	}

	/** Sends forceOffLine to the phone and unbinds it. */
	public void forceOffline(Device d, String fromDeviceName) {
		sendCommand(d.device, "forceOffLine", obj("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
				"fromDeviceName", fromDeviceName));
		unbind(d);
	}

	void unbind(Device d) {
		devices.remove(d);
		sessions.values().removeIf(s -> s.device == d);
	}

	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (c != 0) return c > 0;
		}
		return false;
	}

	/** The version the server offers over the client's, or null. */
	JSONObject version(String clientVersion) {
		String v = client().getString("version");
		if (v == null || !newer(v, clientVersion)) return null;
		return obj("downloadUrl", base + "/_client/download/iportal-" + v + ".apk", "newVersion", v, "versionContent",
				client().getString("versionContent"), "forceUpdate", client().getIntValue("forceUpdate"));
	}

	// ---------------------------------------------------------------- routes (paths as util/Urls builds them)

	void routes() {
		routes.put("/_client/initConfig", r -> {
			JSONObject config = obj("defaultSiteUrl", base + "/_pub/defaultSite", "host", base, "im_host", base,
					"im_server", "127.0.0.1:" + xmppPort(), "mi_host", base, "redirectUrl", base + "/_ids/login", "mi_sll", "",
					"appUrl", base, "ucp_host", base, "publishServerUrl", base);
			for (Map.Entry<String, Object> e : client().entrySet())
				if (!Arrays.asList("version", "versionContent", "forceUpdate", "multiDevice", "popupBox").contains(e.getKey()))
					config.put(e.getKey(), e.getValue());
			JSONObject d = obj("config", config);
			JSONObject v = version(r.p("version")), pop = client().getJSONObject("popupBox");
			if (v != null) d.put("version", v);
			if (pop != null) {
				JSONObject p = (JSONObject) pop.clone();
				p.remove("content");
				p.put("url", base + "/_client/popup?id=" + pop.getString("id"));
				d.put("popupBox", p);
			}
			return ok(d);
		});
		routes.put("/_client/checkUpdate", r -> {
			JSONObject v = version(r.p("version"));
			return ok(obj("version", v == null ? "" : v));
		});
		routes.put("/_client/popup", r -> {
			JSONObject pop = client().getJSONObject("popupBox");
			if (pop == null || !pop.getString("id").equals(r.p("id"))) return null;
			return page(pop.getString("title"), "<h3>" + esc(pop.getString("title")) + "</h3><p>" + esc(pop.getString("content")) + "</p>");
		});
		routes.put("/_client/saveErrorLog", r -> {
			if (r.p("remark").trim().isEmpty()) return fail("日志内容为空");
			crashLogs.add(r.p("remark"));
			return ok(crashLogs.size());
		});
		routes.put("/_app/visitStatistic", r -> ok(requests(r.path).size()));
		routes.put("/_app/queryCategories", r -> {
			JSONArray a = new JSONArray();
			for (Object o : data.getJSONArray("categories")) {
				JSONObject c = (JSONObject) ((JSONObject) o).clone();
				if (c.getString("icon").startsWith("/")) c.put("icon", base + c.getString("icon"));
				if (c.getString("type").equals(r.p("categoryType")) || r.p("categoryType").isEmpty()) a.add(c);
			}
			return ok(a);
		});
		routes.put("/_app/queryNewApps", r -> {
			if (r.session == null) return fail("未登录");
			long from = r.params.containsKey("fromTime") ? Long.parseLong(r.p("fromTime")) : 0, last = from;
			JSONArray apps = new JSONArray();
			for (Object o : data.getJSONArray("apps")) {
				JSONObject app = (JSONObject) o;
				long t = app.getLongValue("pubTime");
				if (t > from) apps.add(obj("appId", app.getString("appId"), "appName", app.getString("appName")));
				last = Math.max(last, t);
			}
			return ok(obj("lastPubTime", last, "apps", apps));
		});
		routes.put("/_app/validCode", r -> {
			if (r.session == null) return fail("未登录");
			JSONObject app = null, u = user(r.session.userId);
			for (Object o : data.getJSONArray("apps")) if (((JSONObject) o).getString("appId").equals(r.p("id"))) app = (JSONObject) o;
			if (app == null) return ok("0"); // app withdrawn: the client uninstalls it
			// signatures a third-party app checks with the app's secret (seed "secret", else its id)
			String uid = String.valueOf(r.session.userId), uxid = u.containsKey("uxid") ? u.getString("uxid") : uid,
					ts = String.valueOf(System.currentTimeMillis() / 1000), nonce = UUID.randomUUID().toString().substring(0, 8),
					secret = app.containsKey("secret") ? app.getString("secret") : app.getString("appId");
			return ok(obj("iportal.timestamp", ts, "iportal.nonce", nonce, "iportal.signature", md5(uid + ts + nonce + secret),
					"iportal.signature2", md5(uxid + ts + nonce + secret), "iportal.ip", r.p("ip"), "iportal.signature3",
					md5(uxid + uid + r.p("group") + r.p("device") + ts + nonce + r.p("ip") + secret), "iportal.device",
					r.p("device"), "iportal.group", r.p("group")));
		});
		routes.put("/_pub/defaultSite", r -> {
			JSONObject site = data.getJSONArray("sites").getJSONObject(0);
			return ok(obj("id", site.getString("id"), "name", site.getString("name")));
		});
		routes.put("/_mi/login", r -> login(r, "POST".equals(r.method) && r.p("page").isEmpty() ? "api" : "oauth"));
		routes.put("/_mi/webLogin", r -> login(r, "web"));
		// the IDS login page (URL_IDS_LOGIN): a signed-in browser goes on to ?service=, others get the login form
		routes.put("/_ids/login", r -> r.session == null || "POST".equals(r.method) ? login(r, "ids")
				: new Resp(302, "text/plain", "").h("Location", r.p("service").isEmpty() ? base : r.p("service")));
		routes.put("/_mi/serialLogin", r -> {
			JSONObject u = user(r.p("username"));
			Device d = null;
			for (Device x : devices) if (x.serialNo.equals(r.p("serialNo"))) d = x;
			if (u != null && "disabled".equals(u.getString("state")))
				return new Resp(401, "text/plain", "disabled").h("loginErrCode", "20002");
			if (u == null || d == null || d.userId != u.getLongValue("userId") || !d.userPwd.equals(r.p("password")))
				return new Resp(401, "text/plain", "bad serial").h("loginErrCode", "20001");
			Session s = newSession(u, d);
			return new Resp(200, "application/json;charset=UTF-8", JSON.toJSONString(ok(userJson(u, d))))
					.h("ssoCookie", ssoCookie(s).toJSONString()).h("Set-Cookie", COOKIE + "=" + s.token + "; Path=/");
		});
		routes.put("/_mi/loginedUser", r -> r.session == null ? fail("未登录")
				: ok(userJson(user(r.session.userId), r.session.device)));
		routes.put("/_mi/vitiateDevice", r -> {
			Device d = device(r.p("serialNo"));
			if (d == null) return fail("设备未绑定");
			unbind(d);
			Xmpp x = online.remove(d.device);
			if (x != null) x.close();
			return ok(null);
		});
		routes.put("/_mi/saveMobile", r -> {
			if (r.session == null || r.session.device == null) return fail("未登录");
			r.session.device.mobileId = r.p("mobileId");
			return ok(null);
		});
		routes.put("/_mi/firstLogin", r -> {
			Session s = r.session != null ? r.session : sessions.get(r.p("ticket"));
			if (s == null) return page("完善信息", "<p>登录已失效</p>");
			JSONObject u = user(s.userId);
			if ("POST".equals(r.method) && !r.p("phone").trim().isEmpty()) {
				u.put("phone", r.p("phone").trim());
				u.put("email", r.p("email").trim());
				u.put("firstLogin", false);
				return closePage("完善信息", "success");
			}
			return page("完善信息", "<form method=\"post\" action=\"/_mi/firstLogin\"><input type=\"hidden\" name=\"ticket\" value=\""
					+ s.token + "\"><p>" + esc(u.getString("username")) + "，首次登录请完善信息</p>"
					+ ("POST".equals(r.method) ? "<p class=\"error\">请填写手机号</p>" : "")
					+ "<input name=\"phone\" placeholder=\"手机号\"><input name=\"email\" placeholder=\"邮箱\">"
					+ "<input type=\"submit\" value=\"提交\"></form>");
		});
		routes.put("/_im/getConfig", r -> {
			if (r.session == null) return fail("未登录");
			JSONObject u = user(r.session.userId);
			return ok(obj("isOnlyReceiveFriendMsg", u.containsKey("isOnlyReceiveFriendMsg") ? u.getString("isOnlyReceiveFriendMsg") : "0",
					"isReceivePushMsg", u.containsKey("isReceivePushMsg") ? u.getString("isReceivePushMsg") : "1",
					"isVoiceAlert", u.containsKey("isVoiceAlert") ? u.getString("isVoiceAlert") : "1"));
		});
		routes.put("/_im/getEmailWarn", r -> {
			if (r.session == null) return fail("未登录");
			JSONObject u = user(r.session.userId);
			return ok(obj("emailWarn", u.containsKey("emailWarn") ? u.getString("emailWarn") : "0",
					"voiceWarn", u.containsKey("isVoiceAlert") ? u.getString("isVoiceAlert") : "1"));
		});
		routes.put("/_im/group/getConfig", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray a = new JSONArray();
			JSONArray groups = data.getJSONArray("groups");
			for (Object o : groups == null ? new JSONArray() : groups) {
				JSONObject g = (JSONObject) o;
				for (Object m : g.getJSONArray("members")) if (((Number) m).longValue() == r.session.userId) a.add(obj("groupId", g.getString("id"), "config",
						obj("isEnableGroupNotice", g.containsKey("notice") ? g.getString("notice") : "1")));
			}
			return ok(a);
		});
		StartRoutes.add(this);
		NewsRoutes.add(this);
		GroupRoutes.add(this);
		ContactRoutes.add(this);
		AppRoutes.add(this);
		ChatRoutes.add(this);
		WifiRoutes.add(this);
		MyRoutes.add(this);
	}

	/** Password login: "api" (LoginService.doLogin: answer in headers), "oauth" and "web" (pages for OauthLoginActivity). */
	Object login(Req r, String mode) {
		if (!"POST".equals(r.method)) return loginForm(r, mode, null);
		JSONObject u = user(r.p("username"));
		String code = check(u, r.p("password"));
		if (code != null) {
			if (!"api".equals(mode)) return loginForm(r, mode, "20001".equals(code) ? "用户名或密码错误" : "账号不可用(" + code + ")");
			Resp resp = new Resp(401, "text/plain", "login failed").h("loginErrCode", code);
			if ("20010".equals(code))
				resp.h("loginErrorText", URLEncoder.encode("登录账号已锁定，请3分钟后再试一次", StandardCharsets.UTF_8));
			if ("20003".equals(code)) {
				Session s = newSession(u, null);
				resp.h("ssoCookie", ssoCookie(s).toJSONString()).h("actionUrl", base + "/_mi/firstLogin?ticket=" + s.token);
			}
			return resp;
		}
		Device d = bind(u, r);
		Session s = newSession(u, d);
		String cookies = ssoCookie(s).toJSONString();
		Resp resp;
		if ("api".equals(mode)) resp = new Resp(200, "application/json;charset=UTF-8", JSON.toJSONString(ok(userJson(u, d))))
				.h("ssoCookie", cookies).h("userPwd", d.userPwd);
		else if ("oauth".equals(mode)) resp = page("登录成功", "<script>myLoginJsCall.closeWindow(\"1\", "
				+ JSON.toJSONString(URLEncoder.encode(cookies, StandardCharsets.UTF_8)) + ");</script>");
		else if ("ids".equals(mode)) resp = new Resp(302, "text/plain", "").h("Location", r.p("service").isEmpty() ? base : r.p("service"));
		else resp = closePage("登录成功", obj("result", 1, "ssoCookie", ssoCookie(s), "user", obj("data", userJson(u, d)),
				"userPwd", d.userPwd).toJSONString());
		return resp.h("Set-Cookie", COOKIE + "=" + s.token + "; Path=/");
	}

	Resp loginForm(Req r, String mode, String error) {
		StringBuilder f = new StringBuilder("<form method=\"post\" action=\"" + r.path + "\">");
		f.append("<input type=\"hidden\" name=\"page\" value=\"").append(mode).append("\">");
		for (String k : new String[] {"serialNo", "os", "deviceName", "name", "apnsKey", "service"})
			f.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.p(k))).append("\">");
		if (error != null) f.append("<p class=\"error\">").append(esc(error)).append("</p>");
		f.append("<input name=\"username\" placeholder=\"学号/工号\"><input type=\"password\" name=\"password\" placeholder=\"密码\">")
				.append("<input type=\"submit\" value=\"登录\"></form>");
		return page("统一身份认证", f.toString());
	}

	/** A page that closes its SeuWebView through the app's JS bridge: WindowService.closeWindow(result). */
	static Resp closePage(String title, String result) {
		String cmd = obj("service", "WindowService", "action", "closeWindow", "callback", "", "params",
				obj("result", result)).toJSONString();
		return page(title, "<script>_suAndroidCall.exec(" + JSON.toJSONString(cmd) + ");</script>");
	}

	Object download(Req r) throws IOException {
		String v = client().getString("version");
		if (!r.path.equals("/_client/download/iportal-" + v + ".apk")) return null;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("assets/version.txt"));
			z.write((v + "\n" + client().getString("versionContent")).getBytes(StandardCharsets.UTF_8));
		}
		return new Resp(200, "application/vnd.android.package-archive", b.toByteArray());
	}

	// ---------------------------------------------------------------- XMPP

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/** The node the app puts before @chat.<domain>: key=URLEncode(value) joined with '#'. */
	static String node(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : "#").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		return sb.toString();
	}

	/** Sends a command (xmpptype 2) from the system box b:0 to a phone; false when it is not online. */
	public boolean sendCommand(String device, String command, JSONObject params) {
		Xmpp x = online.get(device);
		if (x == null) return false;
		x.send("<message id=\"" + UUID.randomUUID() + "\" to=\"" + esc(x.jid) + "\" from=\""
				+ esc(node("from", "b:0", "fromname", "系统", "xmpptype", "2")) + SERVICE + "\"><body>"
				+ esc(obj("command", command, "params", params).toJSONString()) + "</body></message>");
		return true;
	}

	public boolean isOnline(String device) {
		Xmpp x = online.get(device);
		return x != null && x.available;
	}

	/** Stores a message for its owners (the users who see it) and passes it to each receiver's phones, or keeps it for them. */
	public long store(JSONObject m, JSONArray owners) {
		long mid = ids.incrementAndGet();
		m.put("id", String.valueOf(mid));
		m.put("timeStamp", String.valueOf(System.currentTimeMillis()));
		m.put("_owners", owners);
		m.put("_read", new JSONArray());
		m.put("_deleted", new JSONArray());
		m.put("_pending", new JSONArray());
		messages.add(m);
		for (Object o : owners) {
			long u = ((Number) o).longValue();
			if (!("u:" + u).equals(m.getString("from")) && !deliver(m, u)) m.getJSONArray("_pending").add(u);
		}
		return mid;
	}

	/** Sends a stored message to the user's online phones as the app receives it (xmpptype 0); false when none is online. */
	boolean deliver(JSONObject m, long u) {
		JSONObject out = wire(m, u);
		String from = m.getString("from");
		boolean sent = false;
		for (Xmpp x : online.values())
			if (x.userId == u && x.available) {
				x.send("<message id=\"" + UUID.randomUUID() + "\" to=\"" + esc(x.jid) + "\" from=\""
						+ esc(node("from", from, "fromname", String.valueOf(m.getString("fromName")), "xmpptype", "0")) + SERVICE + "\"><body>"
						+ esc(out.toJSONString()) + "</body></message>");
				sent = true;
			}
		return sent;
	}

	/** The message as user u sees it: without the server's keys, im_mute set when u muted the thread. */
	JSONObject wire(JSONObject m, long u) {
		JSONObject o = new JSONObject(true);
		for (Map.Entry<String, Object> e : m.entrySet()) if (!e.getKey().startsWith("_")) o.put(e.getKey(), e.getValue());
		JSONObject a = (JSONObject) m.getJSONObject("attributes").clone();
		JSONObject mutes = data.getJSONObject("imMutes");
		JSONArray mine = mutes == null ? null : mutes.getJSONArray(String.valueOf(u));
		if (mine != null && mine.contains(thread(m, u))) a.put("im_mute", "1");
		o.put("attributes", a);
		return o;
	}

	/** The conversation a message belongs to for user u: the group, or the other party. */
	static String thread(JSONObject m, long u) {
		String to = m.getString("to");
		return to.startsWith("b:") || m.getString("from").equals("u:" + u) ? to : m.getString("from");
	}

	JSONObject group(String id) {
		JSONArray groups = data.getJSONArray("groups");
		for (Object o : groups == null ? new JSONArray() : groups) if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
		return null;
	}

	JSONObject message(String id) {
		for (JSONObject m : messages) if (m.getString("id").equals(id)) return m;
		return null;
	}

	/** Whether user u has put user other on the blacklist (moved that friend to the group -10). */
	boolean blacklisted(long u, long other) {
		JSONObject f = ContactRoutes.friend(this, u, other);
		return f != null && f.getLongValue("groupId") == -10;
	}

	/** The numeric id of "u:1001" (or "1001"). */
	static long id(String address) {
		return address == null ? 0 : Long.parseLong(address.substring(address.indexOf(':') + 1));
	}

	static class El {
		String name, ns;
		final Map<String, String> a = new HashMap<>();
		final List<El> kids = new ArrayList<>();
		final StringBuilder text = new StringBuilder();

		El child(String n) {
			for (El k : kids) if (k.name.equals(n)) return k;
			return null;
		}

		String text(String n) {
			El k = child(n);
			return k == null ? null : k.text.toString();
		}
	}

	class Xmpp {
		final Socket so;
		Writer w;
		String domain = DOMAIN, device, jid;
		long userId;
		volatile boolean available;

		Xmpp(Socket so) {
			this.so = so;
		}

		void run() {
			try {
				w = new OutputStreamWriter(so.getOutputStream(), StandardCharsets.UTF_8);
				XMLInputFactory f = XMLInputFactory.newInstance();
				f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				XMLStreamReader x = f.createXMLStreamReader(so.getInputStream(), "UTF-8");
				while (x.hasNext()) {
					int e = x.next();
					if (e == XMLStreamConstants.START_ELEMENT && x.getLocalName().equals("stream")) {
						String to = x.getAttributeValue(null, "to");
						if (to != null) domain = to;
						// Only the legacy iq-auth feature is advertised, with no SASL mechanisms
						// and no STARTTLS, so a client that supports both goes down the
						// jabber:iq:auth path.
						send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
								+ "xmlns:stream='http://etherx.jabber.org/streams' id='" + UUID.randomUUID().toString().substring(0, 8)
								+ "' from='" + esc(domain) + "' version='1.0'><stream:features>"
								+ "<auth xmlns='http://jabber.org/features/iq-auth'/></stream:features>");
					} else if (e == XMLStreamConstants.START_ELEMENT) {
						handle(read(x));
					} else if (e == XMLStreamConstants.END_ELEMENT) {
						break;
					}
				}
				send("</stream:stream>");
			} catch (Exception e) {
				// connection dropped
			} finally {
				close();
			}
		}

		El read(XMLStreamReader x) throws Exception {
			El el = new El();
			el.name = x.getLocalName();
			el.ns = x.getNamespaceURI();
			for (int i = 0; i < x.getAttributeCount(); i++) el.a.put(x.getAttributeLocalName(i), x.getAttributeValue(i));
			while (true) {
				int e = x.next();
				if (e == XMLStreamConstants.START_ELEMENT) el.kids.add(read(x));
				else if (e == XMLStreamConstants.CHARACTERS || e == XMLStreamConstants.CDATA) el.text.append(x.getText());
				else if (e == XMLStreamConstants.END_ELEMENT) return el;
			}
		}

		synchronized void send(String xml) {
			try {
				w.write(xml);
				w.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			available = false;
			if (device != null) online.remove(device, this);
			try {
				so.close();
			} catch (IOException e) {
			}
		}

		void handle(El e) {
			String id = e.a.getOrDefault("id", ""), type = e.a.get("type");
			if (e.name.equals("iq")) {
				El q = e.kids.isEmpty() ? null : e.kids.get(0);
				String ns = q == null ? "" : q.ns, iq = "<iq id=\"" + esc(id) + "\" type=\"";
				if (ns.equals("jabber:iq:auth") && "get".equals(type)) {
					// The auth fields are always offered as password, digest and resource,
					// whatever username was asked about, including one with no bound device.
					send(iq + "result\"><query xmlns=\"jabber:iq:auth\"><username>" + esc(q.text("username"))
							+ "</username><password/><digest/><resource/></query></iq>");
				} else if (ns.equals("jabber:iq:auth") && "set".equals(type)) {
					// The login is accepted on the username alone, which must be a bound device
					// id. Any password or digest in the query is ignored, unlike XEP-0078, under
					// which the server verifies one before authorizing.
					Device d = device(String.valueOf(q.text("username")));
					if (d == null) {
						send(iq + "error\"><error code=\"401\" type=\"auth\"><not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
						return;
					}
					device = d.device;
					userId = d.userId;
					jid = device + "@" + domain + "/" + (q.text("resource") == null ? "Smack" : q.text("resource"));
					// A second login for the same device closes the earlier connection even when
					// its resource differs, whereas XMPP lets one account hold several resources
					// at once.
					Xmpp old = online.put(device, this);
					if (old != null && old != this) old.close();
					send(iq + "result\" to=\"" + esc(jid) + "\"/>");
				} else if (jid != null && ns.equals("jabber:iq:roster") && "get".equals(type)) {
					// The roster is always empty here, where an XMPP server returns the account's
					// stored contacts.
					send(iq + "result\"><query xmlns=\"jabber:iq:roster\"/></iq>");
				} else if ("get".equals(type) || "set".equals(type)) {
					send(iq + "error\"><error code=\"" + (jid == null ? "401\" type=\"auth\"><not-authorized" : "501\" type=\"cancel\"><feature-not-implemented")
							+ " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
				}
			} else if (e.name.equals("presence") && jid != null) {
				available = !"unavailable".equals(type);
				// a phone that says it is unavailable is leaving: its connection ends here, so Smack's disconnect() can close
				if (!available) close();
				// offline delivery: what came while none of the user's phones was online
				if (available) for (JSONObject m : messages)
					if (m.getJSONArray("_pending").remove((Object) userId)) deliver(m, userId);
			} else if (e.name.equals("message") && jid != null && e.a.getOrDefault("to", "").endsWith(SERVICE)) {
				// Only messages sent after auth to an address ending in the chat service get this
				// far. Any other message is dropped without a reply, where an XMPP server would
				// route it or return an error stanza.
				Map<String, String> pm = new HashMap<>();
				String to = e.a.get("to");
				for (String kv : to.substring(0, to.indexOf('@')).split("#")) {
					int i = kv.indexOf('=');
					if (i > 0) pm.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
				String body = e.text("body"), xt = pm.getOrDefault("xmpptype", "0");
				try {
					if (xt.equals("0")) chat(id, JSON.parseObject(body));
					else if (xt.equals("2")) {
						JSONObject c = JSON.parseObject(body);
						c.put("fromUserId", userId);
						commands.add(c);
						ack(id, command(c.getString("command"), c.getJSONObject("params")));
					}
				} catch (RuntimeException ex) {
					ack(id, obj("result", "0", "code", 30001, "reason", "消息格式错误"));
				}
			}
		}

		/** Stores a chat message to a user (u:x) or a group (b:x), passes it to the receivers' phones (or keeps it for them) and acks the sender. */
		void chat(String id, JSONObject m) {
			JSONObject me = user(userId), target = null, group = null;
			String to = String.valueOf(m.getString("to"));
			if (to.startsWith("u:")) target = user(Long.parseLong(to.substring(2)));
			if (to.startsWith("b:")) group = group(to.substring(2));
			JSONArray owners = new JSONArray();
			if (target != null) owners.addAll(Arrays.asList(userId, target.getLongValue("userId")));
			else if (group != null) for (Object o : group.getJSONArray("members")) owners.add(((Number) o).longValue());
			if (!owners.contains(userId)) {
				ack(id, obj("result", "0", "code", 20001, "reason", target == null ? "目标用户不存在" : "不是群组成员"));
				return;
			}
			if (target != null && blacklisted(target.getLongValue("userId"), userId)) {
				ack(id, obj("result", "0", "code", 20005, "reason", "对方拒收你的消息"));
				return;
			}
			JSONObject attrs = m.getJSONObject("attributes") == null ? new JSONObject() : m.getJSONObject("attributes");
			if (group != null) {
				attrs.put("sys_groupMsg_speakerId", "u:" + userId);
				attrs.put("sys_groupMsg_speakerName", me.getString("username"));
			}
			m.put("attributes", attrs);
			m.put("from", "u:" + userId);
			m.put("fromName", me.getString("username"));
			m.put("toName", target != null ? target.getString("username") : group.getString("name"));
			long mid = store(m, owners);
			ack(id, obj("result", "1", "timeStamp", m.getString("timeStamp"), "messageid", String.valueOf(mid)));
		}

		/** The commands a phone sends (xmpptype 2); the answer is the ack body. */
		JSONObject command(String name, JSONObject p) {
			JSONObject me = user(userId), target = p == null ? null : user(id(p.getString("targetUserId")));
			JSONObject m = p == null ? null : message(p.getString("messageId"));
			if ("setMessageRead".equals(name) && m != null) {
				m.getJSONArray("_read").add(userId);
				return obj("result", "1");
			}
			boolean friend = Arrays.asList("addFriend", "acceptAddFriend", "rejectAddFriend").contains(name);
			if (!friend || target == null)
				return obj("result", "0", "code", friend ? 20001 : 30001, "reason", friend ? "目标用户不存在" : "不支持的命令: " + name);
			long tid = target.getLongValue("userId");
			if ("addFriend".equals(name)) {
				for (JSONObject x : messages)
					if (("u:" + tid).equals(x.getString("to")) && "apply".equals(x.getJSONObject("attributes").getString("im_friendVerify_command"))
							&& ("u:" + userId).equals(x.getJSONObject("attributes").getString("im_friendVerify_fromUserId"))
							&& "0".equals(x.getJSONObject("attributes").getString("sys_myProp_friendVerify_status")))
						return obj("result", "0", "code", 20002, "reason", "已发送过好友请求");
				friendVerify(tid, me.getString("username") + "请求添加你为好友", "apply", p.getString("myReason"), p);
				return obj("result", "1");
			}
			if (m == null || !("u:" + userId).equals(m.getString("to"))) return obj("result", "0", "code", 20001, "reason", "好友请求不存在");
			boolean accept = "acceptAddFriend".equals(name);
			m.getJSONObject("attributes").put("sys_myProp_friendVerify_status", accept ? "1" : "2");
			friendVerify(tid, me.getString("username") + (accept ? "已通过你的好友请求" : "拒绝了你的好友请求"), accept ? "agree" : "disagree",
					p.getString("myReason"), p);
			if (!accept) return obj("result", "1");
			JSONObject a = m.getJSONObject("attributes"), f = ContactRoutes.befriend(PortalServer.this, userId, tid, p.getString("categoryId"), p.getString("noteName"));
			ContactRoutes.befriend(PortalServer.this, tid, userId, a.getString("im_friendVerify_categoryId"), a.getString("im_friendVerify_noteName"));
			return ContactRoutes.changed(PortalServer.this, obj("result", "1", "params", ContactRoutes.friendJson(PortalServer.this, f)));
		}

		/** A "新朋友" (b:1) system message to the user about a friend request from this phone's user. */
		void friendVerify(long to, String text, String cmd, String reason, JSONObject p) {
			JSONObject me = user(userId), to1 = user(to);
			JSONObject m = obj("from", "b:1", "fromName", "新朋友", "to", "u:" + to, "toName", to1.getString("username"), "messageType", 0,
					"contentType", 0, "content", text, "attributes", obj("im_sys_subType", "im_friendVerify", "im_friendVerify_command", cmd,
							"im_friendVerify_fromUserId", "u:" + userId, "im_friendVerify_fromUserName", me.getString("username"),
							"im_friendVerify_myReason", reason == null ? "" : reason, "im_friendVerify_noteName", String.valueOf(p.getString("noteName")),
							"im_friendVerify_categoryId", String.valueOf(p.getString("categoryId")), "sys_myProp_friendVerify_status", "0"));
			JSONArray owners = new JSONArray();
			owners.add(to);
			store(m, owners);
		}

		void ack(String id, JSONObject body) {
			send("<message id=\"" + esc(id) + "\" to=\"" + esc(jid) + "\" from=\""
					+ esc(node("from", "u:" + userId, "xmpptype", "3")) + SERVICE + "\"><body>" + esc(body.toJSONString())
					+ "</body></message>");
		}
	}
}

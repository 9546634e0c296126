package com.minonix.iportal.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.UUID;

/** Campus network authentication portal (Wi-Fi): signature from the portal, state/login/logout, sessions, bills, recharges. */
final class WifiRoutes {
	static final String SECRET = "nju-wlan"; // shared by the portal and the network's authentication portal

	static void add(final PortalServer s) {
		s.routes.put("/_app/wifiSignature", r -> {
			if (r.session == null) return PortalServer.fail("未登录");
			String uid = String.valueOf(r.session.userId), ts = String.valueOf(System.currentTimeMillis() / 1000),
					nonce = UUID.randomUUID().toString().substring(0, 8);
			return PortalServer.ok(PortalServer.obj("iportal.uid", uid, "iportal.timestamp", ts, "iportal.nonce", nonce,
					"iportal.signature3", PortalServer.md5(r.p("uxid") + uid + r.p("group") + r.p("device") + ts + nonce + r.p("ip") + SECRET)));
		});
		s.routes.put("/_wifi/state", r -> {
			JSONObject a = signed(s, r);
			if (a == null) return reply(-1, "认证签名无效");
			if (!a.getBooleanValue("online")) return reply(2, "用户未登录");
			long used = 0;
			for (Object o : a.getJSONArray("sessions")) used += ((JSONObject) o).getLongValue("acctsessiontime");
			JSONObject o = reply(0, "获取在线信息成功");
			o.put("userinfo", PortalServer.obj("username", a.getString("loginName"), "fullname", a.getString("fullname"),
					"service_name", a.getString("service_name"), "area_name", a.getString("area_name"), "acctstarttime",
					a.getLongValue("acctstarttime"), "balance", a.getIntValue("balance"), "useripv4", a.getIntValue("useripv4"),
					"useripv6", "", "mac", a.getString("mac"), "ipv4_units", "S", "ipv6_units", "S", "total_ipv4_volume",
					used + System.currentTimeMillis() / 1000 - a.getLongValue("acctstarttime"), "total_ipv6_volume", 0));
			return o;
		});
		s.routes.put("/_wifi/login", r -> {
			JSONObject a = signed(s, r);
			if (a == null) return reply(-1, "认证签名无效");
			if (a.getBooleanValue("online")) return reply(6, "用户已在线");
			if (a.getIntValue("balance") <= 0) return reply(3, "余额不足,请充值");
			a.put("online", true);
			a.put("acctstarttime", System.currentTimeMillis() / 1000);
			return reply(1, "登录成功");
		});
		s.routes.put("/_wifi/logout", r -> {
			JSONObject a = signed(s, r);
			if (a == null) return reply(-1, "认证签名无效");
			if (!a.getBooleanValue("online")) return reply(2, "用户未登录");
			a.put("online", false);
			long start = a.getLongValue("acctstarttime");
			a.getJSONArray("sessions").add(0, PortalServer.obj("area_name", a.getString("area_name"), "acctstarttime", start,
					"acctsessiontime", System.currentTimeMillis() / 1000 - start));
			return reply(101, "下线成功");
		});
		s.routes.put("/_wifi/account", r -> list(s, r, "sessions"));
		s.routes.put("/_wifi/bill", r -> list(s, r, "bills"));
		s.routes.put("/_wifi/recharge", r -> list(s, r, "recharges"));
	}

	static JSONObject reply(int code, String msg) {
		return PortalServer.obj("reply_code", code, "reply_msg", msg);
	}

	static JSONObject account(PortalServer s, long userId) {
		JSONObject u = s.user(userId);
		for (Object o : s.data.getJSONArray("wifiAccounts"))
			if (u != null && ((JSONObject) o).getString("loginName").equals(u.getString("loginName"))) return (JSONObject) o;
		return null;
	}

	/** The account named by a signature the portal gave (the app sends it as the query string). */
	static JSONObject signed(PortalServer s, PortalServer.Req r) {
		String sig = PortalServer.md5(r.p("iportal.uxid") + r.p("iportal.uid") + r.p("iportal.group") + r.p("iportal.device")
				+ r.p("iportal.timestamp") + r.p("iportal.nonce") + r.p("iportal.ip") + SECRET);
		return sig.equals(r.p("iportal.signature3")) ? account(s, Long.parseLong(r.p("iportal.uid"))) : null;
	}

	/** Records of the logged-in user's account, newest first, a page at a time (sessions: of the month asked for). */
	static JSONObject list(PortalServer s, PortalServer.Req r, String key) {
		JSONObject a = r.session == null ? null : account(s, r.session.userId);
		if (a == null) return reply(-1, "未登录");
		JSONArray all = new JSONArray(), page = new JSONArray();
		for (Object o : a.getJSONArray(key)) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(((JSONObject) o).getLongValue("acctstarttime") * 1000);
			if (r.p("month").isEmpty() || Integer.parseInt(r.p("month")) == c.get(Calendar.MONTH) + 1) all.add(o);
		}
		int size = Integer.parseInt(r.p("pageSize")), from = (Integer.parseInt(r.p("page")) - 1) * size;
		for (int i = Math.max(from, 0); i < all.size() && i < from + size; i++) page.add(all.get(i));
		JSONObject o = reply(0, "查询成功");
		o.put("total", all.size());
		o.put("results", page);
		return o;
	}
}

/*
 * The "my" area of the portal stand-in: the profile and its attributes with their visibility, the avatar, favourites,
 * bound devices, message settings, error logs, feedback and the client's about/help/share pages.
 */
package com.minonix.iportal.server;

import static com.minonix.iportal.server.PortalServer.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.*;
import javax.imageio.ImageIO;

class MyRoutes {
	static final String[] GROUPS = {"normal", "phone", "mail", "im"};

	static void add(final PortalServer s) {
		final JSONObject captchas = s.data.getJSONObject("errorLogCaptchas"); // idcodeKey -> the code drawn for it
		// my own attributes; another user's card is the contacts routes' answer
		PortalServer.Route card = s.routes.get("/_ab/findUserAttribute");
		s.routes.put("/_ab/findUserAttribute", r -> r.session == null ? fail("未登录")
				: card != null && !r.p("userId").isEmpty() && !r.p("userId").equals(String.valueOf(r.session.userId)) ? card.handle(r)
				: ok(profile(s, r.session.userId)));
		s.routes.put("/_ab/findUserAttributeAuth", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray types = s.data.getJSONObject("attributeTypes").getJSONArray(r.p("type"));
			return ok(obj("types", types == null ? new JSONArray() : types, "shares", s.data.getJSONArray("attributeShares")));
		});
		// content {id, name, value, shares:["" = private, or scope keys]}: changes the entry with that id, else adds it
		s.routes.put("/_ab/updateUserAttribute", r -> {
			if (r.session == null) return fail("未登录");
			JSONObject c = JSON.parseObject(r.p("content"));
			if (c.getString("value").trim().isEmpty()) return fail("内容不能为空");
			JSONObject e = find(s, r.session.userId, c.getString("id"));
			if (e == null) profile(s, r.session.userId).getJSONArray(r.p("type")).add(e = new JSONObject(true));
			e.putAll(c);
			return ok(null);
		});
		s.routes.put("/_ab/deleteSelfDefinAttribute", r -> {
			if (r.session == null) return fail("未登录");
			return profile(s, r.session.userId).getJSONArray(r.p("type")).remove(find(s, r.session.userId, r.p("attriId"))) ? ok(null) : fail("条目不存在");
		});
		s.routes.put("/_ab/addSelfDefinAttribute", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray types = s.data.getJSONObject("attributeTypes").getJSONArray(r.p("type"));
			for (Object o : types) if (((JSONObject) o).getString("name").equals(r.p("value"))) return fail("类型已存在");
			types.add(obj("name", r.p("value"), "allowDel", "1"));
			return ok(null);
		});
		s.routes.put("/_ab/deleteSelfDefinAttributeType", r -> {
			if (r.session == null) return fail("未登录");
			return s.data.getJSONObject("attributeTypes").getJSONArray(r.p("type")).removeIf(o -> ((JSONObject) o)
					.getString("name").equals(r.p("value")) && "1".equals(((JSONObject) o).getString("allowDel"))) ? ok(null) : fail("不能删除");
		});
		// one base attribute (gender 1|2, selfIntro or dormitory) with its scopes, comma-joined ("" = private)
		s.routes.put("/_ab/updateUserInfo", r -> {
			if (r.session == null) return fail("未登录");
			for (String[] k : new String[][] {{"gender", "Gender", "性别"}, {"selfIntro", "selfIntro", "自我介绍"}, {"dormitory", "dormitory", "寝室地址"}}) {
				if (!r.params.containsKey(k[0])) continue;
				if ("selfIntro".equals(k[0]) && r.p(k[0]).length() > 200) return fail("自我介绍不能超过200字");
				JSONObject e = find(s, r.session.userId, k[1]);
				if (e == null) profile(s, r.session.userId).getJSONArray("normal").add(e = obj("id", k[1], "name", k[2]));
				e.put("value", r.p(k[0]));
				e.put("shares", Arrays.asList(r.p("shares").split(",", -1)));
				if ("gender".equals(k[0])) s.user(r.session.userId).put("sex", "2".equals(r.p(k[0])) ? "女" : "男");
				return ok(null);
			}
			return fail("参数错误");
		});
		s.routes.put("/_ab/updatePhoto", r -> {
			if (r.session == null) return fail("未登录");
			byte[] f = r.files.get("file");
			if (f == null || f.length == 0) return fail("没有图片");
			JSONObject u = s.user(r.session.userId);
			u.put("photo", Base64.getEncoder().encodeToString(f));
			u.put("hasPhoto", true);
			return ok(null);
		});
		Route head = r -> {
			JSONObject u = s.user(Long.parseLong(r.p("userId")));
			if (u == null || !u.containsKey("photo")) return null;
			return new Resp(200, "image/jpeg", Base64.getDecoder().decode(u.getString("photo")));
		};
		s.routes.put("/_ab/headIcon", head);
		s.routes.put("/_ab/header", head);
		s.routes.put("/_ab/loadUser", r -> {
			JSONObject u = r.session == null ? null : s.user(Long.parseLong(r.p("userId")));
			return u == null ? fail("用户不存在") : ok(obj("userId", u.getLongValue("userId"), "name", u.getString("username")));
		});
		// favourites, newest first, older than lastFavTime (0 = from the newest)
		// the phones bound to the user of the phone asking (serialNo = its device key, the md5 of its serial number)
		s.routes.put("/_mi/queryDevices", r -> {
			Device me = s.device(r.p("serialNo"));
			if (me == null) return fail("设备未绑定");
			JSONArray a = new JSONArray();
			for (Device d : s.devices)
				if (d.userId == me.userId) a.add(obj("id", d.id, "name", d.name, "deviceName", d.deviceName, "lastLoginTime", d.time,
						"current", d == me ? "1" : "0", "valid", "1"));
			return ok(a);
		});
		s.routes.put("/_mi/deleteDevice", r -> {
			if (r.session == null) return fail("未登录");
			for (Device d : s.devices)
				if (d.id == Long.parseLong(r.p("deviceId")) && d.userId == r.session.userId && !d.device.equals(r.p("serialNo"))) {
					s.unbind(d);
					return ok(null);
				}
			return fail("不能解绑该设备");
		});
		s.routes.put("/_im/setReceiveScope", r -> setting(s, r, "isOnlyReceiveFriendMsg", "isOnlyReceiveFriendMsg"));
		s.routes.put("/_im/setReceivePush", r -> setting(s, r, "isReceivePushMsg", "isReceivePushMsg"));
		s.routes.put("/_im/setVoiceAlert", r -> setting(s, r, "pushIsVoiceAlert", "isVoiceAlert"));
		s.routes.put("/_im/saveEmailWarn", r -> setting(s, r, "type", "emailWarn"));
		// error logs: logged in, or anonymous with the captcha drawn for idcodeKey
		s.routes.put("/_client/validCodeImage", r -> {
			String code = String.valueOf(1000 + new Random().nextInt(9000));
			captchas.put(r.p("key"), code);
			BufferedImage img = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
			img.getGraphics().drawString(code, 10, 15);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "png", b);
			return new Resp(200, "image/png", b.toByteArray());
		});
		s.routes.put("/_client/submitErrorLog", r -> r.session == null ? fail("未登录") : errorLog(s, r));
		s.routes.put("/_client/anony/submitErrorLog", r -> {
			String code = (String) captchas.remove(r.p("idcodeKey"));
			return code == null || !code.equals(r.p("idcodeValue")) ? fail("验证码错误") : errorLog(s, r);
		});
		s.routes.put("/_client/feedback", r -> {
			if (r.session == null) return fail("未登录");
			if (r.p("content").trim().isEmpty()) return fail("反馈内容为空");
			JSONArray a = s.data.getJSONArray("feedbacks");
			a.add(obj("userId", r.session.userId, "content", r.p("content"), "imageUrls", r.p("imageUrls"), "zipSize",
					r.files.containsKey("zipFile") ? r.files.get("zipFile").length : 0));
			return ok(a.size());
		});
		s.routes.put("/_client/about.html", r -> page("关于我们", "<h3>" + esc(s.data.getJSONArray("sites").getJSONObject(0).getString("name"))
				+ "</h3><p>客户端版本 " + esc(s.client().getString("version")) + "</p>"));
		s.routes.put("/_client/help.html", r -> page("使用帮助", "<h3>使用帮助</h3><p>登录后可使用通讯录、消息和应用。</p>"));
		s.routes.put("/_client/share.html", r -> page("分享", "<p>下载客户端：<a href=\"" + s.base + "/_client/download/iportal-"
				+ esc(s.client().getString("version")) + ".apk\">iPortal</a></p>"));
		// the file-transfer assistant: the files (contentType 12) in the user's chats, newest first; count 0 = all
		s.routes.put("/_im/file/queryDocuments", r -> {
			long u = id(r.p("ownerId"));
			List<JSONObject> l = ChatRoutes.visible(s, u);
			l.removeIf(m -> m.getIntValue("contentType") != 12);
			Collections.reverse(l);
			int from = r.p("beginIndex").isEmpty() ? 0 : Integer.parseInt(r.p("beginIndex")), n = r.p("count").isEmpty() ? 0 : Integer.parseInt(r.p("count"));
			JSONArray a = new JSONArray();
			for (int i = from; i < l.size() && (n == 0 || a.size() < n); i++) a.add(ChatRoutes.row(s, l.get(i), u));
			return ok(a);
		});
		s.routes.put("/test.html", r -> new Resp(200, "text/plain", new byte[1024]));
	}

	/** The user's attributes: name and gender from the user, the rest as stored (seed "myProfiles"). */
	static JSONObject profile(PortalServer s, long userId) {
		JSONObject all = s.data.getJSONObject("myProfiles"), p = all.getJSONObject(String.valueOf(userId));
		if (p == null) all.put(String.valueOf(userId), p = new JSONObject(true));
		for (String g : GROUPS) if (!p.containsKey(g)) p.put(g, new JSONArray());
		JSONObject u = s.user(userId);
		p.getJSONArray("normal").removeIf(o -> ((JSONObject) o).getString("id").equals("userName"));
		p.getJSONArray("normal").add(0, obj("id", "userName", "name", "姓名", "value", u.getString("username")));
		if (find(s, p, "Gender") == null) p.getJSONArray("normal").add(obj("id", "Gender", "name", "性别", "value", "女".equals(u.getString("sex")) ? "2" : "1"));
		return p;
	}

	static JSONObject find(PortalServer s, long userId, String id) {
		return find(s, profile(s, userId), id);
	}

	static JSONObject find(PortalServer s, JSONObject p, String id) {
		for (String g : GROUPS) for (Object o : p.getJSONArray(g)) if (((JSONObject) o).getString("id").equalsIgnoreCase(id)) return (JSONObject) o;
		return null;
	}

	static Object setting(PortalServer s, Req r, String param, String key) {
		if (r.session == null) return fail("未登录");
		if (!r.p(param).matches("[01]")) return fail("参数错误");
		s.user(r.session.userId).put(key, r.p(param));
		return ok(null);
	}

	static Object errorLog(PortalServer s, Req r) {
		byte[] zip = r.files.get("logZip");
		if (zip == null || zip.length == 0) return fail("没有日志");
		s.data.getJSONArray("errorLogs").add(obj("imie", r.p("imie"), "iportalVersion", r.p("iportalVersion"), "size", zip.length));
		return ok(null);
	}
}

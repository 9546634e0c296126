/*
 * Part of the portal server stand-in: the IM HTTP endpoints of chat (sessions, message history, read/delete,
 * blacklist check, message boxes, chat files). The messages themselves are the ones PortalServer.Xmpp routes and stores.
 */
package com.minonix.iportal.server;

import static com.minonix.iportal.server.PortalServer.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

class ChatRoutes {
	/** Uploaded chat files by resId: upload bytes, thumb bytes, name, md5. */
	static class ChatFile {
		byte[] bytes, thumb;
		String name, md5;
	}

	static void add(final PortalServer s) {
		final Map<String, ChatFile> files = new ConcurrentHashMap<>();
		s.data.put("chatFiles", files); // the one file store: chat, group notices and albums
		s.routes.put("/_im/querySessions", r -> {
			long u = id(r.p("ownerId"));
			Map<String, JSONObject> last = new LinkedHashMap<>();
			Map<String, Integer> unread = new HashMap<>();
			Map<String, JSONObject> at = new HashMap<>();
			for (JSONObject m : visible(s, u)) {
				String t = thread(m, u);
				last.put(t, m);
				if (unread(m, u)) {
					unread.merge(t, 1, Integer::sum);
					if (("," + m.getJSONObject("attributes").getString("im_at") + ",").contains(",u:" + u + ",")) at.put(t, m);
				}
			}
			List<JSONObject> list = new ArrayList<>(last.values());
			list.sort((a, b) -> Long.compare(b.getLongValue("timeStamp"), a.getLongValue("timeStamp")));
			JSONArray data = new JSONArray();
			for (JSONObject m : list) {
				String t = thread(m, u);
				JSONObject o = obj("total", String.valueOf(unread.getOrDefault(t, 0)), "isGroupBox", s.group(t.substring(2)) != null
						&& t.startsWith("b:") ? 1 : 0, "lastMessage", row(s, m, u));
				if (at.containsKey(t)) o.put("atMessage", obj("im_at_msgId", at.get(t).getString("id"), "im_at_time", at.get(t).getString("timeStamp")));
				data.add(o);
			}
			return ok(data);
		});
		s.routes.put("/_im/queryMessages", r -> {
			long u = id(r.p("ownerId"));
			long before = r.p("messageId").isEmpty() ? Long.MAX_VALUE : Long.parseLong(r.p("messageId"));
			int count = r.p("count").isEmpty() ? 10 : Integer.parseInt(r.p("count"));
			List<JSONObject> list = visible(s, u);
			Collections.reverse(list);
			JSONArray data = new JSONArray();
			for (JSONObject m : list)
				if (data.size() < count && thread(m, u).equals(r.p("targetId")) && m.getLongValue("id") < before) data.add(row(s, m, u));
			return ok(data);
		});
		s.routes.put("/_im/deleteSession", r -> {
			long u = id(r.p("ownerId"));
			for (JSONObject m : visible(s, u)) if (thread(m, u).equals(r.p("targetId"))) m.getJSONArray("_deleted").add(u);
			return ok(null);
		});
		s.routes.put("/_im/deleteMessage", r -> {
			long u = id(r.p("ownerId"));
			int n = 0;
			for (String mid : r.p("messageId").split(",")) {
				JSONObject m = s.message(mid);
				if (m != null && m.getJSONArray("_owners").contains(u)) {
					m.getJSONArray("_deleted").add(u);
					n++;
				}
			}
			return n > 0 ? ok(n) : fail("消息不存在");
		});
		s.routes.put("/_im/setSessionRead", r -> {
			if (r.session == null) return fail("未登录");
			long u = r.session.userId;
			for (JSONObject m : visible(s, u)) if (thread(m, u).equals(r.p("targetId")) && unread(m, u)) m.getJSONArray("_read").add(u);
			return ok(null);
		});
		s.routes.put("/_ab/checkBlack", r -> r.session == null ? fail("未登录")
				: ok(obj("isBlack", s.blacklisted(r.session.userId, id(r.p("userId"))) ? "1" : "0")));
		s.routes.put("/_im/getMessageBox", r -> {
			if (r.p("type").equals("icon")) return GroupRoutes.icon(s, r);
			JSONArray boxes = s.data.getJSONArray("messageBoxes");
			for (Object o : boxes == null ? new JSONArray() : boxes) {
				JSONObject b = (JSONObject) o;
				if (!b.getString("id").equals(r.p("boxId"))) continue;
				JSONObject a = obj("im_box_showReadALLBtn", b.getString("showReadAll"));
				if (b.containsKey("appName")) a.put("im_box_appName", b.getString("appName"));
				return ok(obj("name", b.getString("name"), "attributes", a));
			}
			return fail("消息盒子不存在");
		});
		s.routes.put("/_im/getDisturbConfig", r -> {
			if (r.session == null) return fail("未登录");
			JSONObject mutes = s.data.getJSONObject("imMutes");
			JSONArray mine = mutes == null ? null : mutes.getJSONArray(String.valueOf(r.session.userId));
			return ok(mine != null && mine.contains("u:" + r.p("targetUserId")) ? "1" : "0");
		});
		s.routes.put("/_im/setDisturbConfig", r -> {
			if (r.session == null) return fail("未登录");
			if (s.data.getJSONObject("imMutes") == null) s.data.put("imMutes", new JSONObject());
			JSONObject mutes = s.data.getJSONObject("imMutes");
			if (mutes.getJSONArray(String.valueOf(r.session.userId)) == null) mutes.put(String.valueOf(r.session.userId), new JSONArray());
			JSONArray mine = mutes.getJSONArray(String.valueOf(r.session.userId));
			mine.remove("u:" + r.p("targetUserId"));
			if ("1".equals(r.p("isEnableGroupNotice"))) mine.add("u:" + r.p("targetUserId"));
			return ok(null);
		});
		s.routes.put("/_im/file/checkLimit", r -> {
			String to = r.p("toUserId");
			long limit = s.data.containsKey("imFileLimit") ? s.data.getLongValue("imFileLimit") : 20 << 20;
			if (to.startsWith("u:") ? s.user(id(to)) == null : s.group(to.substring(to.indexOf(':') + 1)) == null) return fail("接收者不存在");
			return Long.parseLong(r.p("size")) <= limit ? ok(null) : fail("文件超过" + (limit >> 20) + "M");
		});
		s.routes.put("/_im/file/check", r -> {
			for (Map.Entry<String, ChatFile> e : files.entrySet()) if (e.getValue().md5.equals(r.p("fullMD5"))) return ok(e.getKey());
			return ok("");
		});
		s.routes.put("/_im/file/upload", r -> {
			byte[] b = r.files.get("upload");
			if (b == null) return fail("没有文件");
			ChatFile f = new ChatFile();
			f.bytes = b;
			f.name = r.p("fileName");
			f.md5 = md5hex(b);
			if (!r.p("thumb").isEmpty()) f.thumb = Base64.getMimeDecoder().decode(r.p("thumb"));
			String resId = "r" + s.ids.incrementAndGet();
			files.put(resId, f);
			return ok(obj("resId", resId, "thumbId", f.thumb == null ? "" : resId));
		});
		s.routes.put("/_im/file/secondUpload", r -> {
			JSONObject sign = JSON.parseObject(r.p("fileSign"));
			for (Map.Entry<String, ChatFile> e : files.entrySet())
				if (e.getValue().md5.equals(sign.getString("fullMD5")))
					return ok(obj("resId", e.getKey(), "thumbId", e.getValue().thumb == null ? "" : e.getKey()));
			return fail("文件不存在，请重新上传");
		});
		s.routes.put("/_im/file/download", r -> file(s, files, r.p("resId"), false));
		s.routes.put("/_im/file/thumb", r -> file(s, files, r.p("resId"), true));
	}

	/** The file (or its thumb) by resId; group files seeded with a content are served too. */
	static Object file(PortalServer s, Map<String, ChatFile> files, String resId, boolean thumb) {
		ChatFile f = files.get(resId);
		if (f != null) return new Resp(200, "application/octet-stream", thumb && f.thumb != null ? f.thumb : f.bytes);
		JSONArray groups = s.data.getJSONArray("groups");
		for (Object g : groups == null ? new JSONArray() : groups)
			for (Object o : ((JSONObject) g).getJSONArray("files"))
				if (resId.equals(((JSONObject) o).getString("resId")))
					return new Resp(200, "application/octet-stream", ((JSONObject) o).getString("content").getBytes(StandardCharsets.UTF_8));
		return null;
	}

	static String md5hex(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : java.security.MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The user's messages, oldest first, without those the user deleted. */
	static List<JSONObject> visible(PortalServer s, long u) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject m : s.messages) if (m.getJSONArray("_owners").contains(u) && !m.getJSONArray("_deleted").contains(u)) l.add(m);
		return l;
	}

	static boolean unread(JSONObject m, long u) {
		return !m.getString("from").equals("u:" + u) && !m.getJSONArray("_read").contains(u);
	}

	/** A message as the HTTP API gives it to user u: inout, the thread as the other party. */
	static JSONObject row(PortalServer s, JSONObject m, long u) {
		boolean out = m.getString("from").equals("u:" + u);
		String t = thread(m, u), me = "u:" + u, name = m.getString("to").startsWith("b:") || out ? m.getString("toName") : m.getString("fromName"),
				myName = s.user(u).getString("username");
		return obj("messageId", m.getString("id"), "content", m.getString("content"), "contentType", m.getString("contentType"), "businessType",
				String.valueOf(m.get("businessType")), "businessTypeName", m.getString("businessTypeName"), "messageType", m.getIntValue("messageType"),
				"isRecent", unread(m, u) ? "1" : "0", "inout", out ? "1" : "0", "fromUserId", out ? me : t, "fromName", out ? myName : name,
				"toUserId", out ? t : me, "toUserName", out ? name : myName, "attributes", s.wire(m, u).getJSONObject("attributes"),
				"contentVersion", m.getString("contentVersion"), "timeStamp", m.getString("timeStamp"));
	}
}

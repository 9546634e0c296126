/*
 * Group (cluster) endpoints of the portal stand-in: groups, members, settings, notices, files, albums, and the file
 * upload/download calls they use. Groups live in seed.json "groups" (owner createrId, admins, members are user ids).
 */
package com.minonix.iportal.server;

import static com.minonix.iportal.server.PortalServer.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

final class GroupRoutes {

	private GroupRoutes() {
	}

	static JSONObject group(PortalServer s, String id) {
		for (Object o : s.data.getJSONArray("groups"))
			if (((JSONObject) o).getString("id").equals(id.startsWith("b:") ? id.substring(2) : id)) return (JSONObject) o;
		return null;
	}

	/** 2 owner, 1 admin, 0 member, -1 not in the group. */
	static int level(JSONObject g, long userId) {
		if (g == null || !has(g.getJSONArray("members"), userId)) return -1;
		return g.getLongValue("createrId") == userId ? 2 : has(g.getJSONArray("admins"), userId) ? 1 : 0;
	}

	/** Whether a list of user ids (numbers as parsed from seed.json) holds the id. */
	static boolean has(JSONArray a, long id) {
		for (Object o : a) if (((Number) o).longValue() == id) return true;
		return false;
	}

	static long uid(Req r) {
		return r.session == null ? -1 : r.session.userId;
	}

	static String name(PortalServer s, long userId) {
		JSONObject u = s.user(userId);
		return u == null ? "" : u.getString("username");
	}

	static JSONObject find(JSONArray a, String key, String id) {
		for (Object o : a) if (((JSONObject) o).getString(key).equals(id)) return (JSONObject) o;
		return null;
	}

	/** The picture JSON the app reads (GroupPicture: thumb and pic, both the stored resource). */
	static JSONObject picture(String resId) {
		return obj("thumb", obj("resId", resId, "format", "jpg"), "pic", obj("resId", resId, "format", "jpg"));
	}

	static JSONObject photo(PortalServer s, JSONObject p) {
		return obj("photoId", p.getString("photoId"), "createrId", p.getString("createrId"), "createrName",
				name(s, p.getLongValue("createrId")), "createTime", p.getString("createTime"), "isCover", p.getIntValue("isCover"),
				"remark", p.getString("remark"), "picture", picture(p.getString("resId")));
	}

	/** The resId of a GroupPicture JSON the app sends ("{}" = none). */
	static String picRes(String picture) {
		JSONObject p = picture.isEmpty() ? null : JSON.parseObject(picture);
		return p == null || p.getJSONObject("pic") == null ? null : p.getJSONObject("pic").getString("resId");
	}

	static JSONObject addPhoto(PortalServer s, JSONObject album, long uid, String resId, int isCover, String remark) {
		JSONObject p = obj("photoId", String.valueOf(s.ids.incrementAndGet()), "createrId", uid, "createTime",
				System.currentTimeMillis(), "isCover", isCover, "remark", remark, "resId", resId);
		if (isCover == 1) for (Object o : album.getJSONArray("photos")) ((JSONObject) o).put("isCover", 0);
		album.getJSONArray("photos").add(p);
		return p;
	}

	/** GET_MESSAGE_BOX_URL?type=icon&boxId=: the icon the group's owner or admin uploaded, else a plain default one. */
	static Resp icon(PortalServer s, Req r) throws java.io.IOException {
		JSONObject g = group(s, r.p("boxId"));
		if (g != null && g.get("icon") != null) return new Resp(200, "image/jpeg", (byte[]) g.get("icon"));
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics gr = img.getGraphics();
		gr.setColor(java.awt.Color.GRAY);
		gr.fillRect(0, 0, 48, 48);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", b);
		return new Resp(200, "image/png", b.toByteArray());
	}

	static void add(final PortalServer s) {
		s.routes.put("/_im/group/queryList", r -> {
			JSONArray a = new JSONArray();
			for (Object o : s.data.getJSONArray("groups")) {
				JSONObject g = (JSONObject) o;
				if (level(g, uid(r)) >= 0) a.add(obj("boxId", g.getString("id"), "groupName", g.getString("name"), "type",
						g.getIntValue("type"), "createTime", g.getString("createTime"), "createrId", g.getString("createrId"),
						"createrName", name(s, g.getLongValue("createrId"))));
			}
			return r.session == null ? fail("未登录") : ok(a);
		});
		s.routes.put("/_im/group/queryMembers", r -> {
			JSONObject g = group(s, r.p("boxId"));
			if (level(g, uid(r)) < 0) return fail("不是群成员");
			JSONArray a = new JSONArray();
			for (Object m : g.getJSONArray("members")) {
				JSONObject u = s.user(((Number) m).longValue());
				a.add(obj("userId", u.getString("userId"), "userName", u.getString("username"), "uxId",
						u.containsKey("uxid") ? u.getString("uxid") : u.getString("loginName"), "pinyin", u.getString("loginName"), "userLevel",
						level(g, u.getLongValue("userId"))));
			}
			return ok(a);
		});
		s.routes.put("/_im/group/updateConfig", r -> {
			JSONObject g = group(s, r.p("groupId"));
			if (level(g, uid(r)) < 0) return fail("不是群成员");
			g.put("notice", r.p("isEnableGroupNotice"));
			return ok(null);
		});
		s.routes.putIfAbsent("/_im/deleteSession", r -> {
			JSONObject g = r.p("targetId").startsWith("b:") ? group(s, r.p("targetId")) : null;
			if (r.session == null || !r.p("ownerId").equals("u:" + uid(r))) return fail("未登录");
			if (g == null && s.user(Long.parseLong(r.p("targetId").replaceAll("\\D", "0"))) == null) return fail("会话不存在");
			return ok(null);
		});
		s.routes.put("/_im/group/setAdministrator", r -> {
			JSONObject g = group(s, r.p("groupId"));
			long user = Long.parseLong(r.p("userId"));
			if (level(g, uid(r)) != 2) return fail("只有群主可以设置管理员");
			if (level(g, user) < 0 || level(g, user) == 2) return fail("不能设置该成员");
			g.getJSONArray("admins").removeIf(o -> ((Number) o).longValue() == user);
			if ("1".equals(r.p("isAdmin"))) g.getJSONArray("admins").add(user);
			return ok(null);
		});
		s.routes.put("/_im/group/updateIcon", r -> {
			JSONObject g = group(s, r.p("boxId"));
			if (level(g, uid(r)) < 1) return fail("没有权限");
			if (r.files.get("file") == null) return fail("没有图片"); // the field the app names (RequestParams.put 5 args)
			g.put("icon", r.files.get("file"));
			return ok(null);
		});
		s.routes.put("/_im/group/queryNotices", r -> {
			JSONObject g = group(s, r.p("boxId"));
			if (level(g, uid(r)) < 0) return fail("不是群成员");
			JSONArray a = new JSONArray();
			for (Object o : g.getJSONArray("notices")) {
				JSONObject n = (JSONObject) o;
				a.add(obj("noticeId", n.getString("noticeId"), "subject", n.getString("subject"), "content", n.getString("content"),
						"isTop", n.getIntValue("isTop"), "createTime", n.getString("createTime"), "createrId", n.getString("createrId"),
						"createrName", name(s, n.getLongValue("createrId")), "unReadersCount",
						g.getJSONArray("members").size() - n.getJSONArray("readers").size(), "pictures", n.getString("pictures")));
			}
			return ok(a);
		});
		s.routes.put("/_im/group/queryNoticeDetail", r -> {
			JSONObject g = group(s, r.p("boxId")), n = g == null ? null : find(g.getJSONArray("notices"), "noticeId", r.p("noticeId"));
			if (n == null || level(g, uid(r)) < 0) return page("群公告", "<p>公告不存在</p>");
			if (!has(n.getJSONArray("readers"), uid(r))) n.getJSONArray("readers").add(uid(r));
			StringBuilder pics = new StringBuilder();
			for (Object o : JSON.parseArray(n.getString("pictures")))
				pics.append("<img src=\"/_im/file/download?resId=").append(JSON.parseObject(((JSONObject) o).getString("pic")).getString("resId")).append("\">");
			return page(n.getString("subject"), "<h3>" + esc(n.getString("subject")) + "</h3><p>" + esc(n.getString("content"))
					+ "</p>" + pics);
		});
		s.routes.put("/_im/group/queryNoticeReaders", r -> {
			JSONObject g = group(s, r.p("boxId")), n = g == null ? null : find(g.getJSONArray("notices"), "noticeId", r.p("noticeId"));
			if (n == null || level(g, uid(r)) < 0) return fail("公告不存在");
			JSONArray read = new JSONArray(), unread = new JSONArray();
			for (Object m : g.getJSONArray("members")) {
				long id = ((Number) m).longValue();
				(has(n.getJSONArray("readers"), id) ? read : unread).add(obj("userId", String.valueOf(id), "userName", name(s, id)));
			}
			return ok(obj("readers", read, "unReaders", unread));
		});
		s.routes.put("/_im/group/deleteNotice", r -> {
			JSONObject g = group(s, r.p("boxId")), n = g == null ? null : find(g.getJSONArray("notices"), "noticeId", r.p("noticeId"));
			if (level(g, uid(r)) < 1) return fail("没有权限");
			if (n == null) return fail("公告不存在");
			g.getJSONArray("notices").remove(n);
			return ok(null);
		});
		s.routes.put("/_im/group/createNotice", r -> {
			JSONObject g = group(s, r.p("boxId"));
			if (level(g, uid(r)) < 1) return fail("没有权限");
			if (r.p("subject").trim().isEmpty() || r.p("content").trim().isEmpty()) return fail("标题和内容不能为空");
			JSONArray readers = new JSONArray();
			readers.add(uid(r));
			String id = String.valueOf(s.ids.incrementAndGet());
			g.getJSONArray("notices").add(0, obj("noticeId", id, "subject", r.p("subject"), "content", r.p("content"), "isTop",
					r.p("isTop").isEmpty() ? 0 : Integer.parseInt(r.p("isTop")), "createTime", System.currentTimeMillis(), "createrId",
					uid(r), "pictures", r.p("pictures").isEmpty() ? "[]" : r.p("pictures"), "readers", readers));
			return ok(id);
		});
		s.routes.put("/_im/group/queryFiles", r -> {
			JSONObject g = group(s, r.p("boxId"));
			if (level(g, uid(r)) < 0) return fail("不是群成员");
			JSONArray a = new JSONArray();
			for (Object o : g.getJSONArray("files")) {
				JSONObject f = (JSONObject) o;
				String n = f.getString("name");
				a.add(obj("fileId", f.getString("fileId"), "name", n, "createrId", f.getString("createrId"), "createrName",
						name(s, f.getLongValue("createrId")), "createTime", f.getString("createTime"), "file", obj("name", n, "format",
								n.substring(n.lastIndexOf('.') + 1), "size", f.getString("content").getBytes(StandardCharsets.UTF_8).length,
								"resId", f.getString("resId"))));
			}
			return ok(a);
		});
		s.routes.put("/_im/group/queryAlbums", r -> {
			JSONObject g = group(s, r.p("boxId"));
			if (level(g, uid(r)) < 0) return fail("不是群成员");
			JSONArray a = new JSONArray();
			for (Object o : g.getJSONArray("albums")) {
				JSONObject al = (JSONObject) o, cover = null;
				for (Object p : al.getJSONArray("photos")) if (((JSONObject) p).getIntValue("isCover") == 1) cover = (JSONObject) p;
				JSONObject row = obj("albumId", al.getString("albumId"), "subject", al.getString("subject"), "remark",
						al.getString("remark"), "createTime", al.getString("createTime"), "createrId", al.getString("createrId"),
						"createrName", name(s, al.getLongValue("createrId")), "count", al.getJSONArray("photos").size(), "hasNew", 0);
				if (cover != null) row.put("coverPicture", photo(s, cover));
				a.add(row);
			}
			return ok(a);
		});
		PortalServer.Route saveAlbum = r -> {
			JSONObject g = group(s, r.p("boxId"));
			if (level(g, uid(r)) < 1) return fail("没有权限");
			if (r.p("subject").trim().isEmpty()) return fail("相册名称不能为空");
			boolean edit = r.path.endsWith("editAlbum");
			JSONObject al = edit ? find(g.getJSONArray("albums"), "albumId", r.p("albumId")) : obj("albumId",
					String.valueOf(s.ids.incrementAndGet()), "createTime", String.valueOf(System.currentTimeMillis()), "createrId",
					uid(r), "photos", new JSONArray());
			if (al == null) return fail("相册不存在");
			al.put("subject", r.p("subject"));
			al.put("remark", r.p("remark"));
			if (!edit) g.getJSONArray("albums").add(al);
			String resId = picRes(r.p("picture"));
			String photoId = resId == null ? "" : addPhoto(s, al, uid(r), resId, 1, "").getString("photoId");
			return ok(edit ? photoId : obj("albumId", al.getString("albumId"), "photoId", photoId));
		};
		s.routes.put("/_im/group/createAlbum", saveAlbum);
		s.routes.put("/_im/group/editAlbum", saveAlbum);
		s.routes.put("/_im/group/deleteAlbum", r -> {
			JSONObject g = group(s, r.p("boxId")), al = g == null ? null : find(g.getJSONArray("albums"), "albumId", r.p("albumId"));
			if (level(g, uid(r)) < 1) return fail("没有权限");
			if (al == null) return fail("相册不存在");
			g.getJSONArray("albums").remove(al);
			return ok(null);
		});
		s.routes.put("/_im/group/queryAlbumPhotos", r -> {
			JSONObject g = group(s, r.p("boxId")), al = g == null ? null : find(g.getJSONArray("albums"), "albumId", r.p("albumId"));
			if (al == null || level(g, uid(r)) < 0) return fail("相册不存在");
			JSONArray a = new JSONArray();
			for (Object p : al.getJSONArray("photos")) a.add(photo(s, (JSONObject) p));
			return ok(a);
		});
		s.routes.put("/_im/group/createAlbumPhoto", r -> {
			JSONObject g = group(s, r.p("boxId")), al = g == null ? null : find(g.getJSONArray("albums"), "albumId", r.p("albumId"));
			String resId = picRes(r.p("picture"));
			if (level(g, uid(r)) < 1) return fail("没有权限");
			if (al == null || resId == null || !((java.util.Map<?, ?>) s.data.get("chatFiles")).containsKey(resId)) return fail("相册或图片不存在");
			return ok(addPhoto(s, al, uid(r), resId, r.p("isCover").equals("1") ? 1 : 0, r.p("remark")).getString("photoId"));
		});
		s.routes.put("/_im/group/deleteAlbumPhoto", r -> {
			JSONObject g = group(s, r.p("boxId")), al = g == null ? null : find(g.getJSONArray("albums"), "albumId", r.p("albumId"));
			if (level(g, uid(r)) < 1) return fail("没有权限");
			if (al == null) return fail("相册不存在");
			int n = 0;
			for (String id : r.p("photoIds").split(",")) {
				JSONObject p = find(al.getJSONArray("photos"), "photoId", id);
				if (p != null && al.getJSONArray("photos").remove(p)) n++;
			}
			return n == 0 ? fail("照片不存在") : ok(n);
		});
	}
}

/*
 * Part of the portal server stand-in: the org/user directory, contact search, favourite contacts, remarks,
 * friends and friend groups, and group messages (群发). Seed keys: departments, users, profiles (contact
 * fields per user id), directory (version), friendGroups, friends, favorites, roles, channels, groupMessages.
 */
package com.minonix.iportal.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.*;

class ContactRoutes {
	static void add(final PortalServer s) {
		s.routes.put("/_ab/queryDeptUsers", r -> {
			if (r.session == null) return s.fail("未登录");
			return new PortalServer.Resp(200, "application/json;charset=UTF-8", deptUsers(s, r));
		});
		s.routes.put("/_ab/showUserAttribute", r -> attributes(s, r));
		s.routes.put("/_ab/findUserAttribute", r -> attributes(s, r));
		s.routes.put("/_ab/searchContacts", r -> {
			if (r.session == null) return s.fail("未登录");
			String k = r.p("keyword").trim();
			JSONArray a = new JSONArray();
			for (JSONObject u : users(s)) {
				if (k.isEmpty() || !matches(s, u, k)) continue;
				a.add(PortalServer.obj("uid", u.getString("userId"), "uname", u.getString("username"), "oname", deptName(s, u.getLongValue("deptId"))));
			}
			return s.ok(a);
		});
		s.routes.put("/_ab/checkFriend", r -> {
			if (r.session == null) return s.fail("未登录");
			JSONObject f = friend(s, r.session.userId, Long.parseLong(r.p("userId")));
			if (f == null) return PortalServer.obj("result", "2", "reason", "不是好友");
			return s.ok(friendJson(s, f));
		});
		s.routes.put("/_ab/queryFriends", r -> {
			if (r.session == null) return s.fail("未登录");
			if (r.p("version").equals(s.data.getString("friendVersion"))) return PortalServer.obj("result", "-1");
			JSONArray a = new JSONArray();
			for (JSONObject g : list(s, "friendGroups")) {
				if (g.getLongValue("ownerId") != r.session.userId) continue;
				JSONArray fs = new JSONArray();
				for (JSONObject f : list(s, "friends"))
					if (f.getLongValue("ownerId") == r.session.userId && f.getLongValue("groupId") == g.getLongValue("id")) fs.add(friendJson(s, f));
				a.add(PortalServer.obj("id", g.get("id"), "name", g.getString("name"), "sort", g.getIntValue("sort"), "isSystem",
						g.getLongValue("id") < 0 || g.getBooleanValue("isSystem") ? "1" : "0", "isBlackList", g.getLongValue("id") == -10 ? "1" : "0", "friends", fs));
			}
			JSONObject o = s.ok(a);
			o.put("version", String.valueOf(s.data.getIntValue("friendVersion")));
			return o;
		});
		s.routes.put("/_ab/updateRemark", r -> {
			if (r.session == null) return s.fail("未登录");
			if (r.p("remark").length() > 8) return s.fail("备注不能超过8个字");
			if (!r.p("friendId").isEmpty()) {
				for (JSONObject f : list(s, "friends"))
					if (f.getLongValue("ownerId") == r.session.userId && f.getString("id").equals(r.p("friendId"))) {
						f.put("noteName", r.p("remark"));
						return changed(s, s.ok(null));
					}
				return s.fail("好友不存在");
			}
			JSONObject u = person(s, Long.parseLong(r.p("userId")));
			if (u == null) return s.fail("用户不存在");
			map(s, "remarks", String.valueOf(r.session.userId)).put(r.p("userId"), r.p("remark"));
			JSONObject f = friend(s, r.session.userId, u.getLongValue("userId"));
			if (f != null) f.put("noteName", r.p("remark"));
			return s.ok(null);
		});
		s.routes.put("/_ab/favoriteContacts", r -> {
			if (r.session == null) return s.fail("未登录");
			JSONArray ids = s.data.getJSONObject("favorites").getJSONArray(String.valueOf(r.session.userId));
			if (ids == null) s.data.getJSONObject("favorites").put(String.valueOf(r.session.userId), ids = new JSONArray());
			Long id = r.p("userId").isEmpty() ? null : Long.valueOf(r.p("userId"));
			if ("add".equals(r.p("act"))) {
				if (person(s, id) == null) return s.fail("用户不存在");
				if (!ids.contains(id)) ids.add(id);
			} else if ("del".equals(r.p("act"))) ids.remove(id);
			JSONArray a = new JSONArray();
			for (Object o : ids) a.add(PortalServer.obj("id", String.valueOf(o), "name", person(s, ((Number) o).longValue()).getString("username")));
			return s.ok(a);
		});
		s.routes.put("/_ab/addGroup", r -> {
			if (r.session == null) return s.fail("未登录");
			String name = r.p("groupName").trim();
			if (name.isEmpty()) return s.fail("分组名不能为空");
			int sort = 0;
			for (JSONObject g : groups(s, r.session.userId)) {
				if (g.getString("name").equals(name)) return s.fail("分组已存在");
				if (g.getLongValue("id") > 0) sort = Math.max(sort, g.getIntValue("sort") + 1);
			}
			JSONObject g = PortalServer.obj("id", s.ids.incrementAndGet(), "ownerId", r.session.userId, "name", name, "sort", sort);
			s.data.getJSONArray("friendGroups").add(g);
			return changed(s, s.ok(PortalServer.obj("id", g.get("id"), "name", name, "sort", sort)));
		});
		s.routes.put("/_ab/updateGroupName", r -> {
			JSONObject g = group(s, r, r.p("groupId"));
			if (g == null) return s.fail("分组不存在");
			if (g.getLongValue("id") < 0 || g.getBooleanValue("isSystem")) return s.fail("系统分组不能修改");
			g.put("name", r.p("groupName").trim());
			return changed(s, s.ok(null));
		});
		s.routes.put("/_ab/deleteGroups", r -> {
			if (r.session == null) return s.fail("未登录");
			JSONObject def = null;
			for (JSONObject g : groups(s, r.session.userId)) if (g.getBooleanValue("isSystem")) def = g;
			for (Object id : com.alibaba.fastjson.JSON.parseArray(r.p("groupIds"))) {
				JSONObject g = group(s, r, id.toString());
				if (g == null || g == def || g.getLongValue("id") < 0) return s.fail("分组不能删除");
				for (JSONObject f : list(s, "friends"))
					if (f.getLongValue("ownerId") == r.session.userId && f.getLongValue("groupId") == g.getLongValue("id")) f.put("groupId", def.get("id"));
				s.data.getJSONArray("friendGroups").remove(g);
			}
			return changed(s, s.ok(null));
		});
		s.routes.put("/_ab/adjustFriendGroup", r -> {
			if (r.session == null) return s.fail("未登录");
			for (Object o : com.alibaba.fastjson.JSON.parseArray(r.p("groupAdjust"))) {
				JSONObject g = group(s, r, ((JSONObject) o).getString("groupId"));
				if (g != null) g.put("sort", ((JSONObject) o).getIntValue("sort"));
			}
			return changed(s, s.ok(null));
		});
		s.routes.put("/_ab/moveFriend", r -> moveFriends(s, r, com.alibaba.fastjson.JSON.parseObject(r.p("friendMove")), false));
		s.routes.put("/_ab/moveFromBlacklist", r -> moveFriends(s, r, PortalServer.obj("groupId", r.p("groupId"), "userId",
				JSONArray.parseArray(com.alibaba.fastjson.JSON.toJSONString(r.p("userId").split(",")))), false));
		s.routes.put("/_ab/deleteFriend", r -> moveFriends(s, r, com.alibaba.fastjson.JSON.parseObject(r.p("friendDelete")), true));
		s.routes.put("/_ucp/roleDepartment", r -> {
			if (r.session == null) return s.fail("未登录");
			JSONArray a = s.data.getJSONObject("roles").getJSONArray(String.valueOf(r.session.userId));
			return a == null || a.isEmpty() ? PortalServer.obj("result", "0", "reason", "没有群发权限") : s.ok(a);
		});
		s.routes.put("/_ucp/fetchPerChannel", r -> r.session == null ? s.fail("未登录") : s.ok(s.data.getJSONArray("channels")));
		s.routes.put("/_ucp/recentContacts", r -> {
			if (r.session == null) return s.fail("未登录");
			String author = ("0".equals(r.p("type")) ? "uc_u:(" : "uc_o:(") + r.p("id") + ")";
			JSONArray a = new JSONArray();
			Set<String> seen = new HashSet<>();
			for (JSONObject m : list(s, "groupMessages")) {
				if (!m.getString("sendAuthor").startsWith(author)) continue;
				for (Object o : m.getJSONArray("recipients")) {
					String x = o.toString();
					if (!x.startsWith("uc_") || !seen.add(x.split(":r")[0])) continue;
					int i = x.indexOf('('), j = x.indexOf(')');
					String name = x.substring(j + 1), rest[] = name.split(":");
					a.add(PortalServer.obj("id", Long.parseLong(x.substring(i + 1, j)), "name", rest[0], "type", x.startsWith("uc_u") ? 0 : 1));
				}
			}
			return s.ok(a);
		});
		s.routes.put("/_ucp/groupSend", r -> {
			if (r.session == null) return s.fail("未登录");
			JSONObject m = com.alibaba.fastjson.JSON.parseObject(r.p("sendMessage"));
			if (m.getString("content") == null || m.getString("content").isEmpty()) return s.fail("内容不能为空");
			if (m.getJSONArray("recipients") == null || m.getJSONArray("recipients").isEmpty()) return s.fail("请选择接收人");
			m.put("messageId", String.valueOf(s.ids.incrementAndGet()));
			m.put("timeStamp", System.currentTimeMillis());
			m.put("opUserId", r.session.userId);
			s.data.getJSONArray("groupMessages").add(m);
			return s.ok(m);
		});
		s.routes.put("/_ucp/fetchOrg", r -> {
			if (r.session == null) return s.fail("未登录");
			long root = ouRoot(s, r);
			if (root == 0) return s.fail("没有群发权限");
			JSONArray orgs = new JSONArray(), tops = new JSONArray();
			tops.add(root);
			for (JSONObject d : depts(s))
				if (path(s, d).contains("/" + root + "/")) orgs.add(PortalServer.obj("deptId", d.getLongValue("id"), "deptName", d.getString("name"),
						"parentDeptId", d.getLongValue("parentId"), "hasPerm", "1"));
			return s.ok(PortalServer.obj("orgs", orgs, "tops", tops));
		});
		s.routes.put("/_ucp/fetchUser", r -> {
			if (r.session == null) return s.fail("未登录");
			List<Object> a = new ArrayList<>();
			for (JSONObject u : users(s)) if (u.getString("deptId").equals(r.p("parentId"))) a.add(orgUser(u));
			return s.ok(pageOf(a, r));
		});
		s.routes.put("/_ucp/queryOrgUser", r -> {
			if (r.session == null) return s.fail("未登录");
			long root = ouRoot(s, r);
			String k = r.p("keyWord").trim();
			List<Object> a = new ArrayList<>();
			for (JSONObject u : users(s))
				for (JSONObject d : depts(s))
					if (root != 0 && !k.isEmpty() && d.getLongValue("id") == u.getLongValue("deptId") && path(s, d).contains("/" + root + "/")
							&& matches(s, u, k)) a.add(orgUser(u));
			return s.ok(pageOf(a, r));
		});
		s.routes.put("/_ucp/queryGroupMessages", r -> {
			if (r.session == null) return s.fail("未登录");
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject m : list(s, "groupMessages")) if (m.getLongValue("opUserId") == r.session.userId) mine.add(0, m);
			int size = Integer.parseInt(r.p("pageSize")), page = Integer.parseInt(r.p("page"));
			return s.ok(new JSONArray(new ArrayList<Object>(mine.subList(Math.min(mine.size(), (page - 1) * size), Math.min(mine.size(), page * size)))));
		});
	}

	static boolean matches(PortalServer s, JSONObject u, String k) {
		return u.getString("username").contains(k) || u.getString("loginName").equalsIgnoreCase(k)
				|| str(profile(s, u), "pinyin").replace("/", "").startsWith(k.toLowerCase());
	}

	/** The org a sender role reaches: the role's org (type 1) or the asker's own department (type 0); 0 = not one of the asker's roles. */
	static long ouRoot(PortalServer s, PortalServer.Req r) {
		JSONArray roles = s.data.getJSONObject("roles").getJSONArray(String.valueOf(r.session.userId));
		for (Object o : roles == null ? new JSONArray() : roles) {
			JSONObject x = (JSONObject) o;
			if (!r.p("type").equals(x.getString("type"))) continue;
			if (x.getIntValue("type") == 1 && r.p("ouId").equals(x.getString("orgId"))) return x.getLongValue("orgId");
			if (x.getIntValue("type") == 0 && r.p("ouId").equals(String.valueOf(r.session.userId))) return person(s, r.session.userId).getLongValue("deptId");
		}
		return 0;
	}

	static JSONObject orgUser(JSONObject u) {
		return PortalServer.obj("userId", u.getLongValue("userId"), "userName", u.getString("username"), "hasPhoto", u.getBooleanValue("hasPhoto") ? "1" : "0",
				"orgId", u.getLongValue("deptId"), "headUrl", "/_ids/parsePicServlet?userId=" + u.getLongValue("userId"));
	}

	static JSONArray pageOf(List<Object> l, PortalServer.Req r) {
		int size = Integer.parseInt(r.p("pageSize")), page = Integer.parseInt(r.p("page"));
		return new JSONArray(new ArrayList<>(l.subList(Math.min(l.size(), (page - 1) * size), Math.min(l.size(), page * size))));
	}

	/** Makes userId a friend of owner, in the group and with the note given, in place of an earlier entry. */
	static JSONObject befriend(PortalServer s, long owner, long userId, String groupId, String note) {
		JSONObject f = friend(s, owner, userId);
		if (f != null) s.data.getJSONArray("friends").remove(f);
		f = PortalServer.obj("id", s.ids.incrementAndGet(), "ownerId", owner, "userId", userId, "groupId", Long.parseLong(groupId), "noteName",
				note == null ? "" : note);
		s.data.getJSONArray("friends").add(f);
		return f;
	}

	static List<JSONObject> groups(PortalServer s, long owner) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject g : list(s, "friendGroups")) if (g.getLongValue("ownerId") == owner) l.add(g);
		return l;
	}

	static JSONObject group(PortalServer s, PortalServer.Req r, String id) {
		if (r.session == null) return null;
		for (JSONObject g : groups(s, r.session.userId)) if (g.getString("id").equals(id)) return g;
		return null;
	}

	/** Every change of someone's friends or groups moves the friend list version on. */
	static JSONObject changed(PortalServer s, JSONObject answer) {
		s.data.put("friendVersion", s.data.getIntValue("friendVersion") + 1);
		return answer;
	}

	/** Moves the friends (by user id) to the group ("-10" = the blacklist), or deletes them, on the asker's side. */
	static Object moveFriends(PortalServer s, PortalServer.Req r, JSONObject o, boolean delete) {
		if (r.session == null) return s.fail("未登录");
		if (!delete && group(s, r, o.getString("groupId")) == null) return s.fail("分组不存在");
		for (Object id : o.getJSONArray("userId")) {
			JSONObject f = friend(s, r.session.userId, Long.parseLong(id.toString()));
			if (f == null) return s.fail("不是好友");
			if (delete) s.data.getJSONArray("friends").remove(f);
			else f.put("groupId", o.getLongValue("groupId"));
		}
		return changed(s, s.ok(null));
	}

	static List<JSONObject> list(PortalServer s, String key) {
		List<JSONObject> l = new ArrayList<>();
		for (Object o : s.data.getJSONArray(key)) l.add((JSONObject) o);
		return l;
	}

	static JSONObject map(PortalServer s, String key, String sub) {
		if (!s.data.containsKey(key)) s.data.put(key, new JSONObject());
		JSONObject m = s.data.getJSONObject(key).getJSONObject(sub);
		if (m == null) s.data.getJSONObject(key).put(sub, m = new JSONObject());
		return m;
	}

	/** The directory's people: the users who can log in and the staff seeded for the directory only. */
	static List<JSONObject> users(PortalServer s) {
		List<JSONObject> l = list(s, "users");
		l.addAll(list(s, "staff"));
		return l;
	}

	static JSONObject person(PortalServer s, long id) {
		for (JSONObject u : users(s)) if (u.getLongValue("userId") == id) return u;
		return null;
	}

	static List<JSONObject> depts(PortalServer s) {
		List<JSONObject> l = list(s, "departments");
		l.addAll(list(s, "subDepartments"));
		return l;
	}

	static JSONObject profile(PortalServer s, JSONObject u) {
		JSONObject p = s.data.getJSONObject("profiles").getJSONObject(u.getString("userId"));
		return p == null ? new JSONObject() : p;
	}

	static String deptName(PortalServer s, long id) {
		for (JSONObject d : depts(s)) if (d.getLongValue("id") == id) return d.getString("name");
		return "";
	}

	static String gender(JSONObject u) {
		return "女".equals(u.getString("sex")) ? "2" : "1";
	}

	static JSONObject friend(PortalServer s, long owner, long userId) {
		for (JSONObject f : list(s, "friends")) if (f.getLongValue("ownerId") == owner && f.getLongValue("userId") == userId) return f;
		return null;
	}

	/** A friend as the app parses it (FriendUtil, checkFriendById). */
	static JSONObject friendJson(PortalServer s, JSONObject f) {
		JSONObject u = person(s, f.getLongValue("userId")), p = profile(s, u);
		return PortalServer.obj("id", f.get("id"), "userId", u.getLongValue("userId"), "loginName", u.getString("loginName"), "iconUrl",
				"/_ids/parsePicServlet?userId=" + u.getLongValue("userId"), "hasPhoto", u.getBooleanValue("hasPhoto") ? "1" : "0",
				"sex", gender(u), "mobilePhone", str(p, "Phone"), "telePhone", str(p, "ContactTel"), "email", str(p, "Email"),
				"pinyin", str(p, "pinyin"), "noteName", f.containsKey("noteName") ? f.getString("noteName") : "", "userName",
				u.getString("username"), "groupId", f.get("groupId"), "Field4", str(p, "Field4"), "isActivated", "1");
	}

	static String str(JSONObject o, String k) {
		return o.containsKey(k) ? o.getString(k) : "";
	}

	/** A person's card: the public fields as id/value pairs (ShowUserAttribute), the remark the asker gave. */
	static Object attributes(PortalServer s, PortalServer.Req r) {
		if (r.session == null) return s.fail("未登录");
		JSONObject u = person(s, Long.parseLong(r.p("userId")));
		if (u == null) return s.fail("用户不存在");
		JSONObject p = profile(s, u);
		JSONArray normal = new JSONArray();
		normal.add(PortalServer.obj("id", "Gender", "value", gender(u)));
		for (String[] k : new String[][] {{"mobilePhone", "Phone"}, {"ContactTel", "ContactTel"}, {"Field4", "Field4"}, {"Email", "Email"},
				{"selfIntro", "selfIntro"}, {"dormitory", "Field21"}})
			if (p.containsKey(k[1])) normal.add(PortalServer.obj("id", k[0], "value", p.getString(k[1])));
		String remark = map(s, "remarks", String.valueOf(r.session.userId)).getString(u.getString("userId"));
		return s.ok(PortalServer.obj("normal", normal, "phone", new JSONArray(), "mail", new JSONArray(), "im", new JSONArray(),
				"remark", remark == null ? "" : remark, "isActivated", "1", "hasPhoto", u.getBooleanValue("hasPhoto") ? "1" : "0"));
	}

	/**
	 * The directory as UpdateDeptUserParser streams it: scalars first, then "orgs", then "users" last, flat objects.
	 * version "" = everything (operator 0); else what changed after that version (key "ver"; "since" = created;
	 * "deleted" = operator 2). Users are paged by page/pageSize; count = how many users the answer holds in all.
	 */
	static String deptUsers(PortalServer s, PortalServer.Req r) {
		JSONObject dir = s.data.getJSONObject("directory");
		int from = r.p("version").isEmpty() ? -1 : Integer.parseInt(r.p("version"));
		int page = Integer.parseInt(r.p("page")), size = Integer.parseInt(r.p("pageSize"));
		JSONArray orgs = new JSONArray(), users = new JSONArray();
		StringBuilder top = new StringBuilder();
		for (JSONObject d : depts(s)) {
			if (d.getLongValue("parentId") == 0) top.append(top.length() == 0 ? "" : ",").append(d.getLongValue("id"));
			Integer op = op(d, from);
			if (op != null && page == 1) orgs.add(PortalServer.obj("id", d.getLongValue("id"), "parentId", d.getLongValue("parentId"), "name",
					d.getString("name"), "path", path(s, d), "sort", d.getIntValue("sort"), "operator", op));
		}
		for (JSONObject u : users(s)) {
			Integer op = op(u, from);
			if (op == null) continue;
			JSONObject p = profile(s, u);
			JSONObject o = PortalServer.obj("id", u.getLongValue("userId"), "userName", u.getString("username"), "loginName", u.getString("loginName"),
					"pinyin", p.containsKey("pinyin") ? p.getString("pinyin") : "", "Gender", gender(u), "hasPhoto", u.getBooleanValue("hasPhoto") ? "1" : "0",
					"headUrl", "/_ids/parsePicServlet?userId=" + u.getLongValue("userId"), "isActivated", "1", "sort", u.getIntValue("sort"),
					"operator", op, "orgId", u.getLongValue("deptId"), "orgIds", p.containsKey("orgIds") ? p.getString("orgIds") : u.getString("deptId"));
			for (String k : new String[] {"Phone", "Email", "ContactTel", "Field4", "Field18", "Field21"})
				if (p.containsKey(k)) o.put(k, p.getString(k));
			users.add(o);
		}
		int count = users.size();
		List<Object> slice = users.subList(Math.min(count, (page - 1) * size), Math.min(count, page * size));
		return PortalServer.obj("result", "1", "permissions", "", "version", dir.getString("version"), "count", count, "top", top.toString(),
				"needclear", false, "orgs", orgs, "users", new JSONArray(new ArrayList<>(slice))).toJSONString();
	}

	static Integer op(JSONObject o, int from) {
		if (from < 0) return o.getBooleanValue("deleted") ? null : 0;
		if (o.getIntValue("ver") <= from) return null;
		return o.getBooleanValue("deleted") ? 2 : o.getIntValue("since") > from ? 0 : 1;
	}

	static String path(PortalServer s, JSONObject d) {
		String p = "/" + d.getLongValue("id") + "/";
		for (long parent = d.getLongValue("parentId"); parent != 0; ) {
			p = "/" + parent + p;
			long next = 0;
			for (JSONObject x : depts(s)) if (x.getLongValue("id") == parent) next = x.getLongValue("parentId");
			parent = next;
		}
		return p;
	}
}

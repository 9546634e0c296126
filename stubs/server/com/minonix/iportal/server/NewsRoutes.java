/*
 * The portal's news side (Urls /_pub/*): columns and articles of the sites, navigation channels and subscriptions per
 * user, comments, favourites, and the CMS folders and articles a user publishes. All answers come from seed.json
 * ("columns", "articles" and the news* / publish* keys) and what the app has sent since.
 */
package com.minonix.iportal.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class NewsRoutes {
	static final String[] STATUS = {"", "草稿", "待审核", "已发布"};

	static void add(PortalServer s) {
		NewsRoutes n = new NewsRoutes(s);
		Map<String, PortalServer.Route> m = s.routes;
		for (String k : new String[] {"articles", "newsArticles"}) // the pictures of the seed articles, a blank image each
			for (Object o : n.list(k))
				for (Object i : ((JSONObject) o).containsKey("images") ? ((JSONObject) o).getJSONArray("images") : new JSONArray())
					m.put((String) i, r -> new PortalServer.Resp(200, "image/png", blankPng()));
		m.put("/_pub/rss/navigation", r -> r.session == null ? fail("未登录") : n.navigation(r.session.userId));
		m.put("/_pub/rss/sysNavigation", r -> {
			JSONArray subs = new JSONArray();
			int i = 0;
			for (Object c : s.data.getJSONArray("newsSysColumns")) subs.add(n.nav(obj("id", (Number) c, "columnId", c, "type", 1, "sort", i++)));
			return ok(obj("update", "0", "subs", subs));
		});
		m.put("/_pub/rss/updateSysColumns", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray navs = n.navs(r.session.userId);
			for (long c : n.missingSys(navs)) navs.add(obj("id", s.ids.incrementAndGet(), "columnId", c, "type", 1, "sort", navs.size()));
			JSONArray navigate = new JSONArray();
			for (Object o : navs) navigate.add(n.nav((JSONObject) o));
			return ok(obj("navigate", navigate, "subs", n.options(r.session.userId)));
		});
		m.put("/_pub/rss/queryColumns", r -> r.session == null ? fail("未登录") : ok(obj("subs", n.options(r.session.userId))));
		m.put("/_pub/rss/queryRecAndUserSub", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray subs = n.options(r.session.userId); // with the system columns (type 1), which can't be cancelled
			for (Object c : s.data.getJSONArray("newsSysColumns")) subs.add(n.option(((Number) c).longValue(), ((Number) c).longValue(), 1, "columnName"));
			return ok(obj("subs", subs, "update", n.missingSys(n.navs(r.session.userId)).isEmpty() ? "0" : "1"));
		});
		m.put("/_pub/rss/addNavigation", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray navs = n.navs(r.session.userId), added = new JSONArray();
			for (Object o : JSON.parseArray(r.p("columnIds"))) {
				long c = ((JSONObject) o).getLongValue("columnId");
				if (n.find(navs, c) != null) continue;
				JSONObject nv = obj("id", s.ids.incrementAndGet(), "columnId", c, "type", n.find(n.subs(r.session.userId), c) == null ? 0 : 2, "sort", navs.size());
				navs.add(nv);
				added.add(n.nav(nv));
			}
			return ok(added);
		});
		m.put("/_pub/rss/deleteNavigation", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray navs = n.navs(r.session.userId);
			for (Object o : navs) {
				JSONObject nv = (JSONObject) o;
				if (nv.getString("id").equals(r.p("id"))) {
					if (nv.getIntValue("type") == 1) return fail("系统导航不能删除");
					navs.remove(nv);
					return ok(null);
				}
			}
			return fail("导航不存在");
		});
		m.put("/_pub/rss/sortNavigation", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray navs = n.navs(r.session.userId);
			for (Object o : JSON.parseArray(r.p("subScriptSort")))
				for (Object nv : navs)
					if (((JSONObject) nv).getLongValue("id") == ((JSONObject) o).getLongValue("subId")) ((JSONObject) nv).put("sort", ((JSONObject) o).getIntValue("sort"));
			return ok(null);
		});
		m.put("/_pub/rss/addUserSub", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray subs = n.subs(r.session.userId), navs = n.navs(r.session.userId), us = new JSONArray(), nvs = new JSONArray();
			for (Object o : JSON.parseArray(r.p("columnIds"))) {
				long c = ((JSONObject) o).getLongValue("columnId");
				JSONObject sub = n.find(subs, c), nv = n.find(navs, c);
				if (sub == null) subs.add(sub = obj("id", s.ids.incrementAndGet(), "columnId", c));
				if (nv == null) navs.add(nv = obj("id", s.ids.incrementAndGet(), "columnId", c, "type", 2, "sort", navs.size()));
				us.add(n.option(sub.getLongValue("id"), c, 2, "name"));
				nvs.add(n.nav(nv));
			}
			return ok(obj("userSub", us, "navigate", nvs));
		});
		PortalServer.Route cancel = r -> {
			if (r.session == null) return fail("未登录");
			JSONArray subs = n.subs(r.session.userId), navs = n.navs(r.session.userId);
			for (Object o : JSON.parseArray(r.p("columnIds"))) {
				long c = ((JSONObject) o).getLongValue("columnId");
				if (n.find(subs, c) == null) return fail("未订阅该栏目");
				subs.remove(n.find(subs, c));
				JSONObject nv = n.find(navs, c);
				if (nv != null && nv.getIntValue("type") != 1) navs.remove(nv);
			}
			return ok(null);
		};
		m.put("/_pub/rss/cancelUserSub", cancel);
		m.put("/_pub/rss/cancelByColumn", cancel);

		m.put("/_pub/columnsByParent", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject c : n.columns()) // a site's first level, or the children of the column asked for
				if (r.params.containsKey("columnId") ? c.getString("parentId").equals(r.p("columnId"))
						: c.getLongValue("parentId") == 0 && c.getString("siteId").equals(r.p("sId"))) a.add(n.column(c));
			return ok(a);
		});
		m.put("/_pub/articlesByColumn", r -> ok(n.articles(r)));
		m.put("/_pub/subColumnArticles", r -> {
			JSONObject d = n.articles(r);
			JSONArray sub = new JSONArray();
			for (JSONObject c : n.columns()) if (c.getString("parentId").equals(r.p("columnId"))) sub.add(n.column(c));
			d.put("subColumns", sub);
			return ok(d);
		});
		m.put("/_pub/page", r -> {
			JSONObject a = n.article(Long.parseLong(r.p("id")));
			return a == null ? null : PortalServer.page(a.getString("title"), "<h2>" + PortalServer.esc(a.getString("title")) + "</h2><p>"
					+ PortalServer.esc(a.getString("content")) + "</p>");
		});

		m.put("/_pub/comments", r -> {
			long before = r.p("lastPubTime").isEmpty() || r.p("lastPubTime").equals("0") ? Long.MAX_VALUE : Long.parseLong(r.p("lastPubTime"));
			List<JSONObject> l = new ArrayList<>();
			for (Object o : n.list("newsComments")) {
				JSONObject c = (JSONObject) o;
				if (c.getString("articleId").equals(r.p("articleId")) && c.getLongValue("pubTime") < before && !c.getBooleanValue("pending")) l.add(c);
			}
			l.sort((a, b) -> Long.compare(b.getLongValue("pubTime"), a.getLongValue("pubTime")));
			JSONArray a = new JSONArray();
			for (JSONObject c : l.subList(0, Math.min(l.size(), Integer.parseInt(r.p("pageSize"))))) a.add(n.comment(c));
			return ok(a);
		});
		m.put("/_pub/createComment", r -> r.session == null ? fail("未登录") : n.createComment(r, 1));
		m.put("/_pub/anony/createComment", r -> n.createComment(r, 2));

		m.put("/_pub/favorite/detail", r -> {
			JSONObject a = n.article(Long.parseLong(r.p("articleId")));
			return a == null ? fail("文章不存在") : ok(obj("isNeedConfirm", a.getString("isNeedConfirm"), "commentState", a.getString("commentState")));
		});
		m.put("/_pub/favorite/add", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray favs = n.mine("newsFavorites", r.session.userId);
			for (Object o : favs)
				if (((JSONObject) o).getString("articleId").equals(r.p("articleId"))) return fail("已收藏");
			JSONObject f = obj("id", s.ids.incrementAndGet(), "favTime", System.currentTimeMillis(), "articleTitle", r.p("articleTitle"),
					"articleId", Long.parseLong(r.p("articleId")), "articleUrl", r.p("articleUrl"), "siteId", Long.parseLong(r.p("siteId")), "from", r.p("from"));
			favs.add(f);
			return ok(f);
		});
		m.put("/_pub/favorite/query", r -> {
			if (r.session == null) return fail("未登录");
			long before = r.p("lastFavTime").isEmpty() || r.p("lastFavTime").equals("0") ? Long.MAX_VALUE : Long.parseLong(r.p("lastFavTime"));
			List<Object> l = new ArrayList<>();
			for (Object o : n.mine("newsFavorites", r.session.userId)) if (((JSONObject) o).getLongValue("favTime") < before) l.add(o);
			l.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("favTime"), ((JSONObject) a).getLongValue("favTime")));
			return ok(new JSONArray(l.subList(0, Math.min(l.size(), Integer.parseInt(r.p("pageSize"))))));
		});
		m.put("/_pub/favorite/delete", r -> {
			if (r.session == null) return fail("未登录");
			return n.mine("newsFavorites", r.session.userId).removeIf(o -> ((JSONObject) o).getString("id").equals(r.p("id"))) ? ok(null) : fail("收藏不存在");
		});

		m.put("/_pub/publish/sites", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray a = new JSONArray();
			for (Object o : s.data.getJSONArray("sites")) {
				JSONObject site = (JSONObject) o;
				for (Object f : s.data.getJSONArray("publishFolders"))
					if (((JSONObject) f).getString("siteId").equals(site.getString("id"))) {
						a.add(obj("id", site.getString("id"), "iconUrl", "", "name", site.getString("name")));
						break;
					}
			}
			return ok(a);
		});
		m.put("/_pub/publish/folder", r -> {
			if (r.session == null) return fail("未登录");
			String folder = r.params.containsKey("folderId") ? r.p("folderId") : "0";
			JSONArray folders = new JSONArray(), arts = new JSONArray();
			for (Object o : s.data.getJSONArray("publishFolders")) {
				JSONObject f = (JSONObject) o;
				if (f.getString("siteId").equals(r.p("sId")) && f.getString("parentId").equals(folder)) {
					JSONObject x = (JSONObject) f.clone();
					x.put("hasChild", n.folderHasChild(f.getString("id")));
					folders.add(x);
				}
			}
			long before = r.p("lastArticleTime").isEmpty() ? Long.MAX_VALUE : Long.parseLong(r.p("lastArticleTime"));
			List<JSONObject> l = new ArrayList<>();
			for (Object o : n.list("publishArticles")) {
				JSONObject a = (JSONObject) o;
				if (a.getString("folderId").equals(folder) && a.getLongValue("userId") == r.session.userId && a.getLongValue("createTimestamp") < before) l.add(a);
			}
			l.sort((a, b) -> Long.compare(b.getLongValue("createTimestamp"), a.getLongValue("createTimestamp")));
			int size = r.p("pageSize").isEmpty() ? l.size() : Integer.parseInt(r.p("pageSize"));
			for (JSONObject a : l.subList(0, Math.min(size, l.size()))) arts.add(n.folderArticle(a));
			JSONArray d = new JSONArray();
			d.add(obj("folders", folders, "articles", arts));
			return ok(d);
		});
		m.put("/_pub/publish/page", r -> { // the article as the site shows it (a draft too, for its author's preview)
			for (Object o : n.list("publishArticles")) {
				JSONObject a = (JSONObject) o;
				if (a.getString("id").equals(r.p("id"))) return PortalServer.page(a.getString("title"), "<h2>" + PortalServer.esc(a.getString("title"))
						+ "</h2><p>" + PortalServer.esc(a.getString("content")) + "</p>");
			}
			return null;
		});
		m.put("/_pub/publish/create", r -> n.saveArticle(r, null));
		m.put("/_pub/publish/update", r -> n.saveArticle(r, r.p("articleId")));
		m.put("/_pub/article", r -> {
			JSONObject a = n.myArticle(r, r.p("articleId"));
			return a == null ? fail("文章不存在") : ok(obj("title", a.getString("title"), "content", a.getString("content"), "images", a.getJSONArray("images")));
		});
		m.put("/_pub/publish/delete", r -> {
			if (r.session == null) return fail("未登录");
			for (String id : r.p("selectedIds").split(",")) {
				if (id.isEmpty()) continue;
				JSONObject a = n.myArticle(r, id);
				if (a == null) return fail("文章不存在");
				if (!n.folder(a.getString("folderId")).getBooleanValue("canDelete")) return fail("无删除权限");
			}
			for (String id : r.p("selectedIds").split(",")) n.list("publishArticles").remove(n.myArticle(r, id));
			return ok(null);
		});
		m.put("/_pub/publish/updateState", r -> {
			if (r.session == null) return fail("未登录");
			JSONArray a = new JSONArray();
			for (String id : r.p("selectedIds").split(",")) {
				if (id.isEmpty()) continue;
				JSONObject art = n.myArticle(r, id);
				if (art == null) return fail("文章不存在");
				if (!n.folder(art.getString("folderId")).getBooleanValue("canPublish")) return fail("无发布权限");
				art.put("state", "2".equals(r.p("type")) ? 3 : 1);
				a.add(obj("id", art.getString("id"), "state", art.getIntValue("state"), "status", STATUS[art.getIntValue("state")]));
			}
			return ok(a);
		});
	}

	static byte[] blankPng() throws java.io.IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", b);
		return b.toByteArray();
	}

	final PortalServer s;

	NewsRoutes(PortalServer s) {
		this.s = s;
	}

	static JSONObject ok(Object d) {
		return PortalServer.ok(d);
	}

	static JSONObject fail(String reason) {
		return PortalServer.fail(reason);
	}

	static JSONObject obj(Object... kv) {
		return PortalServer.obj(kv);
	}

	JSONArray list(String key) {
		if (!s.data.containsKey(key)) s.data.put(key, new JSONArray());
		return s.data.getJSONArray(key);
	}

	/** The user's own list under data[key][userId]. */
	JSONArray mine(String key, long userId) {
		if (!s.data.containsKey(key)) s.data.put(key, new JSONObject());
		JSONObject m = s.data.getJSONObject(key);
		if (!m.containsKey(String.valueOf(userId))) m.put(String.valueOf(userId), new JSONArray());
		return m.getJSONArray(String.valueOf(userId));
	}

	/** The site of a column: its own, or its first-level ancestor's. */
	String siteId(long columnId) {
		JSONObject c = columnById(columnId);
		while (!c.containsKey("siteId")) c = columnById(c.getLongValue("parentId"));
		return c.getString("siteId");
	}

	List<JSONObject> columns() {
		List<JSONObject> l = new ArrayList<>();
		for (String k : new String[] {"columns", "newsColumns"}) for (Object o : list(k)) l.add((JSONObject) o);
		return l;
	}

	JSONObject columnById(long id) {
		for (JSONObject c : columns()) if (c.getLongValue("id") == id) return c;
		return null;
	}

	JSONObject column(JSONObject c) {
		boolean child = false;
		for (JSONObject x : columns()) child |= x.getLongValue("parentId") == c.getLongValue("id");
		JSONObject o = obj("id", c.getString("id"), "iconUrl", "", "name", c.getString("name"), "hasChild", child ? "1" : "0");
		if (c.containsKey("linkUrl")) o.put("linkUrl", c.getString("linkUrl"));
		return o;
	}

	JSONObject article(long id) {
		for (String k : new String[] {"articles", "newsArticles"})
			for (Object o : list(k)) if (((JSONObject) o).getLongValue("id") == id) return withDefaults((JSONObject) o);
		return null;
	}

	static JSONObject withDefaults(JSONObject a) {
		JSONObject x = (JSONObject) a.clone();
		if (!x.containsKey("commentState")) x.put("commentState", 2);
		if (!x.containsKey("isNeedConfirm")) x.put("isNeedConfirm", 0);
		return x;
	}

	/** A column's articles, newest first; rowId is the place in that order, paged by rowId > the one sent. */
	JSONObject articles(PortalServer.Req r) {
		List<JSONObject> l = new ArrayList<>();
		for (String k : new String[] {"articles", "newsArticles"})
			for (Object o : list(k)) if (((JSONObject) o).getString("columnId").equals(r.p("columnId"))) l.add(withDefaults((JSONObject) o));
		l.sort((a, b) -> Long.compare(b.getLongValue("publishTime"), a.getLongValue("publishTime")));
		long from = Long.parseLong(r.p("rowId").isEmpty() ? "0" : r.p("rowId"));
		int size = Integer.parseInt(r.p("pageSize"));
		JSONArray pics = new JSONArray(), arts = new JSONArray();
		for (int i = 0; i < l.size(); i++) {
			JSONObject a = l.get(i);
			if (a.getBooleanValue("top") && from == 0) pics.add(articleJson(a, i + 1)); // own copies: the same object twice would go out as a $ref
			if (i + 1 > from && arts.size() < size) arts.add(articleJson(a, i + 1));
		}
		return obj("pics", pics, "articles", arts);
	}

	JSONObject articleJson(JSONObject a, int rowId) {
		int comments = 0;
		for (Object c : list("newsComments"))
			if (((JSONObject) c).getLongValue("articleId") == a.getLongValue("id") && !((JSONObject) c).getBooleanValue("pending")) comments++;
		JSONArray icons = new JSONArray();
		for (Object i : a.containsKey("images") ? a.getJSONArray("images") : new JSONArray()) icons.add(s.base + i);
		return obj("id", a.getString("id"), "articleUrl", s.base + "/_pub/page?id=" + a.getString("id"), "title", a.getString("title"),
				"commentCount", String.valueOf(comments), "from", s.data.getJSONArray("sites").getJSONObject(0).getString("name"),
				"iconUrls", icons.toJSONString(), "isSpecialTopic", "0", "publishTimestamp", a.getString("publishTime"), "rowId",
				String.valueOf(rowId), "commentState", a.getIntValue("commentState"), "isNeedConfirm", a.getIntValue("isNeedConfirm"));
	}

	// ---- navigation and subscriptions

	JSONArray navs(long userId) {
		boolean fresh = !s.data.containsKey("newsNavigations") || !s.data.getJSONObject("newsNavigations").containsKey(String.valueOf(userId));
		JSONArray navs = mine("newsNavigations", userId);
		if (fresh) // a first visit starts with the system channels
			for (Object c : s.data.getJSONArray("newsSysColumns")) navs.add(obj("id", s.ids.incrementAndGet(), "columnId", c, "type", 1, "sort", navs.size()));
		return navs;
	}

	JSONArray subs(long userId) {
		return mine("newsSubscriptions", userId);
	}

	static JSONObject find(JSONArray a, long columnId) {
		for (Object o : a) if (((JSONObject) o).getLongValue("columnId") == columnId) return (JSONObject) o;
		return null;
	}

	List<Long> missingSys(JSONArray navs) {
		List<Long> l = new ArrayList<>();
		for (Object c : s.data.getJSONArray("newsSysColumns")) if (find(navs, ((Number) c).longValue()) == null) l.add(((Number) c).longValue());
		return l;
	}

	JSONObject navigation(long userId) {
		JSONArray navs = navs(userId), subs = new JSONArray();
		for (Object o : navs) subs.add(nav((JSONObject) o));
		return ok(obj("update", missingSys(navs).isEmpty() ? "0" : "1", "subs", subs));
	}

	JSONObject nav(JSONObject n) {
		JSONObject c = columnById(n.getLongValue("columnId"));
		JSONObject o = obj("id", n.getString("id"), "columnName", c.getString("name"), "name", c.getString("name"), "iconUrl", "",
				"type", n.getString("type"), "columnId", n.getString("columnId"), "siteId", siteId(n.getLongValue("columnId")), "sort", n.getString("sort"));
		if (c.containsKey("linkUrl")) o.put("linkUrl", c.getString("linkUrl"));
		return o;
	}

	JSONObject option(long id, long columnId, int type, String nameKey) {
		return obj("id", String.valueOf(id), nameKey, columnById(columnId).getString("name"), "type", String.valueOf(type),
				"columnId", String.valueOf(columnId), "siteId", siteId(columnId));
	}

	/** What the user may put in the navigation: recommended columns (type 0) and the user's own subscriptions (type 2). */
	JSONArray options(long userId) {
		JSONArray a = new JSONArray();
		for (Object c : s.data.getJSONArray("newsRecommendColumns")) {
			JSONObject o = option(((Number) c).longValue(), ((Number) c).longValue(), 0, "columnName");
			o.put("name", o.getString("columnName"));
			a.add(o);
		}
		for (Object o : subs(userId)) {
			JSONObject x = option(((JSONObject) o).getLongValue("id"), ((JSONObject) o).getLongValue("columnId"), 2, "columnName");
			x.put("name", x.getString("columnName"));
			a.add(x);
		}
		return a;
	}

	// ---- comments

	JSONObject comment(JSONObject c) {
		return obj("id", c.getString("id"), "content", c.getString("content"), "pubTime", c.getString("pubTime"), "userHeadUrl",
				c.getLongValue("userId") == 0 ? "" : s.base + "/_ab/headIcon?userId=" + c.getString("userId"), "userId", c.getString("userId"),
				"userName", c.getString("userName"));
	}

	/** commentState of the article: 0 no comments, 1 signed-in users only, 2 anyone; isNeedConfirm 1 holds it for review. */
	Object createComment(PortalServer.Req r, int need) {
		JSONObject a = article(Long.parseLong(r.p("articleId")));
		if (a == null) return fail("文章不存在");
		if (a.getIntValue("commentState") < need) return fail(a.getIntValue("commentState") == 0 ? "该文章不允许评论" : "请登录后评论");
		if (r.p("content").trim().isEmpty()) return fail("评论内容不能为空");
		JSONObject u = r.session == null ? null : s.user(r.session.userId);
		JSONObject c = obj("id", s.ids.incrementAndGet(), "articleId", a.getLongValue("id"), "content", r.p("content"), "pubTime",
				System.currentTimeMillis(), "userId", u == null ? 0 : u.getLongValue("userId"), "userName", u == null ? "匿名用户" : u.getString("username"),
				"pending", a.getIntValue("isNeedConfirm") == 1);
		list("newsComments").add(c);
		return ok(comment(c));
	}

	// ---- publishing

	JSONObject folder(String id) {
		for (Object o : s.data.getJSONArray("publishFolders")) if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
		return null;
	}

	boolean folderHasChild(String id) {
		for (Object o : s.data.getJSONArray("publishFolders")) if (((JSONObject) o).getString("parentId").equals(id)) return true;
		return false;
	}

	JSONObject myArticle(PortalServer.Req r, String id) {
		for (Object o : list("publishArticles")) {
			JSONObject a = (JSONObject) o;
			if (a.getString("id").equals(id) && r.session != null && a.getLongValue("userId") == r.session.userId) return a;
		}
		return null;
	}

	JSONObject folderArticle(JSONObject a) {
		return obj("id", a.getString("id"), "articleUrl", s.base + "/_pub/publish/page?id=" + a.getString("id"), "title", a.getString("title"),
				"createTimestamp", a.getString("createTimestamp"), "state", a.getIntValue("state"), "status", STATUS[a.getIntValue("state")],
				"isClientCreate", a.getBooleanValue("isClientCreate") ? "1" : "0");
	}

	/** Create (id null) or update: the pictures are the remote imageUrls kept plus the entries of the uploaded zip. */
	Object saveArticle(PortalServer.Req r, String id) throws Exception {
		if (r.session == null) return fail("未登录");
		JSONObject f = folder(r.p("folderId"));
		if (f == null) return fail("栏目不存在");
		if (r.p("title").trim().isEmpty()) return fail("标题不能为空");
		JSONObject a = id == null ? obj("id", s.ids.incrementAndGet(), "folderId", f.getLongValue("id"), "siteId", Long.parseLong(r.p("siteId")),
				"userId", r.session.userId, "isClientCreate", true) : myArticle(r, id);
		if (a == null) return fail("文章不存在");
		JSONArray images = JSON.parseArray(r.p("imageUrls").isEmpty() ? "[]" : r.p("imageUrls"));
		if (r.files.containsKey("zipFile"))
			try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(r.files.get("zipFile")))) {
				for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
					String path = "/_pub/publish/image/" + a.getString("id") + "/" + e.getName();
					byte[] b = z.readAllBytes();
					s.routes.put(path, x -> new PortalServer.Resp(200, "image/jpeg", b));
					images.add(s.base + path);
				}
			}
		int state = "3".equals(r.p("type")) ? (f.getBooleanValue("canPublish") ? 3 : 2) : 1;
		a.put("title", r.p("title"));
		a.put("content", r.p("content"));
		a.put("images", images);
		a.put("state", state);
		a.put("createTimestamp", System.currentTimeMillis());
		if (id == null) list("publishArticles").add(a);
		return ok(folderArticle(a));
	}
}

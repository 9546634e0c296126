package com.minonix.iportal.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** App store and home page: categories' apps, details, reviews, installs, updates, default apps, home articles, app packages. */
class AppRoutes {
	final PortalServer s;

	AppRoutes(PortalServer s) {
		this.s = s;
	}

	static void add(PortalServer s) {
		AppRoutes a = new AppRoutes(s);
		a.routes();
	}

	JSONArray store() {
		return s.data.getJSONArray("appStore");
	}

	JSONArray list(String key) {
		if (!s.data.containsKey(key)) s.data.put(key, new JSONArray());
		return s.data.getJSONArray(key);
	}

	JSONObject entry(String id) {
		for (Object o : store()) if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
		return null;
	}

	/** The newest version of an app (same orginAppId, highest version). */
	JSONObject latest(JSONObject e) {
		JSONObject best = e;
		for (Object o : store()) {
			JSONObject x = (JSONObject) o;
			if (x.getLongValue("orginAppId") == e.getLongValue("orginAppId") && PortalServer.newer(x.getString("version"), best.getString("version")))
				best = x;
		}
		return best;
	}

	/** Apps on offer (newest versions), in category cat (0 = all), most installed first. */
	List<JSONObject> offered(long cat) {
		List<JSONObject> l = new ArrayList<>();
		for (Object o : store()) {
			JSONObject e = (JSONObject) o;
			if (latest(e) == e && (cat == 0 || e.getLongValue("categoryId") == cat)) l.add(e);
		}
		l.sort((a, b) -> count("appInstalls", b) != count("appInstalls", a) ? count("appInstalls", b) - count("appInstalls", a)
				: Long.compare(a.getLongValue("id"), b.getLongValue("id")));
		return l;
	}

	int count(String key, JSONObject e) {
		int n = 0;
		for (Object o : list(key)) if (((JSONObject) o).getLongValue("appId") == e.getLongValue("id")) n++;
		return n;
	}

	static <T> List<T> page(List<T> l, PortalServer.Req r) {
		int begin = r.p("beginIndex").isEmpty() ? 0 : Integer.parseInt(r.p("beginIndex")), size = r.p("pageSize").isEmpty() ? 0 : Integer.parseInt(r.p("pageSize"));
		if (begin >= l.size()) return new ArrayList<>();
		return l.subList(begin, size == 0 ? l.size() : Math.min(l.size(), begin + size));
	}

	/** The app as JSONObjectUtil.analysisApp reads it. */
	JSONObject app(JSONObject e) {
		int ranks = 0, n = 0;
		for (Object o : list("appComments")) {
			JSONObject c = (JSONObject) o;
			if (c.getLongValue("appId") == e.getLongValue("id")) {
				ranks += c.getIntValue("rank");
				n++;
			}
		}
		JSONObject a = PortalServer.obj("id", e.getString("id"), "name", e.getString("name"), "orginAppId", e.getString("orginAppId"),
				"installMode", e.getOrDefault("installMode", "download"), "type", e.getString("type"), "iconUrl", s.base + "/_app/icon/" + e.getString("id") + ".png", "mainUrl",
				e.getString("mainUrl").startsWith("/") && "4".equals(e.getString("type")) ? s.base + e.getString("mainUrl") : e.getString("mainUrl"),
				"installUrl", e.getOrDefault("externalUrl", ""), "pushShowUrl", s.base + "/_app/banner/" + e.getString("id") + ".png",
				"publishTime", e.getString("publishTime"), "description", e.getString("description"), "screenshots", new JSONArray(),
				"downloadUrl", "/_app/package/" + e.getString("id") + ".zip", "installCount", String.valueOf(count("appInstalls", e)),
				"clickNum", String.valueOf(count("appOpens", e)), "categoryId", e.getString("categoryId"), "author", e.getString("author"),
				"apkSize", zip(e).length / 1024 + 1 + "KB", "developer", e.getString("author"), "compatibility", "Android 2.2及以上",
				"rankAmount", String.valueOf(ranks), "rankCount", String.valueOf(n), "version", e.getString("version"),
				"newFunction", e.getOrDefault("newFunction", ""), "authType", e.getOrDefault("authType", "0").toString(),
				"categoryIds", e.getString("categoryId"), "indexApp", e.getOrDefault("indexApp", "0").toString());
		for (String k : new String[] { "top", "categoryTop", "recommend", "isTest", "appName" })
			if (e.containsKey(k)) a.put(k, e.get(k));
		return a;
	}

	/** The app with its place in the list the app orders a category by. */
	static JSONObject sorted(JSONObject a, int place) {
		a.put("sort", place);
		return a;
	}

	JSONObject top(JSONObject e) {
		return PortalServer.obj("id", e.getString("id"), "name", e.getString("name"), "pushShowUrl", s.base + "/_app/banner/" + e.getString("id") + ".png",
				"categoryId", e.getString("categoryId"));
	}

	/** The app package: www/ pages for an HTML app and its cards, the APK of a native one, app.json for every app. */
	byte[] zip(JSONObject e) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(b);
			Map<String, String> files = new LinkedHashMap<>();
			files.put("app.json", PortalServer.obj("id", e.getString("id"), "name", e.getString("name"), "version", e.getString("version")).toJSONString());
			if ("2".equals(e.getString("type"))) {
				files.put("www/", null);
				files.put("www/" + e.getString("mainUrl").replaceFirst("^/", ""), "<html><body><h3>" + e.getString("name") + "</h3><p>"
						+ e.getString("description") + "</p></body></html>");
			}
			JSONArray w = e.getJSONArray("widget");
			for (Object o : w == null ? new JSONArray() : w) {
				JSONObject x = (JSONObject) o;
				if ("2".equals(x.getString("type"))) {
					files.putIfAbsent("www/", null);
					files.put("www/" + x.getString("entrance").replaceFirst("^/", ""), "<html><body>" + x.getString("name") + "</body></html>");
				}
			}
			if ("3".equals(e.getString("type")) && "download".equals(e.getOrDefault("installMode", "download")))
				files.put(e.getString("mainUrl").split("\\|")[0] + ".apk", "APK " + e.getString("mainUrl") + " " + e.getString("version"));
			for (Map.Entry<String, String> f : files.entrySet()) {
				z.putNextEntry(new ZipEntry(f.getKey()));
				if (f.getValue() != null) z.write(f.getValue().getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
			z.close();
			return b.toByteArray();
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	static PortalServer.Resp page(String title, String text) {
		return new PortalServer.Resp(200, "text/html; charset=UTF-8", ("<html><body><h3>" + title + "</h3><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** A picture in a colour of its own for each id. */
	static PortalServer.Resp png(int id) throws Exception {
		java.awt.image.BufferedImage i = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) i.setRGB(x, y, id * 0x2f3b47);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(i, "png", b);
		return new PortalServer.Resp(200, "image/png", b.toByteArray());
	}

	JSONArray widgets(JSONObject e) {
		JSONArray a = new JSONArray();
		JSONArray w = e.getJSONArray("widget");
		for (Object o : w == null ? new JSONArray() : w) {
			JSONObject x = (JSONObject) ((JSONObject) o).clone();
			x.putIfAbsent("iconUrl", "");
			x.putIfAbsent("height", "0");
			x.putIfAbsent("verticalTouchEvent", "false");
			x.putIfAbsent("index", "0");
			if ("4".equals(x.getString("type")) && x.getString("entrance").startsWith("/")) x.put("entrance", s.base + x.getString("entrance"));
			a.add(x);
		}
		return a;
	}

	/** Default apps (anonymous or after login): the system cards' places (id "0"), then each app with its components. */
	Object defaults(boolean anony) {
		JSONObject d = s.data.getJSONObject("defaultApps");
		JSONArray a = new JSONArray();
		a.add(PortalServer.obj("id", "0", "component", PortalServer.obj("widget", d.getJSONArray("widget"))));
		for (Object id : d.getJSONArray(anony ? "anony" : "user")) {
			JSONObject e = latest(entry(id.toString()));
			if (anony && !Arrays.asList("2", "3", "5").contains(e.getOrDefault("authType", "0").toString())) continue;
			JSONObject x = app(e);
			x.put("indexApp", "1"); // the default apps are the home page's apps
			x.put("component", PortalServer.obj("widget", widgets(e), "messageComponent", new JSONArray()));
			a.add(x);
		}
		return PortalServer.ok(a);
	}

	void routes() {
		Map<String, PortalServer.Route> m = s.routes;
		for (Object o : store()) {
			final JSONObject e = (JSONObject) o;
			m.put("/_app/package/" + e.getString("id") + ".zip", r -> new PortalServer.Resp(200, "application/zip", zip(e)));
			m.put("/_app/icon/" + e.getString("id") + ".png", r -> png(e.getIntValue("id")));
			m.put("/_app/banner/" + e.getString("id") + ".png", r -> png(e.getIntValue("id")));
			// a web app's page and its cards' pages, on the stand-in
			if ("4".equals(e.getString("type")) && e.getString("mainUrl").startsWith("/"))
				m.put(e.getString("mainUrl"), r -> page(e.getString("name"), e.getString("description")));
			for (Object w : e.getJSONArray("widget") == null ? new JSONArray() : e.getJSONArray("widget")) {
				final JSONObject x = (JSONObject) w;
				if ("4".equals(x.getString("type")) && x.getString("entrance").startsWith("/"))
					m.put(x.getString("entrance"), r -> page(x.getString("name"), e.getString("name") + "：" + e.getString("description")));
			}
		}
		for (Object o : s.data.getJSONArray("homeArticles")) {
			final JSONObject h = (JSONObject) o;
			m.put(h.getString("picUrl"), r -> png(h.getIntValue("id")));
		}
		// categories without an icon of their own get a picture served here (the app rounds whatever the loader gives it)
		final PortalServer.Route categories = m.get("/_app/queryCategories");
		m.put("/_app/queryCategories", r -> {
			JSONObject o = (JSONObject) categories.handle(r);
			JSONArray a = new JSONArray();
			for (Object c : o.getJSONArray("data")) {
				JSONObject x = (JSONObject) ((JSONObject) c).clone();
				if (x.getString("icon").isEmpty()) x.put("icon", s.base + "/_app/categoryIcon/" + x.getString("id") + ".png");
				a.add(x);
			}
			// the app asks with categoryType 0 once and keeps both kinds: the store's (type 0) and My-Apps' (type 1)
			if ("0".equals(r.p("categoryType")) && s.data.containsKey("myAppCategories")) a.addAll(s.data.getJSONArray("myAppCategories"));
			o.put("data", a);
			return o;
		});
		for (Object o : s.data.getJSONArray("categories")) {
			final int id = ((JSONObject) o).getIntValue("id");
			m.put("/_app/categoryIcon/" + id + ".png", r -> png(id));
		}
		PortalServer.Route index = r -> {
			JSONArray tops = new JSONArray(), ranks = new JSONArray();
			for (JSONObject e : offered(0)) if (e.getBooleanValue("top")) tops.add(top(e));
			for (JSONObject e : page(offered(0), r)) ranks.add(app(e));
			return PortalServer.ok(PortalServer.obj("tops", tops, "ranks", ranks));
		};
		m.put("/_app/queryIndexApps", index);
		m.put("/_app/anony/queryIndexApps", index);
		PortalServer.Route rank = r -> {
			JSONArray a = new JSONArray();
			List<JSONObject> l = offered(Long.parseLong(r.p("appCategoryId")));
			for (JSONObject e : page(l, r)) a.add(sorted(app(e), l.indexOf(e)));
			return PortalServer.ok(a);
		};
		m.put("/_app/queryApps", rank);
		m.put("/_app/anony/queryApps", rank);
		PortalServer.Route reco = r -> {
			JSONArray tops = new JSONArray(), recos = new JSONArray();
			List<JSONObject> l = offered(Long.parseLong(r.p("appCategoryId")));
			l.sort((a, b) -> Long.compare(b.getLongValue("publishTime"), a.getLongValue("publishTime")));
			for (JSONObject e : l) if (e.getBooleanValue("categoryTop")) tops.add(top(e));
			for (JSONObject e : page(l, r)) recos.add(sorted(app(e), l.indexOf(e)));
			return PortalServer.ok(PortalServer.obj("tops", tops, "recommends", recos));
		};
		m.put("/_app/queryCategoryApps", reco);
		m.put("/_app/anony/queryCategoryApps", reco);
		m.put("/_app/queryDetail", r -> {
			JSONObject e = entry(r.p("id"));
			if (e == null) return PortalServer.fail("应用不存在");
			JSONObject a = app(e);
			int[] ranks = new int[6];
			for (Object o : list("appComments"))
				if (((JSONObject) o).getLongValue("appId") == e.getLongValue("id")) ranks[((JSONObject) o).getIntValue("rank")]++;
			String[] names = { "", "oneRank", "twoRank", "threeRank", "fourRank", "fiveRank" };
			for (int i = 1; i <= 5; i++) a.put(names[i], String.valueOf(ranks[i]));
			for (Object o : s.data.getJSONArray("categories"))
				if (((JSONObject) o).getLongValue("id") == e.getLongValue("categoryId")) a.put("allCategorys", ((JSONObject) o).getString("name"));
			return PortalServer.ok(a);
		});
		m.put("/_app/queryComments", r -> {
			long last = r.p("lastCommentTime").isEmpty() ? 0 : Long.parseLong(r.p("lastCommentTime"));
			List<JSONObject> l = new ArrayList<>();
			for (Object o : list("appComments")) {
				JSONObject c = (JSONObject) o;
				if (c.getString("appId").equals(r.p("appId")) && (last <= 0 || c.getLongValue("commentTime") < last)) l.add(c);
			}
			l.sort((a, b) -> Long.compare(b.getLongValue("commentTime"), a.getLongValue("commentTime")));
			JSONArray a = new JSONArray();
			for (JSONObject c : l.subList(0, Math.min(l.size(), r.p("pageSize").isEmpty() ? l.size() : Integer.parseInt(r.p("pageSize"))))) {
				JSONObject u = s.user(c.getLongValue("userId"));
				a.add(PortalServer.obj("id", c.getString("id"), "title", c.getString("title"), "content", c.getString("content"), "commentTime",
						c.getString("commentTime"), "commentUserImage", "", "commentUserId", c.getString("userId"), "commentUserName", u == null ? "" : u.getString("username")));
			}
			return PortalServer.ok(a);
		});
		m.put("/_app/comment", r -> {
			if (r.session == null) return PortalServer.fail("未登录");
			if (entry(r.p("id")) == null) return PortalServer.fail("应用不存在");
			list("appComments").add(PortalServer.obj("id", s.ids.incrementAndGet(), "appId", Long.parseLong(r.p("id")), "userId", r.session.userId,
					"title", r.p("title"), "content", r.p("content"), "rank", Integer.parseInt(r.p("rank")), "commentTime", System.currentTimeMillis()));
			return PortalServer.ok("评论成功");
		});
		m.put("/_app/install", r -> {
			if (entry(r.p("appId")) == null) return PortalServer.fail("应用不存在");
			list("appInstalls").add(PortalServer.obj("appId", Long.parseLong(r.p("appId")), "mobileId", r.p("mobileId"), "userId",
					r.session == null ? 0 : r.session.userId, "version", r.p("version")));
			return PortalServer.ok(null);
		});
		m.put("/_app/queryComponents", r -> {
			JSONObject e = entry(r.p("appId"));
			if (e == null) return PortalServer.fail("应用不存在");
			return PortalServer.ok(PortalServer.obj("widget", widgets(e), "messageComponent", new JSONArray(), "hideNavigationBar", "0",
					"categoryIds", e.getString("categoryId")));
		});
		m.put("/_app/openMethod", r -> {
			JSONObject e = entry(r.p("id"));
			if (e == null) return PortalServer.ok("0"); // withdrawn by the admin: the client offers to uninstall
			list("appOpens").add(PortalServer.obj("appId", e.getLongValue("id"), "userId", r.session == null ? 0 : r.session.userId));
			if (!"1".equals(r.p("isSign")) || r.session == null) return PortalServer.ok("1");
			String ts = String.valueOf(System.currentTimeMillis() / 1000), nonce = UUID.randomUUID().toString().substring(0, 8),
					uid = String.valueOf(r.session.userId), secret = e.getString("orginAppId");
			return PortalServer.ok(PortalServer.obj("iportal.timestamp", ts, "iportal.nonce", nonce, "iportal.signature", PortalServer.md5(uid + ts + nonce + secret),
					"iportal.signature2", PortalServer.md5(r.p("uxid") + ts + nonce + secret), "iportal.ip", r.p("ip"), "iportal.signature3",
					PortalServer.md5(r.p("uxid") + uid + r.p("group") + r.p("device") + ts + nonce + r.p("ip") + secret), "iportal.device", r.p("device"),
					"iportal.group", r.p("group")));
		});
		m.put("/_app/queryUpdate", r -> {
			JSONArray updates = new JSONArray(), cats = new JSONArray();
			for (String id : r.p("appIds").split(",")) {
				JSONObject e = entry(id.trim());
				if (e == null) continue;
				JSONObject n = latest(e);
				if (n != e) {
					JSONObject a = app(n);
					a.put("oldAppId", e.getString("id"));
					updates.add(a);
				}
				cats.add(PortalServer.obj("id", e.getString("id"), "categoryIds", n.getString("categoryId")));
			}
			return PortalServer.ok(PortalServer.obj("versions", PortalServer.obj("updates", updates, "tests", new JSONArray()), "categorys", cats));
		});
		m.put("/_app/queryDefaultApps", r -> r.session == null ? PortalServer.fail("未登录") : defaults(false));
		m.put("/_app/anony/queryDefaultApps", r -> defaults(true));
		m.put("/_pub/homePageArticles", r -> {
			NewsRoutes n = new NewsRoutes(s);
			JSONArray a = new JSONArray();
			for (Object o : s.data.getJSONArray("homeArticles")) {
				JSONObject h = (JSONObject) o, x = PortalServer.obj("id", h.getString("id"), "articleId", h.getOrDefault("articleId", "0").toString(),
						"linkType", h.getString("linkType"), "picUrl", h.getString("picUrl"), "title", h.getString("title"));
				for (String k : new String[] { "linkUrl", "siteId" })
					if (h.containsKey(k)) x.put(k, h.getString(k));
				JSONObject art = h.containsKey("articleId") ? n.article(h.getLongValue("articleId")) : null;
				if (art != null) { // an article: its page and comment count as the news lists give them
					JSONObject j = n.articleJson(art, 0);
					x.put("title", art.getString("title"));
					x.put("publishTimestamp", art.getString("publishTime"));
					x.put("linkUrl", j.getString("articleUrl"));
					x.put("commentCount", j.getString("commentCount"));
				}
				if (h.containsKey("columnPath")) { // the column's path from its top column: /id:name:parentId/...
					String path = "";
					for (JSONObject c = n.columnById(h.getLongValue("columnPath")); c != null; c = n.columnById(c.getLongValue("parentId")))
						path = "/" + c.getString("id") + ":" + c.getString("name") + ":" + c.getLongValue("parentId") + path;
					x.put("columnPath", path);
				}
				for (Object site : s.data.getJSONArray("sites"))
					if (((JSONObject) site).getString("id").equals(h.getString("siteId"))) x.put("siteName", ((JSONObject) site).getString("name"));
				a.add(x);
			}
			return PortalServer.ok(a);
		});
	}
}

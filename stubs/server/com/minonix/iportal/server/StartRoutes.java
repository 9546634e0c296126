package com.minonix.iportal.server;

import com.alibaba.fastjson.JSONArray;

/** The start's calls not in PortalServer: the client's own install record, posted when an installed client upgrades its data. */
final class StartRoutes {
	private StartRoutes() {
	}

	static void add(PortalServer s) {
		// AppOperationUtil.installToNet: appId 0 is the client itself (Upgrader), others are apps (the app store's route, when present, wins)
		s.routes.putIfAbsent("/_app/install", r -> {
			if (r.p("mobileId").isEmpty()) return PortalServer.fail("缺少设备号");
			JSONArray installs = s.data.getJSONArray("installs");
			if (installs == null) s.data.put("installs", installs = new JSONArray());
			installs.add(PortalServer.obj("mobileId", r.p("mobileId"), "appId", r.p("appId"), "version", r.p("version"), "os", r.p("os")));
			return PortalServer.ok(installs.size());
		});
	}
}

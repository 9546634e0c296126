/*
 * Saves a page script error message, the "content" parameter, to the error log, tagged with the
 * app that owns the calling window. The window id is parsed into a JSAddress. For protocols "a"
 * and "m" its path is the app row id; for "w" it is the origin app id, and the other id is looked
 * up in the micro-app table. The app name becomes the log tag.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.webkit.WebView;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;

import java.sql.SQLException;
import java.util.Map;

public class ErrorLogCall implements JsCall {
	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, Callback callback) {
		if ("log".equals(action)) {
			Context context = SeuMobileUtil.getContext();
			String msg = params.get("content");
			String windowId = ((SeuWebView)webView).getCurWindowId();
			JSAddress address = new JSAddress(windowId);
			// The ids stay "0" and the tag stays empty when the protocol is something else or no
			// app is found.
			String appId = "0";
			String appVersionId = "0";
			MicroApp app = null;
			String tag = "";
			if (address.getProtocol().equals("a") || address.getProtocol().equals("m")) {
				appVersionId = address.getPath();
				
				try {
					if (address.getPath() != null) {
						// A path that is not numeric throws NumberFormatException, which is logged
						// and leaves app null.
						app = DBHelper.getInstance(context).getMicroAppDao().queryForId(Long.parseLong(address.getPath()));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				if (app != null) {
					appId = app.getOrginAppId() + "";
				}
			} else if (address.getProtocol().equals("w")) {
				appId = address.getPath();
				try {
					if (address.getPath() != null) {
						// The first row with this origin app id supplies the version id.
						app = DBHelper.getInstance(context).getMicroAppDao().queryBuilder().where().eq("orginAppId", Long.parseLong(address.getPath()))
								.queryForFirst();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				if (app != null) {
					appVersionId = app.getId() + "";
				}
			}
			if (app != null) {
				tag = app.getName();
			}
			SeuLogUtil.saveErrorLog2DB(tag, msg, appId, appVersionId);
		}
		return null;
	}

}

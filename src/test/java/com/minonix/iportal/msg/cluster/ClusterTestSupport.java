/*
 * Shared helpers for the group tests. They start a local PortalServer and log in through the real
 * login screen. They also report an active mobile connection, look up one group record in the
 * server's data, and open the group chat window the way the group list does. Tests call
 * startAndLogin first. openGroup and group work against the server and database that startAndLogin
 * prepares.
 */
package com.minonix.iportal.msg.cluster;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.PreferenceUtil;

import org.robolectric.Robolectric;

/** Group tests: the stand-in, a password login through LoginActivity, the group window opened as MsgClusterActivity opens it. */
public final class ClusterTestSupport {
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ClusterTestSupport() {
	}

	/**
	 * The server is started, the client is pointed at it and the database is set up before the
	 * login screen is built, so the login request goes to this server.
	 */
	public static PortalServer startAndLogin(String name, String password) throws Exception {
		PortalServer server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText(name);
		((EditText) a.findViewById(R.id.password_login)).setText(password);
		((TextView) a.findViewById(R.id.btn_login)).performClick();
		// Login finishes asynchronously. The helper waits until the persisted login_user string
		// contains the name; contains, not equals, so the stored value may hold more than the
		// name.
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains(name));
		return server;
	}

	/** A connected mobile (not Wi-Fi) network, as SeuMobileUtil.checkNet reads it by type name. */
	public static void mobileNetwork() {
		// Builds a connected, available TYPE_MOBILE network info with subtype 0.
		android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED);
		// ShadowNetworkInfo.newInstance takes no type name, so the name the network check compares
		// is written by reflection.
		org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) AppTestSupport.context()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** The stand-in's stored group (seed "groups"). */
	public static com.alibaba.fastjson.JSONObject group(PortalServer server, String id) {
		// Linear scan of the server's groups array, matching on the string id.
		for (Object o : server.data.getJSONArray("groups"))
			if (((com.alibaba.fastjson.JSONObject) o).getString("id").equals(id)) return (com.alibaba.fastjson.JSONObject) o;
		// Returns null when no group has that id; callers that chain getString or getJSONArray
		// would then throw NullPointerException.
		return null;
	}

	/** The group window with the extras MsgClusterActivity passes; waits until its member list is stored. */
	public static DialogClusterActivity openGroup(long userId, String boxId, String name) throws Exception {
		Intent intent = new Intent(AppTestSupport.context(), DialogClusterActivity.class);
		// Both ids carry a prefix: user 1001 and box 2001 become "u:1001" and "b:2001".
		intent.putExtra("userId", "u:" + userId);
		intent.putExtra("targetId", "b:" + boxId);
		intent.putExtra("targetName", name);
		DialogClusterActivity a = Robolectric.buildActivity(DialogClusterActivity.class, intent).setup().get();
		// ClusterUtil is queried with the bare box id; a count above zero means the window's
		// member load has been stored.
		AppTestSupport.waitFor(() -> ClusterUtil.getClusterMembers(a, boxId) > 0);
		return a;
	}
}

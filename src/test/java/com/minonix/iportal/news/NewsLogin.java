/*
 * Signs a user in through LoginActivity's form and returns once the name is stored in preferences.
 */
package com.minonix.iportal.news;

import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;

import org.robolectric.Robolectric;

/** Signs a user in through LoginActivity, as the app does, for the news tests. */
public final class NewsLogin {
	private NewsLogin() {
	}

	/**
	 * Returns only after the persisted login_user value contains the user name, so later screens
	 * built by a test see the user as signed in.
	 */
	public static void login(String user, String password) throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText(user);
		((EditText) a.findViewById(R.id.password_login)).setText(password);
		((TextView) a.findViewById(R.id.btn_login)).performClick();
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains(user));
	}
}

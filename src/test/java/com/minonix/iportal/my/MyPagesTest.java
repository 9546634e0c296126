package com.minonix.iportal.my;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class MyPagesTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void login(String name, String pwd) throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText(name);
		((EditText) a.findViewById(R.id.password_login)).setText(pwd);
		a.findViewById(R.id.btn_login).performClick();
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains(name));
	}

	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void myPageShowsLoginStateAndProfile() throws Exception {
		MyMainActivity my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		assertEquals(my.getString(R.string.my_nologon), ((TextView) my.findViewById(R.id.content_title_my)).getText().toString());
		login("zhangsan", "123456");
		my = Robolectric.buildActivity(MyMainActivity.class).setup().get();
		assertEquals("张三", ((TextView) my.findViewById(R.id.content_title_my)).getText().toString());
		my.findViewById(R.id.my_login).performClick();
		final UserDetailActivity d = next(my, UserDetailActivity.class);
		AppTestSupport.waitFor(() -> ((TextView) d.findViewById(R.id.userdetail_self_intro15)).getText().length() > 0);
		assertEquals("喜欢跑步和读书。", ((TextView) d.findViewById(R.id.userdetail_self_intro15)).getText().toString());
		assertEquals("(公开)", ((TextView) d.findViewById(R.id.userinfo_share_view)).getText().toString());
	}
}

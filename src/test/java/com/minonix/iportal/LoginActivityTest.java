package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class LoginActivityTest {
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

	@Test
	public void passwordLoginStoresTheUser() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_login)).setText("zhangsan");
		((EditText) a.findViewById(R.id.password_login)).setText("123456");
		((TextView) a.findViewById(R.id.btn_login)).performClick();
		AppTestSupport.waitFor(() -> PreferenceUtil.getInstance(a).queryPersistSysString("login_user").contains("zhangsan"));
		assertEquals(1, server.requests("/_mi/login").size());
		assertTrue(server.requests("/_mi/loginedUser").size() > 0);
	}
}

/*
 * Checks how Urls builds its endpoints. After init, each URL starts with the built-in default
 * host. After analyzeClientConfig stores a configuration, no public static String in Urls starts
 * with that host any more. Each configured host has its own port, so the prefix of a URL shows
 * which key it was built from.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Endpoints follow the hosts of the saved client configuration; before one exists they use the built-in setting. */
@RunWith(IPortalTestRunner.class)
public class UrlsTest {

	@Test
	public void savedClientConfigurationPointsEveryEndpointAtConfiguredHosts() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SeuMobileUtil.setContext(ctx);
		PreferenceUtil.setMainProccess(true); // as SeuMobileAppliaction.init does
		Urls.init();
		String def = ctx.getString(R.string.default_host);
		assertTrue(Urls.URL_APP_INITCONFIG.startsWith(def + "/"));

		JSONObject config = new JSONObject().put("defaultSiteUrl", def + "/site").put("host", "http://ab.test:81")
				.put("im_host", "http://im.test:82").put("im_server", "xmpp.test:5223").put("mi_host", "http://mi.test:83")
				.put("redirectUrl", "http://ids.test/login|http://ids2.test/login").put("appUrl", "http://app.test:84")
				.put("loginType", "normal").put("ucp_host", "http://ucp.test:85").put("publishServerUrl", "http://pub.test:86");
		// The configuration is wrapped under a "config" key before it is analysed.
		SeuMobileUtil.analyzeClientConfig(ctx, new JSONObject().put("config", config));

		// Reflection covers every public static String, so an endpoint still on the default host
		// fails with its name and value in the message.
		for (Field f : Urls.class.getFields()) {
			if (f.getType() == String.class && Modifier.isStatic(f.getModifiers())) {
				String url = (String) f.get(null);
				assertFalse(f.getName() + "=" + url, url.startsWith(def));
			}
		}
		assertTrue(Urls.Get_Dept_User_URL.startsWith("http://ab.test:81/"));
		assertTrue(Urls.QUERY_SESSION_LIST_URL.startsWith("http://im.test:82/"));
		assertTrue(Urls.MI_Login_URL.startsWith("http://mi.test:83/"));
		assertTrue(Urls.URL_APP_INITCONFIG.startsWith("http://app.test:84/"));
		assertTrue(Urls.GroupSend_URL.startsWith("http://ucp.test:85/"));
		assertTrue(Urls.ArticlesByColumnId_URL.startsWith("http://pub.test:86/"));
		// URL_IDS_LOGIN keeps the |-separated list; only its first entry is checked.
		assertEquals("http://ids.test/login", Urls.URL_IDS_LOGIN.split("\\|")[0]);
		// im_server "xmpp.test:5223" is split at the colon into the host and an integer port.
		assertEquals("xmpp.test", Urls.URL_IM_XMPP_IP);
		assertEquals(5223, Urls.URL_IM_XMPP_PORT);
	}
}

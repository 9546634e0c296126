/*
 * Passes a success callback whose JSON body has result "0" and code 500 to a handler bound to the
 * department-user URL. It expects the toast to join a fixed prefix, that endpoint's entry in
 * Urls.URL_CODE, an underscore and the server's code. Urls.init runs after setContext, which gives
 * it the application context.
 */
package com.minonix.iportal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A refused request shows the endpoint's error code with the server's code. */
@RunWith(IPortalTestRunner.class)
public class SudyJsonHttpResponseHandlerTest {

	@Test
	public void errorToastNamesTheEndpoint() throws Exception {
		SeuMobileUtil.setContext(RuntimeEnvironment.getApplication());
		Urls.init();
		SudyJsonHttpResponseHandler handler = new SudyJsonHttpResponseHandler() {
		};
		handler.setRequestURI(URI.create(Urls.Get_Dept_User_URL));
		handler.onSuccess(200, null, new JSONObject("{\"result\":\"0\",\"code\":500}"));
		String code = Urls.URL_CODE.get(Urls.Get_Dept_User_URL);
		// The endpoint code must be three digits, not "000", and different from the login URL's
		// code, so a default or shared code cannot pass the toast check.
		assertTrue(code.matches("\\d{3}") && !code.equals("000") && !code.equals(Urls.URL_CODE.get(Urls.MI_Login_URL)));
		assertEquals("服务器异常" + code + "_500", ShadowToast.getTextOfLatestToast());
	}
}

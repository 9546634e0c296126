/*
 * Checks that closing the web view of EditLoginInfoActivity ends the screen with RESULT_OK and
 * hands the close argument back as the webViewResult extra.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.minonix.iportal.util.SeuWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

@RunWith(IPortalTestRunner.class)
public class EditLoginInfoActivityTest {

	// 首次登录信息页关闭时（页面调用 closeWindow），把结果作为 webViewResult 返回给登录页（请求码5002）
	@Test
	public void pageCloseReturnsWebViewResult() {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditLoginInfoActivity.class);
		// A blank page gives the web view something to load without any server.
		intent.putExtra("editUrl", "about:blank");
		intent.putExtra("title", "修改信息");
		EditLoginInfoActivity activity = Robolectric.buildActivity(EditLoginInfoActivity.class, intent).setup().get();

		SeuWebView webView = (SeuWebView) activity.findViewById(R.id.edit_login_info_webview);
		// closeWebview plays the page's close call; the result code, extra and finishing state are
		// then read through the activity's shadow.
		webView.closeWebview("success");

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("success", shadow.getResultIntent().getStringExtra("webViewResult"));
		assertEquals(true, activity.isFinishing());
	}
}

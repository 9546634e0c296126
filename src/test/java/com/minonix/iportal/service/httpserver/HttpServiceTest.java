package com.minonix.iportal.service.httpserver;

import static org.junit.Assert.*;

import android.content.Intent;

import com.minonix.iportal.AppTestSupport;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** The in-app launcher server a web page calls on 127.0.0.1:3388 (HttpService started at the app's start). */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class HttpServiceTest {
	/**
	 * Writes the request, then reads until the server closes, with a 10 s read timeout. Any
	 * IOException, including a refused connection before the server listens, gives null, so
	 * waitFor keeps retrying.
	 */
	private static String ask(String request) {
		try (Socket s = new Socket("127.0.0.1", 3388)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes("UTF-8"));
			return new String(s.getInputStream().readAllBytes(), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void pageOpensAScreenOfTheAppThroughTheLauncherServer() throws Exception {
		// Both create and startCommand are run, with flags 0 and start id 1.
		ServiceController<HttpService> service = Robolectric.buildService(HttpService.class).create().startCommand(0, 1);
		try {
			AppTestSupport.waitFor(() -> "ok\n".equals(ask("test://ping\n"))); // what HttpImpl asks before starting another server
			// userName is URL-encoded in the query and arrives decoded as 李四.
			String answer = ask("GET /?package=com.minonix.iportal&class=com.minonix.iportal.app.contact.ContactSomeOneDetailActivity"
					+ "&jsonpcallback=cb&userId=1002&userName=%E6%9D%8E%E5%9B%9B HTTP/1.1\r\nHost: localhost\r\n\r\n");
			// The body after the headers is the JSONP call cb(true), using the jsonpcallback name.
			assertTrue(answer.startsWith("HTTP/1.1 200 OK") && answer.endsWith("\r\n\r\ncb(true);"));
			// The activity start can trail the reply, so the test waits for it.
			AppTestSupport.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals("com.minonix.iportal.app.contact.ContactSomeOneDetailActivity", open.getComponent().getClassName());
			// The userId query value becomes a long extra named user.
			assertEquals(1002L, open.getLongExtra("user", 0));
			assertEquals("李四", open.getStringExtra("userName"));
		} finally {
			// The service is destroyed in finally, so it is torn down even when an assertion
			// fails.
			service.destroy();
		}
	}
}

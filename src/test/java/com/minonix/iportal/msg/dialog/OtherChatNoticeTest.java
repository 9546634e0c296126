package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.R;
import com.minonix.iportal.server.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A message received while another chat is open (own class: MNotification is a process-wide singleton with its timer). */
@RunWith(com.minonix.iportal.IPortalTestRunner.class)
public class OtherChatNoticeTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ChatTestSupport.startLoggedIn();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void messageForAnotherChatShowsATipAndANotification() throws Exception {
		DialogPersonActivity a = Robolectric.buildActivity(DialogPersonActivity.class, new android.content.Intent(AppTestSupport.context(),
				DialogPersonActivity.class).putExtra("userId", "u:1001").putExtra("targetId", "u:1003").putExtra("targetName", "王五")).setup().get();
		ChatTestSupport.say(server, 1002, "u:1001", "你在哪");
		android.widget.TextView tip = (android.widget.TextView) a.findViewById(R.id.other_msg_tip);
		AppTestSupport.waitFor(() -> tip.getVisibility() == android.view.View.VISIBLE && tip.getText().toString().contains("你在哪"));
		android.app.NotificationManager nm = (android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		AppTestSupport.waitFor(() -> org.robolectric.Shadows.shadowOf(nm).size() == 1);
		assertTrue(org.robolectric.Shadows.shadowOf(nm).getAllNotifications().get(0).tickerText.toString().contains("李四:你在哪"));
		tip.performClick();
		assertEquals("u:1002", org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getStringExtra("targetId"));
	}
}

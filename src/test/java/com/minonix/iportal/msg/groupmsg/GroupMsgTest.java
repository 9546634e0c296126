package com.minonix.iportal.msg.groupmsg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactDirectoryTestAccess;
import com.minonix.iportal.server.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class GroupMsgTest {
	PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = ContactDirectoryTestAccess.start("zhangsan", "123456", false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void historyDetailAndSendAgain() throws Exception {
		GroupMsgActivity a = Robolectric.buildActivity(GroupMsgActivity.class).setup().get();
		ListView l = (ListView) a.findViewById(R.id.groupmessage_listView);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() > 2);
		int row = l.getHeaderViewsCount();
		View v = l.getAdapter().getView(row, null, l);
		assertEquals("周五开会", ((TextView) v.findViewById(R.id.content)).getText().toString());
		l.performItemClick(v, row, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		GroupMsgDetailAcitivity d = Robolectric.buildActivity(GroupMsgDetailAcitivity.class, detail).setup().get();
		assertEquals("周五开会", ((TextView) d.findViewById(R.id.content_view)).getText().toString());
		v.findViewById(R.id.send_group_msg_again).performClick();
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals("sendAgain", again.getStringExtra("fromType"));
		GroupMsgEditContentActivity e = Robolectric.buildActivity(GroupMsgEditContentActivity.class, again).setup().get();
		AppTestSupport.waitFor(() -> server.requests("/_ucp/fetchPerChannel").size() == 1);
		assertEquals("10", server.requests("/_ucp/fetchPerChannel").get(0).p("domainId"));
		((EditText) e.findViewById(R.id.group_msg_content)).setText("周五改到三点");
		e.findViewById(R.id.send_receiver_txtview).performClick();
		AppTestSupport.waitFor(() -> server.data.getJSONArray("groupMessages").size() == 2);
		JSONObject m = server.data.getJSONArray("groupMessages").getJSONObject(1);
		assertEquals("周五改到三点", m.getString("content"));
		assertEquals("uc_o:(10)计算机学院", m.getString("sendAuthor"));
		assertEquals("[\"uc_u:(1005)孙七\",\"uc_o:(11)软件工程系:r\"]", m.getJSONArray("recipients").toJSONString());
		e.findViewById(R.id.add_receiver_view).performClick();
		Intent pick = shadowOf(e).getNextStartedActivity();
		Robolectric.buildActivity(GroupMsgSelectReceiverActivity.class, pick).setup();
		AppTestSupport.waitFor(() -> server.requests("/_ucp/recentContacts").size() == 1);
		assertEquals("10", server.requests("/_ucp/recentContacts").get(0).p("id"));
	}
}

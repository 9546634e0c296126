package com.minonix.iportal.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(IPortalTestRunner.class)
public class ContactSomeOneDetailActivityTest {
	PortalServer server;
	ContactSomeOneDetailActivity a;

	@Before
	public void setUp() throws Exception {
		server = ContactDirectoryTest.start("zhangsan", "123456", true);
		Intent in = new Intent(AppTestSupport.context(), ContactSomeOneDetailActivity.class).putExtra("fromType", ContactActivity.USER)
				.putExtra("fromActivity", "ContactActivity").putExtra("userName", "李四").putExtra(ContactActivity.USER, 1002L);
		a = Robolectric.buildActivity(ContactSomeOneDetailActivity.class, in).setup().get();
		ListView phones = (ListView) a.findViewById(R.id.contact_some_one_phone);
		AppTestSupport.waitFor(() -> phones.getAdapter().getCount() >= 2);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void cardShowsFieldsAndCalls() throws Exception {
		assertEquals("教务处老师", ((TextView) a.findViewById(R.id.contact_some_one_self_intro15)).getText().toString());
		ListView phones = (ListView) a.findViewById(R.id.contact_some_one_phone);
		int mobile = -1;
		for (int i = 0; i < phones.getAdapter().getCount(); i++)
			if ("mobilePhone".equals(((ContactSomeOneItem) phones.getAdapter().getItem(i)).getId())) mobile = i;
		phones.getAdapter().getView(mobile, null, phones).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals("13800000002", call.getStringExtra("phoneNum"));
		assertEquals("callMsg", call.getStringExtra("type"));
		CallMsgPopupWindow p = Robolectric.buildActivity(CallMsgPopupWindow.class, call).setup().get();
		ListView l = (ListView) p.findViewById(R.id.list_view);
		l.performItemClick(null, 1, 1);
		Intent sms = shadowOf(p).getNextStartedActivity();
		assertEquals("smsto:13800000002", sms.getData().toString());
		a.findViewById(R.id.send_msg).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(DialogPersonActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("u:1002", chat.getStringExtra("targetId"));
	}

	@Test
	public void favouriteAddedAndRemoved() throws Exception {
		TextView favor = (TextView) a.findViewById(R.id.add_favor);
		favor.performClick();
		AppTestSupport.waitFor(() -> "移除常用".equals(favor.getText().toString()));
		assertTrue(server.data.getJSONObject("favorites").getJSONArray("1001").contains(1002L));
		assertTrue(PreferenceUtil.getInstance(a).queryPersistUserString("general_contact").contains("李四"));
		favor.performClick();
		AppTestSupport.waitFor(() -> !server.data.getJSONObject("favorites").getJSONArray("1001").contains(1002L));
	}

	@Test
	public void remarkEditedThroughMarkEditActivity() throws Exception {
		a.findViewById(R.id.set_remark_layout).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3003, f.requestCode);
		ActivityController<ContactMarkEditActivity> c = Robolectric.buildActivity(ContactMarkEditActivity.class, f.intent).setup();
		((EditText) c.get().findViewById(R.id.contact_mark_edit)).setText("李老师");
		c.get().findViewById(R.id.right_actionbar_base).performClick();
		AppTestSupport.waitFor(() -> c.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals("李老师", server.data.getJSONObject("remarks").getJSONObject("1001").getString("1002"));
		assertEquals("李老师", DBHelper.getInstance(a).getUserDao().queryForId(1002L).getRemark());
		shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
		assertEquals("李老师", ((TextView) a.findViewById(R.id.remark_content_view)).getText().toString());
	}
}

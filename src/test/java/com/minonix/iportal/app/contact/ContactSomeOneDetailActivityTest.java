/*
 * Tests the contact card of 李四 (user 1002), opened with the extras a directory member row passes,
 * against a fresh server logged in as zhangsan (user 1001). The card must show the profile fields,
 * start call and SMS through CallMsgPopupWindow, mail through a chooser and chat through
 * DialogPersonActivity. The photo must open full screen after a directory update, favourites must
 * toggle on the server and in preferences, and a remark must be saved through
 * ContactMarkEditActivity and returned to the card as a result. card is rebuilt wherever a test
 * needs fresh directory data.
 */
package com.minonix.iportal.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.server.PortalServer;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(IPortalTestRunner.class)
public class ContactSomeOneDetailActivityTest {
	PortalServer server;
	/**
	 * Card built by setUp for each test, before the test body changes any server data.
	 */
	ContactSomeOneDetailActivity a;

	@Before
	public void setUp() throws Exception {
		server = ContactDirectoryTest.start("zhangsan", "123456", true);
		a = card();
	}

	/** lisi's card as a directory member row opens it. */
	static ContactSomeOneDetailActivity card() throws Exception {
		Intent in = new Intent(AppTestSupport.context(), ContactSomeOneDetailActivity.class).putExtra("fromType", ContactActivity.USER)
				.putExtra("fromActivity", "ContactActivity").putExtra("userName", "李四").putExtra(ContactActivity.USER, 1002L);
		ContactSomeOneDetailActivity c = Robolectric.buildActivity(ContactSomeOneDetailActivity.class, in).setup().get();
		ListView phones = (ListView) c.findViewById(R.id.contact_some_one_phone);
		AppTestSupport.waitFor(() -> phones.getAdapter().getCount() >= 2);
		return c;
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
		// Finds the phone entry whose id is mobilePhone, because the entries' order is not fixed
		// by the test.
		for (int i = 0; i < phones.getAdapter().getCount(); i++)
			if ("mobilePhone".equals(((ContactSomeOneItem) phones.getAdapter().getItem(i)).getId())) mobile = i;
		// Clicking a phone starts the popup with the number and type callMsg. That intent is then
		// replayed into a CallMsgPopupWindow.
		phones.getAdapter().getView(mobile, null, phones).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals("13800000002", call.getStringExtra("phoneNum"));
		assertEquals("callMsg", call.getStringExtra("type"));
		CallMsgPopupWindow p = Robolectric.buildActivity(CallMsgPopupWindow.class, call).setup().get();
		ListView l = (ListView) p.findViewById(R.id.list_view);
		// Position 1 of the popup list is the SMS choice, which starts a smsto: intent for the
		// same number.
		l.performItemClick(null, 1, 1);
		Intent sms = shadowOf(p).getNextStartedActivity();
		assertEquals("smsto:13800000002", sms.getData().toString());
		// Registers an activity that accepts SENDTO with mailto, so that clicking an address
		// yields a chooser wrapping the mailto intent.
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose"); // a mail client on the phone
		IntentFilter f = new IntentFilter(Intent.ACTION_SENDTO);
		f.addDataScheme("mailto");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, f);
		ListView mails = (ListView) a.findViewById(R.id.contact_some_one_email);
		mails.getAdapter().getView(0, null, mails).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("mailto:lisi@example.edu", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());
		// Sending a message starts the chat screen with target id "u:1002".
		a.findViewById(R.id.send_msg).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(DialogPersonActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("u:1002", chat.getStringExtra("targetId"));
	}

	@Test
	public void headShownFullScreen() throws Exception {
		// A 60×60 JPEG, in Base64, becomes 1002's photo at entry version 2 and directory version
		// 2. The forced sync that follows brings it into the local data before the card is
		// rebuilt.
		Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888); // lisi's photo, in a new directory version
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		com.alibaba.fastjson.JSONObject li = server.user(1002);
		li.put("photo", Base64.getEncoder().encodeToString(out.toByteArray()));
		li.put("hasPhoto", true);
		li.put("ver", 2);
		server.data.getJSONObject("directory").put("version", "2");
		ContactUtilNew.initContactFomeNet(a, true);
		AppTestSupport.waitFor(() -> !ContactUtilNew.isIniting);
		ContactSomeOneDetailActivity c = card();
		c.findViewById(R.id.contact_some_one_head_img15).performClick();
		Intent in = shadowOf(c).getNextStartedActivity();
		assertEquals(PictureActivity.class.getName(), in.getComponent().getClassName());
		// The head click passes a URL built from ShowHeaderIcon_Url with userId 1002 and sex 2.
		assertEquals(Urls.ShowHeaderIcon_Url + "?userId=1002&sex=2", in.getStringExtra("url"));
		PictureActivity p = Robolectric.buildActivity(PictureActivity.class, in).setup().get();
		ImageView head = (ImageView) p.findViewById(R.id.head_img);
		// The full-screen view loads asynchronously. A 60-pixel-wide bitmap shows that the synced
		// photo arrived.
		AppTestSupport.waitFor(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 60);
	}

	@Test
	public void favouriteAddedAndRemoved() throws Exception {
		TextView favor = (TextView) a.findViewById(R.id.add_favor);
		// The first click must switch the label to 移除常用, add 1002 to 1001's favourites on the
		// server, and store 李四 in the general_contact preference. The second click must remove
		// 1002 from the server list.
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
		// Request code 3003 is the one the card uses for the remark editor.
		assertEquals(3003, f.requestCode);
		ActivityController<ContactMarkEditActivity> c = Robolectric.buildActivity(ContactMarkEditActivity.class, f.intent).setup();
		((EditText) c.get().findViewById(R.id.contact_mark_edit)).setText("李老师");
		// Saving goes through the action bar's right slot. The editor then finishes with RESULT_OK
		// after the server and the local User row both hold 李老师.
		c.get().findViewById(R.id.right_actionbar_base).performClick();
		AppTestSupport.waitFor(() -> c.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals("李老师", server.data.getJSONObject("remarks").getJSONObject("1001").getString("1002"));
		assertEquals("李老师", DBHelper.getInstance(a).getUserDao().queryForId(1002L).getRemark());
		// Activities built separately by Robolectric do not pass results to each other, so the
		// editor's result intent is handed to the card by hand. The card must then show the new
		// remark.
		shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
		assertEquals("李老师", ((TextView) a.findViewById(R.id.remark_content_view)).getText().toString());
	}
}

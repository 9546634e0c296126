/*
 * Drives the group-message screens under Robolectric against a PortalServer opened in setUp, then
 * checks what the server stored. Robolectric records each started intent rather than launching it,
 * so every step clicks a view and builds the next activity from the intent the previous one
 * recorded. The row and add helpers poll an asynchronously filled adapter for a named ContactItem
 * and click that row's add control. setUp also resets two static fields of the picker activities,
 * so choices made by an earlier test in the same JVM do not leak in, and tearDown stops the
 * server.
 */
package com.minonix.iportal.msg.groupmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactDirectoryTestAccess;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.server.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(IPortalTestRunner.class)
public class GroupMsgTest {
	/**
	 * Opened fresh for each test; tests read its data and its request log to see exactly what the
	 * app sent.
	 */
	PortalServer server;

	@Before
	public void setUp() throws Exception {
		// The server comes from ContactDirectoryTestAccess.start with these credentials, and
		// tearDown stops it after each test.
		server = ContactDirectoryTestAccess.start("zhangsan", "123456", false);
		GroupMsgSelectReceiverActivity.dataOption.clear(); // the app's static choice, left by another test in this JVM
		// Reset to null for the same reason as dataOption: it is static, so a value left by an
		// earlier test would carry over.
		GroupMsgSelectRolesActivity.currentDept = null;
	}

	/** The row of the list (headers counted) whose item has the name. */
	static int row(AdapterView<?> l, String name) throws Exception {
		// A one-element array, because the lambda may only capture effectively final locals yet
		// has to hand back the index it found.
		int[] at = {-1};
		AppTestSupport.waitFor(() -> {
			// Each poll rescans the whole adapter because items arrive asynchronously, and if
			// several items share the name the last one wins. Rows that are not ContactItems, such
			// as headers, are skipped but still counted, so the result can go straight to getView
			// or performItemClick.
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				if (l.getAdapter().getItem(i) instanceof ContactItem && name.equals(((ContactItem) l.getAdapter().getItem(i)).getName())) at[0] = i;
			return at[0] >= 0;
		});
		return at[0];
	}

	static void add(AdapterView<?> l, String name, int addId) throws Exception {
		// Builds a fresh view for the row instead of looking for one on screen, so the list need
		// not be laid out; addId differs because each picker's row layout names its add control
		// differently.
		l.getAdapter().getView(row(l, name), null, (android.view.ViewGroup) l).findViewById(addId).performClick();
	}

	@Test
	public void writeNewAndSendFromEachPicker() throws Exception {
		GroupMsgActivity g = Robolectric.buildActivity(GroupMsgActivity.class).setup().get();
		g.findViewById(R.id.btn_new_construction).performClick();
		GroupMsgSelectRolesActivity roles = Robolectric.buildActivity(GroupMsgSelectRolesActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
		AdapterView<?> grid = (AdapterView<?>) roles.findViewById(R.id.gridview_roles);
		// Waits for both roles to load; position 1, the second role, is then chosen, and its org
		// is the sendAuthor asserted at the end.
		AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 2);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 10);
		roles.findViewById(R.id.btn_next_step).performClick();
		GroupMsgEditContentActivity e = Robolectric.buildActivity(GroupMsgEditContentActivity.class, shadowOf(roles).getNextStartedActivity()).setup().get();
		// The layout becomes visible only once loading finishes; clicking it selects the channel
		// later expected as "[1]".
		AppTestSupport.waitFor(() -> e.findViewById(R.id.short_msg_layout).getVisibility() == View.VISIBLE);
		e.findViewById(R.id.short_msg_layout).performClick();
		((EditText) e.findViewById(R.id.group_msg_content)).setText("下周一停课");
		e.findViewById(R.id.add_receiver_view).performClick();
		// Kept because receiveResult must be given the same intent that started the picker.
		Intent pick = shadowOf(e).getNextStartedActivity();
		GroupMsgSelectReceiverActivity r = Robolectric.buildActivity(GroupMsgSelectReceiverActivity.class, pick).setup().get();
		AdapterView<?> recent = (AdapterView<?>) r.findViewById(R.id.latest_contacter_lsitview);
		// Here it only waits for the recent list to load; the add from it comes last, which is why
		// that org ends up fourth among the receivers.
		row(recent, "软件工程系"); // the role's recent receivers
		// favourites
		r.findViewById(R.id.common_contacter_layout).performClick();
		Activity fav = Robolectric.buildActivity(GeneralContactActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		add((AdapterView<?>) fav.findViewById(R.id.general_contact_listview), "孙七", R.id.txt_user_general_add);
		// the org tree: the role's org, then its members
		r.findViewById(R.id.org_contacter_layout).performClick();
		Activity org = Robolectric.buildActivity(GroupMsgOrgContacterActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		ListView tree = (ListView) org.findViewById(R.id.org_contacter_lsitview);
		// Clicking the college row opens its members inside the same list, so the add that follows
		// finds the member in tree.
		int college = row(tree, "计算机学院");
		tree.performItemClick(tree.getAdapter().getView(college, null, tree), college, 10);
		add(tree, "王五", R.id.group_msg_add_view);
		// the org search
		r.findViewById(R.id.gmsg_search_layout).performClick();
		Activity search = Robolectric.buildActivity(GroupMsgOrgUserSerarchActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		((EditText) search.findViewById(R.id.search_edit)).setText("周");
		search.findViewById(R.id.search_img).performClick();
		add((AdapterView<?>) search.findViewById(R.id.app_search_listview), "周八", R.id.group_msg_add_view);
		add(recent, "软件工程系", R.id.group_msg_add_view);
		// Confirms the picker. The result is then delivered with null data, so e must get the
		// chosen receivers from somewhere other than the result intent.
		r.findViewById(R.id.right_actionbar_base).performClick();
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, null);
		// The order follows the order of the adds: favourites, org tree, search, then recent.
		assertEquals("孙七,王五,周八,软件工程系", ((TextView) e.findViewById(R.id.receiver_end_view)).getText().toString());
		assertFalse(e.findViewById(R.id.reciver_layout_view).isShown()); // folded: the names line, not the receivers' grid
		e.findViewById(R.id.send_receiver_txtview).performClick();
		AppTestSupport.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// Index 1, because the server data starts with one message, as the size-2 wait in
		// historyDetailAndSendAgain shows.
		JSONObject m = server.data.getJSONArray("groupMessages").getJSONObject(1);
		assertEquals("下周一停课", m.getString("content"));
		assertEquals("uc_o:(10)计算机学院", m.getString("sendAuthor"));
		assertEquals("[1]", m.getJSONArray("channels").toJSONString());
		// Users are encoded as uc_u and orgs as uc_o, each with its id in parentheses, and they
		// are kept in the same order as the names line.
		assertEquals("[\"uc_u:(1005)孙七\",\"uc_u:(1003)王五\",\"uc_u:(1006)周八\",\"uc_o:(11)软件工程系\"]", m.getJSONArray("recipients").toJSONString());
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
		// The first data row comes right after the header views, so the header count is its
		// adapter position.
		int row = l.getHeaderViewsCount();
		View v = l.getAdapter().getView(row, null, l);
		assertEquals("周五开会", ((TextView) v.findViewById(R.id.content)).getText().toString());
		l.performItemClick(v, row, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		GroupMsgDetailAcitivity d = Robolectric.buildActivity(GroupMsgDetailAcitivity.class, detail).setup().get();
		assertEquals("周五开会", ((TextView) d.findViewById(R.id.content_view)).getText().toString());
		// Send-again is clicked on the list row view rather than on the detail screen, so the
		// intent is recorded on a, not on d.
		v.findViewById(R.id.send_group_msg_again).performClick();
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals("sendAgain", again.getStringExtra("fromType"));
		GroupMsgEditContentActivity e = Robolectric.buildActivity(GroupMsgEditContentActivity.class, again).setup().get();
		// Opening the edit screen in send-again mode asks once for the channels of the original
		// sender org, id 10.
		AppTestSupport.waitFor(() -> server.requests("/_ucp/fetchPerChannel").size() == 1);
		assertEquals("10", server.requests("/_ucp/fetchPerChannel").get(0).p("domainId"));
		((EditText) e.findViewById(R.id.group_msg_content)).setText("周五改到三点");
		e.findViewById(R.id.send_receiver_txtview).performClick();
		AppTestSupport.waitFor(() -> server.data.getJSONArray("groupMessages").size() == 2);
		JSONObject m = server.data.getJSONArray("groupMessages").getJSONObject(1);
		assertEquals("周五改到三点", m.getString("content"));
		assertEquals("uc_o:(10)计算机学院", m.getString("sendAuthor"));
		// The recipients are copied from the stored message, and the org recipient keeps its ":r"
		// suffix.
		assertEquals("[\"uc_u:(1005)孙七\",\"uc_o:(11)软件工程系:r\"]", m.getJSONArray("recipients").toJSONString());
		e.findViewById(R.id.add_receiver_view).performClick();
		Intent pick = shadowOf(e).getNextStartedActivity();
		Robolectric.buildActivity(GroupMsgSelectReceiverActivity.class, pick).setup();
		AppTestSupport.waitFor(() -> server.requests("/_ucp/recentContacts").size() == 1);
		// The receiver picker asks for recent contacts using that same org id, 10.
		assertEquals("10", server.requests("/_ucp/recentContacts").get(0).p("id"));
	}

	@Test
	public void percentSignSurvivesARedrawOfItsRow() throws Exception {
		// The stored content holds "%25", and the list is expected to show it as a single "%".
		server.data.getJSONArray("groupMessages").getJSONObject(0).put("content", "满意度100%25");
		GroupMsgActivity a = Robolectric.buildActivity(GroupMsgActivity.class).setup().get();
		ListView l = (ListView) a.findViewById(R.id.groupmessage_listView);
		AppTestSupport.waitFor(() -> l.getAdapter().getCount() > 2);
		int row = l.getHeaderViewsCount();
		l.getAdapter().getView(row, null, l);
		// A second getView on the same row has to show the same decoded text, so the first draw
		// must not alter the stored value.
		View v = l.getAdapter().getView(row, null, l); // the row is drawn again when it scrolls back
		assertEquals("满意度100%", ((TextView) v.findViewById(R.id.content)).getText().toString());
	}
}

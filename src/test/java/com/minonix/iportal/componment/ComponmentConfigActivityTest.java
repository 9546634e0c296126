/*
 * Checks the card management screen. MainActivity is started first and awaited until its home grid
 * shows three cards, and only then is ComponmentConfigActivity built. Deleting a card after its
 * confirmation dialog sets component 1021's state to 0 in the database. The right action-bar
 * button then swaps in the add list, where adding the card sets the state back to 1 at once and
 * removes it from that list.
 */
package com.minonix.iportal.componment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.StandInTest;
import com.minonix.iportal.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(IPortalTestRunner.class)
public class ComponmentConfigActivityTest extends StandInTest {
	/**
	 * Builds each row's view afresh and reads comp_name_text, so the result reflects the adapter's
	 * data at call time.
	 */
	static List<String> names(ListView l) {
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			n.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.comp_name_text)).getText().toString());
		return n;
	}

	// 管理卡片：删除一张卡片，再从"添加"里加回来
	@Test
	public void removeCardThenAddItBack() throws Exception {
		final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitFor(() -> m.findViewById(R.id.appInfo_index) != null
				&& ((GridView) m.findViewById(R.id.appInfo_index)).getChildCount() == 3);
		final ComponmentConfigActivity a = Robolectric.buildActivity(ComponmentConfigActivity.class).setup().get();
		ListView manage = (ListView) a.findViewById(R.id.componment_manage_list);
		assertEquals("[首页大图, 成绩速览, 应用导航]", names(manage).toString());
		manage.getAdapter().getView(1, null, manage).findViewById(R.id.comp_delete_img).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete reaches the database only after a wait, while the add below is asserted
		// immediately, so adding must write synchronously.
		AppTestSupport.waitFor(() -> DBHelper.getInstance(a).getComponentDao().queryForId(1021L).getState() == 0);

		a.findViewById(R.id.right_actionbar_base).performClick();
		assertFalse(manage.isShown()); // the add page replaces the manage list
		ListView add = (ListView) a.findViewById(R.id.componment_add_list);
		// The add list offers the just-removed card first, followed by a card that was never on
		// the home grid.
		assertEquals("[成绩速览, 校园网络认证]", names(add).toString());
		add.getAdapter().getView(0, null, add).findViewById(R.id.comp_add_text).performClick();
		assertEquals(1, DBHelper.getInstance(a).getComponentDao().queryForId(1021L).getState());
		assertEquals("[校园网络认证]", names(add).toString());
	}
}

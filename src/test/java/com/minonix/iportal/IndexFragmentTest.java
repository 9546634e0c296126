/*
 * Opens the home without logging in and checks the default apps, the stored main URL of app 104
 * and six banner pages; then drops tile 0 onto tile 1, waits for the stored sorts and grid titles
 * to swap, and taps the add tile to open AppAddActivity.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.view.IndexViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class IndexFragmentTest extends StandInTest {
	/**
	 * titles reads each grid child's title in child order and is shared with the other home tests.
	 */
	static List<String> titles(GridView g) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++) l.add(((TextView) g.getChildAt(i).findViewById(R.id.item_title_app_index)).getText().toString());
		return l;
	}

	// 首次显示首页：匿名安装默认应用，首页大图轮播文章，应用网格可拖动排序，"+"打开应用添加
	@Test
	public void firstShowInstallsDefaultsThenGridReordersAndAdds() throws Exception {
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitFor(() -> a.findViewById(R.id.appInfo_index) != null
				&& ((GridView) a.findViewById(R.id.appInfo_index)).getChildCount() == 3);
		final GridView grid = (GridView) a.findViewById(R.id.appInfo_index);
		assertEquals("[成绩查询, 通讯录, 添加]", titles(grid).toString());
		assertFalse(a.findViewById(R.id.app_install_instruction).isShown()); // no "正在安装…" once the installs end
		MicroApp contact = DBHelper.getInstance(a).getMicroAppDao().queryForId(104L);
		assertEquals("com.minonix.iportal.app.contact.ContactActivity", contact.getMainUrl());
		assertEquals(6, ((IndexViewPager) a.findViewById(R.id.imageview_pager_index)).getAdapter().getCount());

		View target = grid.getChildAt(1);
		// The drop lands 5 px inside tile 1 and carries 0 as local state; afterwards app 104 must
		// sort 1 and app 102 sort 2, so the first two tiles swap.
		grid.onDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, target.getLeft() + 5, target.getTop() + 5, 0, 0, 0,
				Integer.valueOf(0), null, null, null, null, false));
		AppTestSupport.waitFor(() -> DBHelper.getInstance(a).getMicroAppDao().queryForId(104L).getSort() == 1
				&& DBHelper.getInstance(a).getMicroAppDao().queryForId(102L).getSort() == 2);
		AppTestSupport.waitFor(() -> titles((GridView) a.findViewById(R.id.appInfo_index)).toString().equals("[通讯录, 成绩查询, 添加]"));

		GridView g = (GridView) a.findViewById(R.id.appInfo_index);
		// Position 2 is the add tile, after the two apps.
		g.performItemClick(g.getChildAt(2), 2, 2);
		assertEquals(AppAddActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}

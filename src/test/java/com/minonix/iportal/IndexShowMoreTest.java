/*
 * On a 160dp-wide screen the home first shows only the two app tiles with the show-more label
 * visible; a tap on it adds the add tile, and a tap on the relabelled view folds the grid back.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(IPortalTestRunner.class)
public class IndexShowMoreTest extends StandInTest {
	static String tiles(MainActivity a) {
		return IndexFragmentTest.titles((GridView) a.findViewById(R.id.appInfo_index)).toString();
	}

	// 窄屏一列两行：首页应用多于两行时先收起，"展开"显示全部，"收起"恢复
	@Test
	@Config(qualifiers = "w160dp")
	public void moreAppsThanRowsFoldAndUnfold() throws Exception {
		final MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitFor(() -> a.findViewById(R.id.appInfo_index) != null && tiles(a).equals("[成绩查询, 通讯录]"));
		TextView more = (TextView) a.findViewById(R.id.index_showmore_view);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("展开", more.getText().toString());
		more.performClick();
		AppTestSupport.waitFor(() -> tiles(a).equals("[成绩查询, 通讯录, 添加]"));
		// The view is looked up again after the tap rather than reusing the earlier reference.
		final TextView less = (TextView) a.findViewById(R.id.index_showmore_view);
		assertEquals("收起", less.getText().toString());
		less.performClick();
		AppTestSupport.waitFor(() -> tiles(a).equals("[成绩查询, 通讯录]"));
	}
}

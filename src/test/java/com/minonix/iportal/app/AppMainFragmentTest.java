/*
 * Sets Urls.AppItemHasDelete to 0, opens the app tab of MainActivity, and checks that the pager
 * holds three pages titled 全部, 学习 and 校园. The flag is static and shared by every test, so the
 * finally block restores it even when an assertion fails.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.minonix.iportal.AppTestSupport;
import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.StandInTest;
import com.minonix.iportal.util.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(IPortalTestRunner.class)
public class AppMainFragmentTest extends StandInTest {
	// 我的应用（AppItemHasDelete 为 0）：全部 + 各分类的标签页
	@Test
	public void myAppsShowCategoryTabs() throws Exception {
		int flag = Urls.AppItemHasDelete;
		Urls.AppItemHasDelete = 0;
		try {
			final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
			m.findViewById(R.id.app_footer).performClick();
			// The pager exists only after the footer click has built the fragment, so both the
			// null check and the page count are polled.
			AppTestSupport.waitFor(() -> m.findViewById(R.id.app_main_view_pager) != null
					&& ((ViewPager) m.findViewById(R.id.app_main_view_pager)).getAdapter().getCount() == 3);
			PagerAdapter p = ((ViewPager) m.findViewById(R.id.app_main_view_pager)).getAdapter();
			assertEquals("全部 学习 校园", p.getPageTitle(0) + " " + p.getPageTitle(1) + " " + p.getPageTitle(2));
		} finally {
			Urls.AppItemHasDelete = flag;
		}
	}
}

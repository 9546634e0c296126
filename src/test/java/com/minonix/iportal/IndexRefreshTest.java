/*
 * Waits for six banners on the home, adds an article with id 5 to the server's homeArticles data,
 * then pulls the list down and waits for a seventh banner page.
 */
package com.minonix.iportal;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.view.IndexViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(IPortalTestRunner.class)
public class IndexRefreshTest extends StandInTest {
	static int banners(MainActivity a) {
		IndexViewPager p = (IndexViewPager) a.findViewById(R.id.imageview_pager_index);
		// Gives 0 until the pager exists, so waitFor can poll before the view is built.
		return p == null ? 0 : p.getAdapter().getCount();
	}

	// 首页下拉刷新：重新取首页大图，新发布的一张出现在轮播里
	@Test
	public void pullDownFetchesNewBanners() throws Exception {
		final MainActivity a = IndexBannerTest.home();
		AppTestSupport.waitFor(() -> banners(a) == 6);
		server.data.getJSONArray("homeArticles").add(JSONObject.parseObject(
				"{\"id\": 5, \"linkType\": 1, \"linkUrl\": \"http://lib.example.edu.cn\", \"title\": \"图书馆延长开放\", \"picUrl\": \"/_pub/pic/5.jpg\"}"));
		ListView list = (ListView) a.findViewById(R.id.components_index);
		long t = SystemClock.uptimeMillis();
		// A down, a 2000 px downward move and an up at the same x form the pull gesture the list
		// reads as a refresh.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 2000, 0));
		AppTestSupport.waitFor(() -> banners(a) == 7);
	}
}

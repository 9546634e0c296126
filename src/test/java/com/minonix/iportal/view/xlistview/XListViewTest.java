/*
 * Checks the pull-to-refresh and load-more gestures of XListView through an IndexListView holding
 * two items, laid out at 300 by 800. The drag helper sends a down, one move and an up. A downward
 * pull from the top must call onRefresh, and an upward pull near the bottom must call onLoadMore.
 * Neither may fire again until stopRefresh or stopLoadMore ends the pending one.
 */
package com.minonix.iportal.view.xlistview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.minonix.iportal.IPortalTestRunner;
import com.minonix.iportal.view.IndexListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Pulling the home list down refreshes once until stopRefresh; pulling it up at the end loads more once until stopLoadMore. */
@RunWith(IPortalTestRunner.class)
public class XListViewTest {

	/**
	 * Counts of listener calls; each test instance starts both at zero.
	 */
	private int refreshes, loads;

	/**
	 * A single move covers the whole distance, so the pull length is toY minus fromY.
	 */
	private void drag(XListView list, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void pullRefreshAndLoadMoreReachListenerAndStop() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IndexListView list = new IndexListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		list.setPullRefreshEnable(true);
		list.setPullLoadEnable(true);
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				refreshes++;
			}

			public void onLoadMore() {
				loads++;
			}
		});
		list.measure(android.view.View.MeasureSpec.makeMeasureSpec(300, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 300, 800);

		// A 390 px pull down from the top starts one refresh.
		drag(list, 10, 400);
		assertEquals(1, refreshes);
		drag(list, 10, 400); // still refreshing
		assertEquals(1, refreshes);
		list.stopRefresh();
		drag(list, 10, 400);
		assertEquals(2, refreshes);
		// Ends the second refresh so the load-more part starts with no refresh pending.
		list.stopRefresh();

		// A 300 px upward drag starting near the bottom starts loading more.
		drag(list, 700, 400);
		assertEquals(1, loads);
		drag(list, 700, 400); // still loading
		assertEquals(1, loads);
		list.stopLoadMore();
		drag(list, 700, 400);
		assertEquals(2, loads);
		// The upward drags must not have caused another refresh.
		assertEquals(2, refreshes);
	}
}

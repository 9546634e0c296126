/*
 * Drives two custom views with synthetic input after laying them out at fixed sizes: a
 * DragSortGridView that gets a drop and then a drag end, and a MyAzView that gets a sequence of
 * touches. Listener calls are logged into lists and compared as strings, which checks both which
 * callbacks fire and their order.
 */
package com.minonix.iportal.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.minonix.iportal.IPortalTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The home app grid reports a drop as from/to positions; the A-Z bar reports the letter touched. */
@RunWith(IPortalTestRunner.class)
public class ViewCallbacksTest {

	private static void layout(View v, int w, int h) {
		// EXACTLY specs followed by a layout at the origin give the children positions without an
		// attached window.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	@Test
	public void dropOnGridReachesReorderListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DragSortGridView grid = new DragSortGridView(activity);
		// Three columns over 300 px make cells 100 px wide, and six items fill two rows.
		grid.setNumColumns(3);
		grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c", "d", "e", "f" }));
		final List<String> calls = new ArrayList<String>();
		grid.setOnReorderingListener(new DragSortGridView.OnReorderingListener() {
			public void onReordering(int from, int to) {
				calls.add("reordering " + from + ">" + to);
			}
		});
		grid.setDragReorderListener(0, new DragReorderListener() {
			public void onReorder(int from, int to) {
				calls.add("reorder " + from + ">" + to);
			}

			public void onDragEnded() {
				calls.add("ended");
			}

			public void onItemLongClicked(int position) {
			}

			public void onItemClicked(int position) {
			}

			public void onEditAction(int position) {
			}
		});
		layout(grid, 300, 600);
		// Child 4 is the middle cell of the second row; the drop lands 5 px inside its corner.
		View target = grid.getChildAt(4);
		// The local state Integer 1 is reported as the from position, so the drop gives 1>4, first
		// to the reordering listener and then to the reorder listener.
		grid.onDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, target.getLeft() + 5, target.getTop() + 5, 0, 0, 0,
				Integer.valueOf(1), null, null, null, null, false));
		// DRAG_ENDED with result true then triggers onDragEnded.
		grid.onDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, null, null, null, null, null, true));
		assertEquals("[reordering 1>4, reorder 1>4, ended]", calls.toString());
	}

	@Test
	public void azBarReportsLetterTouched() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyAzView az = new MyAzView(activity);
		final List<String> letters = new ArrayList<String>();
		az.setOnTouchingLetterChangedListener(new MyAzView.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				letters.add(s);
			}
		});
		layout(az, 20, 270); // 27 rows of 10px: #, A..Z
		long t = SystemClock.uptimeMillis();
		// Down at y 25 is row 2 (B); the move to 28 stays in B and reports nothing; the move to
		// 265 reaches row 26 (Z); the up adds nothing.
		az.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 25, 0));
		az.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 28, 0));
		az.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 265, 0));
		az.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 265, 0));
		assertEquals("[B, Z]", letters.toString());
	}
}

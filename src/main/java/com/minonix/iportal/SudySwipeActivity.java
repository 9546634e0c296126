/*
 * Base activity that closes itself on a fast rightward fling starting near the left edge. Every
 * touch event goes to a GestureDetector before normal dispatch, and onBackPressed is called when a
 * fling qualifies.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 支持从屏幕左侧向右滑动关闭页面的Activity
 */
public class SudySwipeActivity extends SudyActivity {

	private GestureDetector swipeDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final float density = getResources().getDisplayMetrics().density;
		swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the detector never saw the down event of the gesture.
				if (e1 == null || e2 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = Math.abs(e2.getY() - e1.getY());
				// 从左边缘开始、水平向右的快速滑动
				if (e1.getX() < 30 * density && dx > 100 * density && dx > dy * 2) {
					// Thresholds are in dp scaled by density. At density 2 the fling must start
					// under 60px, move over 200px right, and move more than twice as far across as
					// down. For example, dx 250 with dy 100 passes.
					onBackPressed();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A consumed touch event is not passed to child views, so the touch that ends a qualifying
		// fling is withheld from them.
		if (swipeDetector != null && swipeDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}

// Replaces the app's ScrollSwipeListView (of the SwipeListView library, which can't be had): a SwipeListView that
// shows all its rows, for use inside a ScrollView.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollSwipeListView extends SwipeListView {

	public ScrollSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}

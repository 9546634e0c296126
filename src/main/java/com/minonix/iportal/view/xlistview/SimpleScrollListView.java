/*
 * A ListView whose height grows to fit all its rows instead of scrolling within a bounded height.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可放在ScrollView中的ListView，高度随内容展开
 */
public class SimpleScrollListView extends ListView {

	public SimpleScrollListView(Context context) {
		super(context);
	}

	public SimpleScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by 2 because a MeasureSpec keeps its mode in the top two bits,
		// leaving 30 bits for the size.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

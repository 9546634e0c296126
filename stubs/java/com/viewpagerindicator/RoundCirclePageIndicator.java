// Replaces the app's RoundCirclePageIndicator (an addition to viewpagerindicator that can't be had): the served
// CirclePageIndicator plus what the home page carousel (util/RoundHandler, AutoScrollUtil) asks of it.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class RoundCirclePageIndicator extends CirclePageIndicator {

	private ViewPager viewPager;

	public RoundCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewPager(ViewPager view) {
		super.setViewPager(view);
		viewPager = view;
	}

	public int getViewPagerCount() {
		return viewPager.getAdapter().getCount();
	}

	public int getCurrentItem() {
		return viewPager.getCurrentItem();
	}

	/** shows page number position, counted from 1; 0 stands for the last page (RoundHandler: (current + 2) % count) */
	public void setPosition(int position) {
		int count = getViewPagerCount();
		setCurrentItem((position + count - 1) % count);
	}
}

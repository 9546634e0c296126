// Replaces jfeinstein's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which can't be had:
// a layout whose content (its last child) slides aside to show the menu beneath it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/** opens the menu when it is closed, else closes it: the content slides right by 3/4 of the width and back */
	public void toggle() {
		menuShowing = !menuShowing;
		if (getChildCount() > 1) {
			View content = getChildAt(getChildCount() - 1);
			content.animate().translationX(menuShowing ? getWidth() * 3 / 4 : 0);
		}
	}
}

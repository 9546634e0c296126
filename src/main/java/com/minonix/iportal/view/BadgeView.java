/*
 * TextView styled as a rounded red badge with white centred text, plus helpers to place it inside
 * a FrameLayout parent and to show or hide it. All dimensions are given in dp and scaled by screen
 * density.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 未读数红色角标
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// density converts dp to pixels: at density 2.0 the corner radius is 16 px and the side
		// padding 10 px.
		float d = getResources().getDisplayMetrics().density;
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(8 * d);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		// Vertical padding is zero, so the badge height comes from the text alone.
		setPadding((int) (5 * d), 0, (int) (5 * d), 0);
	}

	public void setBadgePosition(int position) {
		// Placement only changes when the badge has FrameLayout layout params, for example after
		// being added to a FrameLayout; otherwise the call does nothing.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp instanceof FrameLayout.LayoutParams) {
			int g;
			switch (position) {
			case POSITION_TOP_LEFT:
				g = Gravity.LEFT | Gravity.TOP;
				break;
			case POSITION_BOTTOM_LEFT:
				g = Gravity.LEFT | Gravity.BOTTOM;
				break;
			case POSITION_BOTTOM_RIGHT:
				g = Gravity.RIGHT | Gravity.BOTTOM;
				break;
			case POSITION_CENTER:
				g = Gravity.CENTER;
				break;
			// POSITION_TOP_RIGHT and any unknown value both place the badge at the top right.
			default:
				g = Gravity.RIGHT | Gravity.TOP;
			}
			((FrameLayout.LayoutParams) lp).gravity = g;
			// Re-applying the params makes the parent lay the badge out again with the new
			// gravity.
			setLayoutParams(lp);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE rather than INVISIBLE, so a hidden badge takes no space.
		setVisibility(View.GONE);
	}
}

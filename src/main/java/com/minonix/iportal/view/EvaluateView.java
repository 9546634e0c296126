/*
 * Draws a row of max five-pointed stars, each size dp square, with the first value stars filled
 * orange and the rest light grey. setData stores the values and requests a new measure and draw;
 * size is converted to pixels on every measure and draw.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 星级评分：共max颗星，点亮value颗
 */
public class EvaluateView extends View {

	private int max = 5;
	private int value = 0;
	private int size = 12;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public EvaluateView(Context context) {
		super(context);
	}

	public EvaluateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** small为true时用于评分分布的小星星 */
	public void setData(int max, int value, boolean small) {
		// Small stars are 10 dp, normal stars 12 dp.
		setData(max, value, small ? 10 : 12);
	}

	/** size为星星大小(dp) */
	public void setData(int max, int value, int size) {
		this.max = max;
		this.value = value;
		this.size = size;
		// requestLayout is needed because the width depends on max and size; invalidate redraws
		// the fill for a new value.
		requestLayout();
		invalidate();
	}

	private int starPx() {
		return (int) (size * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for max star widths by one star height, capped by the parent through resolveSize; 5
		// stars at 12 dp on density 2.0 request 120 × 24 px.
		setMeasuredDimension(resolveSize(starPx() * max, widthMeasureSpec), resolveSize(starPx(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = starPx() / 2f;
		for (int i = 0; i < max; i++) {
			Path path = new Path();
			for (int k = 0; k < 10; k++) {
				// Ten vertices 36° apart alternate between the outer radius r and the inner radius
				// 0.4r, starting at −90° so the first point sits at the top.
				double a = Math.PI / 5 * k - Math.PI / 2;
				float rr = k % 2 == 0 ? r : r * 0.4f;
				// Star i is centred at (r + i·2r, r), so stars touch edge to edge.
				float x = r + i * 2 * r + (float) (rr * Math.cos(a)), y = r + (float) (rr * Math.sin(a));
				if (k == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			path.close();
			// A value above max fills every star; zero or a negative value fills none.
			paint.setColor(i < value ? Color.rgb(0xff, 0xa5, 0x00) : Color.LTGRAY);
			canvas.drawPath(path, paint);
		}
	}
}

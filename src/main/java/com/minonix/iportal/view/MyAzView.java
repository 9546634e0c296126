/*
 * A vertical index bar that draws the 27 entries of letters in equal slots and reports the entry
 * under the finger. dispatchTouchEvent maps the touch y to a slot, highlights it and notifies the
 * listener only when the slot changes. Lifting or cancelling clears the highlight.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 通讯录右侧的A-Z字母索引条
 */
public class MyAzView extends View {

	/**
	 * Public and static, so any change here alters both the drawing and the touch mapping.
	 */
	public static String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * Highlighted slot index; -1 means none.
	 */
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyAzView(Context context) {
		super(context);
	}

	public MyAzView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAzView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float singleHeight = getHeight() / (float) letters.length;
		// The text size is 80% of the smaller of slot height and view width, so letters also fit
		// in narrow bars.
		paint.setTextSize(Math.min(singleHeight, getWidth()) * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xff) : Color.GRAY);
			// The baseline sits 20% of a slot above the slot's bottom. Example: a height of 540
			// gives 20 px slots, so letter 0 is drawn at baseline 16.
			canvas.drawText(letters[i], getWidth() / 2f, singleHeight * (i + 1) - singleHeight * 0.2f, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The slot is the touch's fraction of the height: y 100 in a 540 high view gives
		// 100/540*27 = 5, letter E. Slots outside 0..26 are ignored below.
		int c = (int) (event.getY() / getHeight() * letters.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			break;
		default:
			if (c != choose && c >= 0 && c < letters.length) {
				choose = c;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
				}
			}
			break;
		}
		invalidate();
		// Returning true consumes every event, including DOWN, so the bar receives the rest of the
		// gesture.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}

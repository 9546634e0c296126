/*
 * Draws a recording progress bar with white split marks and, in state 1, turns a tap into a cut
 * index. progress and points are percentages of the width, and state 2 colours the filled part
 * green. onTouchEvent accepts touches only in state 1 with a listener set, and reports on
 * ACTION_UP.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 小视频录制进度条：progress和分段点均为0-100的百分比。
 * 状态1（已录多段）时点击某一段回调onCut(段序号)，即只保留它之前的段；点击已录部分之外回调onCut(-1)恢复全部
 */
public class SeekVideoBar extends View {

	private int progress;
	private int state;
	/**
	 * Percent positions of segment boundaries; the touch search expects them in ascending order.
	 * setPoints copies the list, so later changes by the caller have no effect here.
	 */
	private List<Integer> points = new ArrayList<Integer>();
	private OnCutListener onCutListener;
	private Paint paint = new Paint();

	public SeekVideoBar(Context context) {
		super(context);
	}

	public SeekVideoBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/** 0:录制 1:可剪切 2:播放 */
	public void setState(int state) {
		this.state = state;
		invalidate();
	}

	public void setPoints(List<Integer> points) {
		this.points = new ArrayList<Integer>(points);
		invalidate();
	}

	public void setOnCutListener(OnCutListener onCutListener) {
		this.onCutListener = onCutListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state != 1 || onCutListener == null) {
			// Returning false in other states lets the touch go to other views.
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Example: points 0, 30, 70 and a tap at 50% — the first i with 50 <= points[i] is 2,
			// giving index 1; a tap at 80% matches nothing and reports -1.
			float pct = event.getX() * 100 / getWidth();
			int index = -1;
			for (int i = 1; i < points.size(); i++) {
				if (pct <= points.get(i)) {
					index = i - 1;
					break;
				}
			}
			onCutListener.onCut(index);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(state == 2 ? Color.GREEN : Color.rgb(0x33, 0x99, 0xff));
		// Example: width 400 and progress 25 fill 0..100 px.
		canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
		paint.setColor(Color.WHITE);
		for (int p : points) {
			float x = getWidth() * p / 100f;
			// Each mark is 2 px wide and centred on its position.
			canvas.drawRect(x - 1, 0, x + 1, getHeight(), paint);
		}
	}

	public interface OnCutListener {
		public void onCut(int index);
	}
}

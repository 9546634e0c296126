/*
 * Extends XListView so that mostly horizontal drags return false from onInterceptTouchEvent
 * without reaching the list's own intercept logic, leaving them to child views. Other gestures go
 * through XListView's handling. The touch-down point is recorded, and each move is measured
 * against it.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.minonix.iportal.view.xlistview.XListView;

public class IndexListView extends XListView {

	private float mDX;
	private float mDY;
	private float mLX,mLY;
	private int mLastAct;
	boolean mIntercept = false;
	private int screenWidht;

	public IndexListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public IndexListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndexListView(Context context) {
		super(context);
		init();
	}

	private void init(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidht = dm.widthPixels;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = false;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				float x = ev.getX();
				float y = ev.getY();
				// Offsets are measured from the ACTION_DOWN point, not from the previous move.
				mDX = Math.abs(x - mLX);
				mDY = Math.abs(y - mLY);
				// 判断这个事件 之前是不是已经拦截了
				if (mIntercept && mLastAct == MotionEvent.ACTION_MOVE) {
					// 如果之前拦截过来就拦截这个事件
					return ret;
				}
				// 水平偏移大于垂直偏移，拦截
				if (mDX-mDY>5) {
					// E.g. down at (100,200), move to (120,205): dx 20, dy 5, 20-5=15 > 5, so the
					// flag is set and false is returned without calling super; later moves then
					// return false at the check above.
					mIntercept = true;
					mLastAct = MotionEvent.ACTION_MOVE;
					return ret;
				}
				break;
			case MotionEvent.ACTION_DOWN:
				mDX = 0;
				mDY = 0;
				mLX = ev.getX();
				mLY = ev.getY();
				break;
		}
		// 记录本次事件动作
		mLastAct = ev.getAction();
		// Only non-move events, such as ACTION_UP, reach here once a horizontal run has started,
		// and they clear the flag.
		mIntercept = false;
		ret = super.onInterceptTouchEvent(ev);
		return ret;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
		
}

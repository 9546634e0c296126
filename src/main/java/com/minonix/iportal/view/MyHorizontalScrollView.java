/*
 * A horizontal scroll view that, on release, snaps to one of two positions: scroll 0 (front) or
 * backWidth (back). onTouchEvent picks the back when more than half of backWidth is revealed, then
 * tells the holder which side is shown, passing the stored type. setBackWidth and setHolderAndType
 * must be called first; without a holder the view still snaps, but no one is told.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.minonix.iportal.IndexAdapter;

/**
 * 首页卡片：左滑露出背面（删除、锁定），松手时停在正面或背面
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private int backWidth;
	private IndexAdapter.IndexHolder holder;
	private int type;

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBackWidth(int backWidth) {
		this.backWidth = backWidth;
	}

	public void setHolderAndType(IndexAdapter adapter, IndexAdapter.IndexHolder holder, int type, int position) {
		this.holder = holder;
		this.type = type;
	}

	/** 背面的按钮已点击（等待确认）时保持显示背面 */
	public void setBackIsClicked(boolean backIsClicked) {
		if (backIsClicked) {
			// Posted so the scroll runs after pending layout, when the content can be scrolled
			// that far.
			post(new Runnable() {
				public void run() {
					scrollTo(backWidth, 0);
				}
			});
		}
	}

	/** 点击正面的遮罩：回到正面 */
	public void coverClick() {
		smoothScrollTo(0, 0);
		if (holder != null) {
			holder.dealFront(type);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Example: backWidth 200 with scroll 120 snaps to the back; scroll 100 returns to the
			// front.
			if (getScrollX() > backWidth / 2) {
				smoothScrollTo(backWidth, 0);
				if (holder != null) {
					holder.dealBack(type);
				}
			} else {
				coverClick();
			}
			// Returning true keeps the base class's own release handling, such as flinging, from
			// moving away from the snap position.
			return true;
		}
		return super.onTouchEvent(ev);
	}
}

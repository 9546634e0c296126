// Replaces the DragSortListView library (com.mobeta.android.dslv.DragSortListView), which can't be had: a ListView
// whose rows are dragged to a new place after a long press; on release the DropListener is told from and to.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {

	/**
	 * Only a DropListener is offered here, unlike the library, which also has drag and remove
	 * listeners and can remove rows by fling or click.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private boolean dragEnabled = true;
	private int dragFrom = INVALID_POSITION;
	private View dragView;
	private float downX, downY;
	private final int slop;
	/**
	 * The pressed row itself is shifted by translationY while the other rows stay in place. The
	 * library instead floats a copy of the row and slides the other rows aside as it passes.
	 */
	private final Runnable startDrag = new Runnable() {
		public void run() {
			int position = pointToPosition((int) downX, (int) downY);
			if (position == INVALID_POSITION || position < getHeaderViewsCount()
					|| position >= getCount() - getFooterViewsCount()) {
				return;
			}
			dragFrom = position;
			dragView = getChildAt(position - getFirstVisiblePosition());
			dragView.setAlpha(0.7f);
			MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0);
			DragSortListView.super.onTouchEvent(cancel);
			cancel.recycle();
		}
	};

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	/** moves the checked states of the rows as the row at from moved to to */
	public void moveCheckState(int from, int to) {
		int lo = Math.min(from, to), hi = Math.max(from, to);
		boolean[] old = new boolean[hi - lo + 1];
		for (int i = lo; i <= hi; i++) {
			old[i - lo] = isItemChecked(i);
		}
		for (int i = lo; i <= hi; i++) {
			setItemChecked(i, old[(i == to ? from : from < to ? i + 1 : i - 1) - lo]);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		return dragView != null || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		if (dragView == null) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			dragView.setTranslationY(ev.getY() - downY);
			int edge = getHeight() / 8;
			if (ev.getY() < edge || ev.getY() > getHeight() - edge) {
				smoothScrollBy(ev.getY() < edge ? -edge : edge, 100);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragView.setTranslationY(0);
			dragView.setAlpha(1f);
			dragView = null;
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION) {
				to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
			}
			to = Math.max(getHeaderViewsCount(), Math.min(to, getCount() - getFooterViewsCount() - 1));
			if (action == MotionEvent.ACTION_UP && to != dragFrom && dropListener != null) {
				dropListener.drop(dragFrom - getHeaderViewsCount(), to - getHeaderViewsCount());
			}
		}
		return true;
	}

	/** a long press without moving starts the drag */
	private void track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			removeCallbacks(startDrag);
			if (dragEnabled && dragView == null) {
				postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
				removeCallbacks(startDrag);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
		}
	}
}

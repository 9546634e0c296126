/*
 * Grid that takes part in platform drag-and-drop only when the drag's local state is an Integer
 * position. On a drop it maps the drop point to a grid position and reports the move to its own
 * OnReorderingListener and to the inherited mDragReorderListener; the end of a drag goes to the
 * latter only.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;

/**
 * 首页应用网格：条目由长按发起系统拖放(startDrag，localState为位置)，放下时回调排序
 */
public class DragSortGridView extends DragReorderGridView {

	private OnReorderingListener mReorderingListener;

	public DragSortGridView(Context context) {
		super(context);
	}

	public DragSortGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragSortGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnReorderingListener(OnReorderingListener listener) {
		mReorderingListener = listener;
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			// Returning false for drags without an Integer local state means this view receives no
			// drop for them, which also keeps the cast below from failing.
			return event.getLocalState() instanceof Integer;
		case DragEvent.ACTION_DROP:
			int from = (Integer) event.getLocalState();
			// pointToPosition works in this view's coordinates; a drop on empty space gives
			// INVALID_POSITION, and a drop on the item's own cell is ignored too, with false
			// reporting the drop as not consumed.
			int to = pointToPosition((int) event.getX(), (int) event.getY());
			if (to == INVALID_POSITION || to == from) {
				return false;
			}
			// The two listeners are called in a fixed order: dragging item 2 onto cell 5 calls
			// onReordering(2, 5) and then onReorder(2, 5).
			if (mReorderingListener != null) {
				mReorderingListener.onReordering(from, to);
			}
			if (mDragReorderListener != null) {
				mDragReorderListener.onReorder(from, to);
			}
			return true;
		case DragEvent.ACTION_DRAG_ENDED:
			// Reported at the end of every drag this view accepted, whether or not a drop
			// happened.
			if (mDragReorderListener != null) {
				mDragReorderListener.onDragEnded();
			}
			return true;
		}
		return true;
	}

	public interface OnReorderingListener {
		public void onReordering(int from, int to);
	}
}

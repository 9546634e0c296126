/*
 * Adds tap, edit-mark tap, long-press and drag-to-reorder callbacks to a GridView. A long press
 * enters edit mode and starts a drag on that item. While dragging, each move onto a different item
 * reports onReorder(from, to) and advances the drag position, and lifting reports onDragEnded. The
 * touch-down point saved in onTouchEvent is later used by the item click listener to decide
 * whether the edit view was hit. setDragReorderListener must be called to install the click
 * listeners.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * 长按条目后拖动排序的GridView；点击条目上的编辑标记（如删除）时回调onEditAction
 */
public class DragReorderGridView extends GridView {

	protected DragReorderListener mDragReorderListener;
	private OnTouchInvalidPositionListener mInvalidPositionListener;
	private int mEditViewId;
	private int mDragPosition = INVALID_POSITION;
	/**
	 * Edit mode: while true, pressing any item starts a drag. It is cleared only through
	 * setDoubleClickState(false).
	 */
	private boolean mDoubleClickState;
	private float mDownX, mDownY;

	public DragReorderGridView(Context context) {
		super(context);
	}

	public DragReorderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragReorderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragReorderListener(int editViewId, DragReorderListener listener) {
		mEditViewId = editViewId;
		mDragReorderListener = listener;
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View edit = view.findViewById(mEditViewId);
				if (edit != null && edit.getVisibility() == View.VISIBLE && hitEditView(view, edit)) {
					mDragReorderListener.onEditAction(position);
				} else {
					mDragReorderListener.onItemClicked(position);
				}
			}
		});
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDoubleClickState = true;
				mDragPosition = position;
				mDragReorderListener.onItemLongClicked(position);
				return true;
			}
		});
	}

	private boolean hitEditView(View item, View edit) {
		// Converts the down point from grid to item coordinates, then subtracts each ancestor
		// offset from the edit view up to the item. This leaves coordinates local to the edit view
		// for the bounds test.
		float x = mDownX - item.getLeft(), y = mDownY - item.getTop();
		for (View v = edit; v != item && v != null; v = (View) v.getParent()) {
			x -= v.getLeft();
			y -= v.getTop();
		}
		return x >= 0 && y >= 0 && x < edit.getWidth() && y < edit.getHeight();
	}

	public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
		mInvalidPositionListener = listener;
	}

	/** 编辑（拖动）状态；false时结束编辑 */
	public void setDoubleClickState(boolean state) {
		mDoubleClickState = state;
		if (!state) {
			mDragPosition = INVALID_POSITION;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// Touches on empty grid space go to the listener first, and returning true consumes
			// the gesture.
			if (position == INVALID_POSITION && mInvalidPositionListener != null
					&& mInvalidPositionListener.onTouchInvalidPosition(ev.getAction())) {
				return true;
			}
			if (mDoubleClickState && position != INVALID_POSITION) {
				// 编辑状态下按住即可拖动
				mDragPosition = position;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragPosition != INVALID_POSITION && mDragReorderListener != null) {
				if (position != INVALID_POSITION && position != mDragPosition) {
					mDragReorderListener.onReorder(mDragPosition, position);
					mDragPosition = position;
				}
				// Move events are consumed while dragging so the grid does not scroll under the
				// finger.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The drag ends on up or cancel, but the event still reaches the GridView.
			if (mDragPosition != INVALID_POSITION && mDragReorderListener != null) {
				mDragPosition = INVALID_POSITION;
				mDragReorderListener.onDragEnded();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface OnTouchInvalidPositionListener {
		public boolean onTouchInvalidPosition(int motionEvent);
	}
}

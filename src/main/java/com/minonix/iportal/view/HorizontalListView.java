/*
 * A horizontally scrolling adapter view that creates one child per adapter item whenever the data
 * changes, places them side by side and shifts them left by a scroll offset. The data-set
 * observer, setAdapter and setSelection only set state and request layout. onMeasure rebuilds and
 * measures the children, and onLayout computes the scroll range, applies a pending selection and
 * positions the children. A GestureDetector fed from dispatchTouchEvent turns drags into offset
 * changes and taps into item clicks.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向滚动的列表（面包屑导航、截图等）
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Children in adapter order, kept so each old view can be offered back to the adapter for
	 * reuse on the next rebuild.
	 */
	private List<View> mViews = new ArrayList<View>();
	/**
	 * Starts true so the first measure after an adapter is set builds the children.
	 */
	private boolean mDataChanged = true;
	private int mScrollX;
	/**
	 * Total child width minus view width, never negative; computed in onLayout and used to clamp
	 * every scroll.
	 */
	private int mMaxScrollX;
	/**
	 * Pending position to scroll into view at the next layout; -1 means none.
	 */
	private int mSelection = -1;
	private GestureDetector mGesture;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the offset grows; it is
				// clamped to 0..mMaxScrollX. Example: max 300, offset 280, distance 50 gives 300.
				// Only layout is requested, and onLayout moves the children.
				mScrollX = Math.max(0, Math.min(mMaxScrollX, mScrollX + (int) distanceX));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Child index equals adapter position because one child is added per item in
				// order; only the x coordinate of the tap is tested.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		// Scrolling restarts at the left edge, and marking the data changed makes the next measure
		// build the new adapter's items.
		mScrollX = 0;
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		// onLayout clears a valid selection, so this returns a view only between setSelection and
		// the next layout.
		return mSelection >= 0 && mSelection < getChildCount() ? getChildAt(mSelection) : null;
	}

	/** 滚动使该项可见 */
	@Override
	public void setSelection(int position) {
		mSelection = position;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAdapter != null && mDataChanged) {
			// Rebuild: every child is removed, then the adapter supplies a view per item, with the
			// old view at the same index offered as convertView.
			removeAllViewsInLayout();
			List<View> old = mViews;
			mViews = new ArrayList<View>();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View v = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
				LayoutParams lp = v.getLayoutParams();
				// Views without layout params get WRAP_CONTENT; passing true keeps this add from
				// requesting another layout from inside measure.
				addViewInLayout(v, -1, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
				mViews.add(v);
			}
			mDataChanged = false;
		}
		int height = 0;
		// Children may be at most as tall as the parent's height size, unless the parent left the
		// height unspecified.
		int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
		for (View v : mViews) {
			// An unspecified width lets each child take its natural width; the view's own height
			// becomes that of the tallest child.
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			height = Math.max(height, v.getMeasuredHeight());
		}
		// The width always takes the spec size, so a WRAP_CONTENT width fills the available space.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int total = 0;
		for (View v : mViews) {
			total += v.getMeasuredWidth();
		}
		// Example: children 100, 200 and 150 wide in a 300 wide view give a maximum offset of 150.
		mMaxScrollX = Math.max(0, total - (right - left));
		if (mSelection >= 0 && mSelection < mViews.size()) {
			int end = 0;
			// end is the right edge of the selected item, so an offset of end minus view width
			// brings that item to the right edge. Example: widths 100, 200, 150, view 300,
			// selection 2 gives end 450 and offset 150.
			for (int i = 0; i <= mSelection; i++) {
				end += mViews.get(i).getMeasuredWidth();
			}
			mScrollX = Math.max(0, Math.min(mMaxScrollX, end - (right - left)));
			mSelection = -1;
		}
		// Clamped again because the content may have shrunk since the last scroll.
		mScrollX = Math.min(mScrollX, mMaxScrollX);
		int x = -mScrollX;
		for (View v : mViews) {
			// Children are placed at top 0 with their measured height; x starts at -mScrollX, so
			// scrolled-off items get negative left edges.
			v.layout(x, 0, x + v.getMeasuredWidth(), v.getMeasuredHeight());
			x += v.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The non-short-circuit | lets both the detector and normal dispatch see every event; the
		// result is true whenever the detector consumes one, which includes every DOWN because
		// onDown returns true.
		return mGesture.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
	}
}

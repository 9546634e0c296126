/*
 * A ListView with a pull-down refresh header and a load-more footer, both driven by its own touch
 * handling. Pulling down at the top grows the header; releasing beyond its nominal height starts a
 * refresh and calls onRefresh, and otherwise the header collapses. Pulling up at the bottom
 * accumulates mFooterPull; releasing beyond PULL_LOAD_MORE_DELTA, or tapping the footer, starts a
 * load and calls onLoadMore. Callers end each operation with stopRefresh or stopLoadMore, which
 * allows the next one.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * 下拉刷新、上拉加载更多的ListView
 */
public class XListView extends ListView {

	/**
	 * Finger movement is divided by this, so the header grows 1 px per 1.8 px dragged.
	 */
	private final static float OFFSET_RADIO = 1.8f;
	/**
	 * The upward pull, in scaled pixels, that must be exceeded before a release triggers a load.
	 */
	private final static int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * Last raw y of the gesture; -1 means unknown, and the next event sets it again.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Nominal header height, 60 dp in pixels; pulling past it arms a refresh, and a running
	 * refresh holds the header at this height.
	 */
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private LinearLayout mFooterLayout;
	private TextView mFooterView;
	/**
	 * Whether the footer has been added; it is added once, at the first setAdapter.
	 */
	private boolean mIsFooterReady = false;
	/**
	 * Accumulated upward pull in the current gesture, in scaled pixels.
	 */
	private int mFooterPull;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderViewHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		mHeaderTime = new TextView(context);
		mHeaderView.addView(mHeaderHint);
		mHeaderView.addView(mHeaderTime);
		// The header starts at height 0, so it is hidden until pulled.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(mHeaderView, null, false);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setPadding(0, mHeaderViewHeight / 4, 0, mHeaderViewHeight / 4);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.setVisibility(View.GONE);
		// footer内容隐藏时外层高度为0
		mFooterLayout = new LinearLayout(context);
		mFooterLayout.addView(mFooterView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(android.widget.ListAdapter adapter) {
		// 确保footer在最后
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterLayout, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			// Collapses any visible header.
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling clears the loading flag and resets the footer text, so a load can start.
			mPullLoading = false;
			mFooterView.setText(R.string.xlistview_footer_hint_normal);
			mFooterView.setVisibility(View.VISIBLE);
		} else {
			mFooterView.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			// Only a refresh in progress is ended; calls at other times do nothing.
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void setHeaderHeight(int height) {
		// Negative heights, from dragging back up past zero, are stored as 0.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height < 0 ? 0 : height));
	}

	private int getHeaderHeight() {
		// Reads the height set by setHeaderHeight, since the header always carries explicit
		// params.
		return mHeaderView.getLayoutParams().height;
	}

	private void startLoadMore() {
		// Ignored while loading is disabled or a load is running, so a load never starts twice.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterView.setText(R.string.xlistview_header_hint_loading);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When this view did not see the DOWN, the first event seeds mLastY so the first delta is
		// 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Header drag applies only at the top while not refreshing, and only if the header is
			// already open or the finger moves down. Example: header 100 px and finger down 36 px
			// give 100 + 20 = 120.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				mHeaderHint.setText(getHeaderHeight() > mHeaderViewHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				// Consuming the move skips super, so the list does not scroll while the header is
				// dragged.
				return true;
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || deltaY < 0)) {
				mFooterPull -= (int) (deltaY / OFFSET_RADIO);
				mFooterView.setText(mFooterPull > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		// Every other action, including UP and CANCEL, ends the drag.
		default:
			mLastY = -1;
			if (!mPullRefreshing && getHeaderHeight() > 0) {
				// A release with the header taller than its nominal height starts a refresh and
				// holds the header at that height; a shorter pull collapses it.
				if (mEnablePullRefresh && getHeaderHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeaderHint.setText(R.string.xlistview_header_hint_loading);
					setHeaderHeight(mHeaderViewHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			// Example: mFooterPull 60 starts a load; 50 does not, since the test is strictly
			// greater.
			if (mFooterPull > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			mFooterPull = 0;
			break;
		}
		// Moves that did not drag the header, and all other actions, pass on here so normal
		// scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}

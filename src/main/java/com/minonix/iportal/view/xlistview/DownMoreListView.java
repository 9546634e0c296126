/*
 * A ListView that asks its listener for more items when the user scrolls to the top, showing a
 * loading header meanwhile. It registers itself as its own scroll listener and forwards each
 * callback to any listener set by callers, so setOnScrollListener only stores that outer listener.
 * Once a load starts, no other starts until stopLoadMore clears mLoading and hides the header.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * 聊天记录：滑到顶部时加载更早的记录
 */
public class DownMoreListView extends ListView implements AbsListView.OnScrollListener {

	private IDListViewListener mListener;
	private OnScrollListener mScrollListener;
	private TextView mHeaderView;
	private boolean mEnableLoadMore;
	private boolean mLoading;
	/**
	 * Tracked so a load starts only while the list is being touched or flung, not during idle
	 * layout passes.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;

	public DownMoreListView(Context context) {
		super(context);
		init(context);
	}

	public DownMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DownMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setText(R.string.xlistview_header_hint_loading);
		mHeaderView.setVisibility(View.GONE);
		// Added as a non-selectable header, so position 0 is the header and firstVisibleItem 0
		// means the top.
		addHeaderView(mHeaderView, null, false);
		// super is used because this class's own setOnScrollListener only stores the forwarded
		// listener.
		super.setOnScrollListener(this);
	}

	public void setDListViewListener(IDListViewListener l) {
		mListener = l;
	}

	public void setPullLoadMoreEnable(boolean enable) {
		mEnableLoadMore = enable;
	}

	/**
	 * Must be called after each load finishes; until then mLoading stays true and no further load
	 * starts.
	 */
	public void stopLoadMore() {
		mLoading = false;
		mHeaderView.setVisibility(View.GONE);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// 用户滑到顶部时加载
		if (firstVisibleItem == 0 && mScrollState != SCROLL_STATE_IDLE && mEnableLoadMore && !mLoading && mListener != null) {
			mLoading = true;
			mHeaderView.setVisibility(View.VISIBLE);
			mListener.onLoadMore();
		}
	}

	public interface IDListViewListener {
		public void onLoadMore();
	}
}

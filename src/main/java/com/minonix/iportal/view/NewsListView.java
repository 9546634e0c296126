/*
 * A named subclass of XListView that only forwards its constructors, so it keeps the
 * pull-to-refresh and load-more behaviour unchanged.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.minonix.iportal.view.xlistview.XListView;

/**
 * 资讯、应用列表：下拉刷新、加载更多
 */
public class NewsListView extends XListView {

	public NewsListView(Context context) {
		super(context);
	}

	public NewsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

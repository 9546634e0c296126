/*
 * Adapts a list of Column objects for a list view, showing each column's name in an inflated item
 * layout and using the column id as the item id. getView inflates a layout only when no view is
 * offered for reuse, and keeps the looked-up child views in a holder stored as the view's tag.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Column;

import java.util.ArrayList;

/**
 * 栏目面包屑导航
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private ArrayList<Column> list;

	private LayoutInflater mInflater;

	public HorizontalListViewAdapter(Context con, ArrayList<Column> _list) {
		this.list = _list;
		this.mInflater = LayoutInflater.from(con);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh holder is filled only for a new view; a reused view brings its holder back from
		// its tag, so convertView must be a view made by this adapter.
		ViewHolders vh = new ViewHolders();
		View v = convertView;
		if (v == null) {
			// Inflating with a null parent means the root's layout params from XML are not
			// applied.
			v = mInflater.inflate(R.layout.item_app_publish_article_title, null);
			vh.im = (ImageView) v.findViewById(R.id.title_image);
			vh.title = (TextView) v.findViewById(R.id.title_text);
		} else {
			vh = (ViewHolders) v.getTag();
		}
		vh.title.setText(list.get(position).getColumnName());
		v.setTag(vh);
		return v;
	}
}

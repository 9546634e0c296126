/*
 * Adapts a list of ChatPosition entries into rows showing each entry's name and address, and marks
 * the selected entry with an icon and blue text.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.ChatPosition;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter extends BaseAdapter {
	private List<ChatPosition> pois = new ArrayList<ChatPosition>();
	private LayoutInflater inflater;

	public PoiAdapter(Activity mCtx, List<ChatPosition> pois) {
		// The caller's list is kept by reference rather than copied, so it must not shrink while
		// the list view still reads positions from it.
		this.pois = pois;
		inflater = LayoutInflater.from(mCtx);
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public Object getItem(int position) {
		return pois.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself is the row id, so ids are not stable when entries are reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ColumnHolder holder = null;

		ChatPosition poi = pois.get(position);
		if (v == null) {
			holder = new ColumnHolder();
			v = inflater.inflate(R.layout.item_poi, null);
			holder.titleView = (TextView) v.findViewById(R.id.item_poi_title);
			holder.snippetView = (TextView) v.findViewById(R.id.item_poi_snippet);
			holder.selectView = (ImageView) v.findViewById(R.id.item_poi_select);
		} else {
			// Reused rows carry their holder as a tag, which is set again below on every call.
			holder = (ColumnHolder) v.getTag();
		}

		holder.titleView.setText(poi.getName());
		holder.snippetView.setText(poi.getAddress());
		// Both branches set visibility and both text colours because a reused row keeps the
		// styling of the entry it showed before.
		if (poi.isSelect()) {
			holder.selectView.setVisibility(View.VISIBLE);
			holder.titleView.setTextColor(Color.parseColor("#ff1B91C9"));
			holder.snippetView.setTextColor(Color.parseColor("#ff1B91C9"));
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so text does not shift when
			// selection changes.
			holder.selectView.setVisibility(View.INVISIBLE);
			holder.titleView.setTextColor(Color.parseColor("#ff000000"));
			holder.snippetView.setTextColor(Color.parseColor("#ff787878"));
		}
		v.setTag(holder);

		return v;
	}

	class ColumnHolder {
		TextView titleView;
		TextView snippetView;
		ImageView selectView;
	}
}

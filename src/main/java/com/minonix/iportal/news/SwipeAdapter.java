/*
 * Binds a mixed list of RssOption and NavigationRss entries to rows of a SwipeListView, each
 * showing a name and a selected or unselected icon. getView reuses recycled rows through a holder
 * stored as the view tag. Only RssOption rows whose column type is not 0 get delete handlers,
 * which close the swiped row and then dismiss its position.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;

import java.util.List;

public class SwipeAdapter extends BaseAdapter{
	/**
	 * Must hold only RssOption or NavigationRss elements; any other type fails the casts in
	 * getItemId and getView.
	 */
	private List<Object> data;
	private LayoutInflater mInflater;
	private SwipeListView mSwipeListView;
	public SwipeAdapter(Context context, List<Object> data, SwipeListView mSwipeListView) {
		this.data = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mSwipeListView = mSwipeListView;
		
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		Object item = data.get(position);
		// Column rows use their cid and navigation rows their id, so both kinds share one id
		// space.
		return item instanceof RssOption ? ((RssOption) item).getCid() : ((NavigationRss) item).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RssColumnHolder holder;
		View rowView = convertView;
		
		if (rowView == null) {
			holder = new RssColumnHolder();
			rowView = mInflater.inflate(R.layout.item_rss_column_delete, null);
			holder.selectView = (ImageView) rowView
				.findViewById(R.id.rss_select_img);
			holder.nameView = (TextView) rowView
					.findViewById(R.id.rss_name_text);
			holder.deleteViewL = (TextView) rowView.findViewById(R.id.rss_delete_text_l);
			holder.deleteViewR = (TextView) rowView.findViewById(R.id.rss_delete_text_r);
			holder.backLayout = (LinearLayout) rowView.findViewById(R.id.back);
		} else {
			holder = (RssColumnHolder) rowView.getTag();
		}
		// Cleared on every bind because a recycled row may still carry handlers from an earlier
		// deletable row; without this, a type-0 or NavigationRss row could dismiss itself.
		holder.deleteViewL.setOnClickListener(null);
		holder.deleteViewR.setOnClickListener(null);
		
		if (data.get(position) instanceof RssOption) {
			
			final RssOption item = (RssOption) data.get(position);

			holder.nameView.setText(item.getColumnName());
			if (item.isSelected()) {
				holder.selectView.setImageResource(R.drawable.selecte_y);
			} else {
				holder.selectView.setImageResource(R.drawable.selecte_b);
			}
			// Column type 0 leaves both delete texts without handlers and uses a different back
			// color; any other type makes the row deletable.
			if (item.getColumnType() == 0) {
				holder.backLayout.setBackgroundResource(R.color.fun_window_pressed);
			} else {
				holder.backLayout.setBackgroundResource(R.color.red_tip);
				
				
				holder.deleteViewL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Position is the one captured when this row was bound; the open swipe is
						// closed before the same position is dismissed.
						mSwipeListView.closeAnimate(position);
						mSwipeListView.dismiss(position);
					}
				});
				holder.deleteViewR.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSwipeListView.closeAnimate(position);
						mSwipeListView.dismiss(position);
					}
				});
				
			}

			rowView.setTag(holder);
		} else {
			NavigationRss item = (NavigationRss) data.get(position);

			holder.nameView.setText(item.getName());
			if (item.isSelected()) {
				holder.selectView.setImageResource(R.drawable.selecte_y);
			} else {
				holder.selectView.setImageResource(R.drawable.selecte_b);
			}

			rowView.setTag(holder);
		}
		return rowView;
	}
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	class RssColumnHolder {
		public ImageView selectView;
		public TextView deleteViewL;
		public TextView nameView;
		public TextView deleteViewR;
		public LinearLayout backLayout;
	}
}

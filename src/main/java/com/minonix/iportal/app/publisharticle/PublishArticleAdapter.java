/*
 * Binds a list of PublishArticleItem to two kinds of rows: column headers and article entries.
 * Each kind has its own layout, and views are recycled through a Holder stored in the view tag.
 * Article rows show the title, a formatted timestamp, the status text and a state icon. They also
 * show a selection mark, but only while PublishArticleActivity's static isShow flag is set. The
 * list passed in is read on every call, so contents and count follow that list.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.DateUtil;

import java.util.List;

public class PublishArticleAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<PublishArticleItem> _list;
	private Context ctx;

	public PublishArticleAdapter(Context context,List<PublishArticleItem> list) {
		this.ctx = context;
		this._list = list;
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {		
		return _list.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Column items map to type 1 and articles to type 0, matching the two types declared
		// below. This way a recycled convertView always carries the layout and Holder of its own
		// type.
		return _list.get(position).isColumn()?1:0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return _list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PublishArticleItem item = (PublishArticleItem)getItem(position);
		View view = null;	
		if(!item.isColumn()){
			Holder holder;
			if(convertView!=null){	
				view = convertView;
				holder=(Holder)view.getTag();
			}else{
				holder=new Holder();
				view=mInflater.inflate(R.layout.item_app_publish_article, parent,false);	
				holder.selectedView = (ImageView)view.findViewById(R.id.publish_article_selected);
				holder.titleView = (TextView)view.findViewById(R.id.publish_article_title);
				holder.timeView = (TextView)view.findViewById(R.id.publish_article_time);
				holder.stateIconView = (TextView)view.findViewById(R.id.publish_article_state_icon);
				holder.stateView = (TextView)view.findViewById(R.id.publish_article_state);
			}	
			holder.titleView.setText(item.getTitle());
			holder.timeView.setText(DateUtil.convertLongToDateString(item.getLastTimestamp()));
			holder.stateView.setText(item.getStatus());
			
			// The icon is hidden only when a status is present and the state equals 3; every other
			// case shows it.
			if(item.getStatus() != null && item.getState() == 3){
				holder.stateIconView.setVisibility(View.GONE);
			}else{
				holder.stateIconView.setVisibility(View.VISIBLE);
			}
			
			// The flag is read at bind time, so toggling it shows or hides the marks only after
			// the list redraws.
			if(PublishArticleActivity.isShow){
				holder.selectedView.setVisibility(View.VISIBLE);
				if(item.isSelected()){
					holder.selectedView.setImageResource(R.drawable.selecte_y);					
				}else{
					holder.selectedView.setImageResource(R.drawable.selecte_n);					
				}
			}else{
				holder.selectedView.setVisibility(View.GONE);
			}
			view.setTag(holder);
		}else{
			Holder holder;
			if(convertView!=null){	
				view = convertView;
				holder=(Holder)view.getTag();
			}else{
				holder=new Holder();
				view=mInflater.inflate(R.layout.item_app_department_conncat, parent,false);	
				holder.selectedView = (ImageView)view.findViewById(R.id.img_dept_conncat_foot);
				holder.titleView = (TextView)view.findViewById(R.id.txt_dept_conncat);
			}	
			holder.titleView.setText(item.getTitle());
			view.setTag(holder);
		
		}
		return view;
	}
}

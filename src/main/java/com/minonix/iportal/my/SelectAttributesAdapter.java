/*
 * Shows AttributesItem entries as list rows, each with the item's name, a mark when it is
 * selected, and in one mode a permission icon. getView takes the item from getItem, reuses a
 * recycled row and its ViewHolder when one is passed in, and refills every view each time.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;

import java.util.List;

public class SelectAttributesAdapter  extends BaseAdapter{
	private Context ctx ;
	private LayoutInflater inflater ;
	private List<AttributesItem> list ;
	/**
	 * Display mode for every row: 1 and 3 hide the permission icon, while 2 shows it.
	 */
	private int dataSort ;
	

	public SelectAttributesAdapter(Context ctx , List<AttributesItem> list ,int dataSort){
		this.ctx = ctx ;	
		this.list = list ;
		this.inflater = LayoutInflater.from(ctx);	
		this.dataSort = dataSort ;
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
		// The row id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null; 
		AttributesItem item = (AttributesItem) getItem(position);
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_my_attributes, null) ;
			holder = new ViewHolder() ;
			holder.nameView = (TextView) convertView.findViewById(R.id.attribute_name_view) ;
			holder.selectView = (ImageView) convertView.findViewById(R.id.attribute_select_view) ;
			holder.powerView = (ImageView) convertView.findViewById(R.id.attribute_power_view);
		}else{
			// This works because the holder is stored as the row's tag before the row is first
			// returned.
			holder = (ViewHolder) convertView.getTag() ;
		}
		if(dataSort==1){
			holder.powerView.setVisibility(View.GONE);
		}else if(dataSort==2){
			holder.powerView.setVisibility(View.VISIBLE);
			// Id "a" shows the fully open icon, "p" the fully closed one, and any other id the
			// partly open one.
			if("a".equals(item.getId())){
				holder.powerView.setImageResource(R.drawable.limit_totally_open);
			}else if("p".equals(item.getId())){
				holder.powerView.setImageResource(R.drawable.limit_totally_close);
			}else{
				holder.powerView.setImageResource(R.drawable.limit_some_open);
			}
		}else if(dataSort==3){
			holder.powerView.setVisibility(View.GONE);
		}
		//设置是否选中
		if(item.isSelect()){
			// Both branches set visibility, so a recycled row never keeps the previous item's
			// mark.
			holder.selectView.setVisibility(View.VISIBLE) ;
		}else{
			holder.selectView.setVisibility(View.GONE) ;
		}
		holder.nameView.setText(item.getName()) ;	
		convertView.setTag(holder) ;
		return convertView;
	}
	
 	private class ViewHolder {
 		TextView nameView ;
 		ImageView selectView ;
 		ImageView powerView; //允许和限定图标
 	}
}

/*
 * Shows each group's name in a list row and marks the group whose id equals the groupId given at
 * construction. Rows are recycled through a ViewHolder kept in each view's tag. The arrow icon in
 * the row layout is always hidden here.
 */
package com.minonix.iportal.msg.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.user.Group;

import java.util.List;

public class MsgGroupManageAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context ctx;
	private List<Group> data;
	private long groupId;

	public MsgGroupManageAdapter(Context ctx ,List<Group> data, long groupId){
		this.ctx = ctx;
		this.data = data;
		this.groupId = groupId;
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
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The constructor never sets the inflater, so it is fetched here on every call before it
		// is used.
		inflater = LayoutInflater.from(ctx);
		Group item = (Group) getItem(position);
		ViewHolder holder;
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_msg_group_option, null);
			holder = new ViewHolder();
			
			holder.groupName = (TextView)convertView.findViewById(R.id.groupName);
			holder.groupArrow = (ImageView)convertView.findViewById(R.id.group_arrow);
			holder.selectView = (ImageView)convertView.findViewById(R.id.group_select_view);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A groupId of 0 means no selection, so a group whose id is 0 is never marked. INVISIBLE
		// keeps the marker's space, so row layouts line up whether or not they are marked.
		if(groupId != 0 && item.getId() == groupId){
			holder.selectView.setVisibility(View.VISIBLE);
		}else{
			holder.selectView.setVisibility(View.INVISIBLE);
		}
		
		// Hidden on every bind, including recycled rows.
		holder.groupArrow.setVisibility(View.GONE);
		holder.groupName.setText(item.getName());
		return convertView;
	}
	
	private class ViewHolder {	
		TextView groupName;
		ImageView groupArrow;
		ImageView selectView;
	}
}

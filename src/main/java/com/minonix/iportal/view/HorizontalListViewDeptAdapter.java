/*
 * Adapts a list of Department objects to rows of a title layout, showing each name and colouring
 * it by a global flag. Rows are recycled, keeping their views in a holder stored in each row's
 * tag.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.util.Urls;

import java.util.List;

public class HorizontalListViewDeptAdapter extends BaseAdapter {

	private List<Department> list;

	private Context cmt;

	private LayoutInflater mInflater;

	public HorizontalListViewDeptAdapter(Context con,
			List<Department> _list) {
		this.list = _list;
		this.cmt = con;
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
		// Ids come from the Department itself, not from its position.
		return list.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// This fresh holder is used only for newly inflated rows; recycled rows replace it with
		// the holder stored in their tag.
		DepartmentViewHolder vh = new DepartmentViewHolder();
		View v = convertView;
		final Department department = list.get(position);
		if (v == null) {

			v = mInflater.inflate(R.layout.item_app_publish_article_title, null);

			vh.im = (ImageView) v.findViewById(R.id.title_image);
			vh.title = (TextView) v.findViewById(R.id.title_text);
		} else {
			vh = (DepartmentViewHolder) v.getTag();
		}
		vh.title.setText(department.getName());
		// The colour is set on every call because a recycled row keeps the colour of its previous
		// position. When the flag is 1, every row but the last gets #5BB4F8; for 3 departments,
		// positions 0 and 1 get it and position 2 gets #909092. With any other flag value every
		// row gets #909092.
		if(Urls.NanWaiTeacher==1){
			if(position<list.size()-1){
				vh.title.setTextColor(Color.parseColor("#5BB4F8"));
			}else{
				vh.title.setTextColor(Color.parseColor("#909092"));
			}
		}else{
			vh.title.setTextColor(Color.parseColor("#909092"));
		}
		v.setTag(vh);
		return v;
	}

}

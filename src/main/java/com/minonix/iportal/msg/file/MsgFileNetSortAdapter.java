/*
 * Shows a list of file categories as an expandable list, one group per FileSortItem. Each group
 * row shows the category name and an arrow that follows the expanded state. Each group has exactly
 * one child row, which holds either a grid or a list. That grid or list gets its own
 * MsgFileNetAdapter over the group's file list. All methods read from the same fileSortList, and
 * the choice between grid and list is fixed by isPicFile when the adapter is built.
 */
package com.minonix.iportal.msg.file;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileSortItem;
import com.minonix.iportal.view.xlistview.SimpleScrollGridView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.util.ArrayList;

public class MsgFileNetSortAdapter extends BaseExpandableListAdapter {

	private SherlockFragmentActivity mContext;
	/**
	 * Kept by reference and read on every call, so changes show up once the list view is told the
	 * data changed.
	 */
	private ArrayList<FileSortItem> fileSortList;
	private LayoutInflater inflater;
	/**
	 * Fixed at construction, so every group uses the same widget type.
	 */
	private boolean isPicFile;
	private String sortName;

	public MsgFileNetSortAdapter(SherlockFragmentActivity mContext,
			ArrayList<FileSortItem> fileSortList, boolean isPicFile) {
		this.mContext = mContext;
		this.fileSortList = fileSortList;
		this.inflater = LayoutInflater.from(mContext);
		this.isPicFile = isPicFile;
	}

	/**
	 * 获取某一个文件分类名下的所有文件
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is ignored because each group has one child, which stands for the whole
		// file list.
		return fileSortList.get(groupPosition).getFileList();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// With one child per group, this is always 0 in practice.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHode childViewHolde = null;
		// A recycled row already carries its holder in its tag, so it is not inflated or looked up
		// again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_msgfile_view,null);
			childViewHolde = new ChildViewHode();
			childViewHolde.wordFileListView = (SimpleScrollListView) convertView.findViewById(R.id.wordfile_listview);
			childViewHolde.picFileGridview = (SimpleScrollGridView) convertView.findViewById(R.id.picfile_gridview);
			convertView.setTag(childViewHolde);
		} else {
			childViewHolde = (ChildViewHode)convertView.getTag();
		}
		// Both visibilities are set on every bind so a recycled row never shows the wrong widget.
		// A fresh inner adapter is built each time the row is bound.
		if (isPicFile) {
			childViewHolde.picFileGridview.setVisibility(View.VISIBLE);
			childViewHolde.wordFileListView.setVisibility(View.GONE);
			childViewHolde.picFileGridview.setAdapter(new MsgFileNetAdapter(mContext, fileSortList.get(groupPosition).getFileList(), isPicFile));
		} else {
			childViewHolde.picFileGridview.setVisibility(View.GONE);
			childViewHolde.wordFileListView.setVisibility(View.VISIBLE);
			childViewHolde.wordFileListView.setAdapter(new MsgFileNetAdapter(mContext, fileSortList.get(groupPosition).getFileList(), isPicFile));
		}
		return convertView;
	}

	/**
	 * 每个分组只有一个子项，由其内部的列表展示全部文件
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return fileSortList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return fileSortList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and shift when fileSortList changes, which is why hasStableIds
		// returns false.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolde groupViewHolde = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_msgfile_sort, null);
			groupViewHolde = new GroupViewHolde();
			groupViewHolde.sortNameView = (TextView) convertView.findViewById(R.id.sortname_view);
			groupViewHolde.groupArrowView = (ImageView) convertView.findViewById(R.id.group_arrow);
			convertView.setTag(groupViewHolde);
		} else {
			groupViewHolde = (GroupViewHolde) convertView.getTag();
		}
		// A collapsed group shows the right-pointing arrow and an expanded one shows the down
		// arrow.
		if (!isExpanded) {
			groupViewHolde.groupArrowView.setBackgroundResource(R.drawable.group_right);
		} else {
			groupViewHolde.groupArrowView.setBackgroundResource(R.drawable.group_down);
		}
		//设置标题
		groupViewHolde.sortNameView.setText(fileSortList.get(groupPosition).getSortName());
		return convertView;
	}

	class GroupViewHolde {
		ImageView groupArrowView;
		TextView sortNameView;
	}
	
	class ChildViewHode {
		SimpleScrollGridView picFileGridview;
		SimpleScrollListView wordFileListView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The child row itself cannot be selected by the expandable list.
		return false;
	}

}

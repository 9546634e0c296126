/*
 * Shows local files grouped by category in an expandable list. Each group row shows a category
 * name and an arrow that reflects whether the group is open. Each group has exactly one child row,
 * which embeds the category's whole file list. The isPicFile flag, fixed at construction, makes
 * that child show a grid when true or a list when false. Both row builders reuse recycled views
 * through holder objects kept in the view tag. Each bind reads the list passed to the constructor
 * directly.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileSortItem;
import com.minonix.iportal.view.xlistview.SimpleScrollGridView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.util.ArrayList;

/**
 * 本地有类型的文件适配器
 * 
 */
public class MsgFileNativeSortAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * One entry per group, and each entry's getFileList() fills that group's single child.
     */
    private ArrayList<FileSortItem> fileSortList;
    private boolean isPicFile;

    public MsgFileNativeSortAdapter(Context context, ArrayList<FileSortItem> fileSortList,
            boolean isPicFile) {
        this.mContext = context;
        this.fileSortList = fileSortList;
        this.inflater = LayoutInflater.from(context);
        this.isPicFile = isPicFile;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because the one child stands for the group's entire file list.
        return fileSortList.get(groupPosition).getFileList();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group this is always 0.
        return childPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ChildViewHode hode = null;
        // A new row is inflated and its views looked up only once. Recycled rows get their holder
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_msgfile_view, null);
            hode = new ChildViewHode();
            hode.wordFileListView =
                    (SimpleScrollListView) convertView.findViewById(R.id.wordfile_listview);
            hode.picFileGridview =
                    (SimpleScrollGridView) convertView.findViewById(R.id.picfile_gridview);
            convertView.setTag(hode);
        } else {
            hode = (ChildViewHode) convertView.getTag();
        }
        // Only one of the two nested views is visible. A fresh MsgFileNativeAdapter is built on
        // every bind, so a recycled row shows the current group's files and not the previous
        // group's.
        if (isPicFile) {
            hode.picFileGridview.setVisibility(View.VISIBLE);
            hode.wordFileListView.setVisibility(View.GONE);
            // Out-of-range group indexes leave the nested view with its old adapter instead of
            // throwing.
            if (groupPosition < fileSortList.size()) {
                hode.picFileGridview.setAdapter(new MsgFileNativeAdapter(mContext, fileSortList
                        .get(groupPosition).getFileList()));
            }
        } else {
            hode.picFileGridview.setVisibility(View.GONE);
            hode.wordFileListView.setVisibility(View.VISIBLE);
            if (groupPosition < fileSortList.size()) {
                hode.wordFileListView.setAdapter(new MsgFileNativeAdapter(mContext, fileSortList
                        .get(groupPosition).getFileList()));
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Fixed at 1, so getChild, getChildId and getChildView never see a childPosition other
        // than 0.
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
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        GroupViewHolde hode = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_msgfile_sort, null);
            hode = new GroupViewHolde();
            hode.sortNameView = (TextView) convertView.findViewById(R.id.sortname_view);
            hode.groupArrowView = (ImageView) convertView.findViewById(R.id.group_arrow);
            convertView.setTag(hode);
        } else {
            hode = (GroupViewHolde) convertView.getTag();
        }
        // The arrow points right when the group is collapsed and down when it is expanded. It is
        // set on every bind, so recycled rows show the right direction.
        if (isExpanded == false) {
            hode.groupArrowView.setBackgroundResource(R.drawable.group_right);
        } else {
            hode.groupArrowView.setBackgroundResource(R.drawable.group_down);
        }
        // The name is only set when the list has entries. An empty list leaves any recycled text
        // in place.
        if (fileSortList.size() > 0) {
            hode.sortNameView.setText(fileSortList.get(groupPosition).getSortName());
        } 
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they change when the list changes and cannot be stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The child row as a whole cannot be selected.
        return false;
    }

    class GroupViewHolde {
        TextView sortNameView;
        ImageView groupArrowView;
    }

    class ChildViewHode {
        SimpleScrollListView wordFileListView;
        SimpleScrollGridView picFileGridview;
    }
}

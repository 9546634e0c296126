/*
 * Binds AppComment items to item_appcomment rows, numbering titles from 1 and showing the author
 * with the formatted publish time. Each inflated row keeps its view lookups in a holder stored as
 * the row's tag, and recycled rows reuse that holder.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.view.EvaluateView;

import java.util.ArrayList;
import java.util.List;

public class AppCommentAdapter extends BaseAdapter{
    class AppCommentHolder {
        
        EvaluateView rankView;
        TextView titleView;
        TextView contentView;
        TextView fromTimeView;
    }
    
    private Context mCtx;
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private List<AppComment> comments = new ArrayList<AppComment>();
    
    /**
     * Keeps the caller's list itself, so changes made to it show after notifyDataSetChanged.
     */
    public AppCommentAdapter(Context mCtx,List<AppComment> comments){
        this.mCtx = mCtx;
        this.inflater = LayoutInflater.from(mCtx);
        this.comments = comments;
        this.options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.nologon_my).showImageOnFail(R.drawable.nologon_my)
        .cacheOnDisk(true).cacheInMemory(true).displayer(new SimpleBitmapDisplayer())
        .build();
    }
    
    @Override
    public int getCount() {
        return comments.size();
    }
    
    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return comments.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        AppComment comment = comments.get(position);
        
        View view;
        AppCommentHolder holder;
        // New rows look up their TextViews once. The holder is stored in the tag at the end of
        // every call, so a recycled row always finds it.
        if(convertView == null){
            
            holder = new AppCommentHolder();
            view = inflater.inflate(R.layout.item_appcomment, null);
            
            holder.titleView = (TextView) view.findViewById(R.id.app_comment_title);
            holder.contentView = (TextView) view.findViewById(R.id.app_comment_content);
            holder.fromTimeView = (TextView) view.findViewById(R.id.app_comment_from_time);
            
        }else{
            view = convertView;
            holder = (AppCommentHolder) view.getTag();
        }
        
        // Numbering follows the list position, so position 0 shows as "1.Title".
        holder.titleView.setText(String.valueOf(position+1)+"."+comment.getTitle());
        
        // publishTime is parsed as a long before formatting, so a non-numeric value throws
        // NumberFormatException. The row reads 来自"name" (from "name") followed by the date.
        holder.fromTimeView.setText("来自\""+comment.getUserName()+"\"  "+DateUtil.convertLongToDateString(Long.parseLong(comment.getPublishTime())));
        holder.contentView.setText(comment.getContent());
        
        view.setTag(holder);
        return view;
    }
    
}

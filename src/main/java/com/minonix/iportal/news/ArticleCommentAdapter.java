/*
 * Builds the rows of a list of article comments, each showing the commenter's head image, name,
 * content and publish time. getView reuses recycled row views through a ColumnHolder kept as the
 * view's tag. It looks up the user's entry in the map given to the constructor and passes it to
 * ShowHeadUtil.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleCommentAdapter extends BaseAdapter {

	private List<Comment> comments = new ArrayList<Comment>();
	private LayoutInflater inflater;
	
	private Map<Long, ShowHeadResult> map;
	
	private Context mCtx;

	public ArticleCommentAdapter(Context ctx, List<Comment> comments, Map<Long, ShowHeadResult> map) {
		super();
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		// The list and map are stored as given, so count, items and head lookups follow whatever
		// those collections hold when the list redraws.
		this.comments = comments;
		this.map = map;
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
		return (long) comments.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ColumnHolder holder = null;
		Comment c = comments.get(position);
				
		if (view == null) {
			holder = new ColumnHolder();
			view = inflater.inflate(R.layout.item_articlecomment, null);

			holder.headView = (ImageView) view.findViewById(R.id.head_ac);
			holder.userNameView = (TextView) view.findViewById(R.id.username_ac);
			holder.contentView = (TextView) view.findViewById(R.id.content_ac);
			holder.publishTimeView = (TextView) view.findViewById(R.id.publishtime_ac);

		} else {
			// A recycled view already carries the holder tagged onto it by an earlier call.
			holder = (ColumnHolder) view.getTag();
		}
		
		//加载头像
		ShowHeadUtil.getInstance(mCtx).showListHead(map.get(c.getUserId()), holder.headView, c.getUserId());
		
		holder.userNameView.setText(c.getUserName());
		holder.contentView.setText(c.getContent());
		
		// The publish time is parsed as a long, so a non-numeric string throws
		// NumberFormatException here.
		holder.publishTimeView.setText(DateUtil.convertLongToDateString(Long.parseLong(c.getPublishTime())));
		
		// Tagging every view, new or reused, lets later calls skip the findViewById lookups.
		view.setTag(holder);

		return view;
	}

	class ColumnHolder {
		ImageView headView;
		TextView userNameView;
		TextView contentView;
		TextView publishTimeView;
	}
}

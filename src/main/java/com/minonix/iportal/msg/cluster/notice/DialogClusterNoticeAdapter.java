/*
 * Binds a list of group notices to list rows, one row per notice, showing its subject, its
 * creator's name, its formatted creation time and its unread count. Row views are recycled through
 * a ViewHolder stored as the view tag, so lookups run only when a row is first inflated. Tapping a
 * row's unread area opens the read-detail screen for that notice, passing this adapter's boxId and
 * the notice id.
 */
package com.minonix.iportal.msg.cluster.notice;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.util.DateUtil;

import java.util.Date;
import java.util.List;

public class DialogClusterNoticeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<GroupNotice> notices;
	/**
	 * Box id shared by every row; passed on to the read-detail screen.
	 */
	private String boxId;
	private Context mCtx;

	public DialogClusterNoticeAdapter(Context mCtx, List<GroupNotice> notices,
			String boxId) {
		this.mCtx = mCtx;
		this.boxId = boxId;
		inflater = LayoutInflater.from(mCtx);
		this.notices = notices;
	}

	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the list position, so it does not stay with a notice if the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final GroupNotice notice = notices.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_fragment_msg_notice,
					null);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.msg_group_notice_icon);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.msg_group_notice_name);
			holder.remarkView = (TextView) convertView
					.findViewById(R.id.msg_group_notice_remark);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.msg_group_notice_time);
			holder.unreadView = (TextView) convertView
					.findViewById(R.id.msg_group_notice_unread);
			holder.unreadLayout = (LinearLayout) convertView
					.findViewById(R.id.msg_group_notice_unread_layout);
		} else {
			// Recycled rows reuse the holder saved by setTag at the end of an earlier bind.
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameView.setText(notice.getSubject());
		holder.remarkView.setText("来自   " + notice.getCreaterName());
		Date date = new Date();
		// createTime must be a decimal epoch-millisecond string; anything else, including null,
		// makes parseLong throw NumberFormatException and the row fails to bind.
		date.setTime(Long.parseLong(notice.getCreateTime()));
		holder.timeView.setText(DateUtil.getDateStr2(date));
		holder.unreadView.setText(notice.getUnReadersCount() + "人未读");

		// The listener is set again on every bind so it captures this position's notice; otherwise
		// a recycled row would open the notice it showed before.
		holder.unreadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx,
						DialogClusterNoticeReadDetailActivity.class);
				intent.putExtra("boxId", boxId);
				intent.putExtra("noticeId", notice.getNoticeId());
				mCtx.startActivity(intent);
			}
		});

		// Saving the holder here is what lets the branch at the recycled-view path skip
		// findViewById.
		convertView.setTag(holder);
		return convertView;
	}

	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView remarkView;
		TextView timeView;
		TextView unreadView;
		LinearLayout unreadLayout;
	}
}

/*
 * Forwards a chat message by letting the user pick a friend from their friend groups. initData
 * reads the groups and their friends from the local database into groupsData, which backs the
 * expandable list. It runs once on create and again whenever a friend initialisation event with
 * msg "1" arrives while the activity is resumed. Tapping a friend asks for confirmation, then
 * opens a person dialog carrying the message to forward and closes this screen.
 */
package com.minonix.iportal.msg.friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 转发消息：从好友分组中选择好友
 */
public class SelectFriendFromGroupActivity extends SudyActivity {
	/**
	 * Message to forward, passed on unchanged to the dialog screen.
	 */
	private Chat refChat;
	private long userId;
	private List<Group> groupsData = new ArrayList<Group>();
	private FriendAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_friend_from_group);
		refChat = (Chat) getIntent().getSerializableExtra("refChat");
		userId = SeuMobileUtil.getLoginUserId(this);
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.select_friend_listview);
		adapter = new FriendAdapter();
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				confirmSend(adapter.getChild(groupPosition, childPosition));
				return true;
			}
		});
		initActionBar();
		initData();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("我的好友", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private void confirmSend(final Friend friend) {
		// A non-empty remark is preferred over the user name, which matches the label shown in the
		// list.
		final String name = friend.getRemark() != null && !friend.getRemark().equals("") ? friend.getRemark() : friend.getUserName();
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("提示");
		dialog.setMessage("发送到  " + name);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "发送", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(SelectFriendFromGroupActivity.this, DialogPersonActivity.class);
				// Both ids are sent with a "u:" prefix.
				intent.putExtra("userId", "u:" + userId);
				intent.putExtra("targetId", "u:" + friend.getUserId());
				intent.putExtra("targetName", name);
				intent.putExtra("refChat", refChat);
				startActivity(intent);
				// Finishing here means going back from the dialog does not return to this picker.
				finish();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void initData() {
		groupsData.clear();
		try {
			DBHelper helper = DBHelper.getInstance(this);
			// Group -1 is read separately and placed first. The query below excludes it so it is
			// not listed twice, and it also excludes group -10.
			Group sysGroup = helper.getGroupDao().queryForId(Long.valueOf(-1));
			if (sysGroup != null) {
				groupsData.add(sysGroup);
			}
			// The logged-in user's remaining groups, ordered by the sort column in descending
			// order.
			groupsData.addAll(helper.getGroupDao().queryBuilder().orderBy("sort", false).where().eq("ownerId", userId)
					.and().ne("id", -10).and().ne("id", -1).query());
			for (Group group : groupsData) {
				// Each group gets its own friend list, also filtered by owner, and the count shown
				// in its header is taken from that list.
				List<Friend> flist = helper.getFriendDao().queryBuilder().where().eq("groupId", group.getId())
						.and().eq("ownerId", userId).query();
				group.setFriendItems(flist);
				group.setFriendCount(flist.size());
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		adapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onFriendInit(FriendInitCompleteEvent event) {
		// Other event messages are ignored.
		if ("1".equals(event.msg)) {
			initData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Bus registration is tied to the resumed state, so events posted while the activity is
		// paused are not received here.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	private class FriendAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return groupsData.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupsData.get(groupPosition).friendItems.size();
		}

		@Override
		public Group getGroup(int groupPosition) {
			return groupsData.get(groupPosition);
		}

		@Override
		public Friend getChild(int groupPosition, int childPosition) {
			return groupsData.get(groupPosition).friendItems.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are positions and hasStableIds reports false, so the list does not rely on them
			// across reloads.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The platform layouts used here have a TextView as their root, which is why
				// convertView is cast directly.
				convertView = LayoutInflater.from(SelectFriendFromGroupActivity.this).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
			}
			Group group = getGroup(groupPosition);
			((TextView) convertView).setText(group.getName() + " (" + group.getFriendCount() + ")");
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectFriendFromGroupActivity.this).inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			Friend friend = getChild(groupPosition, childPosition);
			((TextView) convertView).setText(friend.getRemark() != null && !friend.getRemark().equals("") ? friend.getRemark() : friend.getUserName());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}

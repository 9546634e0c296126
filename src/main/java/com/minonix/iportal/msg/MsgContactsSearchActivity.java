/*
 * Searches local contacts as the user types. Each change to the search box queries the friend
 * table and the user table by substring. It also queries the cluster member tables, but only when
 * the cluster feature preference is on. The three adapters share the activity's friendList,
 * memberList and userList, so the text watcher refills those lists in place and then notifies the
 * adapters. A section with four or more results drops its last row and shows a "more" footer,
 * which opens a dedicated search screen with the same text. Tapping a row opens a contact detail
 * screen or a cluster chat.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.cluster.MsgCluster2MemberSearchActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.friend.MsgFriendsSearchActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UseSparseArrays is suppressed for the Long-keyed HashMaps of avatar results, and InflateParams
 * for the row layouts inflated with a null parent.
 */
@SuppressLint({ "UseSparseArrays", "InflateParams" })
public class MsgContactsSearchActivity extends SudyActivity {
	// Cached by getHelper; the three query methods also assign it on each call.
	private DBHelper dbHelper;
	private EditText searchEditText;
	private ImageView cancelSearchImageView;
	/**
	 * 好友搜索相关
	 */
	private SimpleScrollListView friendSearchListView;
	private LinearLayout friendBodyLayout;
	private MsgFriendsSearchAdapter msgFriendsSearchAdapter;
	// The friend adapter is given this same list instance in onCreate, so it must be cleared and
	// refilled in place rather than reassigned, or the adapter would keep showing the old list.
	private List<Friend> friendList = new ArrayList<Friend>();
	private Dao<Friend, Long> friendDao;// 好友
	private TextView emptyView;
	private LinearLayout haveDataLayout;
	// Avatar lookup results keyed by friend user id; replaced after each search that finds friends
	// and read by the friend adapter for every row.
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();// 头像map集合
	private LinearLayout friendMoreLayout;
	// Clear button in the search bar; visible only while the box holds text.
	private LinearLayout clearsell;

	/**
	 * 群搜索相关
	 */
	private SimpleScrollListView memberSearchListView;
	private LinearLayout memberBodyLayout;
	private MsgMembersSearchAdapter msgMembersSearchAdapter;
	// Shared with the member adapter in the same way as friendList, so it is only cleared and
	// refilled, never replaced.
	private List<ClusterMember> memberList = new ArrayList<ClusterMember>();

	private LinearLayout memberMoreLayout;

	/**
	 * 用户相关
	 */
	private SimpleScrollListView userSearchListView;
	private LinearLayout userBodyLayout;
	private MsgUsersSearchAdapter msgUsersSearchAdapter;
	// Shared with the user adapter; refilled in place by the text watcher.
	private List<User> userList = new ArrayList<User>();
	private Dao<User, Long> userDao;
	// Avatar lookup results keyed by user id, read by the user adapter when drawing each row.
	private Map<Long, ShowHeadResult> map1 = new HashMap<Long, ShowHeadResult>();
	private LinearLayout userMoreLayout;

	// Fetches the shared DBHelper instance on first use and returns the cached one afterwards.
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_msg_contacts_search);
		SeuUtil.hideActionBar(MsgContactsSearchActivity.this);
		searchEditText = (EditText) findViewById(R.id.search_editText);
		friendSearchListView = (SimpleScrollListView) findViewById(R.id.friend_search_listview);
		userSearchListView = (SimpleScrollListView) findViewById(R.id.user_search_listview);
		memberSearchListView = (SimpleScrollListView) findViewById(R.id.member_search_listview);

		msgFriendsSearchAdapter = new MsgFriendsSearchAdapter(this, friendList);
		msgMembersSearchAdapter = new MsgMembersSearchAdapter(this, memberList);
		msgUsersSearchAdapter = new MsgUsersSearchAdapter(this, userList);

		friendSearchListView.setAdapter(msgFriendsSearchAdapter);
		memberSearchListView.setAdapter(msgMembersSearchAdapter);
		userSearchListView.setAdapter(msgUsersSearchAdapter);

		emptyView = (TextView) findViewById(R.id.empty_friend_search);

		friendBodyLayout = (LinearLayout) findViewById(R.id.friend_body_layout);// 好友主体
		userBodyLayout = (LinearLayout) findViewById(R.id.user_body_layout);// 用户主体
		memberBodyLayout = (LinearLayout) findViewById(R.id.member_body_layout);// 群主体

		cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);

		friendMoreLayout = (LinearLayout) findViewById(R.id.friend_more_layout);// 搜索的底部布局
		userMoreLayout = (LinearLayout) findViewById(R.id.user_more_layout);// 搜索的底部布局
		memberMoreLayout = (LinearLayout) findViewById(R.id.member_more_layout);// 搜索的底部布局

		haveDataLayout = (LinearLayout) findViewById(R.id.have_data_layout);// 整个主体布局

		// Before any input, only the empty view shows and the results area is hidden.
		emptyView.setVisibility(View.VISIBLE);

		haveDataLayout.setVisibility(View.GONE);
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);

		// The cancel icon finishes the activity and plays the hold and push_bottom_out
		// transitions.
		cancelSearchImageView.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			// Runs a full search on every edit. The length check uses the raw text but the queries
			// use the trimmed text, so input of only spaces shows the clear button yet runs no
			// queries and lands in the empty-result branch.
			public void afterTextChanged(Editable arg0) {
				if (arg0.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
					// Cleared before querying so that a search with no hits leaves all three lists
					// empty.
					friendList.clear();
					memberList.clear();
					userList.clear();
					String searchContent = searchEditText.getText().toString()
							.trim();
					List<Friend> data = initFriendData(searchContent);
					List<ClusterMember> data1 = initMemberData(searchContent);
					List<User> data2 = initUserData(searchContent);
					if (data.size() == 0 && data1.size() == 0
							&& data2.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						haveDataLayout.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						// The text is set while the view is hidden so that a later search with no
						// hits shows it; emptying the box resets it to blank.
						emptyView.setText("无结果");
						haveDataLayout.setVisibility(View.VISIBLE);
						if (data.size() > 0) {
							friendBodyLayout.setVisibility(View.VISIBLE);
							// More than three rows means the query reached its limit of four, so
							// the footer offers the full list. Example: four friend matches show
							// the footer and, after trimming below, three rows.
							if (data.size() > 3) {
								friendMoreLayout.setVisibility(View.VISIBLE);
							} else {
								friendMoreLayout.setVisibility(View.GONE);
							}
							// Collects the friends' user ids as strings for one batch avatar
							// lookup, whose result replaces map before the adapter redraws.
							String[] ids = new String[data.size()];
							for (int i = 0; i < data.size(); i++) {
								ids[i] = data.get(i).getUserId() + "";
							}
							map = ShowHeadUtil.getInstance(
									getApplicationContext()).queryShowHeadResult(
									ids);
						} else {
							friendBodyLayout.setVisibility(View.GONE);
						}
						// The member section follows the same visibility rules, with the footer
						// shown for four or more clusters.
						if (data1.size() > 0) {
							memberBodyLayout.setVisibility(View.VISIBLE);
							if (data1.size() > 3) {
								memberMoreLayout.setVisibility(View.VISIBLE);
							} else {
								memberMoreLayout.setVisibility(View.GONE);
							}
						} else {
							memberBodyLayout.setVisibility(View.GONE);
						}
						if (data2.size() > 0) {
							userBodyLayout.setVisibility(View.VISIBLE);
							if (data2.size() > 3) {
								userMoreLayout.setVisibility(View.VISIBLE);
							} else {
								userMoreLayout.setVisibility(View.GONE);
							}
							String[] ids = new String[data2.size()];
							for (int i = 0; i < data2.size(); i++) {
								ids[i] = data2.get(i).getId() + "";
							}
						} else {
							userBodyLayout.setVisibility(View.GONE);
						}
					}

					// 查询最多取4条，有第4条时只显示前3条，其余通过“更多”查看
					if (data.size() < 4) {
						friendList.addAll(data);
					} else {
						friendList.addAll(data);
						friendList.remove(friendList.size() - 1);
					}

					// Member results are not limited by their query; when four or more clusters
					// come back, the last one is removed here.
					if (data1.size() < 4) {
						memberList.addAll(data1);
					} else {
						memberList.addAll(data1);
						memberList.remove(memberList.size() - 1);
					}

					if (data2.size() < 4) {
						userList.addAll(data2);
					} else {
						userList.addAll(data2);
						userList.remove(userList.size() - 1);
					}

					// The adapters read the shared lists directly, so the notifications must come
					// after the lists are refilled.
					msgFriendsSearchAdapter.notifyDataSetChanged();
					msgMembersSearchAdapter.notifyDataSetChanged();
					msgUsersSearchAdapter.notifyDataSetChanged();
				} else {
					// An empty box hides the clear button and the results, and blanks the empty
					// view's text.
					clearsell.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("");
					haveDataLayout.setVisibility(View.GONE);
				}
			}
		});
		// 好友更多的点击事件处理
		friendMoreLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,
						MsgFriendsSearchActivity.class);
				String searchContent = searchEditText.getText().toString()
						.trim();
				intent.putExtra("searchContent", searchContent);
				startActivity(intent);
			}
		});
		// 群更多的点击事件处理
		memberMoreLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,
						MsgCluster2MemberSearchActivity.class);
				String searchContent = searchEditText.getText().toString()
						.trim();
				intent.putExtra("searchContent", searchContent);
				startActivity(intent);
			}
		});
		// 用户更多的点击事件处理
		userMoreLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// A static flag on ContactActivity is set to 0 before the full contact search
				// opens with the text as searchContent.
				ContactActivity.fromType = 0;
				Intent intent = new Intent(MsgContactsSearchActivity.this,
						SearchContactActivity.class);
				String searchContent = searchEditText.getText().toString()
						.trim();
				intent.putExtra("searchContent", searchContent);
				startActivity(intent);
			}
		});
		// 好友搜索结果列表
		friendSearchListView
				.setOnItemClickListener(new OnItemClickListener() {
					// The row position indexes friendList directly, which matches the adapter
					// because it shows that same list. The Friend record's own id is sent as user,
					// not getUserId.
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						Intent intent = new Intent(
								MsgContactsSearchActivity.this,
								ContactSomeOneDetailActivity.class);
						intent.putExtra("fromType", "friend");
						intent.putExtra("fromActivity", "friendManage");
						intent.putExtra("userName", friendList.get(arg2)
								.getUserName());
						intent.putExtra("user", friendList.get(arg2).getId());
						startActivity(intent);
					}
				});

		// 群搜索结果列表
		memberSearchListView
				.setOnItemClickListener(new OnItemClickListener() {
					// Opens the cluster chat: the sender is the login user id prefixed with u:,
					// the target the cluster box id prefixed with b:.
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						Intent intent = new Intent(
								MsgContactsSearchActivity.this,
								DialogClusterActivity.class);
						intent.putExtra("userId",
								"u:" + SeuMobileUtil.getLoginUserId(MsgContactsSearchActivity.this));
						intent.putExtra("targetId",
								"b:" + memberList.get(arg2).getBoxId());
						intent.putExtra("targetName", memberList.get(arg2)
								.getBoxName());
						startActivity(intent);
					}
				});
		// 用户搜索结果列表
		userSearchListView.setOnItemClickListener(new OnItemClickListener() {
			// Opens the same detail screen as a friend row, but without the fromType extra.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,
						ContactSomeOneDetailActivity.class);
				intent.putExtra("fromActivity", "friendManage");
				intent.putExtra("userName", userList.get(arg2).getUserName());
				intent.putExtra("user", userList.get(arg2).getId());
				startActivity(intent);
			}
		});

	}

	// Returns up to four friends whose userName, pinyin, loginName or remark contains the text,
	// using LIKE with % on both sides joined by OR. An empty text skips the query. On SQLException
	// the error is logged and an empty list is returned, so callers never get null.
	@SuppressWarnings("unused")
	private List<Friend> initFriendData(String accountOrName) {
		List<Friend> data = new ArrayList<Friend>();
		try {
			dbHelper = getHelper();
			friendDao = dbHelper.getFriendDao();
			QueryBuilder<Friend, Long> fbuilder = friendDao.queryBuilder();
			List<Friend> fs = null;// 搜索的结果
			if (!accountOrName.equals("")) {
				fs = fbuilder.limit(4).where()
						.like("userName", "%" + accountOrName + "%").or()
						.like("pinyin", "%" + accountOrName + "%").or()
						.like("loginName", "%" + accountOrName + "%").or()
						.like("remark", "%" + accountOrName + "%").query();
			}
			if (fs != null && fs.size() > 0)
				data.addAll(fs);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return data;
	}

	// Finds clusters that contain a member whose userName or pinyin contains the text, but only
	// when the persisted clusterIsOpen setting equals "1". Otherwise, or for empty text, the list
	// stays empty. The first query yields one row per cluster with its box id, group name and the
	// name of a matching member. The second counts all members of each matching cluster, and the
	// counts are joined onto the items by box id.
	@SuppressWarnings("unused")
	private List<ClusterMember> initMemberData(String accountOrName) {
		List<ClusterMember> items = new ArrayList<ClusterMember>();
		try {
			dbHelper = getHelper();
			// The friend DAO only carries the raw SQL here; the statements name the cluster tables
			// themselves.
			friendDao = dbHelper.getFriendDao();
			PreferenceUtil rf = PreferenceUtil
					.getInstance(MsgContactsSearchActivity.this);
			String clusterIsOpen = rf.queryPersistSysString("clusterIsOpen");
			if (!accountOrName.equals("")) {
				if (clusterIsOpen != null && clusterIsOpen.equals("1")) {
					GenericRawResults<String[]> results = friendDao
							.queryRaw(
									"SELECT c.boxId,c.groupName,cm.userName FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND (cm.userName LIKE ? OR cm.pinyin LIKE ?)  GROUP BY c.boxId  ",
									"%" + accountOrName + "%", "%"
											+ accountOrName + "%");
					// Columns come back as strings in SELECT order: box id, group name, member
					// name.
					Iterator<String[]> iter = results.iterator();
					while (iter.hasNext()) {
						ClusterMember item = new ClusterMember();
						String[] result = iter.next();
						item.setBoxId(result[0]);
						item.setBoxName(result[1]);
						item.setUserName(result[2]);
						items.add(item);
					}

					// 统计每个群的成员数
					GenericRawResults<String[]> results1 = friendDao
							.queryRaw(
									"SELECT c.boxId,COUNT(c.boxId) FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND c.boxId IN(SELECT c.boxId  FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND (cm.userName LIKE ? OR cm.pinyin LIKE ?) ) GROUP BY c.boxId",
									"%" + accountOrName + "%", "%"
											+ accountOrName + "%");
					// Example: a cluster of five members, two of whom match the text, yields one
					// item from the first query and a count of five here, shown as its name
					// followed by (5).
					Iterator<String[]> iter1 = results1.iterator();
					while (iter1.hasNext()) {
						String[] result1 = iter1.next();
						// Linear scan for each count row; every item with the same box id gets the
						// parsed count.
						for (ClusterMember item : items) {
							if (item.getBoxId().equals(result1[0])) {
								item.setCount(Integer.parseInt(result1[1]));
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return items;
	}

	// Same search as initFriendData, run on the user table: four columns, a limit of four, and an
	// empty list on empty text or error.
	@SuppressWarnings("unused")
	private List<User> initUserData(String accountOrName) {

		List<User> data = new ArrayList<User>();
		try {
			dbHelper = getHelper();
			userDao = dbHelper.getUserDao();
			QueryBuilder<User, Long> fbuilder = userDao.queryBuilder();
			List<User> fs = null;// 搜索的结果
			if (!accountOrName.equals("")) {
				fs = fbuilder.limit(4).where()
						.like("userName", "%" + accountOrName + "%").or()
						.like("pinyin", "%" + accountOrName + "%").or()
						.like("loginName", "%" + accountOrName + "%").or()
						.like("remark", "%" + accountOrName + "%").query();
			}
			if (fs != null && fs.size() > 0)
				data.addAll(fs);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return data;
	}

	// Resumes the image loading that onPause paused.
	@Override
	protected void onResume() {

		super.onResume();
		ImageLoader.getInstance().resume();
	}

	// Pauses the shared image loader while the screen is not in the foreground.
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	// Draws friend rows from the activity's friendList, reusing recycled views through a
	// ViewHolder stored as the view's tag.
	public class MsgFriendsSearchAdapter extends BaseAdapter {
		private Context ctx;
		private List<Friend> data;
		private LayoutInflater inflater;

		public MsgFriendsSearchAdapter(Context ctx, List<Friend> data) {
			super();
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		/**
		 * Uses the Friend record id as the item id.
		 */
		public long getItemId(int arg0) {
			return data.get(arg0).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Friend item = (Friend) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage,
						null);

				holder = new ViewHolder();

				holder.selectButton = (ImageView) convertView
						.findViewById(R.id.selectButton);
				holder.friendImg = (ImageView) convertView
						.findViewById(R.id.friend_img);
				holder.friendName = (TextView) convertView
						.findViewById(R.id.friend_name);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// The shared row layout has a select button that search results hide.
			holder.selectButton.setVisibility(View.GONE);
			// A non-empty remark takes precedence over the user name.
			if (item.getRemark() != null && !item.getRemark().equals("")) {
				holder.friendName.setText(item.getRemark());
			} else if (item.getUserName() != null
					&& !item.getUserName().equals("")) {
				holder.friendName.setText(item.getUserName());
			}

			// The avatar comes from the batch lookup in map, keyed by the friend's user id;
			// map.get yields null for ids without an entry.
			ShowHeadUtil.getInstance(ctx).showListHead(
					map.get(item.getUserId()), holder.friendImg,
					item.getUserId());
			// The tag is set on every bind, so a recycled view always carries its holder.
			convertView.setTag(holder);
			return convertView;
		}

		private class ViewHolder {
			ImageView friendImg;
			TextView friendName;
			ImageView selectButton;
		}
	}

	// Draws cluster rows from memberList, each with the cluster icon loaded from the network.
	public class MsgMembersSearchAdapter extends BaseAdapter {
		private List<ClusterMember> data;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public MsgMembersSearchAdapter(Context ctx, List<ClusterMember> data) {
			super();
			this.data = data;
			inflater = LayoutInflater.from(ctx);
			// Shows the nologon_my drawable while an icon loads and when it fails, and caches
			// icons in memory and on disk.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(
							R.drawable.nologon_my)
					.showImageOnFail(
							R.drawable.nologon_my)
					.cacheInMemory(true).cacheOnDisk(true)
					.displayer(new SimpleBitmapDisplayer()).build();
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		/**
		 * Rows have no numeric id, so the position serves as the id.
		 */
		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ClusterMember item = (ClusterMember) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_msg_cluster_search, null);
				holder = new ViewHolder();
				holder.clusterImg = (ImageView) convertView
						.findViewById(R.id.cluster_img);
				holder.groupName = (TextView) convertView
						.findViewById(R.id.group_name);
				holder.memberName = (TextView) convertView
						.findViewById(R.id.member_name);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Shows the group name followed by the member count in parentheses, and below it the
			// matched member's name after the 包含： label.
			holder.groupName.setText(item.getBoxName() + "(" + item.getCount()
					+ ")");
			holder.memberName.setText("包含：" + item.getUserName());
			// The icon URL is the message box endpoint with type=icon and the cluster's box id as
			// query parameters.
			String iconUrl = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId="
					+ item.getBoxId();
			ImageUtil.showNetWorkRoundImage(iconUrl, holder.clusterImg, options);
			convertView.setTag(holder);
			return convertView;
		}

		private class ViewHolder {
			ImageView clusterImg;
			TextView groupName;
			TextView memberName;
		}
	}

	// Same row layout and binding as the friend adapter, but keyed by the user's own id and
	// reading avatars from map1.
	public class MsgUsersSearchAdapter extends BaseAdapter {
		private Context ctx;
		private List<User> data;
		private LayoutInflater inflater;

		public MsgUsersSearchAdapter(Context ctx, List<User> data) {
			super();
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int arg0) {
			// Uses the User record id as the item id.
			return data.get(arg0).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			User item = (User) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage,
						null);

				holder = new ViewHolder();

				holder.selectButton = (ImageView) convertView
						.findViewById(R.id.selectButton);
				holder.friendImg = (ImageView) convertView
						.findViewById(R.id.friend_img);
				holder.friendName = (TextView) convertView
						.findViewById(R.id.friend_name);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			holder.selectButton.setVisibility(View.GONE);
			if (item.getRemark() != null && !item.getRemark().equals("")) {
				holder.friendName.setText(item.getRemark());
			} else if (item.getUserName() != null
					&& !item.getUserName().equals("")) {
				holder.friendName.setText(item.getUserName());
			}

			// map1.get yields null for any user id without an entry, and that null is passed to
			// the head display.
			ShowHeadUtil.getInstance(ctx).showListHead(
					map1.get(item.getId()), holder.friendImg, item.getId());
			convertView.setTag(holder);
			return convertView;
		}

		private class ViewHolder {
			ImageView friendImg;
			TextView friendName;
			ImageView selectButton;
		}
	}

	// Emptying the box fires the text watcher's empty branch, which hides the clear button and the
	// results.
	private OnClickListener clearListener = new OnClickListener() {

		public void onClick(View arg0) {
			searchEditText.setText("");
		}
	};
}

/*
 * Shows the signed-in user's friends, grouped in an animated expandable list, with shortcut
 * buttons to contacts, clusters, favorites, group messages and search. onCreateView reads the user
 * id from stored login JSON, wires the buttons, and decides whether to show the group-message
 * button from a cache or a network call. Each onResume reloads groups and friends from the local
 * database through initData. initData refills the groupsData list the adapter shares: the -1 group
 * first, owned groups ordered by sort next, and the -10 group last. A FriendInitCompleteEvent with
 * msg "1" also triggers a reload while the fragment is registered.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.msg.friend.GroupManageActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.AnimatedExpandableListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UseSparseArrays suppression covers map, which keys avatar results by boxed Long user id in a
 * HashMap.
 */
@SuppressLint("UseSparseArrays")
public class ContactsFragment extends SudyFragment {

	private AnimatedExpandableListView listView;
	private ExampleAdapter adapter;
	private RadioButton conncatButton;
	private RadioButton groupButton;
	private RadioButton favorButton;
	private RadioButton groupMsgButton;
	private DBHelper dbHelper;
	private Dao<Group, Long> groupDao;
	private Dao<Friend, Long> friendDao;
	private LinearLayout searchLayout;
	private SherlockFragmentActivity mCtx;
    private ScrollView sv;
    /**
     * Holds avatar lookup results keyed by friend userId. initData only adds entries and never
     * removes them, so results persist across reloads, and getRealChildView reads from this map.
     */
    private  Map<Long,ShowHeadResult> map =new HashMap<Long,ShowHeadResult>();
    /**
     * Stays 0 when the stored login JSON is absent or fails to parse, and initData then filters
     * groups and friends by ownerId 0.
     */
    private long userId = 0;

	/**
	 * View holder kept in a group row's tag, so a recycled row skips findViewById.
	 */
	private static class GroupHolder {
		TextView groupName;
		ImageView groupArrow;
		TextView friendsCount;
	}

	/**
	 * Each group's children are its friendItems. items is the fragment's own groupsData list, so
	 * refilling that list and calling notifyDataSetChanged refreshes the view.
	 */
	private class ExampleAdapter extends
			AnimatedExpandableListView.AnimatedExpandableListAdapter {
		private LayoutInflater inflater;

		private List<Group> items;

		public ExampleAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Stores the reference without copying it. This must be called before the list asks for
		 * counts, because items starts as null.
		 */
		public void setData(List<Group> items) {
			this.items = items;
		}

		@Override
		public Friend getChild(int groupPosition, int childPosition) {
			return items.get(groupPosition).friendItems.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@SuppressLint("InflateParams") @Override
		public View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Declared final so the click listener below can capture the friend for this row.
			final Friend item = getChild(groupPosition, childPosition);
			ChildHolder holder;
			// The first bind inflates the row and caches its views in a holder. Later binds reuse
			// the holder from the recycled view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_friendmanage,
						null);
				holder = new ChildHolder();
				holder.friendImg = (ImageView) convertView
						.findViewById(R.id.friend_img);
				holder.friendName = (TextView) convertView
						.findViewById(R.id.friend_name);
				holder.selectButton = (ImageView) convertView
						.findViewById(R.id.selectButton);
				holder.childLayout = (LinearLayout) convertView
						.findViewById(R.id.child_layout);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			// The listener is replaced on every bind, so a recycled row opens the detail screen
			// for the friend it currently shows, not the friend it first displayed.
			holder.childLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mCtx,ContactSomeOneDetailActivity.class);
					intent.putExtra("fromType","friend");
					intent.putExtra("fromActivity","friendManage");
					intent.putExtra("userName", item.getUserName());
					intent.putExtra("user", item.getId());
					startActivity(intent);
				}
			});
			// Uses the remark when it is non-null and non-empty, otherwise the user name. For
			// example, remark "" with userName "user01" shows "user01".
			holder.friendName.setText(item.getRemark() != null
					&& !item.getRemark().equals("") ? item.getRemark() : item
					.getUserName());
			holder.selectButton.setVisibility(View.GONE);
			// map.get returns null for a friend whose avatar result initData has not merged in.
			ShowHeadUtil.getInstance(mCtx).showListHead(map.get(item.getUserId()), holder.friendImg, item.getUserId());
			return convertView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			// The child count comes from friendItems, not from the friendCount shown in the group
			// header.
			return items.get(groupPosition).friendItems.size();
		}

		@Override
		public Group getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@SuppressLint("InflateParams") @Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder holder;
			Group item = items.get(groupPosition);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_msg_groupmanage,
						null);
				holder = new GroupHolder();
				holder.groupName = (TextView) convertView
						.findViewById(R.id.groupName);
				holder.groupArrow = (ImageView) convertView
						.findViewById(R.id.group_arrow);
				holder.friendsCount = (TextView) convertView
						.findViewById(R.id.group_count);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			// The arrow points right when the group is collapsed and down when it is expanded, and
			// it is set again on every bind.
			if (!isExpanded) {
				holder.groupArrow.setBackgroundResource(R.drawable.group_right);
			} else {
				holder.groupArrow.setBackgroundResource(R.drawable.group_down);
			}
			holder.groupName.setText(item.getName());
			// initData sets this count: the friend list size, or 0 for a group with no friends.
			holder.friendsCount.setText(String.valueOf(item.getFriendCount()));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

	}

	private static class ChildHolder {
		ImageView friendImg;
		TextView friendName;
		ImageView selectButton;
		LinearLayout childLayout;
	}

	/**
	 * Creates the helper lazily on first use. It needs mCtx, so it can only run after onAttach.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	public static ContactsFragment newInstance() {
		ContactsFragment fragment = new ContactsFragment();
		return fragment;
	}

    	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mCtx is used by every later callback, intent and helper. The cast requires the host
		// activity to be a SherlockFragmentActivity.
		mCtx = (SherlockFragmentActivity) activity;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_group_manage1, null);
		//从缓存中获取用户id
		String userJson = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
		// With no stored login, the fragment shows a toast, clears MainActivity.isLogin and starts
		// the login flow, but it still builds the rest of the view below.
		if (userJson != null && userJson.length()>0) {
			try {
				JSONObject obj = new JSONObject(userJson);
				// Going through toString accepts either a numeric or a string JSON value. For
				// example, 42 and "42" both yield 42L.
				userId =Long.parseLong((obj.get("userId").toString() ));
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		} else {
			toast("非正常登录，请先登录");
			MainActivity.isLogin = false;
			SeuMobileUtil.startLoginActivityForResult(mCtx);
		}
		searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(seachFriendListener);
		adapter = new ExampleAdapter(mCtx);
		// The adapter shares groupsData, which stays empty until onResume runs initData.
		adapter.setData(groupsData);
		listView = (AnimatedExpandableListView) view
				.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// Expands and collapses groups with animation. Returning true stops the list's default
		// toggle from running as well.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroupWithAnimation(groupPosition);
				} else {
					listView.expandGroupWithAnimation(groupPosition);
				}
				return true;
			}

		});
		// A long press opens a dialog with one choice, which launches GroupManageActivity, and a
		// cancel button. setCancelable(false) makes those two the only ways to close it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
				builder.setTitle("操作");
				String[] items={"分组管理"};
				builder.setSingleChoiceItems(items,0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(mCtx,
										GroupManageActivity.class);
								startActivity(intent);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(false);
				builder.show();
				return true;
			}
		});

		conncatButton = (RadioButton) view.findViewById(R.id.conncat_top);
		conncatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts a network contacts initialisation before opening ContactActivity.
				ContactUtilNew.initContactFomeNet(mCtx, false);
				Intent intent = new Intent(mCtx,ContactActivity.class);
				startActivity(intent);
			}
		});

		groupButton = (RadioButton) view.findViewById(R.id.group_top);
		groupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mCtx,MsgClusterActivity.class);
				startActivity(intent);
			}
		});
        // The cluster button is shown only when the persisted clusterIsOpen value equals "1". A
        // null value or any other value hides it.
        String clusterIsOpen = PreferenceUtil.getInstance(mCtx).queryPersistSysString("clusterIsOpen");
		if(clusterIsOpen!=null&&clusterIsOpen.equals("1")){
		    groupButton.setVisibility(View.VISIBLE);
        }else{
		    groupButton.setVisibility(View.GONE);
        }

		favorButton = (RadioButton) view.findViewById(R.id.favor_top);
		favorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mCtx,GeneralContactActivity.class);
				intent.putExtra("fromType","0");//0为收藏
				startActivity(intent);
			}
		});

		groupMsgButton = (RadioButton) view.findViewById(R.id.group_msg_top);
		groupMsgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mCtx,GroupMsgActivity.class);
				startActivity(intent);
			}
		});
		// If the stored time passes DateUtil.isInTwentyMinutes, the cached value decides the
		// button's visibility: "1" shows it and anything else hides it. Otherwise the server is
		// asked, and the button keeps its layout state until the response arrives.
		long historyTime=PreferenceUtil.getInstance(mCtx).queryCacheUserLong("group_message_time");
		if(DateUtil.isInTwentyMinutes(historyTime)){
			String value =PreferenceUtil.getInstance(mCtx).queryCacheUserString("group_message_value");
			if(value!=null&&value.equals("1")){
				groupMsgButton.setVisibility(View.VISIBLE);
			}else{
				groupMsgButton.setVisibility(View.GONE);
			}
		}else{
			getRolesDeptFromNet();
		}

	     // Resets the scroll position to the top when the view is created.
	     sv = (ScrollView) view.findViewById(R.id.srcollview_id);
	     sv.scrollTo(0, 0); 
		// Fetches friends from the network on every view creation. When the role request below
		// runs, both of its callbacks fetch friends again.
		FriendUtil.initFriendFomeNet(mCtx);
		return view;
	}


		/**
		 * Posts type=0, with login required, to RoleDepartment_URL. A result of "1" shows the
		 * button and saves both the value and the current time, so later views within the window
		 * read the cache. Any other result hides the button and saves only the value, leaving the
		 * previous timestamp unchanged.
		 */
		private void getRolesDeptFromNet() {
		RequestParams params = new RequestParams();
		params.put("type", "0");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(mCtx,
				Urls.RoleDepartment_URL, params,
				new SudyJsonHttpResponseHandler() {
			@Override
					public void onFailure(int statusCode, Header[] headers,
										   Throwable throwable, JSONObject errorResponse) {
						// Failure still refreshes friends, so the list is updated whatever the
						// role request returns.
						FriendUtil.initFriendFomeNet(mCtx);
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
			@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						FriendUtil.initFriendFomeNet(mCtx);
				try {
					if (response != null) {
							// getString throws JSONException when "result" is missing. The catch
							// below logs it, and super.onSuccess still runs.
							String result = response.getString("result");
						if (!result.equals("1")) {
							groupMsgButton.setVisibility(View.GONE);
						    PreferenceUtil.getInstance(mCtx).saveCacheUser("group_message_value",result);
						    // This early return skips super.onSuccess. That call is reached only
						    // for "1", a null response or a JSON error.
						    return;
						} else {
							groupMsgButton.setVisibility(View.VISIBLE);
							PreferenceUtil.getInstance(mCtx).saveCacheUser("group_message_time",System.currentTimeMillis());
						    PreferenceUtil.getInstance(mCtx).saveCacheUser("group_message_value",result);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
						super.onSuccess(statusCode, headers, response);
					}
				});

	}

	/**
	 * Reloads only when the event's msg is "1". Events arrive only between onResume and onPause,
	 * while the fragment is registered on the bus.
	 */
	@Subscribe
	public void onReciveChat(FriendInitCompleteEvent event) {
		if (event.msg.equals("1")) {
			initData();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database on every resume, so changes made on screens such as
		// GroupManageActivity appear on return.
		initData();
		ImageLoader.getInstance().resume();
		// Registration is paired with the unregister in onPause, which keeps bus delivery limited
		// to the resumed state.
		BusProvider.getInstance().register(this);
	}
	
	private View.OnClickListener seachFriendListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(mCtx,MsgContactsSearchActivity.class);
			startActivity(intent);
			// Makes the search screen slide in from the bottom while this screen holds still.
			mCtx.overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * This is the same list object given to the adapter in onCreateView. initData clears and
	 * refills it in place, so the adapter's reference stays valid.
	 */
	private List<Group> groupsData = new ArrayList<Group>();
	private void initData() {

		try {
			// If a query throws after this clear, the list stays empty and notifyDataSetChanged is
			// skipped for that call.
			groupsData.clear();
			groupDao = getHelper().getGroupDao();
			friendDao = getHelper().getFriendDao();
			QueryBuilder<Group, Long> queryBuilder = groupDao.queryBuilder();
			List<Group> rs= new ArrayList<>();
			// The groups with ids -1 and -10 are fetched by id and placed first and last. The
			// sorted query below excludes both ids, so neither appears twice.
			Group sysGroup= groupDao.queryForId(Long.valueOf(-1));
			Group blackGroup= groupDao.queryForId(Long.valueOf(-10));
			if(sysGroup!=null){
				rs.add(sysGroup);
			}
			//依据sort排序
			List<Group> _rs= queryBuilder.orderBy("sort", false).where().eq("ownerId",userId).and().ne("id", -10).and().ne("id", -1).query();
		
			if (_rs != null && _rs.size() > 0) {
			    	rs.addAll(_rs);
			}
			if(blackGroup!=null){
				rs.add(blackGroup);
			}
			if (rs != null && rs.size() > 0) {
				for (Group group : rs) {
					long groupId = group.getId();
					// Runs one query per group, matching both the group id and the owner, so
					// another owner's friends in the same group are left out.
					List<Friend> flist = friendDao.queryBuilder().where()
							.eq("groupId", groupId).and().eq("ownerId", userId).query();
					if (flist != null && flist.size() > 0) {
						List<Friend> friendData = new ArrayList<Friend>();
						friendData.addAll(flist);

						group.setFriendItems(friendData);
						group.setFriendCount(friendData.size());
						
						// The avatar lookup takes user ids as strings. For example, friends with
						// userIds 7 and 9 give ["7","9"], and the returned entries are merged into
						// map.
						String []ids = new String[friendData.size()];
						for(int i=0;i<friendData.size();i++){
							ids[i] = friendData.get(i).getUserId()+"";
						}
						Map<Long,ShowHeadResult> _map = ShowHeadUtil.getInstance(mCtx).queryShowHeadResult(ids);
						map.putAll(_map);
					} else {
						// Only the count is reset here; friendItems is not replaced for a group
						// with no friends.
						group.setFriendCount(0);
					}
				}
				groupsData.addAll(rs);
			}
			adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	   /**
	    * Posted with a delay from onHiddenChanged. It switches to the UI thread and scrolls to the
	    * top, and does nothing until sv has been created.
	    */
	   Runnable scroll = new Runnable() {
	public void run() {
		mCtx.runOnUiThread(new Runnable() {
		public void run() {
			if (sv != null) {
			      sv.scrollTo(0, 0);  
			       }
			}
		});
            }
	};
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden == false) {
			 Handler handler = new Handler();  
		     handler.postDelayed(scroll, 50);
		     FriendUtil.initFriendFomeNet(mCtx);
		}
	}

}

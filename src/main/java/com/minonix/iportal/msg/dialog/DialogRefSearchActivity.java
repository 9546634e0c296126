/*
 * Searches local friends and group clusters as the user types and, on a tap, opens a person or
 * group dialog that carries the quoted message received as refChat. Each text change runs
 * initData, which refills the shared friendClusterList with matching friends first and clusters
 * after; then the adapter is told to redraw. FriendClusterSearchAdapter reads that same list and
 * the head-image map filled during the friend query. The clear button empties the text, which
 * triggers the watcher again, and the empty view closes the screen.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索好友和群组，并把引用的消息带入所选的会话
 */
@SuppressLint("UseSparseArrays")
public class DialogRefSearchActivity extends SudyActivity {
	private EditText searchEditText;

	private ListView searchListView;

	private FriendClusterSearchAdapter msgFriendsSearchAdapter;

	/**
	 * A single list shared by reference with the adapter, mixing Friend and Cluster objects and
	 * refilled on each search.
	 */
	private List<Object> friendClusterList = new ArrayList<Object>();

	private TextView emptyView;

	private ImageView backView;

	/**
	 * Head display results keyed by friend user id; filled by the friend query and read by
	 * getView.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;
	private Dao<Cluster, String> clusterDao;

	private LinearLayout clearsell;

	/**
	 * The message being quoted, forwarded unchanged to whichever dialog is opened.
	 */
	private Chat refChat;

	/**
	 * Fetches the DBHelper singleton on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friend_search);
		SeuUtil.hideActionBar(this);
		searchEditText = (EditText) findViewById(R.id.search_editText);
		searchListView = (ListView) findViewById(R.id.friend_search_listview);
		msgFriendsSearchAdapter = new FriendClusterSearchAdapter(this,
				friendClusterList);
		searchListView.setAdapter(msgFriendsSearchAdapter);

		backView = (ImageView) findViewById(R.id.cancel_search_img);

		backView.setOnClickListener(new View.OnClickListener() { // 点击返回键

					@Override
					public void onClick(View v) {

						finish();
					}
				});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			// 输入文字后进行实时查找
			@Override
			public void afterTextChanged(Editable arg0) {
				// The clear button appears while the box holds any text, even spaces; the search
				// uses the trimmed text, so "  " shows the button but gives the empty state.
				if (arg0.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
				} else {
					clearsell.setVisibility(View.GONE);
				}
				initData(searchEditText.getText().toString().trim());
				// The query runs on the UI thread for every edit; the adapter shows the refilled
				// list once notified.
				msgFriendsSearchAdapter.notifyDataSetChanged();
			}
		});

		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps directly into friendClusterList, whose order is friends first,
				// then clusters.
				Object obj = friendClusterList.get(position);

				String myUserId = SeuMobileUtil
						.getLoginUserId(getApplicationContext()) + "";

				if (obj instanceof Friend) { // 进入个人
					Friend item = (Friend) obj;
					Intent intent = new Intent(DialogRefSearchActivity.this,
							DialogPersonActivity.class);
					// Targets are prefixed "u:" for users and "b:" for groups; a group is
					// addressed by its box id.
					intent.putExtra("userId", "u:" + myUserId);
					intent.putExtra("targetId", "u:" + item.getUserId());
					intent.putExtra("targetName", item.getUserName());
					intent.putExtra("refChat", refChat);
					startActivity(intent);
				} else if (obj instanceof Cluster) { // 进入群组
					Cluster item = (Cluster) obj;
					Intent intent = new Intent(DialogRefSearchActivity.this,
							DialogClusterActivity.class);
					intent.putExtra("userId", "u:" + myUserId);
					intent.putExtra("targetId", "b:" + item.getBoxId());
					intent.putExtra("targetName", item.getGroupName());
					intent.putExtra("refChat", refChat);
					startActivity(intent);
				}
			}
		});

		emptyView = (TextView) findViewById(R.id.empty_friend_search);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		SeuUtil.setListEmptyView(getApplicationContext(), searchListView,
				R.drawable.no_person);
		
		Intent intent = getIntent();
		// The launching intent must carry extras, or getExtras returns null and this line throws.
		refChat = (Chat) intent.getExtras().get("refChat");
	}

	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the text fires afterTextChanged, which empties the results and hides this
			// button.
			searchEditText.setText("");
		}
	};

	// 在好友中根据用户名等字段进行查找，在群组中根据群名查找
	// 好友查找的字段有：username,username的拼音,login_name, 备注
	private void initData(String accountOrName) {
		// Clears the list first, so an empty term or a failed query leaves no stale rows.
		friendClusterList.clear();

		// An empty term hides the list and shows the empty view without touching the database.
		if (accountOrName.equals("")) {
			searchListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			try {
				dbHelper = getHelper();

				friendDao = dbHelper.getFriendDao();
				QueryBuilder<Friend, Long> fbuilder = friendDao.queryBuilder();
				List<Friend> fs = new ArrayList<Friend>();
				// Each field is matched with LIKE "%term%", so "li" matches any userName, pinyin,
				// loginName or remark containing "li". The term goes into the pattern as typed, so
				// % or _ in it act as wildcards.
				fs = fbuilder.where()
						.like("userName", "%" + accountOrName + "%").or()
						.like("pinyin", "%" + accountOrName + "%").or()
						.like("loginName", "%" + accountOrName + "%").or()
						.like("remark", "%" + accountOrName + "%").query();
				if (fs != null && fs.size() > 0) {
					friendClusterList.addAll(fs);
					String[] ids = new String[fs.size()];
					for (int i = 0; i < fs.size(); i++) {
						ids[i] = fs.get(i).getUserId() + "";
					}
					// The map is replaced only when friends are found; with no friend matches, the
					// previous map stays.
					map = ShowHeadUtil.getInstance(getApplicationContext())
							.queryShowHeadResult(ids);
				}

				clusterDao = dbHelper.getClusterDao();
				QueryBuilder<Cluster, String> cbuilder = clusterDao
						.queryBuilder();
				List<Cluster> cs = new ArrayList<Cluster>();
				// Clusters match on the group name alone.
				cs = cbuilder.where()
						.like("groupName", "%" + accountOrName + "%").query();

				if (cs != null && cs.size() > 0) {
					friendClusterList.addAll(cs);
				}

				if (friendClusterList.size() > 0) {
					searchListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					// With no matches only the empty view is made visible; the list's own
					// visibility is left as it was.
					emptyView.setVisibility(View.VISIBLE);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	/**
	 * Renders both friends and clusters with one row layout, choosing the name and head image by
	 * the item's type.
	 */
	@SuppressLint("InflateParams")
	public class FriendClusterSearchAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Object> data;
		private Context ctx;

		/**
		 * Cluster icons show nologon_my while loading or on failure.
		 */
		private DisplayImageOptions options;

		public FriendClusterSearchAdapter(Context ctx, List<Object> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);

			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.nologon_my)
					.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
					.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
					.build();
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
			return position;
		}

		/**
		 * 需要真正显示列表时所用的方法
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Reads the activity's friendClusterList rather than data; onCreate passes that same
			// list in as data.
			Object obj = friendClusterList.get(position);
			Friend friend = null;
			Cluster cluster = null;

			if (obj instanceof Friend) {
				friend = (Friend) obj;
			} else if (obj instanceof Cluster) {
				cluster = (Cluster) obj;
			}

			View view = null;
			final ViewHolder holder;

			// A row is inflated only when no recycled view is offered; the holder is attached as
			// the tag at the end, so a reused view returns it here.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();

				holder.selectButton = (ImageView) view
						.findViewById(R.id.selectButton);
				holder.friendClusterImg = (ImageView) view
						.findViewById(R.id.friend_img);
				holder.friendClusterName = (TextView) view
						.findViewById(R.id.friend_name);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// The select button from the shared row layout is always hidden on this screen.
			holder.selectButton.setVisibility(View.GONE);

			if (friend != null) {
				// A non-empty remark wins over the user name; if both are empty, the name text is
				// not set.
				if (friend.getRemark() != null && !friend.getRemark().equals("")) {
					holder.friendClusterName.setText(friend.getRemark());
				} else if (friend.getUserName() != null
						&& !friend.getUserName().equals("")) {
					holder.friendClusterName.setText(friend.getUserName());
				}
				// The map may lack this user id, and then null is handed to showListHead.
				ShowHeadUtil.getInstance(ctx).showListHead(
						map.get(Long.valueOf(friend.getUserId())), holder.friendClusterImg,
						friend.getUserId());
			} else if (cluster != null) {
				holder.friendClusterName.setText(cluster.getGroupName());

				// The cluster icon URL is the message box URL with type=icon and the box id, e.g.
				// "?type=icon&boxId=42" for box 42.
				String showHeadImgUrl = Urls.GET_MESSAGE_BOX_URL + "?type="
						+ "icon" + "&boxId=" + cluster.getBoxId();

				ImageUtil.showNetWorkRoundImage(showHeadImgUrl,
						holder.friendClusterImg, options);
			}

			view.setTag(holder);
			return view;
		}

		private class ViewHolder {
			ImageView friendClusterImg;
			TextView friendClusterName;
			ImageView selectButton;
		}
	}
}

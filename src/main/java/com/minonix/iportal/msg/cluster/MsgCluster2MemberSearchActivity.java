/*
 * Searches locally stored message clusters by member name or pinyin as the user types, and lists
 * each matching cluster with its member count and one matching member's name. Each change to the
 * search box calls initData, which empties the shared list and refills it from the two raw SQL
 * queries in initFriendData1. The box then tells the adapter to redraw. The adapter wraps that
 * same list instance, so the activity and the adapter always see the same rows. Tapping a row
 * opens the cluster dialog screen, and image loading is paused and resumed with the activity's
 * lifecycle.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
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
import com.j256.ormlite.dao.GenericRawResults;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class MsgCluster2MemberSearchActivity extends SudyActivity {
	private ListView listView;
	/**
	 * Shared with the adapter, so it must be changed in place with clear and addAll; assigning a
	 * new list here would leave the adapter showing the old rows.
	 */
	private List<ClusterMember> list = new ArrayList<ClusterMember>();
	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;
	private MsgCluster2MemberSearch adapter;
	private EditText searchEditText;
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private ImageView cancelSearchImageView;
	private TextView emptyView;
	private LinearLayout clearsell;// 清除按钮
	private Chat refChat;

	/**
	 * Fetches the DBHelper instance on first use and reuses it afterwards.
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
		setContentView(R.layout.activity_msg_cluster2member_search);
		SeuUtil.hideActionBar(this);
		searchEditText = (EditText) findViewById(R.id.search_editText);
		listView = (ListView) findViewById(R.id.friend_search_listview);
		adapter = new MsgCluster2MemberSearch(this, list);
		listView.setAdapter(adapter);
		cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);
		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MsgCluster2MemberSearchActivity.this.finish();
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The clear button follows the raw text, but the search uses the trimmed text, so
				// input of only spaces shows the button while the empty view appears.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
				} else {
					clearsell.setVisibility(View.GONE);
				}

				initData(searchEditText.getText().toString().trim());
				adapter.notifyDataSetChanged();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Indexing list by position works because the adapter renders this same list in
				// the same order.
				Intent intent = new Intent(MsgCluster2MemberSearchActivity.this,
						DialogClusterActivity.class);
				intent.putExtra("userId","u:"+
						SeuMobileUtil.getLoginUserId(MsgCluster2MemberSearchActivity.this));
				intent.putExtra("targetId", "b:"+list.get(position).getBoxId());
				intent.putExtra("targetName", list.get(position).getBoxName());
				MsgCluster2MemberSearchActivity.this.startActivity(intent);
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
		SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.no_person);
		Intent intent = getIntent();
		// getExtras() is called without a null check, so callers are expected to always pass
		// extras.
		refChat  = (Chat) intent.getExtras().get("refChat");
		
		// Setting the text fires afterTextChanged, so the search runs at once; this must stay
		// after clearsell is looked up, which the watcher uses. The cursor is then moved to the
		// end of the text.
		if(getIntent().getStringExtra("searchContent")!=null){
			searchEditText.setText(getIntent().getStringExtra("searchContent"));
			CharSequence text = searchEditText.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;

				Selection.setSelection(spanText, text.length());
			}
		}
		
	}

	private View.OnClickListener clearListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The empty text triggers afterTextChanged, which hides this button and shows the
			// empty view.
			searchEditText.setText("");

		}
	};

	/**
	 * An empty query hides the list and shows the empty view. A query with results shows the list,
	 * and a query with none shows the empty view.
	 */
	private void initData(String accountOrName) {
		list.clear();
		if (accountOrName.equals("")) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			List<ClusterMember> data = initFriendData1(accountOrName);
			if (data != null && data.size() > 0) {
				list.addAll(data);
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			} else
				emptyView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Two queries run. The first groups by boxId, returning one row per matching cluster with one
	 * member name from that group. The second counts all members of every cluster that has a
	 * match, not only the matching ones. For example, the query "li" matching two members of
	 * cluster A, which has five members, gives one item for A with a count of 5.
	 */
	private List<ClusterMember> initFriendData1(String accountOrName) {
		List<ClusterMember> items = new ArrayList<ClusterMember>();
		try {
			GenericRawResults<String[]> results = null;
			dbHelper = getHelper();
			friendDao = dbHelper.getFriendDao();
			if (!accountOrName.equals("")) {

				results = friendDao
						.queryRaw(
								"SELECT c.boxId,c.groupName,cm.userName FROM t_m_cluster c , t_m_cluster_member cm "
										+ "WHERE c.boxId=cm.boxId  "
										+ "AND (cm.userName LIKE ? OR cm.pinyin LIKE ?) "
										+ " GROUP BY c.boxId  ", "%"
										+ accountOrName + "%", "%"
										+ accountOrName + "%");
				// Each row maps to the columns in SELECT order: boxId, groupName and userName.
				Iterator<String[]> iter = results.iterator();

				while (iter.hasNext()) {
					ClusterMember item = new ClusterMember();
					String[] result = iter.next();
					item.setBoxId(result[0]);

					item.setBoxName(result[1]);
					item.setUserName(result[2]);
					items.add(item);
				}
				GenericRawResults<String[]> results1 = friendDao
						.queryRaw(
								"SELECT c.boxId,COUNT(c.boxId) "
										+ "FROM t_m_cluster c , t_m_cluster_member cm "
										+ "WHERE c.boxId=cm.boxId  "
										+ "AND c.boxId IN("
										+ "SELECT c.boxId  "
										+ "FROM t_m_cluster c , t_m_cluster_member cm "
										+ "WHERE c.boxId=cm.boxId  "
										+ "AND (cm.userName LIKE ? OR cm.pinyin LIKE ?) ) GROUP BY c.boxId",
								"%" + accountOrName + "%", "%" + accountOrName
										+ "%");
				Iterator<String[]> iter1 = results1.iterator();
				// member count per cluster
				while (iter1.hasNext()) {
					String[] result = iter1.next();
					for (ClusterMember item : items) {
						if (item.getBoxId().equals(result[0])) {
							// COUNT comes back as text from queryRaw, so it is parsed here.
							item.setCount(Integer.parseInt(result[1]));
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

	@SuppressLint("InflateParams")
	public class MsgCluster2MemberSearch extends BaseAdapter {
		private List<ClusterMember> data;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public MsgCluster2MemberSearch(Context ctx, List<ClusterMember> data) {
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
			// The same placeholder image is shown while loading and on failure, and icons are
			// cached in memory and on disk, so they are fetched once per URL.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.nologon_my)// 加载图片时候显示的图片
					.showImageOnFail(R.drawable.nologon_my)// 加载失败显示的图片
					.cacheInMemory(true)// 加载到内存
					.cacheOnDisk(true)// 加载到手机
					.displayer(new SimpleBitmapDisplayer())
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
			// No stable ids; the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClusterMember item = (ClusterMember) getItem(position);
			View view = null;
			final ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored as their tag, which is set on every call
			// so that newly inflated rows have one too.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_cluster_search, null);
				holder = new ViewHolder();
				holder.clusterImg = (ImageView) view
						.findViewById(R.id.cluster_img);
				holder.groupName = (TextView) view
						.findViewById(R.id.group_name);
				holder.memberName = (TextView) view
						.findViewById(R.id.member_name);

			} else {

				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// For example, a cluster "Team" with five members shows as "Team(5)".
			holder.groupName.setText(item.getBoxName() + "(" + item.getCount()
					+ ")");
			holder.memberName.setText("包含："+ item.getUserName());
			// The icon is requested from the message box service by boxId, with type=icon.
			String iconUrl = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId="
					+ item.getBoxId();
			ImageUtil.showNetWorkRoundImage(iconUrl, holder.clusterImg,
					options);
			view.setTag(holder);
			return view;

		}

		private class ViewHolder {
			ImageView clusterImg;
			TextView groupName;
			TextView memberName;

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the image loader paused in onPause, so images load only while this screen is in
		// the foreground.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
}

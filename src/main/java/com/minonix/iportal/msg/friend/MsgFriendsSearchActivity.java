/*
 * Lets the user search locally stored friends by typing, and opens a contact detail screen for a
 * tapped match. Each text change runs initData, which clears the shared friendList, refills it
 * from a database query over four columns, and loads head-image results into map keyed by user id.
 * The inner adapter reads both friendList and map when drawing rows, so notifyDataSetChanged must
 * follow initData. An optional "searchContent" intent extra pre-fills the box, which starts the
 * same search. Image loading is paused and resumed along with the activity.
 */
package com.minonix.iportal.msg.friend;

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
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgFriendsSearchActivity extends SudyActivity {

	private EditText searchEditText;
	private LinearLayout clearsell;
	private ListView friendSearchListView;
	private ImageView cancelSearchImageView;
	private MsgFriendsSearchAdapter msgFriendsSearchAdapter;
	private TextView emptyView;

	/**
	 * The adapter holds this same list instance, so searches must clear and refill it in place;
	 * assigning a new list here would leave the list view showing the old one.
	 */
	private List<Friend> friendList = new ArrayList<Friend>();
	/**
	 * Head-image lookup results keyed by user id, replaced by each search that finds friends and
	 * read by the adapter's getView for every row.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;

	/**
	 * Lazily fetches the DBHelper instance once and caches it in dbHelper.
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
		setContentView(R.layout.activity_msg_friends_search);
		SeuUtil.hideActionBar(this);

		searchEditText = (EditText) this.findViewById(R.id.search_editText);

		clearsell = (LinearLayout) this.findViewById(R.id.clear_sc);

		clearsell.setOnClickListener(clearListener);

		// The clear button starts hidden; afterTextChanged shows it only while the box holds text.
		clearsell.setVisibility(View.GONE);

		friendSearchListView = (ListView) this
				.findViewById(R.id.friend_search_listview);

		msgFriendsSearchAdapter = new MsgFriendsSearchAdapter(this, friendList);

		friendSearchListView.setAdapter(msgFriendsSearchAdapter);

		cancelSearchImageView = (ImageView) this
				.findViewById(R.id.cancel_search_img);

		emptyView = (TextView) findViewById(R.id.empty_friend_search);

		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MsgFriendsSearchActivity.this.finish();
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The length check uses the raw text but the search uses trimmed text, so typing
				// only spaces runs initData("") and shows "无结果". Emptying the box instead shows a
				// blank empty view.
				if (s.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
					// 获取数据
					initData(searchEditText.getText().toString().trim());
					msgFriendsSearchAdapter.notifyDataSetChanged();

				} else {
					friendSearchListView.setVisibility(View.GONE);
					clearsell.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("");
				}
			}
		});

		friendSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(MsgFriendsSearchActivity.this,
						ContactSomeOneDetailActivity.class);

				intent.putExtra("fromType", "friend");
				intent.putExtra("fromActivity", "friendManage");

				// Position indexes friendList directly, since the adapter's rows are exactly that
				// list in order.
				intent.putExtra("userName", friendList.get(position)
						.getUserName());

				intent.putExtra("user", friendList.get(position).getId());

				startActivity(intent);
			}
		});

		// setText fires the listener added above, so the search runs at once. The cursor is then
		// moved to the end so further typing appends.
		if (getIntent().getStringExtra("searchContent") != null) {
			searchEditText.setText(getIntent().getStringExtra("searchContent"));

			// 将光标放到文本的最后
			CharSequence text = searchEditText.getText();

			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

		}

	}

	/**
	 * Runs on the UI thread for each keystroke. On an SQLException the list stays cleared and the
	 * views keep their previous visibility.
	 */
	private void initData(String accountOrName) {
		friendList.clear();
		try {
			dbHelper = getHelper();
			friendDao = dbHelper.getFriendDao();

			QueryBuilder<Friend, Long> fbuilder = friendDao.queryBuilder();

			List<Friend> fs = new ArrayList<Friend>();

			// A friend matches if any of the four columns contains the text as a substring. For
			// example, "li" matches a userName of "Lily" or a loginName of "ali01". Blank input
			// skips the query and leaves fs empty, so the no-result branch runs.
			if (!accountOrName.equals(""))
				fs = fbuilder.where().like("userName", "%" + accountOrName + "%").or().like("pinyin", "%" + accountOrName + "%").or()
						.like("loginName", "%" + accountOrName + "%").or().like("remark", "%" + accountOrName + "%").query();

			if (fs != null && fs.size() > 0) {
				friendList.addAll(fs);

				// User ids are turned into strings for the head-image lookup, in the same order as
				// friendList.
				String[] ids = new String[friendList.size()];
				for (int i = 0; i < friendList.size(); i++) {
					ids[i] = friendList.get(i).getUserId() + "";
				}
				// Only a search that finds friends replaces map; an empty result keeps the old
				// map, but then no rows read it.
				map = ShowHeadUtil.getInstance(getApplicationContext())
						.queryShowHeadResult(ids);

				friendSearchListView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);

			} else {
				friendSearchListView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText("无结果");
			}
		} catch (SQLException e) {

			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private View.OnClickListener clearListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			searchEditText.setText("");
		}
	};

	@SuppressLint("InflateParams")
	public class MsgFriendsSearchAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context ctx;
		private List<Friend> data;

		public MsgFriendsSearchAdapter(Context ctx, List<Friend> data) {
			this.ctx = ctx;
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);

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
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Friend item = (Friend) getItem(position);
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();

				holder.selectButton = (ImageView) convertView
						.findViewById(R.id.selectButton);
				holder.friendImg = (ImageView) convertView
						.findViewById(R.id.friend_img);
				holder.friendName = (TextView) convertView
						.findViewById(R.id.friend_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The shared row layout has a selection marker that this list never shows.
			holder.selectButton.setVisibility(View.GONE);

			// The remark takes priority over the user name. If both are null or empty the text is
			// left unset, so a recycled row keeps the previous friend's name.
			if (item.getRemark() != null && !item.getRemark().equals("")) {
				holder.friendName.setText(item.getRemark());
			} else if (item.getUserName() != null
					&& !item.getUserName().equals("")) {
				holder.friendName.setText(item.getUserName());
			}

			// Passes whatever map holds for this user id, which may be null if the lookup returned
			// nothing for it.
			ShowHeadUtil.getInstance(ctx).showListHead(
					map.get(item.getUserId()), holder.friendImg,
					item.getUserId());

			convertView.setTag(holder);
			return convertView;
		}

		private class ViewHolder {
			ImageView friendImg;
			TextView friendName;
			ImageView selectButton;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes image loading that onPause stopped.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
}

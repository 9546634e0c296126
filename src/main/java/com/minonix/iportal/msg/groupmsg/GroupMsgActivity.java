/*
 * Shows the logged-in user's sent group messages in a paged pull-to-refresh list. The local
 * database is what the list displays, and the server feeds it. Each load first runs
 * ReadGroupMsgTask; while queryOnNet is false its result is ignored and getDataFromNet posts a
 * request for the current page instead. A successful reply is stored by InsertGroupMsgTask, which
 * clears the table first on a refresh, and a second ReadGroupMsgTask then fills the list. The
 * fields page, queryOnNet, isRefresh and isRefreshing are shared by these callbacks, and onResume,
 * onRefresh and onLoadMore set them before calling initData.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;
import com.minonix.iportal.xml.Dom;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgActivity extends SudyActivity implements XListView.IXListViewListener {
	private XListView groupMessageListView;
	private List<GroupSendMessage> data = new ArrayList<GroupSendMessage>();
	private GroupMessageAdapter groupMessageAdapter;
	private TextView newConstructionBtn;
	private DBHelper dbHelper;
	private Dao<GroupSendMessage, String> groupMsgDao;
	/**
	 * Starts as the id from SeuMobileUtil and is replaced by userId from the stored login JSON
	 * when that parses; it filters both the database query (fromUserId) and the server request
	 * (opUserId).
	 */
	private long myId = 0L;
	private String myName = "";
	/**
	 * One-based page number used both as the server page and to compute the database offset; it
	 * advances only when a displaying read returns rows.
	 */
	private long page = 1L;
	/**
	 * False means the next ReadGroupMsgTask completion starts the network fetch instead of showing
	 * rows; getDataFromNet sets it true so the read that follows the reply is displayed.
	 */
	private boolean queryOnNet = false;
	private GifMovieView emptyView;
	/**
	 * True replaces the list and clears the table before inserting; false appends the next page.
	 */
	private boolean isRefresh = true;
	/**
	 * Blocks overlapping pull-to-refresh; cleared when a displaying read finishes or the request
	 * fails.
	 */
	private boolean isRefreshing = false;
	public static boolean needRefresh=false;
	
	/**
	 * 获取数据库连接
	 * 
	 * @return
	 */
	private DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_msg);
		initActionBar();
		newConstructionBtn = (TextView) findViewById(R.id.btn_new_construction);
		newConstructionBtn.setOnClickListener(newConstructionListener);

		groupMessageListView = (XListView) findViewById(R.id.groupmessage_listView);
		groupMessageAdapter = new GroupMessageAdapter(this, data);
		groupMessageListView.setAdapter(groupMessageAdapter);
		groupMessageListView.setXListViewListener(this);
		groupMessageListView.setPullLoadEnable(true);
		groupMessageListView.setOnItemClickListener(itemClickListener);

		myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		// A stored value of length 0 or 1 is skipped, and on a JSON error the earlier myId and the
		// empty myName are kept.
		if (userJson != null && userJson.length() > 1) {
			JSONObject obj;
			try {
				obj = new JSONObject(userJson);
				myId = Long.parseLong(obj.get("userId").toString());
				myName = obj.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		// The empty view first shows a loading animation; onPostExecute swaps it for the no_chat
		// image when a page comes back empty.
		emptyView = SeuUtil.setListGrayEmptyView(getApplicationContext(), groupMessageListView,
				R.drawable.native_app_state_loading);
	}

	private void initData() {
		new ReadGroupMsgTask().execute();
	}

	private View.OnClickListener newConstructionListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(GroupMsgActivity.this, GroupMsgSelectRolesActivity.class);
			// No result is read here; onResume reloads the list from page 1 when this screen
			// returns.
			startActivityForResult(intent, 3012);
		}
	};

	class ReadGroupMsgTask extends AsyncTask<Object, Integer, List<GroupSendMessage>> {

		@Override
		protected List<GroupSendMessage> doInBackground(Object... params) {
			List<GroupSendMessage> groupMsgs = new ArrayList<GroupSendMessage>();
			try {
				groupMsgDao = getDBHelper().getGroupMsgDao();
				QueryBuilder<GroupSendMessage, String> builder = groupMsgDao.queryBuilder();
				builder.orderBy("timeStamp", false);
				builder.limit((long) SettingManager.PageSize);
				// With a page size of 10 and page 3, the offset is (3 - 1) * 10 = 20, so rows 21
				// to 30 are returned, newest timeStamp first.
				builder.offset(((long) (page - 1)) * (long) Integer.valueOf((int) SettingManager.PageSize));
				builder.where().eq("fromUserId", myId);
				groupMsgs = builder.query(); // 按页查询当前用户发出的群发消息
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return groupMsgs;
		}

		@Override
		protected void onPostExecute(List<GroupSendMessage> result) {
			// The first completion after a reset only triggers the server fetch; its rows are
			// dropped.
			if (!queryOnNet) {
				getDataFromNet();
			} else {
				if (isRefresh) {
					data.clear();
					groupMessageAdapter.notifyDataSetChanged();
				}
				if (result.size() > 0) {
					emptyView.setVisibility(View.GONE);
					data.addAll(result);
					// The page advances only on a non-empty read, so an empty read followed by
					// load-more asks for the same page again.
					page++;
				} else {
					emptyView.setMovieResource(R.drawable.no_chat);
				}
				// A short page means no more rows, so pull-to-load is turned off until onRefresh
				// turns it back on.
				if (result.size() < SettingManager.PageSize) {
					groupMessageListView.setPullLoadEnable(false);
				}
				groupMessageAdapter.notifyDataSetChanged();
				groupMessageListView.stopLoadMore();
				groupMessageListView.stopRefresh();
				isRefreshing = false;
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 执行批量插入数据库
	 * 
	 * @param groupMsgList
	 * @throws Exception
	 */
	private void insertGroupSendMessageDB(final List<GroupSendMessage> groupMsgList) throws Exception {
		// callBatchTasks runs all the writes as one batch; createOrUpdate matches on the id, so a
		// message fetched twice is overwritten rather than duplicated.
		groupMsgDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (GroupSendMessage gro : groupMsgList) {
					groupMsgDao.createOrUpdate(gro);
				}
				return null;
			}
		});
	}

	class InsertGroupMsgTask extends AsyncTask<Object, Integer, List<GroupSendMessage>> {

		@Override
		protected List<GroupSendMessage> doInBackground(Object... params) {
			@SuppressWarnings("unchecked")
			List<GroupSendMessage> groupMsgs = (List<GroupSendMessage>) params[0];
			try {
				groupMsgDao = getDBHelper().getGroupMsgDao();
				if (isRefresh) {
					// clearTable removes every row in the table, not only rows with this user's
					// fromUserId.
					TableUtils.clearTable(getDBHelper().getConnectionSource(), GroupSendMessage.class);
				}
				insertGroupSendMessageDB(groupMsgs);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// The input list is returned whether or not the writes succeeded, and onPostExecute
			// reads the database either way.
			return groupMsgs;
		}

		@Override
		protected void onPostExecute(List<GroupSendMessage> result) {
			new ReadGroupMsgTask().execute(); // 读取数据库中的接口数据
			super.onPostExecute(result);
		}

	}

	private void getDataFromNet() {
		// Set before posting so that every read started by the reply or the failure path fills the
		// list.
		queryOnNet = true;
		RequestParams params = new RequestParams();
		params.put("act", "list");
		params.put("pageSize", SettingManager.PageSize);
		// The same page value later sets the database offset, so server page N is stored and then
		// read back as local page N.
		params.put("page", page);
		params.put("opUserId", myId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.QueryGroupMessage_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Only a result of "1" counts as success; any other value logs the reason
						// and shows the cached rows.
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							List<GroupSendMessage> groupMsgs = new ArrayList<GroupSendMessage>();
							for (int i = 0; i < data.length(); i++) {
								JSONObject obj = data.getJSONObject(i);
								GroupSendMessage groupMsg = new GroupSendMessage();
								groupMsg.setId(obj.getString("messageId"));
								groupMsg.setChannels(obj.getJSONArray("channels").toString());
								groupMsg.setContent(obj.getString("content"));
								groupMsg.setRecipients(obj.getJSONArray("recipients").toString());
								// Sender id and name come from the local login, not from the
								// response.
								groupMsg.setFromUserId(myId + "");
								groupMsg.setFromUserName(myName);
								groupMsg.setSendAuthor(obj.getString("sendAuthor"));
								groupMsg.setTimeStamp(obj.getLong("timeStamp"));
								groupMsgs.add(groupMsg);
							}
							new InsertGroupMsgTask().execute(groupMsgs);
						} else {
							new ReadGroupMsgTask().execute(); // 读取数据库中的已有数据
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failed request clears the refresh guard and shows whatever the database
				// already holds.
				isRefreshing = false;
				new ReadGroupMsgTask().execute(); // 读取数据库中的已有数据
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen restarts from page 1 as a full refresh, including after the
		// compose and resend screens.
		page = 1L;
		queryOnNet = false;
		isRefresh = true;
		initData();
		// Clears the receiver selection kept in a static list by GroupMsgSelectReceiverActivity,
		// so a new message starts with no receivers.
		GroupMsgSelectReceiverActivity.dataOption.clear();
	}

	@Override
	public void onRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			page = 1L;
			isRefresh = true;
			queryOnNet = false;
			// Turns pull-to-load back on in case an earlier short page turned it off.
			groupMessageListView.setPullLoadEnable(true);
			initData();

		}
	}

	@Override
	public void onLoadMore() {
		// Load-more is not blocked by isRefreshing and reuses page as last advanced by a
		// successful read.
		isRefresh = false;
		queryOnNet = false;
		initData();
	}

	private class GroupMessageAdapter extends BaseAdapter {
		private Context ctx;
		private List<GroupSendMessage> data;
		private LayoutInflater inflater;

		public GroupMessageAdapter(Context ctx, List<GroupSendMessage> data) {
			super();
			this.ctx = ctx;
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; rows are looked up by position.
			return position;
		}

		@Override
		public int getCount() {
			return this.data.size();
		}

		@Override
		public Object getItem(int position) {
			return this.data.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GroupSendMessage item = (GroupSendMessage) getItem(position);
			View view = null;
			ViewHolder holder = null;
			// Inflated rows keep their views in a ViewHolder tag so recycled rows skip
			// findViewById.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_group_message, null);
				holder = new ViewHolder();
				holder.sendTime = (TextView) view.findViewById(R.id.send_time);
				holder.sender = (TextView) view.findViewById(R.id.sender);
				holder.receiver = (TextView) view.findViewById(R.id.receiver);
				holder.content = (TextView) view.findViewById(R.id.content);
				holder.stateView = (TextView) view.findViewById(R.id.view_group_msg_state);
				holder.sendAgain = (TextView) view.findViewById(R.id.send_group_msg_again);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.sendTime.setText(DateUtil.getDateStr2(DateUtil.convertLongToDate(item.getTimeStamp())));
			holder.receiver.setText(item.getNamesFromAddress());
			String content = item.getContent();
			// Content starting with <html> is parsed by Dom and only its text is shown; other
			// content is URL-decoded as UTF-8, and on a decode error the raw text stays.
			if (content.startsWith("<html>")) {
				Dom dom = new Dom();
				content = dom.domParser(content).getTextContent();
			} else {
				try {
					content = URLDecoder.decode(content, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}

			holder.content.setText(content);

			// The sender label is getNameFromAddress() followed directly by the stored sender
			// name, with nothing between them.
			holder.sender.setText(item.getNameFromAddress() + item.getFromUserName());
			holder.stateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
			// The state view is always hidden and its click handler does nothing.
			holder.stateView.setVisibility(View.GONE);
			holder.sendAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Resend opens the edit screen with the original author, the recipient JSON
					// and the recipient names; fromType "sendAgain" marks this path for that
					// screen.
					Intent intent = new Intent(ctx, GroupMsgEditContentActivity.class);
					intent.putExtra("fromType", "sendAgain");
					intent.putExtra("sender", item.getSendAuthor());
					intent.putExtra("receivers", item.getRecipients());
					intent.putExtra("receiversName", item.getNamesFromAddress());
					startActivityForResult(intent, 3013);
				}
			});
			return view;
		}

		private class ViewHolder {
			TextView sendTime;
			TextView sender;
			TextView receiver;
			TextView content;
			TextView stateView;
			TextView sendAgain;
		}
	}

	/**
	 * 设置Actionbar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("群发", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	public void exitActivity() {
		finish();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the XListView header, so list row n maps to data index n - 1; the
			// header and positions past the data, such as the footer, are ignored.
			if ((position - 1) < data.size()) {
				Intent intent = new Intent(getApplicationContext(), GroupMsgDetailAcitivity.class);
				if ((position == 0) || (position - 1) >= data.size()) {
					return;
				}
				intent.putExtra("gid", data.get(position - 1).getId());
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The static login flag is saved with the instance state and written back in
		// onRestoreInstanceState after the activity is recreated.
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
	}
}

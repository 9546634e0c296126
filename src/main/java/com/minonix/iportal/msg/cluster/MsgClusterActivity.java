/*
 * Shows the logged-in user's message groups in a list. The list is filled first from the local
 * database and then from the server. onCreate builds the list and adapter and starts
 * ReadClusterTask, which reads the stored groups off the main thread. Its onPostExecute fills the
 * shared datas list and decides whether getDataFromNet runs. A server reply replaces datas and is
 * written back to the database, keeping each group's locally stored toggle and top flags. Tapping
 * a group opens DialogClusterActivity for it, with a confirm dialog first when a Chat was passed
 * in to be forwarded.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgClusterActivity extends SudyActivity {
	private ListView listView;
	/**
	 * The adapter holds this same list object, so both load paths clear and refill it in place
	 * rather than assigning a new list.
	 */
	private List<Cluster> datas = new ArrayList<Cluster>();
	private MsgClusterAdapter adapter;
	private DBHelper dbHelper;
	private long userId;
	private GifMovieView emptyView;
	/**
	 * Taken from the "refChat" extra. When it is non-null, a tap asks for confirmation and passes
	 * the chat on to the opened dialog.
	 */
	private Chat refChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = SeuMobileUtil.getLoginUserId(this);
		initView();
		adapter = new MsgClusterAdapter(this, datas);
		listView.setAdapter(adapter);
		// The task's onPostExecute is posted to the main thread, so it runs only after onCreate
		// returns, by which time emptyView below has been assigned.
		initData();
		Intent intent = getIntent();
		if (intent.getExtras() != null
				&& intent.getExtras().get("refChat") != null) {
			refChat = (Chat) intent.getExtras().get("refChat");
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps are ignored while there is no current user, since both branches build the
				// "u:" id from it.
				if (SeuMobileUtil.getCurrentUser() != null) {
					final Cluster cluster = datas.get(position);
					if (refChat != null) {
						AlertDialog dialog = new AlertDialog.Builder(
								MsgClusterActivity.this).create();
						dialog.setTitle("提示");
						dialog.setMessage("发送到  " + cluster.getGroupName());
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, "发送",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												MsgClusterActivity.this,
												DialogClusterActivity.class);
										intent.putExtra(
												"userId",
												"u:"
														+ SeuMobileUtil
																.getCurrentUser()
																.getId());
										// Targets are addressed by box id with a "b:" prefix, so
										// box id "42" gives "b:42". The sender likewise gets a
										// "u:" prefix.
										intent.putExtra("targetId", "b:"
												+ cluster.getBoxId());
										intent.putExtra("targetName",
												cluster.getGroupName());
										intent.putExtra("refChat", refChat);
										MsgClusterActivity.this
												.startActivity(intent);
									}
								});
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

									}
								});
						dialog.show();
					} else {
						Intent intent = new Intent(MsgClusterActivity.this,
								DialogClusterActivity.class);
						intent.putExtra("userId", "u:"
								+ SeuMobileUtil.getCurrentUser().getId());
						intent.putExtra("targetId", "b:" + cluster.getBoxId());
						intent.putExtra("targetName", cluster.getGroupName());
						MsgClusterActivity.this.startActivity(intent);
					}
				}
			}
		});
		// The list shows this view while datas is empty. It starts with the loading animation and
		// is switched to the no_data image when neither source yields any group.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView,
				R.drawable.iportal_loading);
	}

	private void initData() {
		new ReadClusterTask().execute();
	}

	private void initView() {
		setContentView(R.layout.activity_msg_cluster);
		listView = (ListView) findViewById(R.id.cluster_listview);
		initActionBar();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("我的群组", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(MsgClusterActivity.this,
				null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(MsgClusterActivity.this,
				barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	/**
	 * Field initializers run before onCreate, so this listener is already set when initActionBar
	 * passes it to the builder.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();

		}
	};

	@Override
	protected void onPause() {
		// Image loading is paused while the screen is not visible and resumed in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	public void exitActivity() {
		finish();
	}

	class MsgClusterAdapter extends BaseAdapter {
		private List<Cluster> data;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public MsgClusterAdapter(Context ctx, List<Cluster> data) {
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
			// One placeholder serves for both loading and failure. Memory and disk caching keep
			// icons from being downloaded again as rows are recycled.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.nologon_my)// 加载图片时候显示的图片
					.showImageOnFail(R.drawable.nologon_my)// 加载失败显示的图片
					.cacheInMemory(true)// 加载到内存
					.cacheOnDisk(true)// 加载到手机
					.displayer(new SimpleBitmapDisplayer()).build();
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
			// The id is just the row position, not anything taken from the group.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cluster item = (Cluster) getItem(position);
			View view = null;
			final ViewHolder holder;
			// A null convertView means a fresh row, which is inflated and given a ViewHolder in
			// its tag. Recycled rows reuse the holder found there.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_cluster, null);
				holder = new ViewHolder();
				holder.headImg = (ImageView) view
						.findViewById(R.id.cluster_img);
				holder.name = (TextView) view.findViewById(R.id.cluster_name);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.name.setText(item.getGroupName());
			// The icon URL is built from the box id. For boxId "42" it is GET_MESSAGE_BOX_URL
			// followed by "?type=icon&boxId=42".
			String iconUrl = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId="
					+ item.getBoxId();
			ImageUtil.showNetWorkRoundImage(iconUrl, holder.headImg, options);
			return view;
		}

		private class ViewHolder {
			ImageView headImg;
			TextView name;
		}
	}

	/**
	 * Creates the helper lazily on first use. It is called both from the background task and from
	 * the network callback.
	 */
	private DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}

	private void getDataFromNet() {

		RequestParams params = new RequestParams();
		params.put("ownerId", userId);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_LIST_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The fetch time is saved on every success callback, even when result is
						// not "1" or parsing fails. Either way, the next refresh in
						// ReadClusterTask is held back.
						PreferenceUtil.getInstance(getApplicationContext())
								.savePersistUser("clusters_time",
										System.currentTimeMillis());
						if (response != null) {
							try {
								// Only a result of "1" is treated as success. Any other value logs
								// the server's "reason" and leaves the list as it was.
								if (response.getString("result").equals("1")) {
									JSONArray data = response
											.getJSONArray("data");
									List<Cluster> clusters = new ArrayList<Cluster>();
									// A missing key or a bad number in any element throws before
									// datas is touched. The whole reply is then dropped through
									// the JSONException catch below.
									for (int i = 0; i < data.length(); i++) {
										JSONObject obj = data.getJSONObject(i);
										Cluster cluster = new Cluster();
										cluster.setBoxId(obj.getString("boxId"));
										cluster.setGroupName(obj
												.getString("groupName"));
										// get().toString() accepts type and createrId whether the
										// server sends them as numbers or strings. A non-numeric
										// type makes parseInt throw NumberFormatException, which
										// the JSONException catch does not handle.
										cluster.setType(Integer.parseInt(obj
												.get("type").toString()));
										cluster.setCreateTime(obj
												.getString("createTime"));
										cluster.setCreaterId(obj.get("createrId")
												.toString());
										cluster.setCreaterName(obj
												.getString("createrName"));
										clusters.add(cluster);
									}
									// The server list fully replaces what the database supplied.
									// Groups missing from the reply disappear from the screen,
									// although their stored rows are not deleted here.
									datas.clear();
									datas.addAll(clusters);
									if (datas.size() == 0) {
										emptyView.setMovieResource(R.drawable.no_data);
									}
									adapter.notifyDataSetChanged();
									// The database is written after the list is shown. These
									// Cluster objects are the same ones now held in datas, so the
									// flags copied in below also reach the displayed items.
									for (Cluster cluster : clusters) {
										try {
											// The server reply carries no msgToggle or msgTop, so
											// these flags are copied from the stored row with the
											// same box id before createOrUpdate inserts or
											// overwrites it. A failing row is logged and the loop
											// goes on with the next one.
											Cluster tempCluster = (Cluster) getDBHelper()
													.getClusterDao()
													.queryForId(
															cluster.getBoxId());
											if (tempCluster != null) {
												cluster.setMsgToggle(tempCluster
														.getMsgToggle());
												cluster.setMsgTop(tempCluster
														.getMsgTop());
												
											}
											getDBHelper().getClusterDao()
													.createOrUpdate(cluster);
										} catch (SQLException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}

									}

								} else {
									SeuLogUtil.error(MsgClusterActivity.this.TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}

						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

				});
	}

	/**
	 * Reads every stored Cluster in the background and hands the list to onPostExecute on the main
	 * thread. onPostExecute then decides whether a server fetch is needed.
	 */
	class ReadClusterTask extends AsyncTask<Object, Integer, List<Cluster>> {

		@Override
		protected List<Cluster> doInBackground(Object... params) {
			// If the query throws, this empty list is returned, so onPostExecute can always call
			// size() on its result.
			List<Cluster> clusters = new ArrayList<Cluster>();
			try {
				QueryBuilder<Cluster, String> builder = getDBHelper()
						.getClusterDao().queryBuilder();
				clusters = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return clusters;
		}

		@Override
		protected void onPostExecute(List<Cluster> result) {
			// This holds the time saved by the last successful server reply, which gates the
			// refresh check below.
			long historyTime = PreferenceUtil
					.getInstance(getApplicationContext()).queryPersistUserLong(
							"clusters_time");
			// The list is only replaced when the database had rows. Otherwise the loading view
			// stays up while a server fetch may still fill it.
			if (result.size() > 0) {
				datas.clear();
				datas.addAll(result);
				adapter.notifyDataSetChanged();
			}
			// A fetch runs only when the network is available and DateUtil.isInTwentyMinutes
			// returns false for the saved time. Otherwise an empty database shows no_data right
			// away, while an empty database that triggers a fetch keeps the loading view until the
			// reply.
			if (NetWorkHelper.isNetworkAvailable(getApplicationContext())
					&& !DateUtil.isInTwentyMinutes(historyTime)) {
				getDataFromNet();
			} else if (result.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_data);
			}
			super.onPostExecute(result);
		}

	}
}

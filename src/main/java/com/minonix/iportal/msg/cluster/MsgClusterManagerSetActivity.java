/*
 * Shows the administrators of one group from the local ClusterMember table and lets the user add
 * or remove them. Each onResume runs ReadClusterTask, which queries this group's members with
 * userLevel 1 off the UI thread, then replaces datas and the head-image map and refreshes the
 * inner adapter. The add-manager row opens the member list in mode 2, and an OK result reloads the
 * list. A long press asks for confirmation, posts isAdmin=0 and, on success, stores level 0 and
 * drops the row, with the deleting flag allowing one removal at a time.
 */
package com.minonix.iportal.msg.cluster;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgClusterManagerSetActivity extends SudyActivity {
	private SimpleScrollListView listView;
	private LinearLayout addManagerLayout;
	private MsgClusterManagerSetAdapter adapter;
	/**
	 * The inner adapter holds this same list object, so loads clear and refill it in place rather
	 * than replacing it.
	 */
	private List<ClusterMember> datas = new ArrayList<ClusterMember>();
	/**
	 * Replaced by each load; the adapter reads this field on every bind, so it sees the new map.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	
	private String clusterId;
	private DBHelper dbHelper;
	private long userId;
	/**
	 * True from when a removal dialog opens until it is cancelled or the removal request answers;
	 * long presses are ignored meanwhile.
	 */
	private boolean deleting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		userId = SeuMobileUtil.getLoginUserId(this);
		// clusterId serves both as the database filter and as the groupId request parameter; data
		// is loaded in onResume, not here.
		clusterId = getIntent().getStringExtra("clusterId");
		initView();
		initEvent();
		adapter = new MsgClusterManagerSetAdapter(this, datas);
		listView.setAdapter(adapter);
		
		listView.setOnItemLongClickListener(itemLongClickListener);
	}
	private void initData(){
		new ReadClusterTask().execute();
	}

	private void initView(){
		setContentView(R.layout.activity_msg_cluster_manager_set);
		listView = (SimpleScrollListView) findViewById(R.id.cluster_listview);
		addManagerLayout = (LinearLayout) findViewById(R.id.add_manager_layout);
		initActionBar();
	}
	private void initEvent(){
		addManagerLayout.setOnClickListener(addManagerListener);
	}
	
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(0,null);
		builder.centerTextViewOptions("设置管理员", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView view = new SeuActionBarView(this, null);
		view.init(builder);
		CommonActionBar.getInstance().setActionBar(this, view,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	private View.OnClickListener addManagerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MsgClusterMembersActivity.startActivity(MsgClusterManagerSetActivity.this,null, 2, clusterId);
		}
	};
	public void exitActivity() {
		finish();
	}
	
	/**
	 * 管理员列表item的长按事件，确认后删除该管理员
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener(){
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Stops a second dialog or a second removal while one is pending.
			if(!deleting){
				deleting = true;
				
				AlertDialog alert = new AlertDialog.Builder(MsgClusterManagerSetActivity.this).create();
				alert.setTitle("提示");
				alert.setMessage("您正在删除这个管理员，确认继续？");
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClusterMember item = datas.get(position);
						// Level 0 is set before the request so the database update on success
						// stores the demotion.
						item.setUserLevel(0);
						setManagerToNet(item);
					}
				});
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleting = false;
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						deleting = false;
					}
				});
				
				alert.show();
			}
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};
	/**
	 * Created on first use from the application context and reused afterwards.
	 */
	private DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only for request code 5010 ending with RESULT_OK.
		if(resultCode == Activity.RESULT_OK && requestCode == 5010){
			initData();
		}
	}
	
	class ReadClusterTask extends AsyncTask<Object, Integer, List<ClusterMember>>{
		@Override
		protected List<ClusterMember> doInBackground(Object... params) {
			List<ClusterMember> clusterMembers = new ArrayList<ClusterMember>();
			try {
				QueryBuilder<ClusterMember, String> clusterBuilder = getDBHelper().getClusterMemberDao().queryBuilder();
				// Keeps this group's rows with userLevel 1, ordered by userLevel descending then
				// pinyin ascending.
				clusterBuilder.where().eq("boxId", clusterId).and().eq("userLevel", 1);
				clusterBuilder.orderBy("userLevel", false).orderBy("pinyin", true);
				// On any exception the empty list made above is returned, so onPostExecute never
				// gets null.
				clusterMembers = clusterBuilder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return clusterMembers;
		}

		@Override
		protected void onPostExecute(List<ClusterMember> result) {
			// Only a non-empty result replaces the rows; an empty one, including one after a query
			// error, leaves datas and map unchanged.
			if(result.size() > 0){
				datas.clear();
				map.clear();
				
				datas.addAll(result);
				// Builds the ids for the head-image lookup; for administrators with ids 12 and 40
				// the array is {"12","40"}, and getView later fetches entries with 12L and 40L.
				String[] ids = new String[datas.size()];
				for(int i = 0;i<datas.size();i++){
					ids[i] = datas.get(i).getUserId() + "";
				}
				map = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
		
	}
	/**
	 * 管理员列表的adapter
	 */
	class MsgClusterManagerSetAdapter extends BaseAdapter {
		private List<ClusterMember> data;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public MsgClusterManagerSetAdapter(Context ctx, List<ClusterMember> data) {
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.nologon_my)
					.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
					.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
					.build();
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows reuse convertView through the ViewHolder tag; the head lookup parses the string
		 * user id to long to match the map's keys.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			final ClusterMember item = (ClusterMember) this.getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				view = inflater.inflate(
						R.layout.item_msg_cluster, null);
				holder = new ViewHolder();
				holder.headImg = (ImageView) view
						.findViewById(R.id.cluster_img);
				holder.name = (TextView) view.findViewById(R.id.cluster_name);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.name.setText(item.getUserName());
			ShowHeadUtil
					.getInstance(MsgClusterManagerSetActivity.this)
					.showListHead(
							map.get(Long.parseLong(item.getUserId())),
							holder.headImg,
							Long.parseLong(item.getUserId()));
			return view;
		}

		private class ViewHolder {
			private ImageView headImg;
			private TextView name;
		}

	}

	/**
	 * Posts isAdmin=0 for this member; only a result of "1" updates the local row, removes it from
	 * datas and refreshes, while other results log the reason.
	 */
	private void setManagerToNet(final ClusterMember item) {
		RequestParams params = new RequestParams();
		params.put("groupId", clusterId);
		params.put("userId", item.getUserId());
		params.put("isAdmin", 0);
		
		SeuHttpClient.getClient().post(Urls.GROUP_SET_ADMINISTRATOR_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Clearing the flag on failure and at the start of onSuccess re-enables
						// long presses whatever the server answered.
						deleting = false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						deleting = false;

						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									try {
										// The database write comes before the row is removed, so a
										// SQLException skips the removal and the list still shows
										// the member.
										getDBHelper().getClusterMemberDao().update(item);
										datas.remove(item);
										adapter.notifyDataSetChanged();
										toast("删除成功");
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								} else {
									SeuLogUtil.error(TAG,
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
	@Override
	protected void onPause() {
		// Image loading is paused while hidden and resumed in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Reloads on every return to the foreground, so changes made in other screens appear.
		initData();
		ImageLoader.getInstance().resume();
		super.onResume();
	}
}

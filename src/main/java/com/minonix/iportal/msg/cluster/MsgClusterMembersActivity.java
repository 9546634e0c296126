/*
 * Lists the members of one cluster, ordered by userLevel descending and then pinyin, and reloads
 * them from the database on every onResume. fromType selects the mode: 0 is a plain list, 2 keeps
 * only members with userLevel 0, and 1 hides the search bar and adds a "确定" button. That button
 * returns the static dataSelect list as the result. Tapping the search bar opens
 * MsgClusterMemberSearchActivity with request 5011, and an OK result from it closes this screen as
 * well. The static startActivity helper chooses between a plain start and a start for result, and
 * picks the request code from fromType.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgClusterMembersActivity extends SudyActivity{
	private ListView listView;
	private LinearLayout searchLayout;
	private MsgClusterAdapter adapter;
	private List<ClusterMember> datas=new ArrayList<ClusterMember>();
	@SuppressLint("UseSparseArrays")
	private Map<Long, ShowHeadResult> map=new HashMap<Long, ShowHeadResult>();
	private int fromType=0;//1.为选择  0为列表  2  为 查询@列表
	private String clusterId;
	private DBHelper dbHelper;
	/**
	 * Static and public, so it outlives any one instance; the confirm button sends it back and
	 * exitActivity empties it.
	 */
	public static ArrayList<ClusterMember> dataSelect=new ArrayList<ClusterMember>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initIntent must come first because initView reads fromType. The adapter is created
		// before onResume calls initData, which notifies it.
		initIntent();
		initView();
		initEvent();
		adapter=new MsgClusterAdapter(this, datas, fromType, clusterId, map);
		listView.setAdapter(adapter);
	}
	private void initEvent() {
		searchLayout.setOnClickListener(seachClusterMemberListener);
	}
	private OnClickListener seachClusterMemberListener=new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent= new Intent(MsgClusterMembersActivity.this,MsgClusterMemberSearchActivity.class);
			intent.putExtra("fromType", fromType);
			intent.putExtra("clusterId", clusterId);
			// The request code 5011 is what onActivityResult checks before closing this screen.
			startActivityForResult(intent, 5011);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled search or any other request code leaves this screen open.
		if(resultCode==RESULT_OK){
			 if(requestCode==5011) {
				exitActivity();
			} 
		}
	}
	/**
	 * For fromType 0 it starts the screen plainly, for 1 with request 5009, and for 2 with request
	 * 5010; any other value starts nothing. When a fragment is given, the result is delivered to
	 * that fragment instead of the activity.
	 */
	public static void startActivity(SherlockFragmentActivity activity,SherlockFragment fragment,int fromType,String clusterId){
		Intent intent=new Intent(activity,MsgClusterMembersActivity.class);
		intent.putExtra("fromType", fromType);
		intent.putExtra("clusterId", clusterId);
		if(fragment!=null){
			if(fromType==0){
				fragment.startActivity(intent);
			}else if(fromType==1){
				fragment.startActivityForResult(intent, 5009);
			}else if(fromType==2){
				fragment.startActivityForResult(intent, 5010);
			}
		}else{
			if(fromType==0){
				activity.startActivity(intent);
			}else if(fromType==1){
				activity.startActivityForResult(intent, 5009);
			}else if(fromType==2){
				activity.startActivityForResult(intent, 5010);
			}
		}
	}
	private void initIntent(){
		fromType=getIntent().getIntExtra("fromType", 0);
		clusterId=getIntent().getStringExtra("clusterId");
	}
	private void initData() {
		try {
			QueryBuilder<ClusterMember, String> builder=getDBHelper().getClusterMemberDao().queryBuilder();
			// Mode 2 keeps only members whose userLevel is 0.
			if(fromType==2){
				builder.where().eq("boxId",clusterId).and().eq("userLevel", 0);
			}else{
				builder.where().eq("boxId",clusterId);
			}
			builder.orderBy("userLevel", false).orderBy("pinyin", true);
			List<ClusterMember> clusters=builder.query();
			// An empty result leaves the previous rows and heads in place.
			if(clusters.size()>0){
				datas.clear();
				map.clear();
				datas.addAll(clusters);
				String[] ids=new String[datas.size()];
				for (int i = 0; i < datas.size(); i++) {
					ids[i]=datas.get(i).getUserId()+"";
				}
				map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids));
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	private void initView() {
		setContentView(R.layout.activity_msg_cluster_member);
		listView=(ListView)findViewById(R.id.cluster_listview);
		initActionBar();
		searchLayout=(LinearLayout)findViewById(R.id.search_layout);
		// The search bar is hidden only in selection mode.
		if(fromType==1){
			searchLayout.setVisibility(View.GONE);
		}else{
			searchLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initActionBar() {
		ActionBarBuilder builder = new ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("群成员", 0);
		// The confirm button exists only in selection mode.
		if(fromType==1){
			builder.rightViewOptions(0,rightListener);
			builder.rightTextViewOptions("确定", 0);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				this.getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	@Override
	protected void onPause() {
		// Image loading is suspended before the activity pauses and resumed in onResume.
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Reloading here means that members changed on another screen show up when this one
		// returns to the front.
		initData();
		ImageLoader.getInstance().resume();
		super.onResume();
	}
	
	/** 右边控件监听事件 */
	private OnClickListener rightListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// The static selection list is attached as a Serializable extra under "dataSelect".
			intent.putExtra("dataSelect", dataSelect);
			setResult(RESULT_OK, intent);
			exitActivity();
		}
	};
	
	// 出口
	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	/** 退出当前界面 **/
	public void exitActivity() {
		// After finishing, the shared selection is emptied so that the next opening of this screen
		// starts with nothing selected.
		finish();
		if (dataSelect != null && dataSelect.size() > 0) {
			dataSelect.clear();
		}
	}
	
	/**
	 * Fetches the DBHelper instance on first use and caches it in the field.
	 */
	private DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}
}

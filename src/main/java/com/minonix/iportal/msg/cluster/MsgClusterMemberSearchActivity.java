/*
 * Lets the user search one cluster's members by name or pinyin as they type, and shows the matches
 * through MsgClusterAdapter. The activity and the adapter hold the same datas list and head map.
 * initData refills both in place, and notifyDataSetChanged then redraws the list. The "fromType"
 * and "clusterId" extras are read before the adapter is built, because the adapter is given both
 * values. Image loading is paused and resumed along with the activity's lifecycle.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgClusterMemberSearchActivity extends SudyActivity{
	private EditText searchEditText;
	private LinearLayout clearsell;// 圈子搜索框清除按钮
	private ListView listView;
	private MsgClusterAdapter adapter;
	private ImageView cancelSearchImageView;
	private TextView emptyView;
	private String clusterId;
	/**
	 * The adapter keeps this exact instance, so it must be cleared and refilled, never reassigned,
	 * or the list stops updating.
	 */
	private List<ClusterMember> datas=new ArrayList<ClusterMember>();
	/**
	 * Maps a user id to that member's head result and is shared with the adapter; it is refilled
	 * only by a search that finds members.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Long, ShowHeadResult> map=new HashMap<Long, ShowHeadResult>();
	/**
	 * Defaults to 0 when the extra is absent and is passed to the adapter unchanged.
	 */
	private int fromType=0;//1.为选择  0为列表

	private OnClickListener clearListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			searchEditText.setText("");
		}
	};
	
	private void initIntent(){
		fromType=getIntent().getIntExtra("fromType", 0);
		clusterId=getIntent().getStringExtra("clusterId");
	}
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_cluster_member_search);
		SeuUtil.hideActionBar(this);
		// Must run before the adapter is constructed below, which receives fromType and clusterId.
		initIntent();
		searchEditText = (EditText)findViewById(R.id.search_editText);
		clearsell = (LinearLayout)findViewById(R.id.clear_sc);
        clearsell.setOnClickListener(clearListener);
        clearsell.setVisibility(View.GONE);
        listView=(ListView)findViewById(R.id.friend_search_listview);
		adapter=new MsgClusterAdapter(this, datas, fromType, clusterId, map);
        listView.setAdapter(adapter);
        cancelSearchImageView=(ImageView) findViewById(R.id.cancel_search_img);
        emptyView=(TextView) findViewById(R.id.empty_friend_search);
		cancelSearchImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
					// The length is checked before trimming, so input of only spaces shows the
					// clear button but searches with "", which runs no query and shows "无结果".
					if(arg0.toString().length()>0){
						clearsell.setVisibility(View.VISIBLE);
						initData(searchEditText.getText().toString().trim());
						adapter.notifyDataSetChanged();
					} else {
						// Cleared text only hides the list; datas keeps the last results until the
						// next search replaces them.
						listView.setVisibility(View.GONE);
						clearsell.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText("");
					}
			}
		});
	}
	private void initData(String accountOrName) {
		// The list is emptied first, so a search with no matches shows nothing left over from the
		// previous search.
		datas.clear();
		try{
			QueryBuilder<ClusterMember, String> fbuilder = DBHelper.getInstance(this).getClusterMemberDao().queryBuilder();
				List<ClusterMember> fs=new ArrayList<ClusterMember>();
				if(!accountOrName.equals("")){
					// Input is wrapped for LIKE, so "li" becomes "%li%" and matches anywhere in
					// userName or pinyin; % or _ typed by the user act as wildcards. Rows are
					// limited to this boxId and sorted by userLevel descending, then pinyin
					// ascending.
					fs=fbuilder
					.orderBy("userLevel", false)
					.orderBy("pinyin", true)
					.where()
					.like("userName", "%"+accountOrName+"%")
					.or()
					.like("pinyin", "%"+accountOrName+"%")
					.and().eq("boxId", clusterId)
					.query();
				}
				if(fs!=null&&fs.size()>0){
					datas.addAll(fs);
					// The head lookup takes user ids as strings, so each numeric id is converted
					// in the same order as datas.
					String[] ids=new String[datas.size()];
					for (int i = 0; i < datas.size(); i++) {
						ids[i]=datas.get(i).getUserId()+"";
					}
					Map<Long, ShowHeadResult> heads=ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
					// The old heads are dropped only once there are new results; a null lookup
					// leaves the map empty.
					map.clear();
					if(heads!=null){
						map.putAll(heads);
					}
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}else{
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("无结果");
				}
		}catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the image loading that onPause suspended.
		ImageLoader.getInstance().resume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
}

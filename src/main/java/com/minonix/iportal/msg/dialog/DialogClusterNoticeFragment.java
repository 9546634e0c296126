/*
 * Lists a group's notices and lets the user open, add or remove them. When the view is created it
 * posts the box id to the notice-list URL and fills the shared notices list from the reply's
 * "data" array. It then shows the add button only when the cluster manager-or-master check passes
 * for this box. The add and detail screens are started for a result, and onActivityResult either
 * inserts a returned notice at the top or removes the notice whose id comes back, so the list
 * changes locally without a new query.
 */
package com.minonix.iportal.msg.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.cluster.notice.DialogClusterNoticeAdapter;
import com.minonix.iportal.msg.cluster.notice.DialogClusterNoticeAddActivity;
import com.minonix.iportal.msg.cluster.notice.DialogClusterNoticeDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterNoticeFragment extends SudyFragment{
	private String targetId;
	private String targetName;
	private SherlockFragmentActivity mCtx;
	private NewsListView listView;
	private ImageView addNoticeView;
	private GifMovieView emptyView;
	private List<GroupNotice> notices = new ArrayList<GroupNotice>();
	private DialogClusterNoticeAdapter adapter;
	
	/**
	 * targetId becomes the path of an Address built from mTargetId, and that same value is passed
	 * as boxId to the adapter, to both activities and to the query.
	 */
	public static DialogClusterNoticeFragment newInstance(String mTargetId, String mTargetName){
		final DialogClusterNoticeFragment msgFragment = new DialogClusterNoticeFragment();
		Address address = new Address(mTargetId);
		Bundle args = new Bundle();
		args.putString("targetId", address.getPath());
		args.putString("targetName", mTargetName);
		msgFragment.setArguments(args);
		return msgFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null){
			targetId = args.getString("targetId");
			targetName = args.getString("targetName");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg_notice, null);
		listView = (NewsListView) view.findViewById(R.id.msg_group_notice_listview);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);//去掉上拉、下拉
		addNoticeView = (ImageView) view.findViewById(R.id.msg_group_notice_add);
		// The adapter gets the box id as well as the shared list, which it reads directly when
		// notified.
		adapter = new DialogClusterNoticeAdapter(mCtx, notices, targetId);
		listView.setAdapter(adapter);
		addNoticeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mCtx,DialogClusterNoticeAddActivity.class);
				intent.putExtra("boxId", targetId);
				// Code 5005 marks the add screen; its RESULT_OK reply may carry the new notice.
				startActivityForResult(intent, 5005);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions run one ahead of list indexes, so tapping position 1 opens
				// notices.get(0).
				GroupNotice notice = notices.get(arg2 - 1);
				Intent intent = new Intent(mCtx,DialogClusterNoticeDetailActivity.class);
				intent.putExtra("boxId", targetId);
				intent.putExtra("noticeId", notice.getNoticeId());
				intent.putExtra("createrId", notice.getCreaterId());
				intent.putExtra("createrName", notice.getCreaterName());
				intent.putExtra("createTime", notice.getCreateTime());
				// Code 5006 marks the detail screen; a RESULT_OK reply that carries noticeId
				// removes that notice.
				startActivityForResult(intent, 5006);
			}
			
		});
		initData();
		// The check runs once each time the view is created, so a role change shows only when the
		// view is rebuilt.
		boolean isClusterMasterOrManager = ClusterUtil.checkClusterManagerOrMaster(mCtx, targetId);
		if(isClusterMasterOrManager){
			addNoticeView.setVisibility(View.VISIBLE);
		}else{
			addNoticeView.setVisibility(View.GONE);
		}
		
		// This field is assigned after initData has started the query; the reply handler reads it
		// to switch to the no-data image when the parsed list is empty.
		emptyView = SeuUtil.setListEmptyView(mCtx, listView, R.drawable.iportal_loading);
		
		return view;
	}
	
	private void initData(){
		httpQueryNotices();
	}
	
	private void httpQueryNotices(){
        RequestParams params = new RequestParams();
        params.put("boxId", targetId);
        params.put("beginIndex", 0); 
        params.put("count",0);
        SeuHttpClient.getClient().post(Urls.GROUP_QUERY_NOTICE_LIST_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				 super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// Clearing first makes each reply replace the list; a null reply or a result other
				// than "1" leaves it empty.
				notices.clear();
				if(response!=null){
					try {
						JSONObject json = new JSONObject(response.toString());
						String result = json.getString("result");
						if(result.equals("1")){
							JSONArray jsonArray = json.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject noticeObj = jsonArray.getJSONObject(i);
								GroupNotice groupNotice = ReflectUtil.fromJsonString(noticeObj.toString(), GroupNotice.class);
								notices.add(groupNotice);
							}
							if(notices.size() == 0){
								emptyView.setMovieResource(R.drawable.no_data);
							}
							adapter.notifyDataSetChanged();
						}else{
							String reason = json.getString("reason");
							// The server's reason is only logged, and nothing is shown to the
							// user.
							SeuLogUtil.error(TAG, reason);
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
	public void onResume() {
		BusProvider.getInstance().register(this);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == Activity.RESULT_OK && requestCode == 5005){
			// The returned notice goes to index 0, so it appears ahead of every notice from the
			// last query.
			if(intent != null && intent.getExtras().get("notice") != null){
				GroupNotice notice = (GroupNotice) intent.getExtras().get("notice");
				notices.add(0,notice);
				adapter.notifyDataSetChanged();
			}
		}else if(resultCode == Activity.RESULT_OK && requestCode == 5006){
			if(intent != null && intent.getExtras().get("noticeId") != null){
				String noticeId = intent.getStringExtra("noticeId");
				int index = -1;
				// The whole list is scanned and index keeps the last matching position. For
				// example, with ids [a, b, a] and noticeId a, index ends at 2 and only that entry
				// is removed.
				for(int i=0; i<notices.size(); i++){
					GroupNotice notice = notices.get(i);
					if(notice.getNoticeId().equals(noticeId)){
						index = i;
					}
				}
				if(index != -1){
					notices.remove(index);
				}
				// The adapter is notified even when no notice matched, which just redraws the
				// unchanged list.
				adapter.notifyDataSetChanged();
			}			
		}
	}
	
}

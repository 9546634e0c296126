/*
 * Lets the user choose where to send a referenced chat message. It loads the logged-in user's
 * person and group conversations off the UI thread, shows them in a list, and after a confirm
 * dialog opens a group or person dialog screen carrying the referenced chat and the native flag.
 * Friends, clusters and search entries pass the same referenced chat on to their own screens.
 * Leaving through back or the action bar deletes the referenced chat row before finishing, while
 * the send paths leave it in place.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.ConversationFragment;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.msg.friend.SelectFriendFromGroupActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Suppresses the lint hint to use SparseArray for the Long-keyed HashMap declared below.
 */
@SuppressLint("UseSparseArrays")
public class DialogRefSelectConvActivity extends SudyActivity {
	
	private LinearLayout searchLayout;//搜索笔笔
	private SimpleScrollListView convListView;
	private Dao<Conversation , Long> conDao; 
	private DBHelper dbHelper;
	/**
	 * Lazily caches the DBHelper instance; it is first reached from the background task's
	 * doInBackground.
	 */
	private DBHelper getHelper(){
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	
	private DialogRefSelectConvAdapter msgMainAdapter;//adapter
	/**
	 * The adapter holds this same list instance, so it must be refilled in place with clear and
	 * add rather than reassigned, or the adapter would keep showing the old list.
	 */
	private List<Conversation> fcons = new ArrayList<Conversation>();//会话列表
	private Chat refChat;//引用的会话
	/**
	 * Read from the intent and forwarded unchanged to the dialog screens.
	 */
	private int isNative;//0/1
	private String userId;//用户id
	/**
	 * Static, so every instance of this activity shares it with the adapter.
	 */
	public static Map<Long , ShowHeadResult> map = new HashMap<Long , ShowHeadResult>();
	
	private LinearLayout friendsLayout;//我的好友
	private LinearLayout clustersLayout;//我的群组
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_conv_ref_msg);
		Intent intent = getIntent();
		// Both extras are read without a check: getExtras returns null when the intent has no
		// extras, and a missing isNative reads as 0.
		refChat = (Chat) intent.getExtras().get("refChat");
		isNative = intent.getExtras().getInt("isNative");
		searchLayout = (LinearLayout)findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(seachFriendListener);
		convListView = (SimpleScrollListView)findViewById(R.id.ref_msg_select_conv_listview);
		friendsLayout = (LinearLayout) findViewById(R.id.ref_msg_select_my_friends_layout);
		clustersLayout = (LinearLayout) findViewById(R.id.ref_msg_select_my_clusters_layout);
		
		String clusterIsOpen = PreferenceUtil.getInstance(this).queryPersistSysString("clusterIsOpen");
 		
 		// Only the exact string "1" shows the clusters entry; null or any other value hides it.
 		if (clusterIsOpen != null && clusterIsOpen.equals("1")) {
 			clustersLayout.setVisibility(View.VISIBLE);
 		}else{
 			clustersLayout.setVisibility(View.GONE);
 		}
		
		msgMainAdapter = new DialogRefSelectConvAdapter(this , fcons , map);
		convListView.setAdapter(msgMainAdapter);
		
		convListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// The click position indexes fcons directly, so the list must have no header rows
				// shifting positions.
				final Conversation con = fcons.get(arg2);
				AlertDialog dialog = new AlertDialog.Builder(DialogRefSelectConvActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("发送到  "+ con.getTargetName());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An isGroupBox of 1 routes to the cluster dialog; every other value goes
						// to the person dialog.
						if (con.getIsGroupBox() == 1) {
							//群组
							Intent intent = new Intent(DialogRefSelectConvActivity.this , DialogClusterActivity.class);
							intent.putExtra("userId" , con.getUserId());
							intent.putExtra("targetId" , con.getTargetId());
							intent.putExtra("targetName" , con.getTargetName());
							intent.putExtra("refChat", refChat);
							intent.putExtra("isNative", isNative);
							startActivity(intent);
						}else {
							//个人
							Intent intent = new Intent(DialogRefSelectConvActivity.this , DialogPersonActivity.class);
							intent.putExtra("userId" , con.getUserId());
							intent.putExtra("targetId" , con.getTargetId());
							intent.putExtra("targetName" , con.getTargetName());
							intent.putExtra("refChat", refChat);
							intent.putExtra("isNative", isNative);
							startActivity(intent);
						}
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		// Concatenation turns the id into a string, later prefixed with "u:" to match stored
		// userId values.
		userId = SeuMobileUtil.getLoginUserId(this)+"";
		
		// Loading is asynchronous, so the list stays empty until onPostExecute runs.
		initData();
		
		initActionBar();
		
		//我的好友
		friendsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts a friend refresh before opening the friend picker.
				FriendUtil.initFriendFomeNet(getApplicationContext());
				Intent intent = new Intent(DialogRefSelectConvActivity.this, SelectFriendFromGroupActivity.class);
				intent.putExtra("refChat", refChat);
				startActivity(intent);
			}
		});
		
		//我的群组
		clustersLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DialogRefSelectConvActivity.this, MsgClusterActivity.class);
				intent.putExtra("refChat", refChat);
				startActivity(intent);
			}
		});
	}
	
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(DialogRefSelectConvActivity.this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0,null);
		builder.centerTextViewOptions("发送到", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView,getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	private void initData(){
		// On API 16 and above the task runs on a newly created cached thread pool; below that it
		// uses the default executor.
		if (Build.VERSION.SDK_INT >= 16) {
	        new MyReadConversationTask().executeOnExecutor(Executors.newCachedThreadPool()); 
	    }else{
	    	new MyReadConversationTask().execute();
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops image loading while hidden; onResume resumes it.
		ImageLoader.getInstance().pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// Restores the search bar that the search click hides before opening the search screen.
		searchLayout.setVisibility(View.VISIBLE);
	}
	
	
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	@Override
	public void onBackPressed() {
		// exitActivity already calls finish, and super.onBackPressed then runs the default back
		// handling.
		exitActivity();
		super.onBackPressed();
	}

	private void exitActivity() {
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(this).getChatDao();
			// Removes the referenced chat row when the user backs out, so only the send paths keep
			// it.
			chatDao.delete(refChat);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		DialogRefSelectConvActivity.this.finish();
	}
	class MyReadConversationTask extends AsyncTask<Object, Integer, List<Conversation>>{

		@Override
		protected List<Conversation> doInBackground(Object... params) {
			List<Conversation> cons = new ArrayList<Conversation>();
			try {
				conDao = getHelper().getConversationDao();
				QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
				builder.orderBy("timeStamp", false);
				// The chain reads left to right as ((userId matches AND targetId starts with "u:")
				// OR isGroupBox is 1) AND userId matches, so only this user's person conversations
				// and group boxes come back, ordered newest timeStamp first.
				builder.where().eq("userId", "u:" + userId).and().like("targetId", "u:%").or().eq("isGroupBox", "1").and().eq("userId", "u:" + userId);
				cons = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return cons;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(List<Conversation> cons) {
			// Runs on the UI thread, so mutating the adapter's list here is allowed.
			fcons.clear();
			for (Conversation _con : cons) {
				fcons.add(_con);
			}
			String[] ids = new String[fcons.size()];
			for (int i = 0; i < fcons.size(); i++) {
				// ids stays aligned with fcons; each entry is the Address path of the
				// conversation's targetId and is used as the lookup key for head results.
				ids[i] = new Address(fcons.get(i).getTargetId()).getPath();
			}
			
			// The head results are merged into ConversationFragment's shared static map before the
			// list is redrawn.
			ConversationFragment.map.putAll(ShowHeadUtil.getInstance(DialogRefSelectConvActivity.this).queryShowHeadResult(ids));
			
			msgMainAdapter.notifyDataSetChanged();
			super.onPostExecute(cons);
		}
	}
	//搜索笔笔
	private View.OnClickListener seachFriendListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Hidden while the search screen is open and shown again by onResume when the user
			// returns.
			searchLayout.setVisibility(View.GONE);
			Intent intent = new Intent(DialogRefSelectConvActivity.this, DialogRefSearchActivity.class);
			intent.putExtra("refChat", refChat);
			startActivity(intent);
			// The new screen slides up from the bottom while this one holds still.
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};
}

/*
 * Shows the signed-in user's conversations as a list. A background task reads them from a local
 * ORMLite table, and events on the bus reorder them. onCreateView parses the user id from a stored
 * JSON string and asks the server for conversations. onResume starts the local read and registers
 * with the bus and a broadcast receiver, and onPause undoes both registrations, so the two
 * lifecycle methods must stay paired. The list fcons is shared with the adapter, so it is changed
 * in place and render() then notifies the adapter on the UI thread. A deletion goes to the server
 * first, and local rows are removed only when the server replies with result "1".
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "InflateParams" })
public class ConversationFragment extends SudyFragment{

	private com.actionbarsherlock.app.SherlockFragmentActivity mCtx;
	private ConversationAdapter convAdapter;
	// The same list instance is handed to the adapter, so later code clears and refills it instead
	// of assigning a new list; otherwise the adapter would keep showing stale rows.
	private List<Conversation> fcons = new ArrayList<Conversation>();
	private ListView listview;
	private static ConversationFragment msgFragment;
	private Dao<Conversation, Long> conDao;
	private DBHelper dbHelper;
	// Stays 0 when no login user is stored or the JSON cannot be parsed; queries then match the
	// address built from 0.
	private long userId = 0;
	// Replaced with a fresh lookup result after each local read and emptied in onPause.
	public static  Map<Long, ShowHeadResult> map = new HashMap<Long,ShowHeadResult>();
	private GifMovieView emptyView;
	private LinearLayout emptyLayout;
	private LinearLayout searchLayout;
	public static ConversationFragment newInstance() {
		msgFragment = new ConversationFragment();
		return msgFragment;
	}
	// Creates the helper lazily on first use, so mCtx must already be set by onAttach.
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must be a SherlockFragmentActivity, or this cast throws
		// ClassCastException.
		mCtx = (SherlockFragmentActivity) activity;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg, null);
		// The stored value is a JSON object whose userId field is read as a long; for example
		// {"userId":42} sets userId to 42.
		String loginUser = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
		if (loginUser != null && loginUser.length() > 0) {
			try {
				JSONObject user = new JSONObject(loginUser);
				userId = Long.parseLong(user.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		} else {
			// With no stored login the user is flagged as logged out and sent to the login screen,
			// but the view is still built and returned.
			toast("非正常登录，请先登录");
			MainActivity.isLogin = false;
			SeuMobileUtil.startLoginActivityForResult(mCtx);
		}
		
		listview = (ListView) view.findViewById(R.id.msgListView);
		convAdapter = new ConversationAdapter(mCtx, fcons,map);
		listview.setAdapter(convAdapter);
		listview.setOnItemClickListener(onItemClickListener);
		listview.setOnItemLongClickListener(onLongItemClickListener);
		emptyView = (GifMovieView) view.findViewById(R.id.msg_empty_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);
		emptyLayout = (LinearLayout) view.findViewById(R.id.msg_empty_layout);
		searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(seachFriendListener);
		// Only asks the server here; the local table is read separately each time onResume runs.
		getMsgFromNet();
		return view;
	}
	
	
	
	
	private void initData() {
		// 后台执行加载查询任务，并将List中对应编码的联系人姓名显示
		if (Build.VERSION.SDK_INT >= 16) {
			// On API 16 and above the read runs on a new cached thread pool, so it does not wait
			// behind other AsyncTasks on the serial executor that execute() uses.
			new MyReadConversationTask().executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			new MyReadConversationTask().execute();
		}
		
	
	}

	private View.OnClickListener seachFriendListener = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			Intent intent = new Intent(mCtx,MsgConversationSearchActivity.class);
			startActivity(intent);
			mCtx.overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		
		@Override
		public void onItemClick(AdapterView<?> paramAdapterView,
				View paramView, int position, long paramLong) {
			// Guards against a click position left over from before the list shrank.
			if(fcons.size() > position){
				Conversation con = fcons.get(position);
				// A conversation whose targetId is "b:1" opens the request screen; otherwise
				// isGroupBox 1 chooses the cluster dialog and any other value the person dialog,
				// and all three receive the same extras.
				if (con.getTargetId().equals("b:1")) {
					Intent intent = new Intent(mCtx,DialogRequestActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					startActivity(intent);
				} else {
					if (con.getIsGroupBox() == 1) {//群
						Intent intent = new Intent(mCtx,DialogClusterActivity.class);
						intent.putExtra("userId", con.getUserId());
						intent.putExtra("targetId", con.getTargetId());
						intent.putExtra("targetName", con.getTargetName());
						startActivity(intent);
					} else {//个人
						Intent intent = new Intent(mCtx,DialogPersonActivity.class);
						intent.putExtra("userId", con.getUserId());
						intent.putExtra("targetId", con.getTargetId());
						intent.putExtra("targetName", con.getTargetName());
						startActivity(intent);
					}
				}
			}
		}
		
	};
	AdapterView.OnItemLongClickListener onLongItemClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
            builder.setTitle("操作");
            String[] actions = { "删除聊天" };
            builder.setSingleChoiceItems(actions, 0, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					if (which == 0) {
						// The position was captured at long-press time and the list may have
						// changed while the dialog was open, so the bounds are checked again.
						if (fcons != null && fcons.size() > 0) {
							if (fcons.size() > position) {
								Conversation con = fcons.get(position);
								// Nothing is removed locally here; local removal waits for the
								// server's reply.
								deleteMsgFromNet(con.getUserId(),
										con.getTargetId());
							}
						}
					}
					dialog.dismiss();
				}
            	
            });
            
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
            	
            });
            builder.show();
			return true;
		}
		
	};
	class MyReadConversationTask extends
			AsyncTask<Object, Integer, List<Conversation>> {

		@Override
		protected List<Conversation> doInBackground(Object... params) {
			List<Conversation> cons = new ArrayList<Conversation>();
			try {
				// Rows come back newest first because the builder orders by timeStamp descending.
				conDao = getHelper().getConversationDao();
				QueryBuilder<Conversation, Long> builder = conDao
						.queryBuilder();

				// 按照时间降序排列的那部分数据
				builder.orderBy("timeStamp", false);
				// From_Type picks the filter. Mode 2 keeps targets starting with "b:" except
				// "b:0", mode 3 keeps targets starting with "u:", and mode 1 or any other value
				// filters by user only. Every mode also restricts userId to the address built from
				// ("u", userId).
				if(MainActivity.From_Type==2){
					builder.where()
					.like("targetId", "b:%").and()
					.ne("targetId", new Address("b", "0").toString()).and()
					.eq("userId", new Address(
							"u", userId + "").toString());
				}else if(MainActivity.From_Type==1){
					//按userId查询
					builder.where()
						.eq("userId", new Address(
								"u", userId + "").toString());
				}else if(MainActivity.From_Type==3){
					builder.where()
					.like("targetId", "u:%").and()
						.eq("userId", new Address(
								"u", userId + "").toString());
				}else{
					builder.where()
					.eq("userId", new Address(
							"u", userId + "").toString());
				}
				
				// If the query throws, the empty list created above is returned, so the screen
				// shows the empty state.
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
			// Refills the shared list that the adapter is bound to.
			fcons.clear();
			for(Conversation _con:cons){
				fcons.add(_con);
			}
			// 查询列表中各会话对象的头像信息
			String[] ids = new String[fcons.size()];
			// Each targetId is parsed back into an Address and its path is used as the key for the
			// head lookup.
			for(int i=0; i<fcons.size(); i++){
				ids[i] = new Address(fcons.get(i).getTargetId()).getPath(); 
			}
			ConversationFragment.map = ShowHeadUtil.getInstance(mCtx).queryShowHeadResult(ids);
			render();
			super.onPostExecute(cons);
		}
	}

	@Override
	public void onResume() {
		// The table is re-read on every resume, so rows changed while another screen was showing
		// appear on return.
		initData();
		MNotification.clearNotification(mCtx);
		//不在查看某个聊天窗口时，当前会话对象为空
		MessageSaveUtil.setCurrentConversation("","");
		// Bus and receiver registrations made here are undone in onPause; adding one without the
		// other breaks the pairing.
		BusProvider.getInstance().register(this);
		IntentFilter filter = new IntentFilter("com.minonix.iportal.service.xmpp.MessageReceiver_receive_new_msg");
		
		this.getActivity().registerReceiver(pushReceiver, filter);
		ImageLoader.getInstance().resume(); 
		super.onResume();
	}

	@Override
	public void onPause() {
		map.clear();
		this.getActivity().unregisterReceiver(pushReceiver);
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		SeuHttpClient.getClient().cancelByContext(mCtx);
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		// Resets the filter mode, so the next view shows every conversation unless From_Type is
		// set again first.
		MainActivity.From_Type = 1;
		super.onDestroyView();
	}

	@Subscribe public void onReciveChat(ReceiveChatMsgEvent event) {
		Conversation conv = event.conv;
		// Applies the same filter as the local query for modes 2 and 3. For example, in mode 3 a
		// conversation with targetId "b:5" is ignored.
		if(MainActivity.From_Type==2){
			if(conv.getTargetId().startsWith("u:")||conv.getTargetId().equals("b:0")||(!conv.getUserId().equals(new Address("u", userId + "").toString()))){
				return;
			}		
		}else if(MainActivity.From_Type==3){
			if(conv.getTargetId().startsWith("b:")||(!conv.getUserId().equals(new Address("u", userId + "").toString()))){
				return;
			}			
		}
		boolean isIn = false;
		// Counts the entries before the match. When nothing matches, the index is not used and the
		// conversation is simply inserted.
		int index = 0;
		for(Conversation con:fcons){
			if(con.getTargetId().equals(conv.getTargetId())&&con.getUserId().equals(conv.getUserId())){
				isIn = true;
				break;
			}
			index++;
		}
		//已经在列表中，则需要将它删除，然年再加到第一位
		if(isIn){
			fcons.remove(index);
		}
		// New or updated conversations always go to the top, which keeps the list newest first
		// without re-querying.
		fcons.add(0, conv);
		render();
	}
    
	@Subscribe public void onReciveChat(HttpQueryConvsEvent event) {
		// Re-reads the local table with plain execute(), so this read runs on the serial executor.
		new MyReadConversationTask().execute();
	}
	
	public void render() {
		// Bus handlers and HTTP callbacks call this from other threads, and the adapter must be
		// notified on the UI thread.
		mCtx.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if(fcons == null || fcons.size() == 0){
					emptyLayout.setVisibility(View.VISIBLE);
					// Swaps the loading animation set in onCreateView for the empty-list
					// animation.
					emptyView.setMovieResource(R.drawable.no_conv);
				}else{
					emptyLayout.setVisibility(View.GONE);
				}
				
				convAdapter.notifyDataSetChanged();
			}
		});
		
	}
	
	private void deleteMsgFromNet(final String _userId, final String _targetId) {
		RequestParams param = new RequestParams();
		param.put("ownerId", _userId);
		param.put("targetId", _targetId);
		SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, param,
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
						if (response != null) {
							try {
								// Only a result string of "1" triggers local deletion; any other
								// result logs the reason, and a null response does nothing.
								if (response.getString("result").equals("1")) {
									deleteConFromLocal(_userId, _targetId);
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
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
	
	private void deleteConFromLocal(String _userId, String _targetId) {
		try {
			conDao = getHelper().getConversationDao();
			// Removes the conversation row first, then its chat rows, and finally the entry in
			// memory.
			conDao.executeRaw("delete from t_m_conversation where userId=? and targetId=? ", _userId, _targetId);
			deleteMsgFromLocal(_userId, _targetId);
			int index = 0;
			// The index is stored as i+1 so that 0 means not found. For example, a match at i = 2
			// stores 3, and element 2 is removed.
			for (int i=0;i<fcons.size();i++) {
				Conversation conv = fcons.get(i);
				if (conv.getUserId().equals(_userId) && conv.getTargetId().equals(_targetId)) {
					index = i+1;
					break;
				}
			}
			if(fcons.size()>0 && index>0){
				fcons.remove(index-1);
			}
			render();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	private void deleteMsgFromLocal(String _userId, String _targetId) {
		try {
			Dao<Chat, String> chatDao = getHelper().getChatDao();
			conDao = getHelper().getConversationDao();
			// The target goes in chatterId and the owner in myId, the reverse of the column order
			// used for the conversation table.
			chatDao.executeRaw("delete from t_m_chat where chatterId=? and myId=?",_targetId,_userId);
			// Tells the main activity to refresh once the chats are gone.
			BusProvider.getInstance().post(new RefreshMainActivityEvent());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private void getMsgFromNet() {
		ChatOperationUtil.httpQueryCons(mCtx, userId + "");
	}
	
	// Drops push broadcasts that arrive while a refresh is already queued on the UI thread; the
	// flag is cleared after getMsgFromNet returns.
	private boolean isRequesting = false;
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ReceivePushMsgEvent", intent.toString());
			if (!isRequesting) {
				isRequesting = true;
				mCtx.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						getMsgFromNet();
						isRequesting = false;
					}
				});
			}
		}
	};
}

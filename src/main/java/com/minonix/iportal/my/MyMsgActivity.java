/*
 * Shows the logged-in user's conversation list. Each resume reads it from the local ORMLite
 * conversation table in a background task and loads it into the shared list fcons, which the inner
 * adapter draws. While the activity is resumed, chat events from the bus update or prepend
 * entries, with the same MainActivity.From_Type filters as the query for types 2 and 3. A long
 * press asks the server to delete a conversation, and only on success are its local conversation
 * and chat rows removed and the entry dropped from fcons. render() posts to the UI thread to
 * switch the empty view and refresh the adapter.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMsgActivity extends SudyActivity {
	
	/**
	 * The adapter holds this same list object, so every load, delete and received event must
	 * change it in place and then call render() for the ListView to see it.
	 */
	private List<Conversation> fcons = new ArrayList<Conversation>();
	private Dao<Conversation,Long> conDao;
	private GifMovieView emptyView;
	private LinearLayout emptyLayout;
	private DBHelper dbHelper;
	private ListView msgListView;
	/**
	 * Set in onCreate and turned into the "u" Address that both the query and the event filter
	 * compare with each conversation's userId.
	 */
	private long userId = 0;
	/**
	 * Blocks a second delete while one request is pending; set when the dialog choice is made and
	 * cleared in both the success and failure callbacks.
	 */
	private boolean deleteTag = false;
	MyMsgAdapter adapter;

	/**
	 * Fetched lazily on first use; every DAO in this class comes through here.
	 */
	private DBHelper getHelper(){
		
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		
		return dbHelper;
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Events arrive only between this call and the unregister in onPause, so initData reloads
        // from the database on each resume to pick up messages stored while paused.
        BusProvider.getInstance().register(this);
        initData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        BusProvider.getInstance().unregister(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_msg);
		initActionBar();
		
		userId = SeuMobileUtil.getLoginUserId(this);
		
		msgListView = (ListView)this.findViewById(R.id.my_msg_listView);
		
		// Starts as a loading animation; render() swaps it for the no-conversation image or hides
		// the whole empty layout.
		emptyView = (GifMovieView)findViewById(R.id.msg_empty_view);
    	emptyView.setMovieResource(R.drawable.iportal_loading);
    	emptyLayout = (LinearLayout)this.findViewById(R.id.msg_empty_layout);
		
		adapter = new MyMsgAdapter(this, fcons);
		msgListView.setAdapter(adapter);
		
		msgListView.setOnItemClickListener(onItemClickListener);
		msgListView.setOnItemLongClickListener(onLongItemClickListener);		
	}
	
	AdapterView.OnItemLongClickListener onLongItemClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MyMsgActivity.this);
			builder.setTitle("操作");
	        String[] mItems = {"删除会话"};
	        // There is a single item, so choosing it gives which == 0.
	        builder.setSingleChoiceItems(mItems, 0,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	if(!deleteTag){
	                    		deleteTag = true;
	                    		if(which == 0){
	                    			// The list may have shrunk or grown through events or deletes
	                    			// since the long press, so the position is checked again
	                    			// before use.
	                    			if( fcons != null && fcons.size() > 0 && fcons.size() > position){
	                    				Conversation con = fcons.get(position);
	                    				//修改本地和后台记录
	                    				deleteMsgFromNet(con.getUserId(), con.getTargetId());
	                    			}
	                    		}
	                    		dialog.dismiss();
	                    	}
	                    }
	            });
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        builder.show();
			return true;
		} 
};
	
	private void deleteMsgFromNet(final String _userId, final String _targetId){
		RequestParams params = new RequestParams();
		params.put("ownerId", _userId);
		params.put("targetId", _targetId);
		
		// Local rows are removed only after the server answers with result "1"; any other result
		// logs the "reason" field, and a JSON error is only logged.
		SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				deleteTag = false;
				if(response != null){
					try {
						if(response.getString("result").equals("1")){
							deleteConFromLocal(_userId, _targetId);
						}else{
							SeuLogUtil.error(MyMsgActivity.this.TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				deleteTag = false;
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	/**
	 * Deletes the conversation row, then its chat rows, then the first matching entry in fcons.
	 * index holds i+1 so that 0 means not found: a match at position 2 gives index 3 and removes
	 * element 2.
	 */
	private void deleteConFromLocal(String _userId, String _targetId){
		try {
			conDao = getHelper().getConversationDao();
			conDao.executeRaw("delete from t_m_conversation where userId=? and targetId=? ", _userId, _targetId);
			deleteMsgFromLocal(_userId, _targetId);
			//更新控件
    		int index=0;
    		for(int i=0;i<fcons.size();i++){
    			Conversation conv = fcons.get(i);
    			if(conv.getUserId().equals(_userId) && conv.getTargetId().equals(_targetId)){
    				index = i+1;
    				break;
    			}
    		}
    		if(fcons.size()>0 && index>0)
    			fcons.remove(index-1);
    		render();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	private void deleteMsgFromLocal(String _userId,String _targetId){
		try {
			Dao<Chat, String> chatDao = getHelper().getChatDao();
			conDao = getHelper().getConversationDao();
			// Chat rows store the pair the other way round: chatterId is the target and myId is
			// the owner.
			chatDao.executeRaw("delete from t_m_chat where chatterId=? and myId=?", _targetId, _userId);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long arg3) {
			// Guards against a click on a position that no longer exists in fcons.
			if(fcons.size() > position){
				Conversation con = fcons.get(position);
				Intent intent = new Intent(MyMsgActivity.this, DialogPersonActivity.class);
				intent.putExtra("userId", con.getUserId());
				intent.putExtra("targetId", con.getTargetId());
				intent.putExtra("targetName", con.getTargetName());
				startActivity(intent);
			}
		}
	};
	
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("我的消息", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my)); 
	}
	
	private View.OnClickListener backListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			MyMsgActivity.this.finish();
		}
		
	};
	
	/**
	 * From API 16 the task runs on a new cached thread pool instead of the default serial
	 * executor, so it does not queue behind other tasks; each resume creates a new pool.
	 */
	private void initData(){
		if (Build.VERSION.SDK_INT >= 16)
	    { 
	    	new MyReadConversationTask().executeOnExecutor(Executors.newCachedThreadPool());
	    }
	    else
	    { 
	    	new MyReadConversationTask().execute();
	    } 
	}
	
	/**
	 * Wrapped in runOnUiThread so callers such as the delete callback can invoke it without being
	 * on the main thread.
	 */
	public void render(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Empty list switches the animation to the no-conversation image; otherwise the
				// empty layout is hidden.
				if (fcons == null || fcons.size() == 0) {
					emptyView.setMovieResource(R.drawable.no_conv);
				}else{
					emptyLayout.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	class MyReadConversationTask extends AsyncTask<Object, Integer, List<Conversation>>{
		
		@Override
		protected List<Conversation> doInBackground(Object... params) {
			List<Conversation> cons = new ArrayList<Conversation>();
			try{
				conDao = getHelper().getConversationDao();
				QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
				// Newest conversations first, by timeStamp descending.
				builder.orderBy("timeStamp", false);

				// Type 2 keeps "b:" targets except the Address ("b","0") target, type 3 keeps "u:"
				// targets, and type 1 or any other value keeps all of the user's conversations.
				if(MainActivity.From_Type == 2){
					builder.where().like("targetId", "b:%").and()
					.ne("targetId", new Address("b","0").toString()).and()
					.eq("userId", new Address("u", String.valueOf(userId)).toString());
				}else if(MainActivity.From_Type == 1){
					builder.where().eq("userId", new Address("u", String.valueOf(userId)).toString());
				}else if(MainActivity.From_Type == 3){
					builder.where().like("targetId", "u:%").and()
					.eq("userId", new Address("u", String.valueOf(userId)).toString());
				}else{
					builder.where().eq("userId", new Address("u", String.valueOf(userId)).toString());
				}
				
				// On any exception the empty list is returned, so onPostExecute clears fcons.
				cons = builder.query();
			}catch(Exception e){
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
			// Refilled in place rather than replaced, because the adapter keeps a reference to
			// this list.
			fcons.clear();
			for (Conversation _con : cons) {
				fcons.add(_con);
			}
			String[] ids = new String[fcons.size()];
			for (int i = 0; i < fcons.size(); i++)
				ids[i] = new Address(fcons.get(i).getTargetId()).getPath();

			render();
			super.onPostExecute(cons);
		}
	}
	
	
	/**
	 * Mirrors the query filters for types 2 and 3, rejecting events for other owners; for type 1
	 * or any other value every event is accepted, whatever its userId.
	 */
	@Subscribe public void onReciveChat(ReceiveChatMsgEvent event){
		Conversation conv = event.conv;
		
		if(MainActivity.From_Type == 2){
			if(conv.getTargetId().startsWith("u:") || conv.getTargetId().equals("b:0")){
				return;
			}
			if(!conv.getUserId().equals(new Address("u", String.valueOf(userId)).toString())){
				return;
			}
		}else if(MainActivity.From_Type == 3){
			if(conv.getTargetId().startsWith("b:") || 
				!conv.getUserId().equals(new Address("u", String.valueOf(userId)).toString())){
				return;
			}
		}
		
		// An entry matching both targetId and userId is updated in place and keeps its position;
		// the loop does not break, so every duplicate is updated. An unmatched conversation is
		// inserted at the top.
		boolean isIn = false;
    	for(Conversation con: fcons){
            //判断该会话是否已经存在
    		if (con.getTargetId().equals(conv.getTargetId()) && con.getUserId().equals(conv.getUserId())) {
                //存在则更新会话信息
    			con.setMsgContent(conv.getMsgContent());
    			con.setMsgTimeStamp(conv.getMsgTimeStamp());
    			con.setTimeStamp(conv.getTimeStamp());
    			con.setUnReadCount(conv.getUnReadCount());
    			con.setAtMessageId(conv.getAtMessageId());
                isIn = true;
    		}
    	}
    	
    	if(!isIn)
    		fcons.add(0,conv);
    	
    	render();
	}
	
	public class MyMsgAdapter extends BaseAdapter{

		private Context mCtx;
	    private LayoutInflater inflater;
	    private List<Conversation> cons = new ArrayList<Conversation>();
		
		/**
		 * Stores the caller's list itself, not a copy, which is how it sees changes made to fcons.
		 */
		public MyMsgAdapter(Context _mCtx, List<Conversation> _cons){
			mCtx = _mCtx;
			inflater = LayoutInflater.from(mCtx);
			cons =  _cons;
		}
		
		@Override
		public int getCount() {
			return cons.size();
		}

		@Override
		public Object getItem(int position) {
			return cons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the conversation's database id as the row id.
			return cons.get(position).getId();
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Conversation con =  cons.get(position);
			View view;
			ConversationHolder holder;
			
			// View-holder reuse: a new row is inflated only when none is recycled; the holder is
			// attached with setTag below in both branches.
			if(convertView == null){
				holder = new ConversationHolder();
				view = inflater.inflate(R.layout.item_my_msg, null);  
				holder.msgContent = (TextView) view.findViewById(R.id.my_msg_content);
				holder.time = (TextView)view.findViewById(R.id.my_msg_time);
			}else{
				view = convertView;
				holder = (ConversationHolder) view.getTag();
			}
			
			holder.msgContent.setText(con.getMsgContent());
			holder.time.setText(DateUtil.convertLongToDateString(con.getMsgTimeStamp()));
			// Rows with unread messages show black text, others the comment-count colour.
			if(con.getUnReadCount() > 0)
				holder.msgContent.setTextColor(getResources().getColor(R.color.black_bg));
			else
				holder.msgContent.setTextColor(getResources().getColor(R.color.textColor_commentcount));
			
			view.setTag(holder);
			return view;
		}
		
		class ConversationHolder{
			TextView msgContent;
			TextView time;
		}
	}
}

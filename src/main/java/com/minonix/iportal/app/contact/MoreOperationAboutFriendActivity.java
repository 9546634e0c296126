/*
 * Shows the extra actions for one friend: editing their remark, moving them to another group
 * (including out of the blacklist) and deleting them. The friend's user id and the name of the
 * calling screen come in as intent extras. The friend row is read from the local database only
 * after FriendUtil.initDone is set, either by 500 ms polling from onResume or by a
 * FriendInitCompleteEvent on the bus. Remark and group edits happen in child activities; their
 * results come back through onActivityResult. Group moves and deletion are posted to the server,
 * and the local friend table and the labels are updated only when the reply has result "1".
 */
package com.minonix.iportal.app.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.friend.DealFriendRequestActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreOperationAboutFriendActivity extends SudyActivity{

	/**
	 * User id of the friend shown, parsed from the "userId" extra; it stays 0 when the extra is
	 * missing.
	 */
	private long contaterId;
	private TextView remarkTextview,groupTextView,deleteFriendTextView;
	private ImageView markArrow;
	private long myId;
	private LinearLayout remarkLayout,groupLayout;
	Friend friend;
	Group group;
	String groupName;
	private long groupId;
	private DBHelper dbHelper = null;
	/**
	 * Set once a remark edit returns, so exitActivity reports RESULT_OK to the caller.
	 */
	private boolean isChangeRemark=false;
	private GifMovieView centerImageView;
	/**
	 * Name of the screen that opened this one, taken from the "fromActivity" extra; after a delete
	 * it picks which screen to return to.
	 */
	private String fromActivity;
	private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_more_function_friendmange);
    	initActionBar();
    	centerImageView=(GifMovieView)findViewById(R.id.title_actionbar_icon_base);
    	if(FriendUtil.initDone){
    		centerImageView.setVisibility(View.GONE);
    	}
    	myId= SeuMobileUtil.getLoginUserId(getApplicationContext());
    	markArrow=(ImageView)findViewById(R.id.mark_arrow_imageview);
    	remarkTextview=(TextView)findViewById(R.id.remark_textview);
    	remarkLayout=(LinearLayout)findViewById(R.id.remark_layout);
    	remarkLayout.setOnClickListener(changeRemarkLisener);
    	
    	groupTextView=(TextView)findViewById(R.id.group_textview);
    	groupLayout=(LinearLayout)findViewById(R.id.group_layout);
    	groupLayout.setOnClickListener(changeGroupLisener);
    	
    	deleteFriendTextView=(TextView)findViewById(R.id.delete_friend);
    	centerImageView.setVisibility(View.GONE);
    	Intent intent=getIntent();
    	if(intent!=null){
    		Bundle bundle=intent.getExtras();
    		if(bundle!=null){
    			if(bundle.get("userId")!=null){
    				// Long.parseLong throws NumberFormatException if the extra is not a plain
    				// number after trimming.
    				contaterId=Long.parseLong(bundle.get("userId").toString().trim()); 
    			}
    			if(bundle.get("fromActivity")!=null){
    				fromActivity=bundle.get("fromActivity").toString();
    			}
    		}
    	}
    	
    }
    private void initData(){
    	try {
			// Finds the row whose userId is the contact and whose ownerId is the logged-in user,
			// so only the current user's own friendship matches.
			friend = getHelper().getFriendDao().queryBuilder().where().eq("userId", contaterId).and().eq("ownerId", myId).queryForFirst();
			// The caller gets "notFriend"=true with RESULT_OK so it can react to the lost
			// friendship.
			if(friend==null){//已经不是好友了
	    		Intent intents = new Intent();
	    		intents.putExtra("notFriend", true);
	    		toast("你们已经不是好友了");
				setResult(Activity.RESULT_OK, intents);
				finish();
	    	}else{
	    		groupId=friend.getGroupId();
	    		if(groupId== -10L){//分组为黑名单
	    			markArrow.setVisibility(View.INVISIBLE);
	    		}else{
	    			markArrow.setVisibility(View.VISIBLE);
	    		}
	    		remarkTextview.setText(friend.getRemark().trim());
	    		// The delete button gets its listener only after the friend row is found, so it
	    		// does nothing before data is loaded.
	    		deleteFriendTextView.setOnClickListener(deleteListener);
	    		try {
					group=getHelper().getGroupDao().queryForId(friend.getGroupId());
					if(group!=null){
						groupTextView.setText(group.getName());
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
	    	}
		} catch (SQLException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
    }
	/**
	 * Creates the DBHelper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,	backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("更多",0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView,	getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent datas) {
    	if(resultCode==Activity.RESULT_OK){
    		// 3003 is the request code used when the remark editor was started, so this branch
    		// takes its result.
    		if(requestCode==3003 && datas!=null){//获取备注结果
    			String remark=datas.getStringExtra("remark");
    			remarkTextview.setText(remark);
    			isChangeRemark=true;
    		}
    		// 3007 matches the group picker started by changeGroupLisener; a friend with user id 0
    		// has nothing to move.
    		if(requestCode==3007 && friend!=null && friend.getUserId()!=0){//移动分组
    			// Stays 0 when the picker returns no "groupId" extra.
    			long groupIdNew=0;
    			if(datas!=null && datas.getExtras()!=null)
    			{
    				if(datas.getExtras().get("groupId")!=null){
    					groupIdNew=Long.parseLong(datas.getExtras().get("groupId").toString());
    				}
    				if(datas.getExtras().get("groupName")!=null){
    					this.groupName=datas.getExtras().get("groupName").toString();
    					// Reads "groupId" again, so if "groupName" is present without "groupId",
    					// toString on null throws.
    					groupIdNew=Long.parseLong(datas.getExtras().get("groupId").toString());
    				}
    			}
    			
    			if(!this.isFinishing()){
					progressDialog=CommonProgressDialog.createCommonProgressDialog(this, progressDialog,getResources().getString(R.string.tip_move_group_ing));
					
				}
				// Uses groupId from before the move. Example: a friend in -10 moved to group 5
				// goes to the blacklist endpoint, and one in group 2 moved to 5 goes to
				// moveGroupFromNet.
				if(groupId== -10L){//从黑名单移到其他分组
					moveGroupFromBlackListNet(friend.getUserId()+"",groupIdNew);
				}else{//从好友分组移动其他分组
					moveGroupFromNet(friend.getUserId()+"",groupIdNew);
				}
    		}
    	}
    }
    /**
     * Moves one friend out of the blacklist with plain "groupId" and "userId" form fields, unlike
     * the JSON body moveGroupFromNet sends.
     */
    private void moveGroupFromBlackListNet(String selectedIds,long gId)
	{
		RequestParams params = new RequestParams();		
		String url= Urls.Move_Friend_From_Blacklist; 
		params.put("groupId",gId);
		params.put("userId",selectedIds);
		
		params.setNeedLogin(true);
		
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							toast(getResources().getString(R.string.tip_move_group_ed));//移动分组成功
							String friendId= response.getJSONObject("data").getString("friendId");
							try {
								// The server gives the friendship a new id, so the row is
								// rewritten in place by its old id, then re-read by the new one at
								// 212. Reversing these steps would miss the row.
								getHelper().getFriendDao().executeRaw("update t_m_friend set id=?, groupId=? where id=?",friendId,gId+"",friend.getId()+"");
								groupTextView.setText(groupName);
								groupId=gId;
								if(groupId== -10L){//新分组为黑名单
						    		markArrow.setVisibility(View.INVISIBLE);
						    	}else{
						    		markArrow.setVisibility(View.VISIBLE);
						    	}
								friend=getHelper().getFriendDao().queryForId(Long.parseLong(friendId));
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							
						}else{
							// A reason starting with "1" opens the add-friend screen; any other
							// reason is only logged.
							if(response.getString("reason").startsWith("1")){
								Intent intent=new Intent(getApplicationContext(),MsgFriendsAddActivity.class);
								startActivity(intent);
							}else{
								SeuLogUtil.error(TAG,response.getString("reason"));
							}
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
					
				}
				super.onSuccess(statusCode, headers, response);
			};

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
			}
		});
	}
    private View.OnClickListener changeRemarkLisener=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Blacklisted friends cannot have a remark, so the editor is not opened.
			if(groupId== -10L){//分组为黑名单
				toast("黑名单人员无法修改别名！");
			}else{
				if(friend!=null){
					Intent intent=new Intent(getApplicationContext(),ContactMarkEditActivity.class);
					//把备注传入；
					intent.putExtra("remark",remarkTextview.getText().toString().trim());
					// Sends the friend row's local id, not the contact's user id, under the
					// "userId" key.
					intent.putExtra("userId",friend.getId());
					startActivityForResult(intent, 3003);
				}
			}
		}
	}; 
	private View.OnClickListener changeGroupLisener=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
				Intent intent=new Intent(getApplicationContext(),MsgGroupManageActivity.class);
				// Passes the current group so the picker starts from it; the result returns with
				// request code 3007.
				intent.putExtra("groupId",groupId);
				startActivityForResult(intent, 3007);
			
		}
	}; 
	private View.OnClickListener deleteListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// 提示是否删除
			AlertDialog dialog = new AlertDialog.Builder(MoreOperationAboutFriendActivity.this).create();
			dialog.setTitle("提示");
			dialog.setMessage(getResources().getString(R.string.tip_delete_friend_before));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确认", deleteFriendListener);
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", deleteFriendListener);
			dialog.show();
		}
	}; 
	
	private DialogInterface.OnClickListener deleteFriendListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button deletes; the negative button just closes the dialog.
			if (which == AlertDialog.BUTTON_POSITIVE) {//确认
				if(friend!=null){
					// Sends the group currently stored on the friend row along with the user id.
					deleteDataFromNet(friend.getUserId()+"",friend.getGroupId());
				}
			} else {
				dialog.dismiss();
			}
		}
	};
	
	private View.OnClickListener backListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			exitActivity();						
		}
	}; 
	/**
	 * selectedIds is a comma-separated list. For "42" the body is {"groupId":g,"userId":["42"]}
	 * under the "friendDelete" field; "42,43" gives two array entries.
	 */
	private void deleteDataFromNet(String selectedIds,long groupId)
	{
		RequestParams params = new RequestParams();		
		JSONObject groupidObj = new JSONObject();
		JSONArray userIdsAry = new JSONArray();
		try 
		{
			groupidObj.put("groupId", groupId);
			String[] ids=selectedIds.split(",");
			for(String id :ids){
				userIdsAry.put(id);
			}
			groupidObj.put("userId", userIdsAry);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
		params.put("friendDelete", groupidObj);
		
		
		params.setNeedLogin(true);
		
		SeuHttpClient.getClient().post(Urls.DeleteFriend_URL, params, new SudyJsonHttpResponseHandler()
		{

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							toast(getResources().getString(R.string.tip_delete_friend_ed));//删除好友
							
							// 删除本地数据库中的好友记录
							try {
								// Removes the local row only after the server confirms, so a
								// failed request leaves the friend stored locally.
								getHelper().getFriendDao().executeRaw("delete from t_m_friend where id=?",friend.getId()+"");
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							Intent newIntent=null; 
							// Picks the screen to return to from fromActivity; null or any
							// unlisted name returns to MainActivity.
							if(fromActivity!=null && fromActivity.equals("friendManage")){
								newIntent=new Intent(MoreOperationAboutFriendActivity.this,MainActivity.class);
							}else if(fromActivity!=null && fromActivity.equals("DialogNewActivity")){
								newIntent=new Intent(MoreOperationAboutFriendActivity.this,DialogPersonActivity.class);
							}else if(fromActivity!=null && fromActivity.equals("MainActivity")){
								newIntent=new Intent(MoreOperationAboutFriendActivity.this,MainActivity.class);
							}else if(fromActivity!=null && fromActivity.equals("DealFriendRequestActivity")){
								newIntent=new Intent(MoreOperationAboutFriendActivity.this,DealFriendRequestActivity.class);
							}else if(fromActivity!=null && fromActivity.equals("GeneralContactActivity")){
								newIntent=new Intent(MoreOperationAboutFriendActivity.this,GeneralContactActivity.class);
							}else if(fromActivity!=null && fromActivity.equals("ContactActivity")){
								newIntent=new Intent(MoreOperationAboutFriendActivity.this,ContactActivity.class);
							}else if(fromActivity!=null && fromActivity.equals("SearchContactActivity")){
								newIntent=new Intent(MoreOperationAboutFriendActivity.this,SearchContactActivity.class);
							}else if(fromActivity!=null && fromActivity.equals("MsgFriendsAddActivity")){
								newIntent=new Intent(MoreOperationAboutFriendActivity.this,MsgFriendsAddActivity.class);
							}else{
								newIntent=new Intent(MoreOperationAboutFriendActivity.this,MainActivity.class);
							}
							if(newIntent!=null){
								 // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
								 // target screen and drops everything above it, including this
								 // screen.
								 newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								 newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								 startActivity(newIntent);
								 setResult(Activity.RESULT_OK);
								 finish();
							}
						}else{
							SeuLogUtil.error(TAG,response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
					
				}
				super.onSuccess(statusCode, headers, response);
			};

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				
			}
		});
	}
	/**
	 * Builds the same JSON shape as deleteDataFromNet, sent under "friendMove". Moving user "42"
	 * to group 5 sends {"groupId":5,"userId":["42"]}.
	 */
	private void moveGroupFromNet(String selectedIds,long gId)
	{
		RequestParams params = new RequestParams();		
		JSONObject groupidObj = new JSONObject();
		JSONArray userIdsAry = new JSONArray();
		try 
		{
			groupidObj.put("groupId", gId);
			String[] ids=selectedIds.split(",");
			for(String id :ids){
				userIdsAry.put(id);
			}
			groupidObj.put("userId", userIdsAry);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
		params.put("friendMove", groupidObj);
		
		
		params.setNeedLogin(true);
		
		SeuHttpClient.getClient().post(Urls.MoveFriend_URL, params, new SudyJsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							toast(getResources().getString(R.string.tip_move_group_ed));//移动分组成功
							// 同步更新本地数据库
							friend.setGroupId(gId);
							try {
								getHelper().getFriendDao().createOrUpdate(friend);
								// Shows the name from the last group-picker result; the name is
								// not read from the database.
								groupTextView.setText(groupName);
								groupId=gId;
								if(groupId== -10L){//新分组为黑名单
						    		markArrow.setVisibility(View.INVISIBLE);
						    	}else{
						    		markArrow.setVisibility(View.VISIBLE);
						    	}
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							
						}else{
							SeuLogUtil.error(TAG,response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
					
				}
				super.onSuccess(statusCode, headers, response);
			};

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
			}
		});
	}
	/**
	 * RESULT_OK is sent only when the remark changed; otherwise the result stays at its default.
	 */
	public void exitActivity() {
		if(isChangeRemark){
			setResult(Activity.RESULT_OK);
		}
		finish();
	}
	@Override
	public void onBackPressed() {
		exitActivity();
		super.onBackPressed();

	}
	@Override
	protected void onResume() {
		// 等待好友数据初始化完成后再加载
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(FriendUtil.initDone){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initData();
						}
					});
				}else{
					handler.postDelayed(this, 500);
				}
			}
		}, 500);
		super.onResume();
		// Registered only while resumed, so FriendInitCompleteEvent is not delivered while paused.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}
	/**
	 * Created on the main thread with the activity, so its posted runnables run on the UI thread.
	 */
	Handler handler=new Handler();
	@Subscribe
	public void onReciveChat(FriendInitCompleteEvent event) {
		//1代表初始化好友完成
		if(event.msg.equals("1")){
			try {
				// Keeps a friend already loaded by initData and queries only when none is loaded
				// yet.
				if(friend==null){
					friend = getHelper().getFriendDao().queryBuilder().where().eq("userId", contaterId).and().eq("ownerId", myId).queryForFirst();
				}
				if(friend==null){
		    		Intent intents = new Intent();
		    		intents.putExtra("notFriend", true);
		    		toast("你们已经不是好友了");
					setResult(Activity.RESULT_OK, intents);
					finish();
					return;
		    	}else{
		    		group=getHelper().getGroupDao().queryForId(friend.getGroupId());
		    	}
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// A missing group also counts as a lost friendship. A SQLException leaves group
			// unchanged, so a group loaded earlier prevents finishing.
			if(group==null){
	    		Intent intents = new Intent();
	    		intents.putExtra("notFriend", true);
	    		toast("你们已经不是好友了");
				setResult(Activity.RESULT_OK, intents);
				finish();
			}else{
				groupTextView.setText(group.getName());
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// FriendUtil.initDone is static, so it is saved with the state and put back at 540 in case
		// the process was recreated.
		outState.putBoolean("initDone", FriendUtil.initDone);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		FriendUtil.initDone=savedInstanceState.getBoolean("initDone");
		if(FriendUtil.initDone){
			centerImageView.setVisibility(View.GONE);
    	}
	}
	
}

/*
 * Lets the logged-in user search other users by account or name and open a chosen user's detail
 * screen. Tapping the search label sends the trimmed text to the remote search endpoint. The JSON
 * reply becomes User objects, the user's own id is dropped, and the shared users list behind the
 * adapter is refilled in place. checkFriendById asks the server about one user and, when a friend
 * record comes back, stores it in the local Friend table on an AsyncTask. It then either warns
 * that the user is in the blacklist group or says they are already friends; for any other reply it
 * opens the detail screen.
 */
package com.minonix.iportal.msg.friend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgFriendsAddActivity extends SudyActivity{

	private EditText edit;  // 输入框
	private TextView text;  // 搜索按钮
	private LinearLayout addFromContactLayout;  // 从通讯录添加
	private ListView listView;  // 搜索结果列表显示
	private MsgFriendsAddAdapter msgFriendsAddAdapter;  // 列表适配器
	/**
	 * Handle of the latest search request; it is passed to the progress dialog together with that
	 * dialog when the dialog is built.
	 */
	private RequestHandle reqHanlder;
	/**
	 * Reused for every search; each search callback dismisses it only when it has already been
	 * created.
	 */
	private ProgressDialog progress;
	private DBHelper dbHelper;
	/**
	 * Only assigned inside MyInsertArticleDBTask, just before insertFriendDB runs, so
	 * insertFriendDB must not be called before that assignment.
	 */
	private Dao<Friend, Long> friendDao;
	/**
	 * Read from the launching intent and forwarded to the detail screen by checkFriendById; stays
	 * null when the intent carries no extras at all.
	 */
	private String groupId;
	private ImageView resetView;
	/**
	 * The adapter is built on this same instance, so results must be changed in place with clear
	 * and addAll and followed by notifyDataSetChanged; replacing the reference would leave the
	 * list view showing the old data.
	 */
	private List<User> users = new ArrayList<User>();
	/**
	 * Stays 0 until onCreate reads the login id; it filters the user out of search results and
	 * becomes the owner id of stored friends.
	 */
	private long myId = 0;
	private String TAG = "MsgFriendsAddActivity";
	
	/**
	 * Lazily fetches the shared helper on first use, so later calls reuse the same instance.
	 */
	private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(MsgFriendsAddActivity.this);
        }
        return dbHelper;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, otherwise they return null.
		setContentView(R.layout.activity_msg_friends_add);
		// 初始化ActionBar
		initActionBar();
		// 获取我的ID，方便判断不能加自己
		myId = SeuMobileUtil.getLoginUserId(this.getApplicationContext());
		edit = (EditText)findViewById(R.id.activity_msg_friends_add_edit);
		text = (TextView)findViewById(R.id.activity_msg_friends_add_text);
		addFromContactLayout = (LinearLayout)findViewById(R.id.add_from_contact_layout);
		addFromContactLayout.setOnClickListener(addFromContactListener);
		// 获取groupId
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Any stored value is turned into text, so an integer 5 becomes "5"; when extras
				// exist but hold no groupId the value falls back to "-1".
				groupId = (bundle.get("groupId") != null) ? bundle.get("groupId").toString() : "-1";
			}
		}
		// 设置监听
		text.setOnClickListener(queryFriendsListener);
		listView = (ListView)findViewById(R.id.friends_add_listview);
		// The adapter receives the users field itself, which is what lets the search callback
		// refresh the rows by mutating that list.
		msgFriendsAddAdapter = new MsgFriendsAddAdapter(this, users);
		listView.setAdapter(msgFriendsAddAdapter);
		listView.setOnItemClickListener(toUserDetailListener);
		
		resetView = (ImageView) findViewById(R.id.search_reset);
		// Starts hidden because the box is empty; textWatcher shows it once text is typed.
		resetView.setVisibility(View.GONE);
		resetView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptying the box also triggers afterTextChanged, which hides this icon again;
				// the results are cleared in the same tap.
				edit.setText("");
				users.clear();
				msgFriendsAddAdapter.notifyDataSetChanged();
			}
		});
		
		edit.addTextChangedListener(textWatcher);
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the watcher registered in onCreate before the activity goes away.
		edit.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Toggles the clear icon on every edit: "a" shows it, deleting back to "" hides it.
			if(s.toString().length() > 0){
				resetView.setVisibility(View.VISIBLE);
			}else{
				resetView.setVisibility(View.GONE);
			}
		}
	};
	
	
	private void initActionBar() {
        CommonActionBar commonActionBar = CommonActionBar.getInstance();

        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("添加好友", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
        SeuActionBarView seuActionBarView = new SeuActionBarView(MsgFriendsAddActivity.this, null);
        seuActionBarView.init(builder);
        // Installs the built bar view with the same message-style background drawable used by the
        // builder.
        commonActionBar.setActionBar(this, seuActionBarView,
                getResources().getDrawable(R.drawable.actionbar_bg_msg));

    }

    /*------------------------------Action Bar 设置-------------------------------*/
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MsgFriendsAddActivity.this.finish();
        }
    };
	
	private View.OnClickListener addFromContactListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Starts a contact refresh from the network, passing false, before opening the contact
			// list screen.
			ContactUtilNew.initContactFomeNet(MsgFriendsAddActivity.this, false);
			Intent intent = new Intent(MsgFriendsAddActivity.this, ContactActivity.class);
			MsgFriendsAddActivity.this.startActivity(intent);
		}
	};
	
	/**
	 * 跳转到人员详情
	 */
	private AdapterView.OnItemClickListener toUserDetailListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(MsgFriendsAddActivity.this, ContactSomeOneDetailActivity.class);
			intent.putExtra("fromType", "user");
			intent.putExtra("fromActivity", "MsgFriendsAddActivity");
			// position indexes users directly, which matches the rows because the adapter is
			// backed by that list; both the name and the numeric id are sent under "userName" and
			// "user".
			intent.putExtra("userName", users.get(position).getUserName());
			intent.putExtra("user", users.get(position).getId());
			MsgFriendsAddActivity.this.startActivity(intent);
		}
	};
	
	/****************************查询好友**************************************/
	private View.OnClickListener queryFriendsListener=new View.OnClickListener() { 
        @Override
        public void onClick(View v) { 
            // Trimmed first, so input of only spaces counts as empty and shows the no-input tip
            // instead of searching.
            String account =edit.getText().toString().trim();
            // 隐藏输入法
            InputMethodManager imm = (InputMethodManager)MsgFriendsAddActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before searching so the results list is not covered.
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            // Any exception thrown while the request is being set up is caught and printed here
            // rather than crashing the click handler.
            try { 
                if (!account.equals("")) {
                	remoteSearch(account);
                } else {
                	toast(getResources().getString(R.string.tip_newfriend_noinput));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
    };
	
    
    
    
    /**
     * 远程搜索
     * @param keyword 账号或姓名
     */
    private void remoteSearch(String keyword) {
    	RequestParams params = new RequestParams();
        params.put("keyword", keyword);
        params.setNeedLogin(true);
        // post returns at once with a handle; the callbacks below run later when the reply
        // arrives, fails or is cancelled.
        reqHanlder = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler(){
        	@Override
        	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        		// Failure and cancel both close the dialog so it does not stay on screen after the
        		// request has ended.
        		if (progress != null) {
        			progress.dismiss();
        		}
        		super.onFailure(statusCode, headers, throwable, errorResponse);
        	}
        	
        	@Override
        	public void onCancel() {
        		if (progress != null) {
        			progress.dismiss();
        		}
        		super.onCancel();
        	}
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            	// The dialog is closed before parsing, so it goes away even when the reply cannot
            	// be parsed.
            	if (progress != null) {
        			progress.dismiss();
        		}
            	if (response != null) {
            		try {
            			String result = response.getString("result");
            			// Only result "1" is treated as a hit list; any other value just logs the
            			// server's reason and leaves the current rows as they are.
            			if (result.equals("1")) {
            				JSONArray data = response.getJSONArray("data");
            				if (data != null) {
            					//移除自己
            					ArrayList<User> tmpUsers=new ArrayList<User>();
            					// Each entry must have "uid" and "uname"; a missing key throws
            					// JSONException, which drops the whole reply and keeps the old
            					// rows. Example: with myId 7 and uids "5" and "7", only user 5 is
            					// kept.
            					for (int i=0;i<data.length();i++) {
            						JSONObject contact = data.getJSONObject(i);
                                    String uid = contact.getString("uid");
                                    String uname = contact.getString("uname");
                                    User u = new User();
                                    u.setId(Long.parseLong(uid));
                                    u.setUserName(uname);
                                    if (myId != u.getId()) {
                                    	tmpUsers.add(u);
                                    }
                                }
                                // The old rows are cleared even when nothing is left, so an empty
                                // reply, or one that held only the user's own id, shows an empty
                                // list plus the no-result toast.
                                users.clear();
                                if(tmpUsers != null && tmpUsers.size() > 0){
                                    users.addAll(tmpUsers);
                                }else{
                                    toast(getResources().getString(R.string.tip_contact_noresult));
                                }
                                msgFriendsAddAdapter.notifyDataSetChanged();
            				}
            			}else {
        					SeuLogUtil.error(TAG, response.getString("reason"));
        				}
            		} catch (JSONException e) {
        				SeuLogUtil.error(TAG, e.toString());
        			}
            	}
            	// The base handler is called after the local handling, including for null
            	// responses.
            	super.onSuccess(statusCode, headers, response);
            }
        });
        
        // The dialog is built after the request has been posted, using the handle just returned;
        // the callbacks dismiss it through the progress field.
        progress = CommonProgressDialog.createCommonProgressDialog(MsgFriendsAddActivity.this, progress, "正在搜索", reqHanlder);
    }
    
    
	@Override
	protected void onResume() {
		// Resumes image loading as the screen becomes visible; onPause pauses it so list images
		// are not fetched while the screen is in the background.
		ImageLoader.getInstance().resume();
		super.onResume();
	}
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}


	/**
	 * Asks the server whether userId is already a friend; userName is only forwarded to the detail
	 * screen. Unlike remoteSearch, no progress dialog is shown, and a failure only reaches the
	 * base handler.
	 */
	void checkFriendById(final long userId, final String userName){
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params, new SudyJsonHttpResponseHandler(){
        	
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        // Result "1" carries a full friend record in "data", which is copied field
                        // by field into a Friend.
                        if (result.equals("1")) {
                            JSONObject data = response.getJSONObject("data");  //好友信息
                            
                            Friend fri = new Friend();
                            // The id values are read with get and toString and then parsed, so
                            // numbers or numeric strings both work; a non-numeric value throws
                            // NumberFormatException.
                            fri.setId( Long.parseLong( data.get("id").toString() ) );
                            fri.setUserId( Long.parseLong(data.get("userId").toString()) );
                            fri.setLoginName(data.getString("loginName"));
                            fri.setIconUrl(data.getString("iconUrl"));
                            // Only the string "1" counts as having a photo; for example, "0" or
                            // "true" both give false.
                            fri.setHasPhoto( (data.getString("hasPhoto") != null && data.getString("hasPhoto").equals("1") ? true : false) );
                            
                            fri.setSex(data.getString("sex"));
                            fri.setMobilePhone(data.getString("mobilePhone"));
                            fri.setTelephone(data.getString("telePhone"));
                            fri.setEmail(data.getString("email"));
                            fri.setPinyin(data.getString("pinyin"));
                            String remark = data.getString("noteName");
                            // A missing or empty note name is stored as an empty string, so the
                            // remark is never left unset.
                            if (remark != null && !remark.equals("")) { //备注名
                            	fri.setRemark(remark);
                            }else {
                            	fri.setRemark("");
							}
                            fri.setUserName(data.getString("userName"));
                            fri.setGroupId( Long.parseLong(data.get("groupId").toString()) );
                            // Field4 and isActivated are optional in the reply; when they are
                            // absent, the stored values default to "" and false.
                            fri.setField4(data.has("Field4")?data.getString("Field4"):"");
                            boolean isActivated = false;
							if (data.has("isActivated")) {
								isActivated = (data.getString("isActivated").equals("1") ? true : false);
							}
							fri.setActivated(isActivated);
                            // Ties the stored record to the logged-in user so friends of different
                            // accounts are kept apart.
                            fri.setOwnerId(myId);
                            
                            // The database write runs on a background thread and is started before
                            // the UI reaction below, without waiting for it to finish.
                            new MyInsertArticleDBTask().execute(fri);  //插入数据库
                            // Group id -10 marks the blacklist group: the user is asked whether to
                            // continue, instead of being told they are already friends.
                            if (fri.getGroupId() == -10) { //处于黑名单里
                            	// The dialog is built through runOnUiThread so it is created on
                            	// the main thread.
                            	MsgFriendsAddActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog alertDialog = new AlertDialog.Builder(MsgFriendsAddActivity.this).create();
                                        alertDialog.setTitle("提示");
                                        alertDialog.setMessage("该人员已经在你的黑名单中，是否继续添加好友？");
                                        // Confirming opens the detail screen with the id under
                                        // both "user" and "userId", plus this screen's groupId and
                                        // the given userName.
                                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            	Intent intent = new Intent(getApplicationContext(),ContactSomeOneDetailActivity.class); //跳转到人员详情页面
                                                intent.putExtra("fromType", "user");
                                                intent.putExtra("user",userId);
                                                intent.putExtra("userId",userId);
                                                intent.putExtra("groupId",groupId);
                                                intent.putExtra("userName", userName);
                                                startActivity(intent);
                                            }
                                        });
                                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                });
							}else {
								toast("你们已经是好友");
							}
                        } else if (result.equals("0")) { //请求失败
                            SeuLogUtil.error(TAG, "请求失败");
                        } else {  //跳转到人员详情页面
                            Intent intent = new Intent(getApplicationContext(),ContactSomeOneDetailActivity.class);
                            intent.putExtra("fromType", "user");
                            intent.putExtra("user",userId);
                            intent.putExtra("userId",userId);
                            intent.putExtra("groupId",groupId);
                            intent.putExtra("userName", userName);
                            startActivity(intent);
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
     * Runs createOrUpdate inside callBatchTasks, so a friend already stored under the same id is
     * updated rather than duplicated; friendDao must already be set.
     */
    private void insertFriendDB(final Friend fri) throws Exception {
		friendDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				friendDao.createOrUpdate(fri);
				return null;
			}
			
		});
    }
    
    /**
     * Takes the Friend as its first argument, casts it from Object, and writes it off the main
     * thread; the pre and post hooks only call the base class.
     */
    class MyInsertArticleDBTask extends AsyncTask<Object, Integer, Friend> {

		@Override
		protected Friend doInBackground(Object... params) {
			Friend fri = (Friend) params[0];
			try {
				// The DAO is fetched here, on the worker thread, right before the insert that
				// depends on it.
				friendDao = getHelper().getFriendDao();
				insertFriendDB(fri);
			} catch (Exception e) {
				// Any database error is only printed; the friend is still returned as the task
				// result.
				e.printStackTrace();
			}
			return fri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Friend result) {
			super.onPostExecute(result);
		}
	}
    
}

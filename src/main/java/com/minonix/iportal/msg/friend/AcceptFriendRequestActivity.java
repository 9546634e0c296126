/*
 * Screen for accepting an incoming friend request and choosing which of your friend groups to file
 * the new friend under. onCreate reads the request from the intent extras, shows the requester's
 * head image and name, then syncs the friend list with the server by version and stores the groups
 * and friends locally. querySystemGroup then preselects group -1 and makes the group label
 * tappable, which opens MsgGroupManageActivity so the user can pick a different group (result code
 * 3007). The right action-bar button sends an "acceptAddFriend" XMPP command. On success it marks
 * the chat message as passed, stores the returned friend and moves to DialogRequestActivity.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同意好友请求界面
 */
public class AcceptFriendRequestActivity extends SudyActivity {
	private String groupName;
	private String fromUserId;
	private String fromUserName;
	private String targetCategoryId;
	private String targetNoteName;
	private String chatId;
	private TextView userNameTextView;
	private EditText remarkTextView;
	private TextView goupNameTextView;
	private ImageView iconImage;
	private DBHelper dbHelper;
	/**
	 * 0 means no group has been chosen or loaded yet; the accept button refuses to send while it
	 * is 0. The system group's id is -1, so it passes that check.
	 */
	private long groupId = 0;
	/**
	 * Owner id stamped on stored groups and friends. It stays 0 if the "login_user" preference is
	 * absent, "0" or unparsable.
	 */
	private long userId = 0;
	private Dao<Group, Long> groupDao;
	private Dao<Friend, Long> friendDao;
	private Dao<Chat, String> chatDao;
	/**
	 * Blocks repeat sends while an accept command is in flight; both XMPP callbacks reset it.
	 */
	private boolean clickable = true;

	/**
	 * Lazily fetches the shared DBHelper once and caches it in dbHelper.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	private void loadLaoutViews() {
		iconImage = (ImageView) this.findViewById(R.id.user_icon);
		userNameTextView = (TextView) this.findViewById(R.id.user_name);
		remarkTextView = (EditText) this.findViewById(R.id.user_remark);
		goupNameTextView = (TextView) this.findViewById(R.id.user_group);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_msg_friendadd_done);
		initActionBar();
		loadLaoutViews();
		// The request details arrive as extras from the screen that opened this one.
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The fields are read in order inside one try. If an extra is missing, toString() throws,
		// the error is logged, and that field and every later one stay null.
		try {
			fromUserId = bundle.get("fromUserId").toString().trim();
			fromUserName = bundle.get("fromUserName").toString().trim();
			targetNoteName = bundle.get("targetNoteName").toString().trim();
			targetCategoryId = bundle.getString("targetCategoryId");
			chatId = bundle.getString("chatId");
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		// The head image is looked up by the path of the requester's XMPP address.
		ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead((new Address(fromUserId)).getPath(), iconImage);
		// Starts the async group sync; the group label is only filled in and made clickable once
		// it finishes.
		getFriendListFromNet();
		userNameTextView.setText(fromUserName);
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startMsgFriendAddDoneActivity();
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The 8-character remark limit counts the trimmed text, but the untrimmed text is what
			// gets sent as noteName.
			if(remarkTextView.getText().toString().trim().length()>8){
				toast("输入的长度超过最大长度");
			}else{
				if(groupId==0){
					toast("好友分组未加载完成,请稍候");
				}else{
					if(clickable){
						clickable = false;
						Command cmd = new Command();
						cmd.setMethod("acceptAddFriend");
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("targetUserId", fromUserId);
						map.put("targetUserName", fromUserName);
						// targetCategoryId and targetNoteName come from the incoming request,
						// while categoryId and noteName are this user's own choices for the new
						// friend.
						map.put("targetCategoryId", targetCategoryId);
						map.put("targetNoteName", targetNoteName);
						map.put("categoryId", groupId);
						map.put("messageId", chatId);
						map.put("noteName", remarkTextView.getText().toString());
						// The sender's own id is sent with a "u:" prefix added to the current
						// user's numeric id.
						map.put("fromUserId", "u:" + SeuMobileUtil.getCurrentUser().getId());
						map.put("fromName", SeuMobileUtil.getCurrentUser().getUserName());
						
						cmd.setParams(map);
						XMPPManager.getInstance().sendCommand(cmd, new IQResponseHandler(){
							
							@Override
							protected void success(String content) {
								clickable = true;
								try {
									// When the result is not "1", insertFriendToDb takes its else
									// branch and only toasts the server's reason. A JSON parse
									// error here is logged and execution falls through to the
									// success steps below.
									if (!"1".equals(new JSONObject(content).optString("result"))) {// 同意失败：只提示原因
										insertFriendToDb(content);
										return;
									}
								} catch (JSONException e) {
									SeuLogUtil.error(e);
								}
								//修改消息的状态为已通过
								try {
									chatDao = AcceptFriendRequestActivity.this.getHelper().getChatDao();
									Chat chat = chatDao.queryForId(chatId);
									if(chat!=null){
										// Only friend-verify messages get their verify state set
										// to "1"; the update is written back for any chat found
										// under chatId.
										if(chat.getImSysSubtype().equals("im_friendVerify")){
											chat.setImFriendVerifyState("1");
										}
										chatDao.update(chat);
									}
								} catch (SQLException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
								
								
								toast("你们已经成为好友");
								insertFriendToDb(content);
								Intent intent=new Intent(AcceptFriendRequestActivity.this, DialogRequestActivity.class);
								// With CLEAR_TOP and SINGLE_TOP, an existing DialogRequestActivity
								// in the task is reused. Activities above it, this screen
								// included, are closed.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
								
							}
							
							@Override
							protected void failure(int type, String error) {
								toast("好友请求同意失败");
								clickable = true;
							}
						});
					}
				}
			}
		};
	};
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder bb = new SeuActionBarView.ActionBarBuilder(this);
		// The left icon only finishes this screen; the right text button runs the accept flow in
		// rightListener.
		bb.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		bb.rightViewOptions(R.drawable.app_bg, rightListener);
		bb.rightTextViewOptions("完成", 0);
		bb.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBar = new SeuActionBarView(this, null);
		actionBar.init(bb);
		CommonActionBar.getInstance().setActionBar(this, actionBar, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	private void startMsgFriendAddDoneActivity() {
		finish();
	}
	
	/**
	 * Parses the accept response and saves the returned friend locally. It bumps the stored
	 * friend-list version by one, so "" becomes "1" and "5" becomes "6". The new version is saved
	 * only when the result is "1" and "params" is non-empty.
	 */
	private void insertFriendToDb(String response) {
		String userIdStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		if (userIdStr != null && userIdStr.length() > 0 && !userIdStr.equals("0")) {
			JSONObject userJson;
			try {
				userJson = new JSONObject(userIdStr);
				userId = Long.parseLong(userJson.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		// The version is computed before the response is checked, but it is only persisted further
		// down.
		String str_versionCode = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("friend_list_version");
		if(str_versionCode.equals("")){
			str_versionCode = "0";
		}
		str_versionCode = (Integer.parseInt(str_versionCode)+1)+"";
		try {
			JSONObject obj = new JSONObject(response);
			if (obj != null) {
				String result = obj.getString("result");
				if (result.equals("1")) {
					String dataArray = obj.get("params").toString();
					if (dataArray != null && !dataArray.equals("")) {
						PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("friend_list_version", str_versionCode);

						JSONObject friendJosn0 = obj.getJSONObject("params");
						Friend friend = new Friend();
						friend.setId(Long.parseLong(friendJosn0.get("id").toString()));
						friend.setUserId(Long.parseLong(friendJosn0.get("userId").toString()));
						friend.setLoginName(friendJosn0.getString("loginName"));
						friend.setIconUrl(friendJosn0.getString("iconUrl"));
						// "hasPhoto" and "isActivated" count as true only for the string "1". A
						// missing "Field4" is stored as "", and a missing "isActivated" as false.
						friend.setHasPhoto(friendJosn0.getString("hasPhoto") == null ? false : friendJosn0.getString("hasPhoto").equals("1") ? true : false);
						friend.setSex(friendJosn0.getString("sex"));
						friend.setMobilePhone(friendJosn0.getString("mobilePhone"));
						friend.setTelephone(friendJosn0.getString("telePhone"));
						friend.setEmail(friendJosn0.getString("email"));
						friend.setPinyin(friendJosn0.getString("pinyin"));
						String noteName = friendJosn0.getString("noteName");
						if (noteName != null && !noteName.equals(""))
							friend.setRemark(noteName);
						else
							friend.setRemark("");
						friend.setUserName(friendJosn0.getString("userName"));
						// Unlike the full sync, the group id here comes from the friend JSON
						// itself.
						friend.setGroupId(Long.parseLong(friendJosn0.getString("groupId")));
						friend.setOwnerId(userId);
						friend.setField4(friendJosn0.has("Field4") ? friendJosn0.getString("Field4") : "");
						friend.setActivated(friendJosn0.has("isActivated") ? (friendJosn0.getString("isActivated").equals("1") ? true : false) : false);

						List<Friend> friendList = new ArrayList<Friend>();
						friendList.add(friend);

						// A null group list makes insertDataToDb write only the friend.
						insertDataToDb(friendList, null);
					}
				} else {

					String reason = obj.getString("reason");
					toast(reason);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 3007, the group picker, is handled, and only when the user confirmed a
		// choice. Each extra is applied only if present, so a result with just a name keeps the
		// old groupId.
		if(resultCode== RESULT_OK){
			switch(requestCode){
			case 3007:
				if(data==null){
					return;
				}else{
					if(data.getExtras().get("groupId")!=null){
						groupId = Long.parseLong(data.getExtras().get("groupId").toString());
					}
					if(data.getExtras().get("groupName")!=null){
						groupName = data.getExtras().get("groupName").toString();
						goupNameTextView.setText(groupName);
					}
				}
			break;
			}
		}
	};
	/**
	 * Asks the server for the friend list, sending the cached version so the server can answer
	 * "-1" when nothing changed. FriendUtil.initDone is false until querySystemGroup runs.
	 */
	private void getFriendListFromNet() {
		FriendUtil.initDone = false;
		String userIdStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		if (userIdStr != null && userIdStr.length() > 0 && !userIdStr.equals("0")) {
			JSONObject userJson;
			try {
				userJson = new JSONObject(userIdStr);
				userId = Long.parseLong(userJson.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		String str_version = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("friend_list_version");
		RequestParams params = new RequestParams();
		if (str_version != null && (!str_version.equals("")))
			params.put("version", str_version);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Query_Friend_List_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Even when the request fails, the cached system group is loaded so the accept
				// button can still be used.
				querySystemGroup();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						String result = response.getString("result");
						// Result "1" carries the full list as an array of groups, each holding its
						// own "friends" array.
						if (result.equals("1")) {
							String _version = response.getString("version");
							List<Group> groupList = new ArrayList<Group>();
							List<Friend> friendList = new ArrayList<Friend>();
							// 解析新的好友组以及好友列表
							JSONArray data = response.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject groups = data.getJSONObject(i);
								Group group = new Group();
								group.setId(Long.parseLong(groups.get("id").toString()));
								group.setName(groups.getString("name"));
								group.setSort(0);
								group.setSystem(groups.getString("isSystem") == null ? false : groups.getString("isSystem").equals("1") ? true : false);
								group.setBlackList(groups.getString("isBlackList") == null ? false : groups.getString("isBlackList").equals("1") ? true : false);
								group.setOwnerId(userId);
								groupList.add(group);
								JSONArray friends = groups.getJSONArray("friends");
								for (int j = 0; j < friends.length(); j++) {
									JSONObject friendJosn0 = friends.getJSONObject(j);
									Friend friend = new Friend();
									friend.setId(Long.parseLong(friendJosn0.get("id").toString()));
									friend.setUserId(Long.parseLong(friendJosn0.get("userId").toString()));
									friend.setLoginName(friendJosn0.getString("loginName"));
									friend.setHasPhoto(friendJosn0.getString("hasPhoto") == null ? false : friendJosn0.getString("hasPhoto").equals("1") ? true : false);
									friend.setMobilePhone(friendJosn0.getString("mobilePhone"));
									friend.setTelephone(friendJosn0.getString("telePhone"));
									friend.setEmail(friendJosn0.getString("email"));
									friend.setPinyin(friendJosn0.getString("pinyin"));
									String noteName = friendJosn0.getString("noteName");
									if (noteName != null && (!noteName.equals("")))
										friend.setRemark(noteName);
									else
										friend.setRemark("");
									friend.setActivated(friendJosn0.has("isActivated") ? (friendJosn0.getString("isActivated").equals("1") ? true : false) : false);
									friend.setUserName(friendJosn0.getString("userName"));
									// Each friend's group id is taken from the enclosing group
									// object, not from the friend JSON.
									friend.setGroupId(Long.parseLong(groups.get("id").toString()));
									friend.setOwnerId(userId);
									friendList.add(friend);
								}
							}

							insertDataToDb(friendList, groupList);
							// The server version is saved only after the insert, so a JSON error
							// partway through keeps the old version and the next sync asks again.
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("friend_list_version", _version);

						} else if (result.equals("-1")) { // 版本号相同不需要更新好友列表
							querySystemGroup();
						} else { // 如果报错使用缓存，但是系统分组一定需要有
							querySystemGroup();
							SeuLogUtil.error(AcceptFriendRequestActivity.this.TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
						querySystemGroup();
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
	 * 向数据库插入好友列表数据
	 */
	void insertDataToDb(List<Friend> friendList, List<Group> groupList) {
		dbHelper = getHelper();
		try {
			friendDao = dbHelper.getFriendDao();
			groupDao = dbHelper.getGroupDao();
			if (groupList != null) {
				for (Group group : groupList) {
					groupDao.createOrUpdate(group);
				}
			}
			if (friendList != null) {
				for (Friend friend : friendList) {
					friendDao.createOrUpdate(friend);
				}
			}
			querySystemGroup();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
	}
	/**
	 * Picks group id -1 as the default target group when it exists locally; otherwise groupId and
	 * groupName keep their earlier values. It sets initDone to true and only then makes the group
	 * label open the group picker.
	 */
	void querySystemGroup(){
		try {
			groupDao = getHelper().getGroupDao();
			Group g = groupDao.queryForId(-1L);
			if(g!=null){
				groupName = g.getName();
				groupId = -1;
			}
			// If group -1 is missing and no group was picked, groupName is still null here.
			goupNameTextView.setText(groupName);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		FriendUtil.initDone = true;
		goupNameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AcceptFriendRequestActivity.this,MsgGroupManageActivity.class);
				intent.putExtra("needBlack", "0");
				startActivityForResult(intent, 3007);
			}
		});
	}
	@Override
	protected void onResume() {
		// Image loading is paused while the screen is hidden and resumed when it returns.
		ImageLoader.getInstance().resume();
		super.onResume();
	}
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
}

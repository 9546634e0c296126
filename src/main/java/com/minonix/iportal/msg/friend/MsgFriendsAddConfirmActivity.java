/*
 * Collects a verification message and a note name for a friend request, then sends an "addFriend"
 * command over XMPPManager and handles the JSON reply. onCreate fills the form from the intent
 * extras and the local group table. Choosing a group goes through MsgGroupManageActivity and comes
 * back in onActivityResult, which updates groupId. On a successful reply, passToOtherActivity
 * returns to the calling screen. For one reply code, the returned friend is also written to the
 * local database by MyInsertArticleDBTask.
 */
package com.minonix.iportal.msg.friend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgFriendsAddConfirmActivity extends SudyActivity {

	private DBHelper dbHelper;
	private SeuActionBarView.ActionBarBuilder builder;
	private Dao<Group, Long> groupDao;
	private Dao<Friend, Long> friendDao;
	private TextView groupNameTextView;
	private EditText reasonEditText;
	private EditText remarkEditText;
	private ProgressDialog progressDialog;
	/**
	 * Set from the "userId" extra in onCreate and sent as the request target, wrapped in an
	 * Address with prefix "u".
	 */
	private long userId = 0L;// 被添加好友的userId
	private String userName = "";// 被添加好友的昵称
	/**
	 * Stays -1 until a group is picked in MsgGroupManageActivity, and is sent as "categoryId"
	 * either way.
	 */
	private long groupId = -1L;

	private long longinUserId = 0L;

	/**
	 * Blocks a second send while a request is in flight; it is cleared again in both success and
	 * failure.
	 */
	private boolean clickable = true;

	private String from ;

	private LinearLayout selectGroupLayout ;
    private ScrollView addConfirmScroview ;
    
    private String groupName ;

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	private long getLonginUserId() {
		return SeuMobileUtil.getLoginUserId(this);
	}

	/**
	 * Picks the first system group whose name is not "黑名单", falling back to "我的好友" only when no
	 * system group exists. Returns null if every system group is "黑名单" or the query throws.
	 */
	public String getDefaultGroupName() {

		String groupName = null;

		try {
			groupDao = getHelper().getGroupDao();

			List<Group> groups = groupDao.queryBuilder().where().eq("isSystem", true).query();

			if (groups != null && groups.size() != 0) {
				for (Group group : groups) {
					if (group.getName().equals("黑名单")) {
						continue;
					}
					groupName = group.getName();
					break;
				}
			} else {

				groupName = "我的好友";

			}

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return groupName;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friendsadd_confirm);

		longinUserId = getLonginUserId();

		groupNameTextView = (TextView) findViewById(R.id.friends_add_confirm_groupname);

		groupNameTextView.setText(getDefaultGroupName());

		remarkEditText = (EditText) findViewById(R.id.friends_add_confirm_remark);
		reasonEditText = (EditText) findViewById(R.id.friends_add_confirm_reason);
		addConfirmScroview = (ScrollView) findViewById(R.id.friends_add_confirm_scrollview) ;
		
		selectGroupLayout = (LinearLayout) findViewById(R.id.select_group) ;
		selectGroupLayout.setOnClickListener(getFriendsGroupsListener);

		Intent intent = getIntent();

		if (intent != null) {

			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				// Going through toString() accepts the extra whether it was stored as a number or
				// as a string.
				userId = Long.parseLong(bundle.get("userId").toString().trim());
				userName = bundle.getString("userName");
				from = bundle.getString("from") ;
			}

		}

		// At this point groupId still holds its initial -1, so the label is replaced only if a
		// group with id -1 exists; otherwise the default name from getDefaultGroupName stays.
		try {
			Group group = getHelper().getGroupDao().queryForId(groupId);

			if (group != null) {
				String groupName = group.getName();
				groupNameTextView.setText(groupName);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		initActionBar();

		// Scrolls back to the top after layout so the form opens at its first field.
		addConfirmScroview.scrollTo(0, 0);
	}

	private void initActionBar() {

		builder = new SeuActionBarView.ActionBarBuilder(this);

		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("发送", 0);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("验证信息", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private View.OnClickListener rightListener = new View.OnClickListener() {
		public void onClick(View v) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(remarkEditText.getWindowToken(), 0);

			// Both limits count trimmed characters. A 21-character reason is rejected; 20 passes.
			// A note name may have at most 8.
			if (reasonEditText.getText().toString().trim().length() > 20) {

				toast("输入的验证信息长度超过最大长度");

			} else if (remarkEditText.getText().toString().trim().length() > 8) {

				toast("输入的别名长度超过最大长度");

			} else {

				if (clickable) {

					clickable = false;

					Command cmd = new Command();
					cmd.setMethod("addFriend");
					Map<String, Object> map = new HashMap<String, Object>();
					// The same identifier format is built by hand for fromUserId below, "u:"
					// followed by the id.
					map.put("targetUserId", new Address("u", userId + "").toString());
					map.put("targetUserName", userName);
					map.put("categoryId", groupId);
					map.put("fromUserId", "u:" + SeuMobileUtil.getCurrentUser().getId());
					map.put("fromName", SeuMobileUtil.getCurrentUser().getUserName());
					map.put("myReason", reasonEditText.getText().toString());
					map.put("noteName", remarkEditText.getText().toString());

					cmd.setParams(map);

					// Skips the progress dialog if the activity is already finishing, since
					// showing one then would have no live window.
					if (!MsgFriendsAddConfirmActivity.this.isFinishing()) {

						progressDialog = CommonProgressDialog.createCommonProgressDialog(
								MsgFriendsAddConfirmActivity.this, progressDialog,
								getResources().getString(R.string.tip_request_friend_ing));
					}

					XMPPManager.getInstance().sendCommand(cmd, new IQResponseHandler() {

						protected void success(String content) {

							if (progressDialog != null) {
								progressDialog.dismiss();
							}

							// Re-enabled before parsing, so a malformed reply still allows another
							// attempt.
							clickable = true;

							try {
								JSONObject obj = new JSONObject(content);
								String result = obj.getString("result");

								// Result "1" and codes 20001, 20002 and 20004 under result "0" all
								// end the same way: the request-sent toast and a return to the
								// caller. Any other code under result "0" gives no feedback and
								// leaves the screen open.
								if (result != null && result.equals("1")) {

									toast(MsgFriendsAddConfirmActivity.this.getResources().getString(
											R.string.tip_request_friend_ed));

									passToOtherActivity();

								} else if (result.equals("0")) {

									String code = obj.getString("code");

									if (code.trim().equals("20002")) {

										toast(MsgFriendsAddConfirmActivity.this.getResources().getString(
												R.string.tip_request_friend_ed));

										passToOtherActivity();

									} else if (code.trim().equals("20004")) {

										toast(MsgFriendsAddConfirmActivity.this.getResources().getString(
												R.string.tip_request_friend_ed));

										passToOtherActivity();

									} else if (code.trim().equals("20001")) {

										toast(MsgFriendsAddConfirmActivity.this.getResources().getString(
												R.string.tip_request_friend_ed));

										passToOtherActivity();

									} else if (code.trim().equals("20003")) {
										// 删除数据库中该用户在groupId为-10下的记录

										try {
											// friendDao is fetched here because this branch may
											// run before the background task has ever set it.
											friendDao = getHelper().getFriendDao();
											friendDao.executeRaw("delete from t_m_friend where userId=? and groupId=? ",
													userId + "", "-10");
										} catch (Exception e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}

										toast(MsgFriendsAddConfirmActivity.this.getResources().getString(
												R.string.tip_add_friend_ed));

										// Navigation starts before the friend record is parsed and
										// saved. The save does not depend on the screen staying in
										// front.
										passToOtherActivity();

										if (obj.has("params")) {

											// Each getString here throws JSONException if its key
											// is missing. That exception skips the insert, and the
											// outer catch logs it.
											JSONObject data = obj.getJSONObject("params");

											Friend friend = new Friend();
											friend.setId(Long.parseLong(data.get("id").toString()));
											friend.setUserId(Long.parseLong(data.get("userId").toString()));
											friend.setLoginName(data.getString("loginName"));
											friend.setIconUrl(data.getString("iconUrl"));
											// hasPhoto is true only for the exact string "1"; any
											// other value gives false.
											friend.setHasPhoto((data.getString("hasPhoto") != null && data.getString("hasPhoto").equals("1")) ? true : false);
											friend.setSex(data.getString("sex"));
											friend.setMobilePhone(data.getString("mobilePhone"));
											friend.setTelephone(data.getString("telePhone"));
											friend.setEmail(data.getString("email"));
											friend.setPinyin(data.getString("pinyin"));
											// The note name comes from this screen's input rather
											// than from the reply.
											friend.setRemark(remarkEditText.getText().toString()) ;
											friend.setUserName(data.getString("userName")) ;
											friend.setGroupId(Long.parseLong(data.get("groupId").toString())) ;
											friend.setField4((data.has("Field4")) ? data.getString("Field4") : "");
											// A missing "isActivated" or any value other than "1"
											// yields false.
											friend.setActivated((data.has("isActivated")) ? (data.getString("isActivated").equals("1") ? true : false) : false) ;
											friend.setOwnerId(longinUserId) ;// 设置所属登录用户id
											
											new MyInsertArticleDBTask().execute(friend);
										}
									}
								}
							} catch (JSONException e) {

								e.printStackTrace();
								SeuLogUtil.error(e);
								
							}
						}

						protected void failure(int code, String message) {

							if (progressDialog != null) {
								progressDialog.dismiss();
							}

							toast("好友请求发送失败");

							clickable = true;
						}
					});
				}

			}
		}
	};
	
	private boolean isFirstClick = true ;

	/**
	 * The first press only hides the keyboard for both inputs. Every later press finishes the
	 * activity, because isFirstClick is never set back to true.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			if(isFirstClick){
				isFirstClick = false ;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(remarkEditText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(reasonEditText.getWindowToken(), 0);
			}else{
				finish();
			}
			
			
		}
	};

	private View.OnClickListener getFriendsGroupsListener = new View.OnClickListener() {

		public void onClick(View v) {

			FriendUtil.initFriendFomeNet(getApplicationContext());

			Intent intent = new Intent(MsgFriendsAddConfirmActivity.this, MsgGroupManageActivity.class);
			// The current groupId is passed so the picker can start from the present choice.
			// Request code 3007 must match the case in onActivityResult.
			intent.putExtra("needBlack", "0");
			intent.putExtra("groupId", groupId);
			startActivityForResult(intent, 3007);

		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3007:

				if (data != null) {
					// A result is applied only when it carries a group name. If "groupId" is
					// absent, the previous groupId is kept.
					if (data.getStringExtra("groupName") != null) {
						groupName = data.getStringExtra("groupName");
						groupId = data.getLongExtra("groupId", groupId);
						groupNameTextView.setText(groupName);
					}
				}
				break;
			}
		}
	}
	/**
	 * 发送好友请求成功后，回到来源activity
	 */
	private void passToOtherActivity(){
		// With CLEAR_TOP and SINGLE_TOP, an existing instance of the target already in the task is
		// brought forward and the activities above it, this one included, are finished. If from is
		// null or unrecognized, nothing happens and this screen stays open.
		if(from != null && from.equals("MsgFriendsAddActivity")){
			Intent intent = new Intent(MsgFriendsAddConfirmActivity.this, MsgFriendsAddActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}else if(from != null && from.equals("ContactSomeOneDetailActivity")){
			Intent intent = new Intent(MsgFriendsAddConfirmActivity.this, ContactSomeOneDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}else if(from != null && from.equals("SearchContactActivity")){
			Intent intent = new Intent(MsgFriendsAddConfirmActivity.this, SearchContactActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * 保存好友
	 * @param fri
	 * @throws Exception
	 */
	private void insertFriendDB(final Friend fri) throws Exception {
		// The createOrUpdate runs inside callBatchTasks. It inserts the friend, or updates the row
		// whose id matches the server-supplied id. friendDao must already be set, which
		// doInBackground does first.
		friendDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				friendDao.createOrUpdate(fri);
				return null;
			}
		});
	}
	/**
	 * Moves the database write off the UI thread. Failures are only logged, and the friend object
	 * is returned unchanged.
	 */
	class MyInsertArticleDBTask extends AsyncTask<Object, Integer, Friend> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Friend doInBackground(Object... params) {

			Friend fri = (Friend) params[0];
			
			try {
				// Sets the shared friendDao field before insertFriendDB, which reads that field.
				friendDao = getHelper().getFriendDao();
				insertFriendDB(fri);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return fri;
		}

		@Override
		protected void onPostExecute(Friend result) {
			super.onPostExecute(result);
		}

	}

}

/*
 * Lists candidate users for friend requests and, when a row's add button is tapped, asks the
 * server whether that user is already a friend. The server's "result" field picks the path. "1"
 * means a friend record was returned: it is saved locally on a background task, then either a
 * blacklist prompt or a toast is shown. "0" is only logged. Any other value opens the confirm
 * screen. The clickCheck flag is shared by the click listener and the response callbacks, so only
 * one check runs at a time for the whole adapter.
 */
package com.minonix.iportal.msg.friend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgFriendsAddAdapter extends BaseAdapter {

	private List<User> data;
	private LayoutInflater inflater;
	private Context ctx;
	/**
	 * Set on tap and cleared only in onSuccess or onFailure, so taps on any row are ignored while
	 * a check is pending.
	 */
	private boolean clickCheck = false;// 防止连续点击
	private String TAG = "MsgFriendsAddAdapter";

	/**
	 * Assigned in the background task just before insertFriendDB runs, which depends on that
	 * order.
	 */
	private Dao<Friend, Long> friendDao;
	private DBHelper dbHelper;

	/**
	 * ctx is cast to Activity when a blacklisted friend is found, so passing any other Context
	 * fails only in that branch.
	 */
	public MsgFriendsAddAdapter(Context ctx, List<User> data) {
		this.ctx = ctx;
		this.data = data;
		this.inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the user's id rather than the position, so ids stay stable when rows move.
		return data.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		final User item = (User) getItem(position);
		// A new row caches its child views in a ViewHolder, stored as the tag below; a recycled
		// row reads the holder back instead of calling findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_msg_friends_add, null);
			holder = new ViewHolder();
			holder.headImg = (ImageView) convertView
					.findViewById(R.id.item_msg_friends_add_image);
			holder.name = (TextView) convertView
					.findViewById(R.id.item_msg_friends_add_name);
			holder.addFriendView = (TextView) convertView
					.findViewById(R.id.friend_add_textview);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(item.getUserName());
		// 显示头像
		if (item != null) {
			ShowHeadUtil.getInstance(ctx).showListHead(null, holder.headImg,
					item.getId());
			// The listener is replaced on each bind so that a recycled row acts on its current
			// user, not on the user it showed before.
			holder.addFriendView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!clickCheck) {
						clickCheck = true;
						checkFriendById(item.getId(), item.getUserName());
					}
				}
			});
		}
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Posts the user id with login required; the callbacks decide what to do from the reply.
	 */
	void checkFriendById(final long userId, final String userName) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL,
				params, new SudyJsonHttpResponseHandler() {
					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								// The "data" object must contain id, userId and groupId as numeric
								// strings, or parseLong throws before anything is saved.
								if (result.equals("1")) {
									JSONObject data = response
											.getJSONObject("data");
									// 入库好友
									Friend friend = new Friend();
									friend.setId(Long.parseLong(data.get("id")
											.toString()));
									friend.setUserId(Long.parseLong(data.get(
											"userId").toString()));
									friend.setLoginName(data
											.getString("loginName"));
									friend.setIconUrl(data
											.getString("iconUrl"));
									// hasPhoto is true only when the value is exactly "1".
									friend.setHasPhoto(data
											.getString("hasPhoto") != null
											&& data.getString(
													"hasPhoto").equals("1"));
									friend.setSex(data.getString("sex"));
									friend.setMobilePhone(data
											.getString("mobilePhone"));
									friend.setTelephone(data
											.getString("telePhone"));
									friend.setEmail(data.getString("email"));
									friend.setPinyin(data.getString("pinyin"));
									String remark = data
											.getString("noteName");
									// An empty or null noteName is stored as "".
									if(remark!=null&&!remark.equals("")){
										friend.setRemark(remark);
									}				
									else{
										friend.setRemark("");
									}
									friend.setUserName(data
											.getString("userName"));
									friend.setGroupId(Long.parseLong(data.get(
											"groupId").toString()));
									// Field4 and isActivated are optional and default to "" and
									// false when absent.
									friend.setField4(data.has("Field4")?data
											.getString("Field4"):"");
									friend.setActivated(data
											.has("isActivated")?data.getString(
													"isActivated").equals("1"):false);
									// The owner id ties the row to the logged-in account and is
									// also the key the background delete matches on.
									long myId = SeuMobileUtil
											.getLoginUserId(ctx);
									friend.setOwnerId(myId);
									// 入库
									new MyInsertArticleDBTask()
											.execute(friend);
									// 黑名单处理
									if (friend.getGroupId() == -10) {
										((Activity) ctx)
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// The dialog is built inside runOnUiThread on the
														// Activity. Confirm opens the same confirm screen,
														// with the same extras, as the not-a-friend branch;
														// cancel only dismisses the dialog.
														AlertDialog dialog = new AlertDialog.Builder(
																ctx)
																.create();
														dialog.setTitle("提示");
														dialog.setMessage("该人员已经在你的黑名单中，是否继续添加好友？");
														dialog.setButton(
																DialogInterface.BUTTON_POSITIVE,
																"确定",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		Intent intent = new Intent(
																				ctx,
																				MsgFriendsAddConfirmActivity.class);
																		intent.putExtra(
																				"userId",
																				userId);
																		intent.putExtra(
																				"userName",
																				userName);
																		intent.putExtra(
																				"from",
																				"MsgFriendsAddActivity");
																		ctx.startActivity(intent);
																	}
																});
														dialog.setButton(
																DialogInterface.BUTTON_NEGATIVE,
																"取消",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.dismiss();
																	}
																});
														dialog.show();
													}
												});
									} else {
										// 是好友
										ToastUtil
												.show("你们已经是好友");
									}
								} else if (result.equals("0")) {
									// 请求失败
									SeuLogUtil.error(TAG, "请求失败");
								} else {
									// 不是好友，跳转确认页
									Intent intent = new Intent(ctx,
											MsgFriendsAddConfirmActivity.class);
									// The "from" extra tells the confirm screen which screen
									// launched it.
									intent.putExtra("userId", userId);
									intent.putExtra("userName", userName);
									intent.putExtra("from",
											"MsgFriendsAddActivity");
									ctx.startActivity(intent);
								}
							} catch (JSONException e) {
								// A parse error is only logged; execution continues below, so the
								// click guard is still released.
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
						// Reset after every outcome of the success path, including a null
						// response.
						clickCheck = false;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Releasing the guard on failure lets the user tap again to retry.
						clickCheck = false;
					}
				});
	}

	/**
	 * Holds the three child views of one row so they are looked up only once per inflated view.
	 */
	private class ViewHolder {
		ImageView headImg;
		TextView name;
		TextView addFriendView;
	}

	// //////////////////////////////入库//////////////////////////////////////////

	/**
	 * 
	 * 
	 * 处理数据库操作
	 * 
	 */
	class MyInsertArticleDBTask extends
			AsyncTask<Object, Integer, Friend> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Friend doInBackground(Object... params) {
			// Only the first argument is used, and it must be a Friend.
			Friend fri = (Friend) params[0];
			// 插入或update数据库
			try {
				friendDao = getHelper()
						.getFriendDao();
				// Deleting by userId and ownerId first leaves exactly one row per pair, even when
				// the server returns a different id than the stored row; createOrUpdate alone
				// matches only on id.
				friendDao
						.executeRaw(
								" delete from t_m_friend where userId=? and ownerId=? ",
								String.valueOf(fri.getUserId()),
								String.valueOf(fri.getOwnerId()));
				insertFriendDB(fri);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// The friend is returned even when the database work failed, and onPostExecute does
			// nothing with it.
			return fri;
		}

		@Override
		protected void onPostExecute(Friend result) {
			super.onPostExecute(result);
		}
	}

	private void insertFriendDB(final Friend fri) throws Exception {
		// ORMLite's callBatchTasks runs the callable as a single batch on this DAO.
		friendDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				friendDao.createOrUpdate(fri);
				return null;
			}
		});
	}

	/**
	 * Lazily fetches the DBHelper singleton for ctx and caches it for later tasks.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(ctx);
		}
		return dbHelper;
	}
}

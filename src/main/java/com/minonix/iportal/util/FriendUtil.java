/*
 * Downloads the user's friend groups from the server and replaces the local Friend and Group
 * tables with them. initFriendFomeNet sends the stored list version. A result of "1" is parsed
 * into Group and Friend objects, which MyInsertFriendGroupDBTask writes on a background thread
 * before saving the new version. Every path that reaches a response handler posts a
 * FriendInitCompleteEvent. The static initDone flag tells callers whether the refresh has
 * finished. The static dbHelper, set at the start of each refresh, and the DAOs, set inside the
 * task, are shared by insertFriendDB.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendUtil {

	/**
	 * Assigned inside the background task just before insertFriendDB runs. insertFriendDB relies
	 * on that order.
	 */
	private static Dao<Friend, Long> friendDao;
	private static Dao<Group, Long> groupDao;
	private static DBHelper dbHelper;
	/**
	 * Set to false when a refresh starts and to true on the no-update, error-result, JSON-error
	 * and insert-finished paths. The onFailure handler posts the event but leaves it unchanged.
	 */
	public static boolean initDone = false;


	/**
	 * Must be given a Context for DBHelper and preferences. That Context is also passed on to the
	 * task so it can save the version.
	 */
	public static void initFriendFomeNet(final Context ctx) {
		initDone = false;
		dbHelper = DBHelper.getInstance(ctx);

		final long userId = SeuMobileUtil.getLoginUserId(ctx);

		String version = PreferenceUtil.getInstance(ctx)
				.queryPersistUserString("friend_list_version");
		RequestParams params = new RequestParams();
		// The version is sent only when one has been stored, so the first run asks for the full
		// list.
		if (version != null && !version.equals("")) {
			params.put("version", version);
		}
		SeuHttpClient.getClient().post(Urls.Query_Friend_List_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
					}



					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String _result = response.getString("result");
								// Only result "1" carries new data. Its "version" is saved only
								// after the tables have been rewritten.
								if (_result.equals("1")) {
									String _version = response
											.getString("version");
									List<Friend> friendList = new ArrayList<Friend>();
									List<Group> groupList = new ArrayList<Group>();

									JSONArray groups = response
											.getJSONArray("data");
									for (int i = 0; i < groups.length(); i++) {
										JSONObject groupData = groups
												.getJSONObject(i);
										Group group = new Group();
										group.setId(Long.parseLong(groupData.get("id")
												.toString()));
										group.setName(groupData.getString("name"));
										// A missing "sort" defaults to 0. The keys read with
										// getString or getJSONArray are required, and a missing
										// one throws JSONException, which is caught below.
										group.setSort(Integer.parseInt(groupData.has("sort") ? groupData
												.get("sort").toString() : "0"));
										group.setSystem(groupData.getString("isSystem") != null
												&& groupData.getString(
														"isSystem").equals("1"));
										group.setBlackList(groupData
												.getString("isBlackList") != null
												&& groupData.getString(
														"isBlackList").equals(
														"1"));
										// Groups and friends are stamped with the logged-in user's
										// id as owner.
										group.setOwnerId(userId);

										JSONArray friends = groupData
												.getJSONArray("friends");
										for (int j = 0; j < friends.length(); j++) {
											JSONObject friendData = friends
													.getJSONObject(j);
											Friend friend = new Friend();
											friend.setId(Long.parseLong(friendData
													.get("id").toString())); // inner
																				// id
											friend.setUserId(Long.parseLong(friendData
													.get("userId").toString()));

											friend.setLoginName(friendData
													.getString("loginName"));
											friend.setHasPhoto(friendData
													.getString("hasPhoto") != null
													&& friendData.getString(
															"hasPhoto").equals(
															"1"));
											friend.setMobilePhone(friendData
													.getString("mobilePhone"));
											friend.setTelephone(friendData
													.getString("telePhone"));
											friend.setEmail(friendData
													.getString("email"));
											friend.setPinyin(friendData
													.getString("pinyin"));
											String remark = friendData
													.getString("noteName");
											if (remark != null
													&& !remark.equals("")) {
												friend.setRemark(remark);
											} else {
												friend.setRemark("");
											}
											friend.setUserName(friendData
													.getString("userName"));
											// A friend's group id comes from the group object that
											// encloses it in the response.
											friend.setGroupId(Long.parseLong(groupData.get("id")
													.toString()));
											// Field4 and isActivated are optional. Without them,
											// Field4 becomes "" and the friend is treated as not
											// activated.
											friend.setField4(friendData.has("Field4") ? friendData.getString("Field4") : "");
											friend.setActivated(friendData.has("isActivated")?(friendData.getString("isActivated").equals("1")):false);
											friend.setOwnerId(userId);
											friendList.add(friend);
										}
										groupList.add(group);
									}
									// On API 16 and above, the task runs on a fresh cached thread
									// pool instead of the default executor. The argument order
									// (friends, groups, context, version) must match the indexes
									// read in doInBackground.
									if (Build.VERSION.SDK_INT >= 16) {// API 16 及以上
										new MyInsertFriendGroupDBTask()
												.executeOnExecutor(Executors
														.newCachedThreadPool(),
														friendList, groupList, ctx, _version);
									} else {
										new MyInsertFriendGroupDBTask()
												.execute(friendList, groupList, ctx, _version);
									}
								} else if (_result.equals("-1")) {
									// 没有更新
									FriendUtil.initDone = true;
									// A result of "-1" means the stored list is current, so no
									// database work is done.
									FriendInitCompleteEvent event = new FriendInitCompleteEvent("1");
									BusProvider.getInstance().post(event);
								}else{
									// Any other result is treated as finished without changes, and
									// the server's "reason" is logged.
									FriendUtil.initDone = true;
									FriendInitCompleteEvent event = new FriendInitCompleteEvent("1");
									BusProvider.getInstance().post(event);
									SeuLogUtil.error("", response.getString("reason"));
								}

							} catch (JSONException e) {
								// A parse error ends the refresh without touching the database.
								SeuLogUtil.error(e);
								FriendUtil.initDone = true;
								FriendInitCompleteEvent event = new FriendInitCompleteEvent("1");
								BusProvider.getInstance().post(event);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					/**
					 * 获取好友列表失败处理
					 *
					 * @param statusCode
					 * @param headers
					 * @param throwable
					 * @param errorResponse
					 */
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A failed request posts the completion event so listeners stop waiting.
						FriendInitCompleteEvent event = new FriendInitCompleteEvent("1");
						BusProvider.getInstance().post(event);
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

				});
	}

	/**
	 *  数据库中插入好友，用于后台线程
	 */
	private static void insertFriendDB(List<Friend> friendList,
			List<Group> groupList) throws Exception {

		// createOrUpdate keys on the id, so a duplicate id in the response overwrites the earlier
		// row instead of failing.
		for (Friend fri : friendList) {
			friendDao.createOrUpdate(fri);
		}

		for (Group gro : groupList) {
			groupDao.createOrUpdate(gro);
		}

	}




	/**
	 * Clears and refills the tables off the main thread, then signals completion on the main
	 * thread in onPostExecute.
	 */
	static class MyInsertFriendGroupDBTask extends
			AsyncTask<Object, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			List<Friend> friendList = (List<Friend>) params[0];
			List<Group> groupList = (List<Group>) params[1];
			try {
				// The DAOs are fetched here, on the background thread, before the static fields
				// are used by insertFriendDB.
				friendDao = dbHelper.getFriendDao();
				groupDao = dbHelper.getGroupDao();

				// Every row of both tables is removed, not only the current owner's, so the stored
				// list is replaced as a whole.
				TableUtils.clearTable(dbHelper.getConnectionSource(),
						Friend.class);
				TableUtils.clearTable(dbHelper.getConnectionSource(),
						Group.class);

				FriendUtil.insertFriendDB(friendList, groupList);
				// This step runs only when clearing and inserting succeeded, because an exception
				// skips it. The old version then stays and is sent again on the next call.
				PreferenceUtil.getInstance((Context) params[2]).savePersistUser(
						"friend_list_version", (String) params[3]);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// Always returns true, so onPostExecute runs the same way whether or not the write
			// failed.
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Completion is flagged and announced only after the database writes have finished.
			FriendUtil.initDone = true;

			FriendInitCompleteEvent event = new FriendInitCompleteEvent("1");
			BusProvider.getInstance().post(event);
			super.onPostExecute(result);
		}

	}

}

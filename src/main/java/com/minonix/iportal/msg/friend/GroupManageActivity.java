/*
 * Lets the logged-in user manage their friend groups: it lists them from the local ORMLite group
 * table, and the user can rename one by tapping its row, create one from the action bar's right
 * button, delete one with its row icon, or reorder by dragging. Each change is first posted to the
 * server. Only when the reply's "result" is "1" does the code bump the persisted
 * "friend_list_version" and update the local tables. After a rename, create or delete it calls
 * initData to reload the list. groupsData is the same list object the adapter shows, so drag moves
 * change it directly. The new order is uploaded only on exit, and the activity finishes once the
 * server accepts it.
 */
package com.minonix.iportal.msg.friend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.RequestParams;
import com.mobeta.android.dslv.DragSortListView;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManageActivity extends SudyActivity {

	private DBHelper dbHelper;
	private Dao<Group, Long> groupDao;
	/**
	 * Static, so it is shared by every instance of this activity. The drop listener sets it and
	 * exitActivity clears it.
	 */
	public static boolean sortHasChange = false;
	private DragSortListView groupListView;
	private GroupManageAdapter groupManageAdapter;
	/**
	 * The adapter holds this same list instance, so it must be changed in place
	 * (clear/addAll/add/remove) and never reassigned, or the adapter would keep showing the old
	 * list.
	 */
	private List<Group> groupsData = new ArrayList<Group>();
	/**
	 * These two fields carry the group chosen for deletion from the row icon click to the confirm
	 * dialog's listener, which is shared and has no item of its own.
	 */
	private List<Group> groupListForDelete = new ArrayList<Group>();
	private long currentGroupId;
	private GifMovieView emptyView;
	/**
	 * Read once in onCreate and used for the friend lookup and as the owner of newly added groups;
	 * other queries use getLoginUserId() instead.
	 */
	private long ownerId;

	/**
	 * Fetches the DBHelper singleton lazily on first use and caches it.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_manage);
		ownerId = SeuMobileUtil.getLoginUserId(this);
		initActionBar();
		groupListView = (DragSortListView) findViewById(R.id.group_listview);

		// The adapter is given groupsData itself, not a copy, so list changes made anywhere in the
		// activity show after notifyDataSetChanged.
		groupManageAdapter = new GroupManageAdapter(GroupManageActivity.this,
				groupsData);
		groupListView.setAdapter(groupManageAdapter);
		groupListView
				.setDropListener(onDrop);
		groupListView.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
		groupListView.setOnItemClickListener(editGroupListener);

		// 添加没有成员的空视图界面
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(),
				groupListView, R.drawable.iportal_loading);
	}

	private AdapterView.OnItemClickListener editGroupListener = new AdapterView.OnItemClickListener() {

		@SuppressLint("InflateParams")
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Rows whose id is -1 open no dialog; initData already filters that id out, so this
			// only matters if such a row reaches the list.
			if (groupsData.get(position).getId() != -1) {
				LayoutInflater factory = LayoutInflater.from(GroupManageActivity.this);

				View textEntryView = factory.inflate(
						R.layout.item_msg_group_dialog, null);

				final EditText etCon = (EditText) textEntryView.findViewById(R.id.edittext_edit);
				final Group group = groupsData.get(position);
				etCon.setText(group.getName());			
				// Places the cursor after the current name so the user can keep typing or delete
				// from the end.
				etCon.setSelection(group.getName().length());
				final TextView m_title = (TextView) textEntryView.findViewById(R.id.edittext_view);
				m_title.setText("编辑分组名称");
				final TextView m_btnConfirm = (TextView) textEntryView.findViewById(R.id.plsBtnConfirm);
				final TextView m_btnCancel = (TextView) textEntryView.findViewById(R.id.plsBtnCancel);

				final AlertDialog m_currDlg = new AlertDialog.Builder(GroupManageActivity.this).create();
				m_currDlg.setView(textEntryView);
				m_currDlg.show();
				// Called after show(), this makes the back key and outside touches ignored, so
				// only the two buttons close the dialog.
				m_currDlg.setCancelable(false);
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long id = v.getId();
						if (id == R.id.plsBtnConfirm) {
							String groupName = etCon.getText().toString().trim();
							// A blank or whitespace-only entry trims to "" and is replaced by
							// "我的分组", which then passes the length check.
							if(groupName.length() == 0) {
								groupName = "我的分组";
							}
							// A name longer than 20 characters only shows a toast and leaves the
							// dialog open so the user can shorten it.
							if(groupName.length() > 20){
								toast("输入的长度超过最大长度");
							} else {
								m_currDlg.cancel();
								// 请求接口更新分组数据
								updateGroupNameOnLine(groupName, group.getId());
							}
						} else if (id == R.id.plsBtnCancel) {
							m_currDlg.cancel();
						}
					}
				};
				m_btnConfirm.setOnClickListener(clickListener);
				m_btnCancel.setOnClickListener(clickListener);

			}
		}
	};

	/**
	 * 更新分组数据
	 * */
	void updateGroupNameOnLine(final String groupName, final long groupId) {
		// Posts the new name and group id with login required. A reply of "1" bumps the version,
		// renames the local row and reloads the list. Any other result logs the server's "reason".
		// A failure is left to the base handler.
		RequestParams params = new RequestParams();
		params.put("groupName", groupName);
		params.put("groupId", groupId);
		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(Urls.Update_Group_Name_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] arg1,
							JSONObject obj) {
						if (obj != null) {
							try {
								String result = obj.getString("result");
								if (result.equals("1") ) {
									String version = PreferenceUtil
											.getInstance(getApplicationContext())
											.queryPersistUserString("friend_list_version");
									// A missing version is stored as "", so it is treated as "0"
									// before parsing. For example, "" becomes "1" and "7" becomes
									// "8".
									if(version.equals("")){
										version = "0";
									}
									String newVersion = Integer.parseInt(version) + 1 + "";
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser(
													"friend_list_version",
													newVersion);
									toast("修改成功");
									try {
										// The update is also matched on the login user's id, so
										// only this user's copy of the group is renamed.
										getHelper().getGroupDao().executeRaw("update t_m_group set name=? where  id=? and ownerId=?", groupName,groupId+"",getLoginUserId()+"");
										initData();
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								} else {
									SeuLogUtil.error(getApplicationContext()
											.toString(),
											obj.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, arg1, obj);
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							Throwable arg2, JSONObject arg3) {
						super.onFailure(arg0, arg1, arg2, arg3);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});

	}

	/**
	 * 该监听器用来做拖动排序
	 * */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// 不相等则动了位置
			if (from != to) {
				// Marks the order as changed so that leaving the screen uploads the new sort
				// values.
				sortHasChange = true;
				Group item = (Group) groupManageAdapter.getItem(from);
				// Removing and then inserting into the shared list moves the item. For example,
				// with [A,B,C], drop(0,2) first gives [B,C], then inserting at 2 gives [B,C,A].
				groupManageAdapter.remove(item);
				groupManageAdapter.insert(item, to);
				// Keeps the list view's single-choice checked position on the moved item.
				groupListView.moveCheckState(from, to);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// The back key goes through exitActivity so a pending reorder is uploaded before leaving.
		exitActivity();
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the database each time the screen returns to the foreground, which also
		// fills the list on first launch.
		initData();
	}

	public void exitActivity() {
		// When the order changed, the activity stays open and sortGroups finishes it after the
		// server accepts. The flag is cleared before the reply arrives, so a later back press
		// finishes directly.
		if (sortHasChange) {
			sortGroups();
			sortHasChange = false;
		} else {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
		}
	}

	private void sortGroups() {
		// Builds one JSON object per row with groupId and sort, both as strings.
		JSONArray array = new JSONArray();
		for (int i = 0; i < groupsData.size(); i++) {
			JSONObject obj = new JSONObject();
			Group group = groupsData.get(i);
			try {
				obj.put("groupId", group.getId() + "");
				// Sort values count down from the top, so the first row gets the largest value,
				// matching initData's descending sort. For three rows, positions 0, 1 and 2 get
				// sort 2, 1 and 0.
				obj.put("sort", groupsData.size() - i - 1 + "");
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			array.put(obj);
		}
		String serverUrl = Urls.AdjustFriendGroup_URL;
		RequestParams params = new RequestParams();
		params.put("groupAdjust", array.toString());
		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(serverUrl, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] arg1,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1") ) {
									// 请求成功
									String version = PreferenceUtil
											.getInstance(getApplicationContext())
											.queryPersistUserString("friend_list_version");
									if(version.equals("")){
										version = "0";
									}
									String newVersion = Integer
											.parseInt(version)
											+ 1
											+ "";
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser(
													"friend_list_version",
													newVersion);
									try {
										groupDao = getHelper().getGroupDao();
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									// Writes the same countdown sort values into the local rows,
									// so the next initData shows the order the server accepted.
									for (int i = 0; i < groupsData.size(); i++) {
										Group group = groupsData.get(i);
										group.setSort(groupsData.size() - i - 1);
										try {
											groupDao.createOrUpdate(group);
										} catch (SQLException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}
									}
									// The activity closes only here, on a "1" result; any other
									// result logs the reason and leaves the screen open.
									finish();
									overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
								} else {
									SeuLogUtil.error("GroupManageActivity", response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, arg1, response);
					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							Throwable arg2, JSONObject arg3) {
						super.onFailure(arg0, arg1, arg2, arg3);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * 初始化本地数据
	 * */
	private void initData() {
		try {
			// Empties the shared list first so the reload replaces the rows instead of appending
			// to them.
			groupsData.clear();
			groupDao = getHelper().getGroupDao();
			// Selects this user's groups, leaving out ids -10 and -1. Rows are ordered by sort
			// descending, and rows with equal sort by higher id first.
			Where<Group, Long> whereBuilder = groupDao.queryBuilder()
					.orderBy("sort", false).orderBy("id", false).where()
					.eq("ownerId", getLoginUserId()).and().ne("id", -10)
					.and().ne("id", -1);
			List<Group> result = whereBuilder.query();
			// When nothing is found, the empty view switches from the loading image to the no-data
			// image.
			if (result == null || result.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_data);
			}
			groupsData.addAll(result);
			groupManageAdapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	private long getLoginUserId() {
		// Reads the "login_user" JSON from system preferences and returns its "userId". It returns
		// 0 when the value is missing, empty or "0", or when the JSON cannot be parsed.
		long ownerId = 0;
		// 读取保存的登录用户信息
		String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		if (userJson != null && userJson.length() > 0 && !userJson.equals("0")) {
			try {
				// 将字符串数据转化成json对象
				JSONObject listJson = new JSONObject(userJson);
				// 得到ownerId
				ownerId = Long.parseLong(listJson.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		return ownerId;
	}

	/**
	 * 初始化标题栏
	 */
	private void initActionBar() {
		// Sets up a back arrow bound to backListener on the left, a centred title, and an add icon
		// on the right that opens the create-group dialog. The bar is then installed through
		// CommonActionBar.
		SeuActionBarView.ActionBarBuilder actionBarbuilder = new SeuActionBarView.ActionBarBuilder(
				this);
		actionBarbuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);

		actionBarbuilder.centerViewOptions(0, null);

		// 标题中心
		actionBarbuilder.centerTextViewOptions("分组管理", 0);
		// 右边视图
		actionBarbuilder.rightViewOptions(R.drawable.app_bg, rigClickListener);
		actionBarbuilder.rightImageViewOptions(R.drawable.addfriend);
		// 背景色：
		actionBarbuilder
				.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(actionBarbuilder);

		CommonActionBar
				.getInstance()
				.setActionBar(
						this,
						barView,
						getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	
	/**
	 * Opens the same dialog layout as rename, with a hint instead of a preset name. It uses the
	 * same rules: a blank name becomes the default name, more than 20 characters keeps the dialog
	 * open, otherwise addDataToNet is called.
	 */
	private View.OnClickListener rigClickListener = new View.OnClickListener() {
		@SuppressLint("InflateParams")
		@Override
		public void onClick(View arg0) {
			LayoutInflater factory = LayoutInflater.from(GroupManageActivity.this);

			View textEntryView = factory.inflate(
					R.layout.item_msg_group_dialog, null);

			final EditText etCon = (EditText) textEntryView.findViewById(R.id.edittext_edit);
			etCon.setHint("请输入分组名称");
			CharSequence text = etCon.getText();
			// Puts the cursor at the end of the edit text's current content.
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
			final TextView m_title = (TextView) textEntryView.findViewById(R.id.edittext_view);
			m_title.setText("创建分组");
			final TextView m_btnConfirm = (TextView) textEntryView.findViewById(R.id.plsBtnConfirm);
			final TextView m_btnCancel = (TextView) textEntryView.findViewById(R.id.plsBtnCancel);

			final AlertDialog m_currDlg = new AlertDialog.Builder(GroupManageActivity.this).create();
			m_currDlg.setView(textEntryView);
			m_currDlg.show();
			m_currDlg.setCancelable(false);
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long id = v.getId();
					if (id == R.id.plsBtnConfirm) {
						String name = etCon.getText().toString().trim();
						if (name.length() == 0) {
							name = "我的分组";
						}
						if (name.length() > 20) {
							toast("输入的长度超过最大长度");
						} else {
							m_currDlg.cancel();
							addDataToNet(name);
						}
					} else if (id == R.id.plsBtnCancel) {
						m_currDlg.cancel();
					}
				}
			};
			m_btnConfirm.setOnClickListener(clickListener);
			m_btnCancel.setOnClickListener(clickListener);
		}
	};

	/**
	 * Shows the shared group list. Its remove and insert methods change that list and refresh the
	 * view, which the drop listener relies on to reorder groups.
	 */
	public class GroupManageAdapter extends BaseAdapter {

		private Context ctx;
		private LayoutInflater inflater;
		private List<Group> data;

		public GroupManageAdapter(Context ctx, List<Group> data) {
			super();
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return this.data.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return this.data.get(arg0).getId();
		}

		/**
		 * Does nothing to an empty list but still refreshes.
		 */
		public void remove(int index) {
			if (this.data != null && this.data.size() > 0) {
				this.data.remove(index);
			}
			notifyDataSetChanged();
		}

		public void remove(Group obj) {
			if (this.data != null && this.data.size() > 0) {
				this.data.remove(obj);
			}
			notifyDataSetChanged();
		}

		/**
		 * The index must lie between 0 and the current size, since it is passed straight to
		 * List.add.
		 */
		public void insert(Group obj, int index) {
			if (this.data != null) {
				this.data.add(index, obj);
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles convertView by reusing the ViewHolder stored in its tag; the tag is set at
			// the end so a new view has it for the next reuse.
			View view = convertView;
			ViewHolder holder;
			final Group item = (Group) getItem(position);
			
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.item_group_manage, null);
				holder.imgDelete = (ImageView) view.findViewById(R.id.img_delete_group);
				holder.txtgroupName = (TextView) view.findViewById(R.id.txt_group_name);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Groups with id -1 or -10 get a gray delete icon, and the click handler below ignores
			// them.
			if(item.getId() == -1 || item.getId() == -10) {
				holder.imgDelete.setImageResource(R.drawable.rss_delete_gray);
			} else {
				holder.imgDelete.setImageResource(R.drawable.rss_delete);
			}
			holder.txtgroupName.setText(item.getName());

			// The listener is set again on every bind so it captures the item now shown in a
			// recycled row.
			holder.imgDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.getId() != -1 && item.getId() != -10) {
						List<Friend> friendList = null;
						try {
							// Counts this user's friends in the group. If the query fails,
							// friendList stays null and the group is treated as empty.
							friendList = getHelper().getFriendDao()
									.queryBuilder().where()
									.eq("groupId", item.getId()).and()
									.eq("ownerId", ownerId).query();
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						// Stores the chosen group for the confirm dialog's listener, replacing any
						// earlier choice.
						groupListForDelete.clear();
						currentGroupId = item.getId();
						groupListForDelete.add(item);
						// An empty group is deleted at once without asking; a group with members
						// first shows a confirmation.
						if (friendList == null || friendList.size() == 0) {
							deleteDataFromNet(String.valueOf(currentGroupId),
									groupListForDelete);
						} else {

							String message = "删除分组后，该分组的人员会移动到默认分组，确认继续？";
							// The warning text changes when only one group is listed.
							if (groupsData.size() == 1) {
								message = "已是最后一个导航，确定删除？";
							}
							// 如果好友组中有成员，则提示用户
							AlertDialog dialog = new AlertDialog.Builder(
									GroupManageActivity.this).create();
							dialog.setMessage(message);
							dialog.setTitle("提示");

							dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
									"取消", deleteGroupListener);
							dialog.setButton(DialogInterface.BUTTON_POSITIVE,
									"确认", deleteGroupListener);
							dialog.show();
						}
					}
				}
			});

			view.setTag(holder);
			return view;
		}

		private class ViewHolder {
			ImageView imgDelete;
			TextView txtgroupName;
		}

		/**
		 * 删除组之前的警报对话框的监听器
		 * */
		private DialogInterface.OnClickListener deleteGroupListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirm sends the delete for the stored group; any other button just closes the
				// dialog.
				if (which == DialogInterface.BUTTON_POSITIVE) { // 确认删除
					deleteDataFromNet(String.valueOf(currentGroupId),
							groupListForDelete);
				} else {
					dialog.dismiss();
				}
			}
		};

		private void deleteDataFromNet(final String str,
				final List<Group> data) {
			// Splits str on commas and puts each piece into a JSON array of strings. "12" becomes
			// ["12"], and "3,5" becomes ["3","5"].
			RequestParams params = new RequestParams();
			JSONArray userIdsAry = new JSONArray();
			String[] ids = str.split(",");
			for (String id : ids) {
				userIdsAry.put(id);
			}
			params.add("groupIds", userIdsAry.toString());
			params.setNeedLogin(true);

			SeuHttpClient.getClient().post(Urls.DeleteGroups_URL, params,
					new SudyJsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] arg1,
								JSONObject response) {
							if (response != null) {
								try {
									String result = response.getString("result");
									if (result.equals("1") ) {
										String version = PreferenceUtil
												.getInstance(getApplicationContext())
												.queryPersistUserString(
														"friend_list_version");
										if(version.equals("")){
											version = "0";
										}
										String newVersion = Integer
												.parseInt(version)
												+ 1
												+ "";
										PreferenceUtil
												.getInstance(getApplicationContext())
												.savePersistUser(
														"friend_list_version",
														newVersion);
										// 修改本地数据库
										for (Group group : data) {
											// 移除本地本组信息
											getHelper().getGroupDao().delete(
													group);
											// 将本组好友移到默认分组
											getHelper()
													.getFriendDao()
													.executeRaw(
															"update t_m_friend set groupId=-1 where  groupId=?and ownerId=?",
															group.getId() + "",
															getLoginUserId()
																	+ "");
										}
										initData();
										toast("删除成功");
									} else {
										SeuLogUtil.error(TAG,
												response.getString("reason"));
									}
								} catch (JSONException e) {
									SeuLogUtil.error(e);
								} catch (SQLException e) {
									SeuLogUtil.error(e);
								}
							}
							super.onSuccess(statusCode, arg1, response);
						}
						@Override
						public void onFailure(int arg0, Header[] arg1,
								Throwable arg2, JSONObject arg3) {
							// On failure nothing local is changed; the list view is only
							// refreshed.
							groupManageAdapter.notifyDataSetChanged();
							super.onFailure(arg0, arg1, arg2, arg3);
						}
					});
		}
	}

	private void addDataToNet(final String name) {
		// Posts the new group's name. On "1" it builds a Group from the returned "data" object's
		// id, name and sort, with selected, system and blackList flags set to false and this user
		// as owner, then saves it and reloads. Any other result logs the reason.
		RequestParams params = new RequestParams();
		params.add("groupName", name);
		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(Urls.AddGroup_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] arg1,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1") ) {
									String version = PreferenceUtil
											.getInstance(getApplicationContext())
											.queryPersistUserString(
													"friend_list_version");
									if(version.equals("")){
										version = "0";
									}
									String newVersion = Integer
											.parseInt(version)
											+ 1
											+ "";
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser(
													"friend_list_version",
													newVersion);
									
									String info = "添加成功";
									JSONObject object = response.getJSONObject("data");
									Group newGroup = new Group();
									newGroup.setId(Long.parseLong(object.get("id").toString().trim()));
									newGroup.setName(object.get("name").toString().trim());
									newGroup.setSort(Integer.parseInt(object.get("sort").toString().trim()));
									newGroup.setSelected(false);
									newGroup.setSystem(false);
									newGroup.setBlackList(false);
									newGroup.setOwnerId(ownerId);
									
									// createOrUpdate stores the group as new or overwrites a row
									// with the same id, and the reload then places it by its
									// server sort value.
									getHelper().getGroupDao().createOrUpdate(newGroup);
									
									initData();
									toast(info);
								} else {
									String info = response.getString("reason");
									SeuLogUtil.error(TAG, info);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							} catch (SQLException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, arg1, response);
					}
				});
	}
}

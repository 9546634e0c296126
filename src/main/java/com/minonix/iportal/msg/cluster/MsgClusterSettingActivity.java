/*
 * Displays and edits the settings of one group chat, identified by the box id taken from the
 * launching Intent. It covers the group's name and icon, its first members, the member count, the
 * group-notice switch, and clearing of its chat history. onCreate wires the views and listeners,
 * and each onResume calls initData, which reads local ORMLite tables and asks the server only when
 * no local cluster row exists. Changes are posted to the server first and written locally only
 * when the reply's result is "1". The member list object is shared with the grid adapter, and two
 * boolean flags keep notice updates and clear dialogs from overlapping.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.SelectPicPopupWindow;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgClusterSettingActivity extends SudyActivity {

	/**
	 * 缓存控件
	 */
	private ImageView clusterHeadIcon;
	/**
	 * Grid of at most five members filled by ReadClusterTask through MsgClusterSettingAdapter.
	 */
	private SimpleScrollGridView gridView;
	private TextView clusterNameTxtview, memberCountTextview;
	/**
	 * memberLayout opens the full member list, setmemberManagerLayout opens manager setup,
	 * clearChatLayout opens the clear-history dialog and headImgLayout opens the icon picker.
	 */
	private LinearLayout memberLayout, setmemberManagerLayout,
			clearChatLayout, headImgLayout;
	/**
	 * Mirrors the msgToggle column of the local cluster row; user changes are sent to the server
	 * by gmsgChannelListener.
	 */
	private ToggleButton gmsgChannelToggle;
	/**
	 * 缓存集群成员信息
	 */
	private List<ClusterMember> datas = new ArrayList<ClusterMember>();
	/**
	 * 缓存出入时传回的clusterId与clusterName
	 */
	private String clusterId;
	private String clusterName;
	/**
	 * gridView对应适配器
	 */
	private MsgClusterSettingAdapter adapter;

	/**
	 * 获取数据库连接
	 */
	private DBHelper dbHelper;
	/**
	 * 缓存当前用户Id
	 */
	private long ownerId;
	/**
	 * 定义两个常量来表示消息开启与禁用状态
	 */
	private final int TYPE_ON = 1;
	/**
	 * Match the "1"/"0" strings the server uses for isEnableGroupNotice, and are the values stored
	 * in Cluster.msgToggle.
	 */
	private final int TYPE_OFF = 0;
	/**
	 * 配置图片配置
	 */
	private DisplayImageOptions options;
	/**
	 * 缓存关联头像信息
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	/**
	 * True while an updateGmsgConfig request is pending; the toggle listener sends nothing more
	 * until that request's success or failure callback resets it.
	 */
	private boolean gmsgChannelTag = false;
	/**
	 * 清空聊天记录锁
	 */
	private boolean deleting = false;

	
	/* ---------------------------initData-------------------------------- */
	/**
	 * 实例化并查询数据库连接
	 * 
	 * @return
	 */
	private DBHelper getDBHelper() {
		// Created lazily on first use, so every database access in this class goes through this
		// getter or DBHelper.getInstance.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		setContentView(R.layout.activity_msg_cluster_setting);
		// Used to build the "u:<id>" owner key when clearing history.
		ownerId = SeuMobileUtil.getLoginUserId(this);
		gridView = (SimpleScrollGridView) findViewById(R.id.cluster_members_gridview);
		// A transparent selector means touched member cells show no highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// 设置ActionBar
		initActionBar();
		// 设置图片配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
		// 集群名称控件
		clusterNameTxtview = (TextView) findViewById(R.id.cluster_name_txtview);
		// clusterName is already set here because onCreate runs initIntent before initView.
		clusterNameTxtview.setText(clusterName);
		// 集群头像控件
		clusterHeadIcon = (ImageView) findViewById(R.id.cluster_head_icon);
		// onActivityResult rebuilds this exact URL to evict cached copies after an icon change, so
		// both must produce the same string.
		final String iconUrl = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId="
				+ clusterId;
		ImageUtil.showNetWorkRoundImage(iconUrl, clusterHeadIcon, options);
		// 头像点击响应布局
		headImgLayout = (LinearLayout) findViewById(R.id.cluster_head_img_layout);
		// 集群成员显示控件
		memberLayout = (LinearLayout) findViewById(R.id.member_layout);
		// 设置管理
		setmemberManagerLayout = (LinearLayout) findViewById(R.id.manager_set_layout);
		// 群消息通道
		gmsgChannelToggle = (ToggleButton) findViewById(R.id.gmsg_channel_toggle);
		// 清理聊天记录
		clearChatLayout = (LinearLayout) findViewById(R.id.clear_chat_layout);
		// 底部群成员个数控件
		memberCountTextview = (TextView) findViewById(R.id.member_count_textview);

	}

	/**
	 * 初始化actionBar
	 */
	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);

		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("群设置", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		// Installs the built bar as this activity's action bar, using the message-section
		// background.
		CommonActionBar
				.getInstance()
				.setActionBar(
						this,
						barView,
						getResources()
								.getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initView needs clusterId and clusterName from the Intent, initEvent needs
		// the views, and the adapter needs gridView. Data is loaded later, in onResume.
		initIntent();
		initView();
		initEvent();
		// The adapter keeps this same datas list, so ReadClusterTask must change it in place
		// rather than replace it.
		adapter = new MsgClusterSettingAdapter(this, datas);
		gridView.setAdapter(adapter);
	}

	/**
	 * 获取出入时带来的clusterId,clusterName
	 */
	private void initIntent() {
		Intent intent = getIntent();
		// targetId is expected as "prefix:id"; for example "b:1024" gives clusterId "1024". A
		// value without a colon throws ArrayIndexOutOfBoundsException.
		clusterId = intent.getStringExtra("targetId").split(":")[1];
		clusterName = intent.getStringExtra("targetName");
	}

	/**
	 * 读取集群名称与集群成员等相关信息
	 */
	private void initData() {
		// Runs on every resume, so the count, notice switch, manager row and members are reloaded
		// after returning from other screens.
		initMemberCount();
		initGmsgConfig();
		// 根据权限选择是否显示设置管理
		if (ClusterUtil.checkClusterMaster(this)) {
			setmemberManagerLayout.setVisibility(View.VISIBLE);
		} else {
			setmemberManagerLayout.setVisibility(View.GONE);
		}
		// Members are read off the main thread; the grid updates only when the task finishes.
		new ReadClusterTask().execute();
	}

	/**
	 * 初始化群消息设置
	 */
	private void initGmsgConfig() {

		try {
			// Takes the first cluster row whose boxId matches; a missing row falls through to the
			// network request below.
			Cluster cluster = getDBHelper().getClusterDao().queryBuilder()
					.where().eq("boxId", clusterId).queryForFirst();
			if (cluster != null) {
				// The change listener is already registered, so a setChecked here that changes the
				// state also runs gmsgChannelListener.
				if (cluster.getMsgToggle() == TYPE_ON) {
					gmsgChannelToggle.setChecked(true);
				} else {
					gmsgChannelToggle.setChecked(false);
				}
			} else {// 若数据库中不存在，则调用接口
				// Asks the server for the setting; getGmsgConfig stores the reply locally, so
				// later resumes read the database.
				getGmsgConfig();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	/**
	 * 读取集群成员个数
	 */
	private void initMemberCount() {
		// Shows the count in brackets; for example, 12 members displays "(12)".
		memberCountTextview.setText("("
				+ ClusterUtil.getClusterMembers(this, clusterId) + ")");
	}

	/*---------------------------------响应事件---------------------*/
	/**
	 * 退出或跳转至上级页面
	 */
	public void exitActivity() {
		// clear is set only after local history was deleted, so RESULT_OK tells the caller to
		// refresh its copy of the chat.
		if (clear) {
			setResult(RESULT_OK);
		}
		MsgClusterSettingActivity.this.finish();
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	@Override
	protected void onPause() {
		// Pausing the shared ImageLoader stops queued image loads while this screen is hidden;
		// onResume restarts them.
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	/**
	 * Reloads all data before resuming image loading, so edits made in the member or manager
	 * screens show up on return.
	 */
	@Override
	protected void onResume() {
		// 在返回时更新列表数据
		initData();
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	/**
	 * 注册监听事件
	 */
	private void initEvent() {
		// Only managers or the master get a click listener on the icon row, so other users can't
		// open the picker.
		if (ClusterUtil.checkClusterManagerOrMaster(
				MsgClusterSettingActivity.this, clusterId)) {// 只有群主跟管理才能修改群头像
			headImgLayout.setOnClickListener(headImgListener);
		}
		memberLayout.setOnClickListener(memberListener);
		setmemberManagerLayout.setOnClickListener(setManagerListener);
		gmsgChannelToggle.setOnCheckedChangeListener(gmsgChannelListener);
		clearChatLayout.setOnClickListener(clearChatListener);
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	private View.OnClickListener clearChatListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The deleting flag keeps repeated taps from stacking several confirmation dialogs.
			if (!deleting) {
				deleting = true;
				AlertDialog dialog = new AlertDialog.Builder(
						MsgClusterSettingActivity.this).create();
				dialog.setTitle("提示");
				// Not cancelable, so only the two buttons close the dialog.
				dialog.setCancelable(false);
				dialog.setMessage("确定清空聊天记录吗？");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Keys use the same prefix format as the local tables: "u:" plus
								// the user id and "b:" plus the box id.
								deleteMsgFromNet("u:" + ownerId, "b:"
										+ clusterId);
							}
						});

				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Resetting the flag lets the user open the dialog again after
								// declining.
								deleting = false;
							}
						});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						deleting = false;
					}
				});
				dialog.show();
			}
		}
	};
	/**
	 * Set by deleteConFromLocal and read by exitActivity to choose the result code.
	 */
	private boolean clear = false;
	private CompoundButton.OnCheckedChangeListener gmsgChannelListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// While a request is pending, a toggle change only moves the button; no second request
			// is sent.
			if (!gmsgChannelTag) {
				gmsgChannelTag = true;
				// The button already holds isChecked, so this call changes nothing and does not
				// fire the listener again.
				gmsgChannelToggle.setChecked(isChecked);
				int type = isChecked ? TYPE_ON : TYPE_OFF;
				updateGmsgConfig(type);
			}
		}
	};
	private View.OnClickListener headImgListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The permission is checked again at click time, in addition to the check that
			// attached this listener.
			if (ClusterUtil.checkClusterManagerOrMaster(
					getApplicationContext(), clusterId)) {
				// Request code 1000 is the one onActivityResult checks for before reading
				// photoPath.
				startActivityForResult(new Intent(
						MsgClusterSettingActivity.this,
						SelectPicPopupWindow.class), 1000);
			}
		}
	};
	private View.OnClickListener memberListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MsgClusterMembersActivity.startActivity(
					MsgClusterSettingActivity.this, null, 0, clusterId);
		}
	};
	private View.OnClickListener setManagerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MsgClusterSettingActivity.this,
					MsgClusterManagerSetActivity.class);
			// MsgClusterManagerSetActivity receives the box id under the "clusterId" key.
			intent.putExtra("clusterId", clusterId);
			startActivity(intent);
		}
	};

	/*--------------------清空消息--------------------------*/
	/**
	 * 在服务端删除相应sesion
	 * 
	 * @param _userId
	 * @param _targetId
	 */
	private void deleteMsgFromNet(final String _userId, final String _targetId) {
		RequestParams params = new RequestParams();
		params.put("ownerId", _userId);
		params.put("targetId", _targetId);
		SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, params,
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
								String result = response.getString("result");
								// Local rows are removed only after the server confirms with
								// result "1"; any other result logs the server's reason and keeps
								// local history.
								if (result.equals("1")) {
									deleteConFromLocal(_userId, _targetId);// 删除服务端conversation成功后删除本地conversation
																			// 以及chat表中的聊天记录
								} else {
									String info = response.getString("reason");
									SeuLogUtil.error(TAG, info);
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
	 * 删除本地conversation，并调用deleteChat删除消息
	 * 
	 * @param _userId
	 * @param _targetId
	 */
	private void deleteConFromLocal(String _userId, String _targetId) {
		try {
			// Removes this user's conversation row for the group, using the same prefixed keys
			// that were sent to the server.
			Dao<Conversation, Long> conDao = DBHelper.getInstance(
					MsgClusterSettingActivity.this).getConversationDao();
			conDao.executeRaw(
					"delete from t_m_conversation where userId=? and targetId=? ",
					_userId, _targetId);
			// deleteChat catches its own SQLException, so clear becomes true whenever the
			// conversation delete succeeds, even if the chat delete fails.
			deleteChat(_userId, _targetId);
			clear = true;
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 从数据库中删除相关聊天记录
	 * 
	 * @param _userId
	 * @param _targetId
	 */
	private void deleteChat(String _userId, String _targetId) {
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(this).getChatDao();
			// Column order differs from the parameters: chatterId is matched against the target
			// key and myId against the user key.
			chatDao.executeRaw(
					"delete from t_m_chat where chatterId=? and myId=?",
					_targetId, _userId);
			// Tells the main screen to refresh now that the conversation and its messages are
			// gone.
			BusProvider.getInstance().post(new RefreshMainActivityEvent());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/*------------------------群消息--------------------------*/

	/**
	 * 更新群消息配置
	 * 
	 * @param type
	 */
	private void updateGmsgConfig(final int type) {
		RequestParams params = new RequestParams();
		params.put("groupId", clusterId);
		// Sent as "1" or "0" from TYPE_ON or TYPE_OFF.
		params.put("isEnableGroupNotice", String.valueOf(type));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GROUP_UPDATE_MSG_CONFIG, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Clearing the flag on failure lets the next toggle change send a new
						// request.
						gmsgChannelTag = false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Cleared before parsing, so a malformed reply still unblocks the toggle.
						gmsgChannelTag = false;
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1")) {
									// 更新本地数据
									try {
										Dao<Cluster, String> dao = getDBHelper()
												.getClusterDao();
										// Stores the new state so initGmsgConfig reads it on the
										// next resume without asking the server.
										dao.executeRaw(
												"update t_m_cluster set msgToggle=? where boxId=?",
												String.valueOf(type), clusterId);
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								} else {
									final String info = response
											.getString("reason");
									SeuLogUtil.error(getApplicationContext()
											.getClass().getName(), info);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * 获取群消息配置
	 */
	private void getGmsgConfig() {
		RequestParams param = new RequestParams();
		param.put("groupId", clusterId);
		param.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, param,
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
								String result = response.getString("result");
								if (result.equals("1")) {
									// Each element carries a groupId and a config object holding
									// isEnableGroupNotice.
									JSONArray array = response
											.getJSONArray("data");
									if (array == null) {
										return;
									}
									for (int i = 0; i < array.length(); i++) {
										JSONObject obj = (JSONObject) array
												.get(i);
										// This local clusterId hides the field; it is the group id
										// taken from the reply.
										String clusterId = obj
												.getString("groupId");
										String type = obj.getJSONObject(
												"config").getString(
												"isEnableGroupNotice");
										// 更新UI
										if (type.equals("1")) {
											// This setChecked also runs gmsgChannelListener when
											// it changes the state.
											gmsgChannelToggle.setChecked(true);
										} else {
											gmsgChannelToggle.setChecked(false);
										}

										// 更新本地数据库
										Cluster cluster = new Cluster();
										cluster.setBoxId(clusterId);
										cluster.setMsgToggle(type.equals("1") ? TYPE_ON
												: TYPE_OFF);
										try {
											getDBHelper().getClusterDao()
													.createOrUpdate(cluster);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
								} else {
									String info = response.getString("reason");
									SeuLogUtil.error(TAG, info);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

				});
	}

	/*--------------------更改头像-----------------------*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on a successful pick from SelectPicPopupWindow (request 1000) that returned a
		// photoPath.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000 && data != null) {
				final String srcPath = data.getStringExtra("photoPath");
				if (srcPath != null) {
					// Shows the compressed picture at once, before the upload completes.
					Bitmap bitmap = ImageUtil.compress(srcPath);
					clusterHeadIcon.setImageBitmap(bitmap);
					clusterHeadIcon.setDrawingCacheEnabled(true);
					clusterHeadIcon.setImageBitmap(clusterHeadIcon
							.getDrawingCache());
					final String iconUrl = Urls.GET_MESSAGE_BOX_URL
							+ "?type=icon&boxId=" + clusterId;
					// Evicting both cached copies of the icon URL makes the next load of that URL
					// fetch the new icon instead of the old one.
					DiskCacheUtils.removeFromCache(iconUrl, ImageLoader
							.getInstance().getDiskCache());
					MemoryCacheUtils.removeFromCache(iconUrl, ImageLoader
							.getInstance().getMemoryCache());
					// The original file at srcPath is uploaded, not the compressed bitmap.
					uploadHeadToServer(srcPath);
				}
			}
		}
	}

	/**
	 * 上传集群头像到服务器
	 * 
	 * @param srcPath
	 */
	private void uploadHeadToServer(final String srcPath) {
		// The dialog is dismissed in both the success and the failure callback.
		final ProgressDialog progressDialog = CommonProgressDialog
				.createCommonProgressDialog(this, null);
		FileInputStream inputStream = null;
		try {
			// If the file can't be opened, the error is logged and the stream stays null when it
			// is added below.
			inputStream = new FileInputStream(srcPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		RequestParams params = new RequestParams();
		// Sent as the multipart field "upload", named head.jpg with type image/jpeg, together with
		// the box id.
		params.put("upload", inputStream, "head.jpg", "image/jpeg", "file");
		params.put("boxId", clusterId);
		SeuHttpClient.getClient().post(Urls.GROUP_UPDATE_ICON_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						progressDialog.dismiss();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1")) {
									final File tempPath = new File(srcPath);
									// deleteOnExit only marks the source file for deletion when
									// the VM exits; it is not removed now.
									tempPath.deleteOnExit();
								} else {
									String info = response.getString("reason");
									SeuLogUtil.error(TAG, info);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						progressDialog.dismiss();
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

				});
	}

	/*------------------内部类--------------------------*/

	@SuppressLint("InflateParams")
	class MsgClusterSettingAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Same list instance as the activity's datas, so notifyDataSetChanged after in-place edits
		 * is enough to redraw the grid.
		 */
		private List<ClusterMember> data;
		private Context ctx;

		public MsgClusterSettingAdapter(Context ctx, List<ClusterMember> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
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
			// The position doubles as the item id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClusterMember item = (ClusterMember) getItem(position);
			View view = null;
			ViewHolder holder = null;
			// Inflates and builds a ViewHolder only when no recycled view is given; recycled views
			// reuse the holder stored in their tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_launch, null);
				holder = new ViewHolder();
				holder.headImg = (ImageView) view
						.findViewById(R.id.item_icon_launch);
				android.view.ViewGroup.LayoutParams parmas = holder.headImg
						.getLayoutParams();
				// The 52dp icon size is set once at inflation, and recycled views keep it.
				parmas.width = UICommonUtil.dp2px(ctx, 52);
				parmas.height = UICommonUtil.dp2px(ctx, 52);
				holder.name = (TextView) view
						.findViewById(R.id.item_title_launch);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.name.setText(item.getUserName());
			// userId must parse as a long or NumberFormatException is thrown; a member with no
			// entry in map passes null head info.
			ShowHeadUtil.getInstance(ctx).showListHead(
					map.get(Long.parseLong(item.getUserId())), holder.headImg,
					Long.parseLong(item.getUserId()));
			return view;
		}

		private class ViewHolder {
			ImageView headImg;
			TextView name;

		}
	}

	/*----------------异步查询本地---------------------*/
	class ReadClusterTask extends AsyncTask<Object, Integer, List<ClusterMember>> {

		@Override
		protected List<ClusterMember> doInBackground(Object... params) {
			// Starts empty, so a query error returns an empty list instead of null.
			List<ClusterMember> clusters = new ArrayList<ClusterMember>();
			try {
				QueryBuilder<ClusterMember, String> builder = getDBHelper()
						.getClusterMemberDao().queryBuilder();
				builder.where().eq("boxId", clusterId);
				// Sorted by pinyin ascending and capped at five rows, the members shown in the
				// grid preview.
				builder.orderBy("pinyin", true);
				builder.limit(5);
				clusters = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return clusters;
		}

		@Override
		protected void onPostExecute(List<ClusterMember> result) {
			// 若查询成功替换原有缓存集群列表
			if (result.size() > 0) {
				datas.clear();
				map.clear();
				datas.addAll(result);
				final String[] ids = new String[datas.size()];
				for (int i = 0; i < datas.size(); i++) {
					ids[i] = datas.get(i).getUserId() + "";
				}
				// Replaces map with head info for exactly the loaded ids, which getView then looks
				// up by numeric user id.
				map = ShowHeadUtil.getInstance(getApplicationContext())
						.queryShowHeadResult(ids);
				// The adapter shares datas, so this notification alone redraws the grid with the
				// new members.
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	};

}

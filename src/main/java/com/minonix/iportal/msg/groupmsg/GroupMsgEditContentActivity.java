/*
 * Screen for composing and sending a group message. The receiver list is the static
 * GroupMsgSelectReceiverActivity.dataOption, which the picker screen also edits. onCreate reads
 * the extras and, when resending, refills that list from a JSON array before drawing the
 * receivers. It then fetches the sender's channels, and only a successful fetch attaches the send
 * listener. Sending posts channels, recipients, author and content as JSON. On success the reply
 * is stored through the DAO and the app returns to GroupMsgActivity. Both exit paths clear
 * dataOption.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.msg.ChannelItem;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.FixGridLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout.GroupMessageReceiverDeleteListener;
import com.minonix.iportal.view.GroupMessageReceiverTipLayout;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群发发送消息详细编辑界面类
 */
public class GroupMsgEditContentActivity extends SudyActivity {
	private ImageView selectMailBtn, selectShortMsgBtn;
	private TextView sendMessageTxt;
	private EditText messageContentTxt;
	private LinearLayout mailLayout, shortMsgLayout, nodataReceiversLayout,
			receiversLayout, cascadeLayout;// 选择接收渠道的布局
	private ImageView addReceiverView,addReceiverViewToo ;// 添加收信人view
	private DBHelper dbHelper;
	// 私有变量
	private String sendContent = "";// 发送的消息内容
	/**
	 * Static, so it outlives this activity. It is cleared and refilled on each successful channel
	 * fetch. The channel toggles set its select flags, and sendGroupMessageNet reads them.
	 */
	private static List<ChannelItem> channelList = new ArrayList<ChannelItem>();// 获取固有具有的渠道
	private String longinName;// 当前登录人name
	private long loginID;// 当前登录人ID

	/**
	 * Rebuilt for each receiver inside the send loop; only the value just built is used.
	 */
	private String receiverItem;// 收信人格式:类型:(ID)名字
	/**
	 * Arrives as the "sender" extra. sendGroupMessageNet overwrites it when a current department
	 * exists. When resending, getPerChannelFromNet parses the ID out of its parentheses.
	 */
	private String sendAuthor;// 消息发送者：个人：uc_u或者单位:uc_o
	private FixGridLayout receiverLayout;// 展示收信人数据的布局
	private TextView receiverEndView;// 收信人数据以","隔开
	/**
	 * False while a send request is in flight. Failure, a result other than "1" or a JSON error
	 * set it back to true; success finishes the activity instead.
	 */
	private boolean clickable = true;// 点击发送响应控制UI
	private String fromType;
	private int type_send = 0;// 默认为个人，0；1为部门
	private long sendId = 0l;// 发送者（个人或部门）ID
	/**
	 * JSON array text of receiver strings, read from the "receivers" extra and parsed only when
	 * resending.
	 */
	private String receivers;
	/**
	 * Records whether the expanded receiver list is shown, so loadViewReceivers can restore that
	 * state after the picker returns.
	 */
	private boolean openCloseState = false;// 是否展开收信人列表的标识
	/**
	 * 点击展开收信人列表
	 */
	private OnClickListener changeStateListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 如果接收用户为空，点击无效
			if (GroupMsgSelectReceiverActivity.dataOption != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0) {
				openCloseState = true;
				nodataReceiversLayout.setVisibility(View.GONE);
				receiversLayout.setVisibility(View.VISIBLE);
				messageContentTxt.clearFocus();
				// Focus moves off the content field because its focus listener collapses the
				// receiver list, which would undo this expand.
				sendMessageTxt.requestFocus();
				//防止用户未输入消息内容展开消息接收人时键盘一直不隐藏
				if (getCurrentFocus() != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);
				}
			}
		};

	};

	/**
	 * 添加收信人
	 */
	private OnClickListener addReceiverListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 跳转到添加收信人界面
			messageContentTxt.clearFocus();
			sendMessageTxt.requestFocus();
			Intent intent = new Intent(GroupMsgEditContentActivity.this,
					GroupMsgSelectReceiverActivity.class);
			// The picker gets the current sender ID and type; its result returns under request
			// code 3047 to onActivityResult.
			intent.putExtra("sendId", sendId);
			intent.putExtra("type_send", type_send);
			startActivityForResult(intent, 3047);

		}

	};

	/**
	 * 获取数据库帮助类实例
	 * 
	 * @return
	 */
	private DBHelper getHelper() {
		// Created lazily on first use and reused afterwards.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	private void loadView() {
		// 初始化Title。
		this.initActionBar();
		setContentView(R.layout.activity_group_msg_sending);
		// The keyboard stays hidden on entry, and the window resizes instead of panning when it
		// opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 初始化控件及其监听
		selectMailBtn = (ImageView) findViewById(R.id.select_mail_btn);
		selectShortMsgBtn = (ImageView) findViewById(R.id.select_shortmsg_btn);
		sendMessageTxt = (TextView) findViewById(R.id.send_receiver_txtview);
		messageContentTxt = (EditText) findViewById(R.id.group_msg_content);//输入发送群发消息内容控件

		mailLayout = (LinearLayout) findViewById(R.id.mail_layout);
		mailLayout.setOnClickListener(selectMailOrShortMsgListener);

		shortMsgLayout = (LinearLayout) findViewById(R.id.short_msg_layout);
		shortMsgLayout.setOnClickListener(selectMailOrShortMsgListener);
		cascadeLayout = (LinearLayout) findViewById(R.id.cascade_layout);
		// 收信人区域
		nodataReceiversLayout = (LinearLayout) findViewById(R.id.nodata_receivers_layout);
		receiversLayout = (LinearLayout) findViewById(R.id.data_receiver_layout);
		addReceiverView = (ImageView) findViewById(R.id.add_receiver_view);
		addReceiverView.setOnClickListener(addReceiverListener);
		addReceiverViewToo = (ImageView) findViewById(R.id.add_receiver_view_too);
		addReceiverViewToo.setOnClickListener(addReceiverListener);
		receiverLayout = (FixGridLayout) findViewById(R.id.reciver_layout_view);
		receiverEndView = (TextView) findViewById(R.id.receiver_end_view);
		nodataReceiversLayout.setOnClickListener(changeStateListener);
		// Focusing the content field always collapses the receiver list and clears openCloseState.
		messageContentTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
					openCloseState = false;
					nodataReceiversLayout.setVisibility(View.VISIBLE);
					receiversLayout.setVisibility(View.GONE);
				}
			
			}
		});
	}
	@Override
	public void onBackPressed() {
		// Focus and keyboard are cleared before leaving. super is not called; exitActivity
		// finishes the activity itself.
		messageContentTxt.clearFocus();
		sendMessageTxt.requestFocus();
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}
		exitActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK redraws the receivers; a cancelled picker leaves the display as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3047:// 选择收信人返回时
				// 处理
				loadViewReceivers();
				break;
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The receivers are redrawn when an already running instance receives a new intent.
		loadViewReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Each string of the receivers JSON array becomes a ContactItem appended to dataOption, so
	 * existing entries are kept. When the extra was missing, receivers is "". The JSONArray
	 * constructor then throws, the error is logged and nothing is added.
	 */
	private void initReceiverDataSendAgain() {
		try {
			JSONArray recei = new JSONArray(receivers);
			for (int i = 0; i < recei.length(); i++) {
				String receither = recei.getString(i);
				ContactItem contactItem = new ContactItem(receither);
				GroupMsgSelectReceiverActivity.dataOption.add(contactItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must exist before the receiver display code below touches them.
		this.loadView();
		Intent intent = getIntent();
		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}
		if (bundle != null) {
			sendAuthor = bundle.getString("sender") != null ? bundle
					.getString("sender") : "";
			receivers = bundle.getString("receivers") != null ? bundle
					.getString("receivers") : "";
			fromType = bundle.getString("fromType") != null ? bundle
					.getString("fromType") : "";
		}

		User currentUser = SeuMobileUtil.getCurrentUser();
		loginID = currentUser.getId();
		longinName = currentUser.getUserName();
		// Only "sendAgain" rebuilds receivers from the extras. A null or other fromType takes the
		// sender from GroupMsgSelectRolesActivity.currentDept in getPerChannelFromNet.
		if (fromType != null && fromType.equals("sendAgain")) {
			initReceiverDataSendAgain();
		} 
		loadViewReceiversInit();
		getPerChannelFromNet();
	}

	/**
	 * Rebuilds every receiver chip from dataOption with a tip view first. The joined name text for
	 * the collapsed row is refreshed at the same time.
	 */
	private void refreshLayout() {
		receiverLayout.removeAllViews();
		GroupMessageReceiverTipLayout tipLayout = new GroupMessageReceiverTipLayout(
				GroupMsgEditContentActivity.this);
		receiverLayout.addView(tipLayout);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < GroupMsgSelectReceiverActivity.dataOption.size(); i++) {
			final ContactItem item = GroupMsgSelectReceiverActivity.dataOption
					.get(i);
			final GroupMessageReceiverEditLayout flayout = new GroupMessageReceiverEditLayout(
					GroupMsgEditContentActivity.this);

			// A label is a type prefix plus the name. For example, type uc_g, name "Sales",
			// cascade true gives "组:Sales(级联)". With id 12 and the literal name "null" the same
			// item gives "组:(12)(级联)".
			String str = "";
			if (item.getType().equals("uc_g")) {
				str = "组:";
			} else if (item.getType().equals("uc_c")) {
				str = "联系人:";
			} else if (item.getType().equals("uc_b")) {
				str = "消息盒:";
			} else if (item.getType().equals("uc_a")) {
				str = "地址簿:";
			}
			if (item.getName().equals("null")) {
				str = str + "(" + item.getId() + ")";
			} else {
				str = str + item.getName();
			}
			if (item.isCascade()) {
				str = str + "(级联)";
			}
			// The loop index is copied into a final local so the delete callback can use it.
			final int j = i;
			flayout.setNameText(str);
			flayout.setGroupMessageReceiverDeleteListener(new GroupMessageReceiverDeleteListener() {

				@Override
				public void onDelete() {

					// Once the entry is removed from dataOption the whole layout is rebuilt, so
					// every chip gets a fresh index.
					int size = receiverLayout.getChildCount();
					if (j < size) {
						receiverLayout.removeViewAt(j);
						GroupMsgSelectReceiverActivity.dataOption.remove(j);
						refreshLayout();
					}

				}
			});

			receiverLayout.addView(flayout);

			// Names are joined with a trailing comma. Names "A" and "B" give "A,B," and the
			// substring below trims it to "A,B".
			sb.append(item.getName() + ",");

		}
		if (sb.length() > 0) {
			receiverEndView.setText(sb.substring(0, sb.length() - 1));
		} else {
			receiverEndView.setText(getResources().getString(
					R.string.receiver_template));
			nodataReceiversLayout.setVisibility(View.VISIBLE);
			receiversLayout.setVisibility(View.GONE);
			openCloseState = false;
		}
	}
	/**
	 * The first draw always starts collapsed, whatever the receiver count.
	 */
	private void loadViewReceiversInit() {

		if (GroupMsgSelectReceiverActivity.dataOption != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0) {
			refreshLayout();
		} else {
			receiverEndView.setText(getResources().getString(
					R.string.receiver_template));
		}
		nodataReceiversLayout.setVisibility(View.VISIBLE);
		receiversLayout.setVisibility(View.GONE);
		openCloseState = false;
	}
	/**
	 * With receivers left, the current expanded or collapsed state is kept; an empty list forces
	 * the collapsed placeholder.
	 */
	private void loadViewReceivers() {
		if (GroupMsgSelectReceiverActivity.dataOption != null && GroupMsgSelectReceiverActivity.dataOption.size() > 0) {
			refreshLayout();
			if (openCloseState) {
				nodataReceiversLayout.setVisibility(View.GONE);
				receiversLayout.setVisibility(View.VISIBLE);
			} else {
				nodataReceiversLayout.setVisibility(View.VISIBLE);
				receiversLayout.setVisibility(View.GONE);
			}
		} else {
			receiverEndView.setText(getResources().getString(
					R.string.receiver_template));
			openCloseState = false;
			nodataReceiversLayout.setVisibility(View.VISIBLE);
			receiversLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * 群发接口，json对象的封装
	 */
	private void sendGroupMessageNet() {
		// Builds the sendMessage JSON with keys channels, recipients, sendAuthor and content, then
		// posts it with act=send and opUserId.
		RequestParams params = new RequestParams();
		JSONObject jobjMessage = new JSONObject();
		JSONArray jarrayChannels = new JSONArray();
		// Only channels toggled on are sent, by ID.
		for (ChannelItem channel : channelList) {
			if (channel.isSelect()) {
				jarrayChannels.put(channel.getId());
			}
		}
		try {
			jobjMessage.put("channels", jarrayChannels);
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}

		List<ContactItem> listReceivers = GroupMsgSelectReceiverActivity.dataOption;
		JSONArray jarrayReceivers = new JSONArray();
		// Receivers of type email or sms are formatted as "type:name"; others as "type:(id)name".
		// Cascade adds ":r", so group 12 named "Sales" with cascade gives "uc_g:(12)Sales:r".
		for (ContactItem receiver : listReceivers) {
			if (receiver.getType().equals("email")
					|| receiver.getType().equals("sms")) {
				receiverItem = receiver.getType() + ":" + receiver.getName();
			} else {
				receiverItem = receiver.getType() + ":(" + receiver.getId()
						+ ")" + receiver.getName();
			}
			if (receiver.isCascade())
				receiverItem = receiverItem + ":r";
			jarrayReceivers.put(receiverItem);
		}
		try {
			jobjMessage.put("recipients", jarrayReceivers);
		} catch (JSONException e3) {
			e3.printStackTrace();
			SeuLogUtil.error(e3);
		}
		Department currentDept = null;
		// currentDept is consulted only when fromType is null. With any extras present fromType is
		// at least "", so the sendAuthor from the extras is kept.
		if (fromType == null) {
			currentDept = GroupMsgSelectRolesActivity.currentDept;
		}
		try {
			if (currentDept != null) {
				// ID -1 means the user sends as themself, giving "uc_u:(loginID)longinName". Any
				// other ID gives "uc_o:(deptId)deptName".
				if (currentDept.getId() == -1) {
					sendAuthor = "uc_u:" + "(" + loginID + ")" + longinName;
				} else {
					sendAuthor = "uc_o:" + "(" + currentDept.getId() + ")"
							+ currentDept.getName();
				}

			}
			jobjMessage.put("sendAuthor", sendAuthor);

		} catch (Exception e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		try {
			if (sendAuthor.startsWith("uc_o:")) {
				// 部门的
				jobjMessage.put("content", sendContent);
			} else {
				// 个人的
				jobjMessage.put("content", sendContent);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		params.put("act", "send");
		params.put("opUserId", loginID);
		params.put("sendMessage", jobjMessage);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GroupSend_URL, params,
				new SudyJsonHttpResponseHandler() {
					// 失败
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Re-enables the send button so the user can retry.
						clickable = true;
					}

					// 成功
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						if (response != null) {
							try {
								String result = response.getString("result");
								// Only result "1" counts as success. The saved record takes its
								// ID, channels, content, recipients, author and timestamp from the
								// server's data object. Sender ID and name come from the local
								// login.
								if (result.equals("1")) {
									JSONObject jobj = response
											.getJSONObject("data");
									GroupSendMessage message = new GroupSendMessage();
									message.setId(jobj.get("messageId")
											.toString());
									message.setChannels(jobj.getJSONArray(
											"channels").toString());
									message.setContent(jobj
											.getString("content"));
									message.setRecipients(jobj.getJSONArray(
											"recipients").toString());
									message.setSendAuthor(jobj
											.getString("sendAuthor"));
									message.setTimeStamp(jobj
											.getLong("timeStamp"));
									message.setFromUserId(loginID + "");
									message.setFromUserName(longinName);
									toast("发送成功");
									try {
										getHelper().getGroupMsgDao().create(
												message);
										// Tells GroupMsgActivity to reload its list when it comes
										// to the front.
										GroupMsgActivity.needRefresh = true;
										Intent intent = new Intent(
												GroupMsgEditContentActivity.this,
												GroupMsgActivity.class);
										// CLEAR_TOP with SINGLE_TOP returns to a running
										// GroupMsgActivity and closes the activities above it.
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										setResult(RESULT_OK, intent);
										finish();
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}

								} else {
									SeuLogUtil.error(TAG, "获取json数据失败");
									clickable = true;
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
								clickable = true;
							}

						}
						// The base handler runs after this handling, whatever the result.
						super.onSuccess(statusCode, headers, response);
					}

				});
	}

	/**
	 * 截取字符串中第一对括号内的内容
	 * 
	 * @param str
	 * @return
	 */
	public static String subStr(String str) {
		// Returns the text between the first "(" and the first ")". "uc_o:(35)Office" gives "35".
		// With no ")" the end index is -1 and substring throws.
		int firstIndex = str.indexOf("(");
		int lastIndex = str.indexOf(")");
		return str.substring(firstIndex + 1, lastIndex);
	}

	/**
	 * 选择渠道按钮的监听类
	 */
	private OnClickListener selectMailOrShortMsgListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// The mail row toggles the channel with ID 2 and the short-message row the one with ID
			// 1. The icon is swapped to match the new flag. If that channel is not in channelList,
			// nothing changes.
			if (view.getId() == R.id.mail_layout) {
				// 邮箱选择按钮执行操作
				for (ChannelItem channel : channelList) {
					if (channel.getId() == 2) {
						boolean select = channel.isSelect();
						if (select) {
							selectMailBtn
									.setBackgroundResource(R.drawable.group_msg_not_selected);
							channel.setSelect(false);
						} else {
							selectMailBtn
									.setBackgroundResource(R.drawable.group_msg_selected);
							channel.setSelect(true);
						}
					}
				}

			}
			if (view.getId() == R.id.short_msg_layout) {
				// 短信选择按钮执行操作
				for (ChannelItem channel : channelList) {
					if (channel.getId() == 1) {
						boolean select = channel.isSelect();
						if (select) {
							selectShortMsgBtn
									.setBackgroundResource(R.drawable.group_msg_not_selected);
							channel.setSelect(false);
						} else {
							selectShortMsgBtn
									.setBackgroundResource(R.drawable.group_msg_selected);
							channel.setSelect(true);
						}
					}
				}

			}
		}
	};

	/**
	 * 发送信息按钮的监听类
	 */
	private OnClickListener sendMessageListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Checks run in this order: at least one receiver, non-empty trimmed content, then at
			// most 500 characters.
			sendContent = messageContentTxt.getText().toString().trim();// 发送内容，需要判空
			if(GroupMsgSelectReceiverActivity.dataOption.size() == 0){
				toast("请选择收信人");
			}else {
				if ("".equals(sendContent)) {
					toast(getResources().getString(R.string.tip_gmsg_nocontent));
				} else if(sendContent.length() > 500){
					toast("输入的长度超过最大长度");
				}else {
					// Further taps are ignored while a send is pending, so the message is posted
					// once.
					if (clickable) {
						clickable = false;
						sendGroupMessageNet();
					}

				}

			}
		}

	};
	/**
	 * 联网获取发送者可用的渠道
	 */
	private void getPerChannelFromNet() {

		// When resending, the sender comes from sendAuthor. The ID in its parentheses becomes
		// sendId, and the "uc_u" prefix gives type 0, any other prefix type 1. Otherwise
		// currentDept supplies the ID, with -1 meaning personal.
		long sendDeptId = -1;
		if (fromType != null && fromType.equals("sendAgain")) {
			sendDeptId = Long.parseLong(subStr(sendAuthor));
			sendId = sendDeptId;
			if (sendAuthor.split(":")[0].equals("uc_u")) {
				type_send = 0;
			} else {
				type_send = 1;
			}
		} else {
			sendDeptId = GroupMsgSelectRolesActivity.currentDept.getId();
			if (sendDeptId == -1)// 默认为个人
				type_send = 0;
			else
				type_send = 1;
		}
		sendId = sendDeptId;
		RequestParams params = new RequestParams();
		String domainId = new String();
		// A personal sender with ID -1 is looked up by the login user's ID; otherwise the ID
		// itself is the domain.
		if (sendDeptId == -1) {
			domainId = loginID + "";
		} else {
			domainId = sendDeptId + "";
		}
		params.put("type", type_send);
		params.put("domainId", domainId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FetchPerChannel_URL, params,
				new SudyJsonHttpResponseHandler() {
					// 失败
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					// 成功
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// The shared list is emptied before parsing, so entries from an
								// earlier fetch or instance are dropped.
								channelList.clear();// 刷新页面时需要清空集合数据
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONArray jArray = response
											.getJSONArray("data");
									if (jArray != null && jArray.length() > 0) {
										for (int i = 0; i < jArray.length(); i++) {
											JSONObject jObj = jArray
													.getJSONObject(i);
											ChannelItem item = new ChannelItem();
											item.setId(Integer.parseInt(String
													.valueOf(jObj
															.get("channelId"))));
											item.setName(jObj.get("channelName")
													.toString());
											channelList.add(item);
										}
									}

									// The cascade row shows for two or more channels, or for a
									// single channel whose ID is not 3. Zero channels leave it as
									// the layout set it.
									if (channelList.size() > 1)
										cascadeLayout.setVisibility(View.VISIBLE);
									else if (channelList.size() == 1) {
										if (channelList.get(0).getId() != 3)
											cascadeLayout
													.setVisibility(View.VISIBLE);
									}
									// Only channels 1 and 2 have rows. Each row is made visible
									// and its icon set from the item's current select flag.
									for (ChannelItem item : channelList) {
										if (item.getId() == 1) {
											shortMsgLayout
													.setVisibility(View.VISIBLE);
											if (item.isSelect()) {
												selectShortMsgBtn
														.setBackgroundResource(R.drawable.group_msg_selected);
											} else {
												selectShortMsgBtn
														.setBackgroundResource(R.drawable.group_msg_not_selected);
											}
										}
										if (item.getId() == 2) {
											mailLayout.setVisibility(View.VISIBLE);
											if (item.isSelect()) {
												selectMailBtn
														.setBackgroundResource(R.drawable.group_msg_selected);
											} else {
												selectMailBtn
														.setBackgroundResource(R.drawable.group_msg_not_selected);
											}
										}
									}
									// The send button responds only after a successful channel
									// fetch; before that, or after a failed one, taps do nothing.
									sendMessageTxt
											.setOnClickListener(sendMessageListener);
								} else {
									SeuLogUtil.error(TAG, "获取json数据失败");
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
	 * 初始化标题栏的方法。
	 */
	private void initActionBar() {
		// The back arrow calls backListener, which runs exitActivity without the keyboard hiding
		// that onBackPressed does.
		ActionBarBuilder builder = new ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("群发",
				0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView view = new SeuActionBarView(this, null);
		view.init(builder);
		CommonActionBar.getInstance().setActionBar(this, view,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	/**
	 * 返回按钮的监听类
	 */
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			exitActivity();
		}
	};

	/**
	 * 退出activity方法
	 */
	public void exitActivity() {
		// Clearing the shared receiver list means the next compose screen starts empty.
		GroupMsgSelectReceiverActivity.dataOption.clear();
		finish();
	}
}

/*
 * Shows an incoming friend request stored as a Chat row and lets the user accept or reject it.
 * onCreate reads the requester's id, name and reason and the chat id from the launching Intent,
 * loads the Chat through the ORMLite DAO, and closes the screen if no row matches. Accepting
 * passes the request data to AcceptFriendRequestActivity. Rejecting opens a dialog for a reason
 * and sends a "rejectAddFriend" command over XMPP; on a "1" result it marks the chat's verify
 * state "2" and returns to DialogRequestActivity. The stored verify state decides whether the
 * buttons or a result label is shown.
 */
package com.minonix.iportal.msg.friend;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 该页面用户对方给你发出的添加好友请求进行处理
 * 
 */
public class DealFriendRequestActivity extends SudyActivity {

	/**
	 * Raw requester id from the Intent; it is wrapped in Address, and its path is used both for
	 * the avatar and as the numeric user id for the detail screen.
	 */
	private String fromUserId;
	private String fromUserName;
	private String myReason;
	private String chatId;
	/**
	 * Read from the "categoryId" extra but forwarded to the accept screen under
	 * "targetCategoryId".
	 */
	private String targetCategoryId;
	private String noteName;
	private Chat chat;
	private TextView acceptView;
	private TextView refuseView;
	private TextView requestResultView;
	private TextView userNameView;
	private TextView userRemark;
	private ImageView headImg;
	private LinearLayout userDetailLayout;

	private Dao<Chat, String> chatDao;
	private DBHelper dbHelper;
	/**
	 * Blocks repeated reject sends. It is cleared just before a command goes out and set back in
	 * both the success and failure callbacks, so a second confirm tap while a request is pending
	 * sends nothing.
	 */
	private boolean clickable = true;

	/**
	 * Fetches the DBHelper instance on first call and caches it in the field.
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
		setContentView(R.layout.activity_deal_friend_request);

		initActionBar();

		Intent intent = getIntent();
		this.fromUserId = intent.getStringExtra("fromUserId");
		this.fromUserName = intent.getStringExtra("fromUserName");
		this.myReason = intent.getStringExtra("myReason");
		this.chatId = intent.getStringExtra("chatId");
		this.targetCategoryId = intent.getStringExtra("categoryId");
		this.noteName = intent.getStringExtra("noteName");
		// A SQLException is only logged, which leaves chat null so the check below closes the
		// screen.
		try {
			chatDao = getHelper().getChatDao();
			chat = chatDao.queryForId(this.chatId);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// The return is needed because every later step reads chat or sets up views for it.
		if (chat == null) {
			this.finish();
			return;
		}
		userDetailLayout = (LinearLayout) findViewById(R.id.user_detail_layout);
		userDetailLayout.setOnClickListener(toDetailListener);
		headImg = (ImageView) findViewById(R.id.friend_request_img);
		userNameView = (TextView) findViewById(R.id.friend_request_name);
		userNameView.setText(this.fromUserName);
		userRemark = (TextView) findViewById(R.id.friend_request_remark);
		userRemark.setText(this.myReason);
		acceptView = (TextView) findViewById(R.id.accept_friend_request);
		acceptView.setOnClickListener(acceptListener);
		requestResultView = (TextView) findViewById(R.id.friend_request_deal_result);
		refuseView = (TextView) findViewById(R.id.refuse_friend_request);
		refuseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A fresh dialog is built on each tap from item_msg_group_dialog, using its edit
				// text for the rejection reason.
				LayoutInflater factory = LayoutInflater
						.from(DealFriendRequestActivity.this);
				final View textEntryView = factory.inflate(
						R.layout.item_msg_group_dialog, null);
				final EditText etCon = (EditText) textEntryView
						.findViewById(R.id.edittext_edit);
				final TextView tv = (TextView) textEntryView
						.findViewById(R.id.edittext_view);
				etCon.setHint("拒绝理由");
				tv.setText("拒绝好友请求");
				final TextView m_btnConfirm = (TextView) textEntryView
						.findViewById(R.id.plsBtnConfirm);
				final TextView m_btnCancel = (TextView) textEntryView
						.findViewById(R.id.plsBtnCancel);
				final AlertDialog m_currDlg = new AlertDialog.Builder(
						DealFriendRequestActivity.this).create();
				m_currDlg.setView(textEntryView);
				m_currDlg.show();
				View.OnClickListener clickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// One listener serves both dialog buttons and tells them apart by view id.
						long id = v.getId();
						if (id == R.id.plsBtnConfirm) {
							int length = etCon.getText().toString().trim()
									.length();
							// The limit is checked after trimming. A 22-character entry with one
							// space at each end trims to 20 and is sent; 21 trimmed characters
							// shows a toast, sends nothing and leaves the dialog open.
							if (length > 20) {
								toast("输入的长度超过最大长度");
							} else {
								String str = etCon.getText().toString().trim();
								final Command cmd = new Command();
								cmd.setMethod("rejectAddFriend");
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("targetUserId", fromUserId);
								map.put("targetUserName", fromUserName);
								map.put("myReason", str);
								map.put("messageId", chatId);
								// The sender id is the current user's id with a "u:" prefix, so id
								// 42 is sent as "u:42".
								map.put("fromUserId", "u:"
										+ SeuMobileUtil.getCurrentUser()
												.getId());
								map.put("fromName", SeuMobileUtil
										.getCurrentUser().getUserName());
								cmd.setParams(map);
								// The map is built on every confirm, but the command is sent only
								// when no earlier reject is still pending.
								if (clickable) {
									clickable = false;
									XMPPManager.getInstance().sendCommand(cmd,
											new IQResponseHandler() {

												@Override
												protected void success(
														String content) {
													// Re-enabled before parsing, so a malformed response
													// still leaves the confirm button usable.
													clickable = true;
													try {
														JSONObject obj = new JSONObject(
																content);
														if (obj.getString(
																"result")
																.equals("1")) {
															// 拒绝成功
															try {
																// Only chats of subtype im_friendVerify get state
																// "2", but the row is written back in either case.
																if (chat != null) {
																	if (chat.getImSysSubtype()
																			.equals("im_friendVerify")) {
																		chat.setImFriendVerifyState("2");
																	}
																	chatDao.update(chat);
																}
															} catch (SQLException e) {
																e.printStackTrace();
																SeuLogUtil
																		.error(e);
															}

															toast("好友请求拒绝成功");
															m_currDlg.dismiss();

															// With CLEAR_TOP and SINGLE_TOP, an instance of
															// DialogRequestActivity already in the task is
															// brought to the front and the activities above it,
															// including this one, are finished, rather than a
															// new copy being stacked.
															Intent intent = new Intent(
																	DealFriendRequestActivity.this,
																	DialogRequestActivity.class);
															intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
															startActivity(intent);
														} else {
															// 拒绝失败
															String reason = obj
																	.getString("reason");
															toast(reason);
														}
													} catch (Exception e) {
														e.printStackTrace();
														SeuLogUtil.error(e);
													}
												}

												@Override
												protected void failure(
														int statusCode,
														String reason) {
													// A transport failure shows a fixed message rather
													// than the reason passed to this callback.
													toast("好友请求拒绝失败");
													clickable = true;
												}
											});
								}
							}
						} else if (id == R.id.plsBtnCancel) {
							m_currDlg.cancel();
						}
					}
				};

				m_btnConfirm.setOnClickListener(clickListener);
				m_btnCancel.setOnClickListener(clickListener);
			}
		});

		// State "1" shows the accepted label and "2" the rejected label, both with the buttons
		// hidden; "0" shows both buttons. Any other state or subtype leaves the layout's default
		// visibility.
		if (chat.getImSysSubtype().equals("im_friendVerify")) {
			if (chat.getImFriendVerifyState().equals("1")) {
				acceptView.setVisibility(View.GONE);
				refuseView.setVisibility(View.GONE);
				requestResultView.setVisibility(View.VISIBLE);
				requestResultView.setText("已同意");
			} else if (chat.getImFriendVerifyState().equals("2")) {
				acceptView.setVisibility(View.GONE);
				refuseView.setVisibility(View.GONE);
				requestResultView.setVisibility(View.VISIBLE);
				requestResultView.setText("已拒绝");
			} else if (chat.getImFriendVerifyState().equals("0")) {
				acceptView.setVisibility(View.VISIBLE);
				refuseView.setVisibility(View.VISIBLE);
				requestResultView.setVisibility(View.GONE);
			}
		}
		// The avatar is looked up by the path part of the requester's Address.
		ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(
				new Address(this.fromUserId).getPath(), headImg);

	}

	/**
	 * Builds the action bar with a back arrow wired to backListener and a fixed title.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);

		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);

		builder.centerTextViewOptions("好友申请", 0);

		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		CommonActionBar
				.getInstance()
				.setActionBar(
						this,
						barView,
						this.getResources().getDrawable(
								R.drawable.actionbar_bg_msg));

	}

	android.view.View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	};

	/**
	 * Forwards the request fields under renamed keys: categoryId becomes targetCategoryId and
	 * noteName becomes targetNoteName. The request reason is not passed on.
	 */
	android.view.View.OnClickListener acceptListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// 同意好友请求
			Intent intent = new Intent(DealFriendRequestActivity.this,
					AcceptFriendRequestActivity.class);
			intent.putExtra("fromUserId", fromUserId);
			intent.putExtra("fromUserName", fromUserName);
			intent.putExtra("chatId", chatId);
			intent.putExtra("targetCategoryId", targetCategoryId);
			intent.putExtra("targetNoteName", noteName);
			startActivity(intent);
		}
	};

	/**
	 * Opens the requester's contact detail with request code 3034. The Address path must be
	 * numeric, or Long.parseLong throws NumberFormatException.
	 */
	android.view.View.OnClickListener toDetailListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(DealFriendRequestActivity.this,
					ContactSomeOneDetailActivity.class);
			intent.putExtra("fromType", "user");
			intent.putExtra("userName", fromUserName);
			intent.putExtra("fromActivity", "DealFriendRequestActivity");
			intent.putExtra(
					"user",
					Long.parseLong(new Address(fromUserId).getPath()));
			startActivityForResult(intent, 3034);
		}
	};

	/**
	 * Image loading is paused while the screen is not in the foreground and resumed before
	 * super.onResume.
	 */
	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

}

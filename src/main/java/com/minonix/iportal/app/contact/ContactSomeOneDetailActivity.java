/*
 * Renders one person's contact profile, merging local ORMLite rows with attributes fetched from
 * the server. onCreate binds the header views and a scroll listener, then initView resolves the
 * person from the friend table (when fromType is "friend") or the user table and fills name,
 * departments and avatar. It then starts ReadDataTask, which records which attributes exist
 * locally; that set goes to getDataFromNet when a network was present at creation, or straight to
 * showView otherwise. The flags user, friend, isFriend, msgTag, moreOperateTag and hasRemarkTag
 * are written by initView, the network callbacks, onResume and onActivityResult, and checkView
 * re-applies them to the action buttons. Favorite contacts are held as a JSON array string in the
 * "general_contact" preference and mirrored in idsNames.
 */
package com.minonix.iportal.app.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ImgScrollView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSomeOneDetailActivity extends SudyActivity {

	/**
	 * Three lists, each fed by its own ContactSomeOneAdapter over listPhone, listEmail and
	 * listLiveMsg. A list is set GONE whenever its backing list is empty after rendering.
	 */
	private SimpleScrollListView phoneListView;
	private SimpleScrollListView emailListView;
	private SimpleScrollListView imListView;
	private ContactSomeOneAdapter phoneAdapter;
	private ContactSomeOneAdapter emailAdapter;
	private ContactSomeOneAdapter imAdapter;
	/**
	 * Action buttons inside radiogroupUerinfo. checkView hides the whole group on the user's own
	 * profile or when Urls.NanWaiTeacher is 1, and sendMsgView then stands in for messaging
	 * someone else.
	 */
	private RadioButton sendMsgButton;
	private RadioButton addFriendButton;
	private RadioButton addFavorButton;
	private RadioButton deliverCardButton;
	private RadioGroup radiogroupUerinfo;
	private TextView sendMsgView;
	private LinearLayout backLinearLayout;
	private ImageView backView;
	private ImageView moreOptionView;

	private TextView nameText;
	private TextView orgText;
	private TextView selfIntroText;
	private LinearLayout selfInfoLayout;
	private ImageView headImage;
	/**
	 * Backing lists for the three adapters. The adapters keep these same instances, so the code
	 * clears and refills them instead of assigning new lists.
	 */
	private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
	private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
	private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();
	private LinearLayout setRemarkLayout;
	private TextView remarkContentView;

	private LinearLayout dormitoryLayout;
	private TextView dormitoryContentView;
	/**
	 * Intent extras captured by initView. showView reads fromType from it again to choose between
	 * the friend's and the user's sex.
	 */
	Bundle bundle;
	/**
	 * Id from the "user" extra. On the "friend" path it is a Friend row id; otherwise it is a User
	 * id and is copied into userId.
	 */
	private long contaterId = 0;
	private String userName = "";
	/**
	 * Target user's id, used for every server request, the favorite check and the friend lookup in
	 * onResume. It equals contaterId except on the friend path, where it comes from
	 * Friend.getUserId().
	 */
	private long userId = 0;
	private String fromActivity = "";
	/**
	 * JSON array string of favorite contacts, each element carrying an "id". Loaded from the
	 * "general_contact" preference and replaced with the server's full list after each successful
	 * add or delete.
	 */
	private String idsNames = "";
	/**
	 * Logged-in user's id. When it equals userId the screen runs in own-profile mode: no action
	 * group, no remark row, and attributes intersected with restrainSet.
	 */
	private long myId = 0;
	/**
	 * Decides what the add-friend button does: true opens a delete confirmation, false opens
	 * MsgFriendsAddConfirmActivity. A friend row with groupId -10 keeps it false.
	 */
	private boolean isFriend = false;
	private ImageView showMoreBt;
	private Dao<Friend, Long> friendDao;
	private Dao<User, Long> userDao;

	private Friend friend;
	private User user;

	private LinearLayout titleLayout;
	private TextView titleNameView;
	private int titleHeight;

	private DBHelper dbHelper = null;

	private Dao<Department, Long> deptDao;

	private Dao<DepartmentUser, Long> deptUserDao;

	/**
	 * Static, so it is shared by all instances. It is overwritten from the "identity" attribute
	 * when a response carries a non-empty value.
	 */
	public static int identity = 0;
	/**
	 * Button labels for the favorite toggle. checkView and the favorite callbacks use the same
	 * literal strings directly.
	 */
	private final String GENERAL_CONTACT_ADD = "加为常用";
	private final String GENERAL_CONTACT_DELETE = "移除常用";

	/**
	 * Set true after a successful favorite add and false after a successful delete.
	 */
	boolean generalContacterAddedTag = false;

	/**
	 * Current remark text. It is sent to ContactMarkEditActivity, refreshed from the server and
	 * written back to t_m_user, and updated from the editor's result.
	 */
	private String remarkContent = "";
	/**
	 * Property names from SystemConfigUtil. On the user's own profile the displayed attribute set
	 * is intersected with it, so only these names can appear.
	 */
	private Set<String> restrainSet = null;

	/**
	 * True while the self-introduction is collapsed to two lines with the open icon. False while
	 * it is expanded with the close icon.
	 */
	private boolean showMoreflag = false;
	/**
	 * Remembers that the introduction was once measured longer than two lines. A later MyOpenTask
	 * pass that counts two or fewer lines then still keeps it collapsed with the toggle, unless
	 * selfNoteChange is set.
	 */
	private boolean moreTag = false;

	/**
	 * Network availability sampled once in onCreate. ReadDataTask uses it to choose between the
	 * server request and the local-only view, and it is not rechecked afterwards.
	 */
	private boolean hasNet;
	boolean selfNoteChange = false;
	/**
	 * True when the User row existed locally at initView time. It selects the avatar method after
	 * a server load and restores msgTag to true after a friend is deleted.
	 */
	private boolean isInLocal = false;

	/**
	 * moreOperateTag controls moreOptionView, hasRemarkTag controls the remark row, and msgTag
	 * enables the send button and the full favorite button. checkView reads all three.
	 */
	private boolean moreOperateTag = false;
	private boolean hasRemarkTag = true;
	private boolean msgTag = true;
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	/**
	 * Refreshes friends from the network, then opens the more-operations screen with request code
	 * 3036. onActivityResult takes moreOperateTag from its "notFriend" extra and reruns initView.
	 */
	private OnClickListener moreOprationListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FriendUtil.initFriendFomeNet(getApplicationContext());

			Intent intent = new Intent(ContactSomeOneDetailActivity.this,
					MoreOperationAboutFriendActivity.class);
			intent.putExtra("fromActivity", fromActivity);
			intent.putExtra("userId", userId);
			startActivityForResult(intent, 3036);
		}
	};

	/**
	 * Both ids are wrapped as Address strings of kind "u". The target is added only when viewing
	 * someone else, so on the user's own profile the dialog opens with just the sender.
	 */
	private OnClickListener sendMsgListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(getApplicationContext(),
					DialogPersonActivity.class);
			intent.putExtra("userId",
					new Address("u", String.valueOf(myId))
							.toString());
			if (myId != userId) {
				intent.putExtra("targetId", new Address("u",
						String.valueOf(userId)).toString());
				intent.putExtra("targetName", userName);
			}
			startActivity(intent);
		}
	};

	/**
	 * Toggles the favorite state. checkFav decides the direction, and both requests replace
	 * idsNames with the list the server returns.
	 */
	private OnClickListener generalOperationListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (checkFav()) {
				deleteGeneralContactFromNet(userId);
			} else {
				// Only the id and name are filled in; addGeneralContactToNet sends just the id.
				ContactItem item = new ContactItem();
				item.setId(userId);
				item.setName(userName);
				addGeneralContactToNet(item);
			}

		}

	};

	/**
	 * Both dialog buttons share deleteFriendListener, which tells them apart by the which
	 * argument. Only the positive button triggers the server delete.
	 */
	private OnClickListener addFriendListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			if (isFriend) {
				AlertDialog dialog = new AlertDialog.Builder(
						ContactSomeOneDetailActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage(getResources().getString(
						R.string.tip_delete_friend_before));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认",
						deleteFriendListener);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						deleteFriendListener);
				dialog.show();

			} else {
				Intent intent = new Intent(getApplicationContext(),
						MsgFriendsAddConfirmActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("userName", userName);
				intent.putExtra("from", "ContactSomeOneDetailActivity");
				startActivity(intent);
			}

		}

	};

	/**
	 * Sends contaterId, which differs from userId on the friend path. The edited remark returns
	 * under request code 3003.
	 */
	OnClickListener editRemarkListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			Intent intent = new Intent(getApplicationContext(),
					ContactMarkEditActivity.class);
			intent.putExtra("userId", contaterId);
			intent.putExtra("remark", remarkContent);
			intent.putExtra("fromType", "user");
			startActivityForResult(intent, 3003);
		}
	};
	/**
	 * Toggles the introduction between expanded and collapsed. The expand branch clears the
	 * ellipsis and passes the just-cleared flag (false) to setSingleLine, switching the text back
	 * to multi-line layout.
	 */
	private OnClickListener detailmoreLisener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			if (showMoreflag) {
				showMoreflag = false;
				selfIntroText.setEllipsize(null);
				selfIntroText.setSingleLine(showMoreflag);
				showMoreBt.setVisibility(View.VISIBLE);
				showMoreBt.setImageResource(R.drawable.slide_close_btn);
			} else {
				showMoreflag = true;
				selfIntroText.setLines(2);
				showMoreBt.setVisibility(View.VISIBLE);
				// TruncateAt.valueOf("END") resolves to TruncateAt.END.
				selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				showMoreBt.setImageResource(R.drawable.slide_open_btn);
			}
		}
	};
	/**
	 * Only afterTextChanged matters: it marks that the introduction text was edited, which
	 * MyOpenTask uses to hide the toggle for short text.
	 */
	TextWatcher selfNotewatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {

			selfNoteChange = true;
		}

	};

	/**
	 * Uses the friend row's userId and groupId. A positive answer therefore needs friend to be
	 * set, which addFriendListener ensures by offering deletion only when isFriend is true.
	 */
	private DialogInterface.OnClickListener deleteFriendListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				deleteDataFromNet(friend.getUserId() + "",
						friend.getGroupId());

			} else {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Lazily caches the DBHelper singleton so that each DAO lookup in this screen goes through the
	 * same helper.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * Runs once from onCreate and again after request 3036, so it re-reads the extras and
	 * re-queries rows while keeping field values set earlier. The views it writes (nameText,
	 * orgText, headImage, remarkContentView) must already be bound by onCreate.
	 */
	private void initView() {
		// Loaded first so restrainSet is ready before ReadDataTask and getDataFromNet intersect
		// with it.
		loadRetrainSet();
		phoneListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_phone);
		emailListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_email);
		imListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_im);
		sendMsgButton = (RadioButton) findViewById(R.id.send_msg);
		addFriendButton = (RadioButton) findViewById(R.id.add_friend);
		addFavorButton = (RadioButton) findViewById(R.id.add_favor);
		deliverCardButton = (RadioButton) findViewById(R.id.deliver_card);
		radiogroupUerinfo = (RadioGroup) findViewById(R.id.radiogroup_userinfo);

		// myId must be known before the own-profile comparisons below and in checkView.
		myId = SeuMobileUtil.getLoginUserId(this);

		idsNames = PreferenceUtil.getInstance(this).queryPersistUserString(
				"general_contact");


		Intent intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			// getLong yields 0 when the extra is missing. The name extra is shown right away and
			// replaced by the database name when a row is found.
			contaterId = bundle.getLong("user");
			userName = bundle.getString("userName");
			nameText.setText(userName != null ? userName : "");
			if (bundle.getString("fromActivity") != null) {
				fromActivity = bundle.getString("fromActivity");
			}
			// Friend path: contaterId is a Friend row id, the remark row is hidden and more
			// options are shown.
			if (bundle.getString("fromType") != null
					&& bundle.getString("fromType").equals("friend")) {
				moreOperateTag = true;
				hasRemarkTag = false;
				try {
					friendDao = getHelper().getFriendDao();
					friend = friendDao.queryForId(contaterId);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}

				if (friend != null) {
					userId = friend.getUserId();
					String depNameStr = queryDepartmentNamesForUid(friend
							.getUserId());
					// Department names arrive joined with three trailing spaces, so trim removes
					// only the final separator.
					if (depNameStr != null && !"".equals(depNameStr)) {
						orgText.setText(depNameStr.trim());
						orgText.setVisibility(View.VISIBLE);
					}
					nameText.setVisibility(View.VISIBLE);

					nameText.setText(friend.getUserName());

					Drawable sexDraw = null;
					// A sex value of "2" selects the woman icon; any other value, including null,
					// selects the man icon.
					if (friend.getSex() != null && friend.getSex().equals("2")) {
						sexDraw = getResources().getDrawable(
								R.drawable.sex_sign_woman);
					} else {
						sexDraw = getResources().getDrawable(
								R.drawable.sex_sign_man);
					}
					// setCompoundDrawables draws nothing without bounds, so both drawables are
					// sized to their minimum size. The blank drawable goes on the left and the sex
					// icon on the right.
					sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(),
							sexDraw.getMinimumHeight());
					Drawable sexBlank = getResources().getDrawable(
							R.drawable.sex_sign_blank);
					sexBlank.setBounds(0, 0, sexBlank.getMinimumWidth(),
							sexBlank.getMinimumHeight());
					nameText.setCompoundDrawables(sexBlank, null, sexDraw, null);
					nameText.setCompoundDrawablePadding(5);

					// A groupId of -10 is handled as "not a friend"; any other group marks the
					// person as a friend and relabels the button for deletion.
					if (friend.getGroupId() == -10) {
						isFriend = false;
						addFriendButton.setText(getResources().getString(
								R.string.friend_add_des));
					} else {
						isFriend = true;
						addFriendButton.setText(getResources().getString(
								R.string.msg_delete_friend));
					}
				}
				// The avatar helper returns a URL or null. headUrl keeps its previous value on
				// null and is what the head-image click opens.
				String tempUrl = ShowHeadUtil.getInstance(
						getApplicationContext()).showFriendListHead(
						friend, headImage);
				if (tempUrl != null) {
					headUrl = tempUrl;
				}
			} else {
				// User path: contaterId is the user's id.
				String depNameStr = queryDepartmentNamesForUid(contaterId);
				userId = contaterId;
				try {
					userDao = getHelper().getUserDao();
					user = userDao.queryForId(contaterId);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				if (user != null) {
					isInLocal = true;
					// Own profile: no more-options icon and no remark row.
					if (myId == user.getId()) {
						moreOperateTag = false;
						hasRemarkTag = false;
					} else {
						if (user.getRemark() != null
								&& !"".equals(user.getRemark())) {
							remarkContentView.setText(user.getRemark());
							remarkContent = user.getRemark();
						} else {
							remarkContentView.setText("");
						}
						// The friend table is queried by both userId and ownerId, so only a friend
						// row belonging to the logged-in user counts. This happens only when
						// Urls.NeedMsg is 1.
						if (Urls.NeedMsg == 1) {
							try {
								friendDao = getHelper().getFriendDao();
								friend = friendDao
										.queryBuilder().where()
										.eq("userId", contaterId).and()
										.eq("ownerId", myId)
										.queryForFirst();
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							if (friend != null) {
								moreOperateTag = true;
								if (friend.getGroupId() == -10) {
									isFriend = false;
									addFriendButton.setText(getResources()
											.getString(R.string.friend_add_des));
								} else {
									isFriend = true;
									addFriendButton.setText(getResources()
											.getString(
													R.string.msg_delete_friend));
								}
							} else {
								// With no local friend row, the server is asked, but only when
								// IndexBarType is 1, NeedMsg is 1 and NanWaiTeacher is 0.
								if (Urls.IndexBarType == 1) {
									if (Urls.NeedMsg == 1
											&& Urls.NanWaiTeacher == 0) {
										checkFriendById(contaterId);
									}
								}
							}
						}
					}

					// queryDepartmentNamesForUid returns "" at worst, never null, so trim is
					// always called on a string.
					orgText.setText(depNameStr.trim());
					orgText.setVisibility(View.VISIBLE);

					nameText.setVisibility(View.VISIBLE);

					nameText.setText(user.getUserName());

					Drawable sexDraw = null;
					if (user.getSex() != null && user.getSex().equals("2")) {
						sexDraw = getResources().getDrawable(
								R.drawable.sex_sign_woman);
					} else {
						sexDraw = getResources().getDrawable(
								R.drawable.sex_sign_man);
					}
					sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(),
							sexDraw.getMinimumHeight());
					Drawable sexBlank = getResources().getDrawable(
							R.drawable.sex_sign_blank);
					sexBlank.setBounds(0, 0, sexBlank.getMinimumWidth(),
							sexBlank.getMinimumHeight());

					nameText.setCompoundDrawables(sexBlank, null, sexDraw,
							null);
					nameText.setCompoundDrawablePadding(5);
					String tempUrl = ShowHeadUtil.getInstance(
							getApplicationContext()).showContactListHead(
							user, headImage);
					if (tempUrl != null) {
						headUrl = tempUrl;
					}
				}
				else {
					// No local user row: messaging stays disabled unless checkFriendById later
					// reports a friendship and sets msgTag back to true.
					msgTag = false;
					isInLocal = false;

					if (Urls.IndexBarType == 1) {
						if (Urls.NeedMsg == 1 && Urls.NanWaiTeacher == 0) {
							checkFriendById(contaterId);
						}
					}
					String tempUrl = ShowHeadUtil.getInstance(
							getApplicationContext()).showListHead(null,
							headImage, contaterId);
					if (tempUrl != null) {
						headUrl = tempUrl;
					}
				}
			}
		}
		// Adapters are recreated on every initView, but over the same list instances.
		phoneAdapter = new ContactSomeOneAdapter(this, listPhone);
		phoneListView.setAdapter(phoneAdapter);
		emailAdapter = new ContactSomeOneAdapter(this, listEmail);
		emailListView.setAdapter(emailAdapter);
		imAdapter = new ContactSomeOneAdapter(this, listLiveMsg);
		imListView.setAdapter(imAdapter);
		// ReadDataTask runs asynchronously, so the checkView call below sees only the flags set so
		// far in this method.
		initListViewsData();

		sendMsgView = (TextView) findViewById(R.id.send_msg_view);
		sendMsgView.setOnClickListener(sendMsgListener);
		// checkView is called after sendMsgView is bound because it sets that view's visibility.
		checkView();
		sendMsgButton.setOnClickListener(sendMsgListener);
		addFriendButton.setOnClickListener(addFriendListener);
		addFavorButton.setOnClickListener(generalOperationListener);
		deliverCardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});
		// Opens the full-size avatar with the most recent headUrl, which stays null if no avatar
		// helper returned a URL.
		headImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, PictureActivity.class);
				intent.putExtra("url", headUrl);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The status bar colour is set before super.onCreate. Views are bound before initView
		// because initView writes into them.
		setStatusColor(getResources().getColor(R.color.msg_header_spec));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_some_one_detail15);
		setRemarkLayout = (LinearLayout) findViewById(R.id.set_remark_layout);
		setRemarkLayout.setOnClickListener(editRemarkListener);
		backView = (ImageView) findViewById(R.id.contactsomeone_back_imageview);
		backView.setOnClickListener(backListener);
		backLinearLayout = (LinearLayout) findViewById(R.id.contactsomeone_back_linearLayout);
		backLinearLayout.setOnClickListener(backListener);
		moreOptionView = (ImageView) findViewById(R.id.contactsomeone_moreoption_view);
		moreOptionView.setOnClickListener(moreOprationListener);

		hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());
		headImage = (ImageView) findViewById(R.id.contact_some_one_head_img15);
		nameText = (TextView) findViewById(R.id.contact_some_one_name_view15);
		orgText = (TextView) findViewById(R.id.contact_some_one_org_view15);

		selfIntroText = (TextView) findViewById(R.id.contact_some_one_self_intro15);
		selfInfoLayout = (LinearLayout) findViewById(R.id.selefinfo_layout15);
		showMoreBt = (ImageView) findViewById(R.id.contact_some_one_show_more15);
		showMoreBt.setOnClickListener(detailmoreLisener);

		titleLayout = (LinearLayout) findViewById(R.id.contactsomeone_title_layout);
		// An alpha byte of 00 makes the title bar start fully transparent. The scroll view, given
		// titleLayout below, changes it while scrolling.
		titleLayout.setBackgroundColor(Color.parseColor("#002659af"));
		titleNameView = (TextView) findViewById(R.id.contactsomeone_name_textview);
		remarkContentView = (TextView) findViewById(R.id.remark_content_view);

		// Title bar height of 50dp converted to pixels; the scroll listener uses it to find where
		// the header image ends.
		titleHeight = UICommonUtil.dp2px(ContactSomeOneDetailActivity.this, 50);

		TextView remarkName = (TextView) findViewById(R.id.remark_name);
		// Label width is (int)(textSize + 1) * 4 pixels. For example, a 14.5px text size gives 15
		// * 4 = 60 pixels, room for about four characters.
		remarkName.setLayoutParams(new LayoutParams((int) (remarkName
				.getTextSize() + 1) * 4, LayoutParams.WRAP_CONTENT));

		dormitoryLayout = (LinearLayout) findViewById(R.id.dormitory_layout);

		TextView dormitoryName = (TextView) findViewById(R.id.dormitory_name_view);
		dormitoryName.setLayoutParams(new LayoutParams((int) (dormitoryName
				.getTextSize() + 1) * 4, LayoutParams.WRAP_CONTENT));

		dormitoryContentView = (TextView) findViewById(R.id.dormitory_content_view);

		TextView contactSomeOneName = (TextView) findViewById(R.id.contact_some_one_self_intro15_name);

		contactSomeOneName.setLayoutParams(new LayoutParams(
				(int) (contactSomeOneName.getTextSize() + 1) * 4,
				LayoutParams.WRAP_CONTENT));

		final ImgScrollView sv = (ImgScrollView) findViewById(R.id.contact_some_one_scroll_view);
		sv.smoothScrollTo(0, 0);
		sv.setViewGroup(titleLayout);
		// Moves the person's name between the header and the title bar as the page scrolls, in
		// three bands: above the name's offset, a fading band, and past the header image.
		sv.setTitleChangeListener(new ImgScrollView.TitleChangeListener() {
			int nameY = 0;
			int titleY = 0;
			boolean first = true;

			@Override
			public void onTitleChange(boolean show) {

			}

			@Override
			public void onScrollChanged(int t, float imgHeight) {

				// Window positions are captured on the first scroll callback only. nameY - titleY
				// is the scroll distance at which the name reaches the title row, and later layout
				// shifts do not update it.
				if (first) {
					int[] location1 = new int[2];
					titleNameView.getLocationInWindow(location1);
					titleY = location1[1];
					int[] location2 = new int[2];
					nameText.getLocationInWindow(location2);
					nameY = location2[1];
					first = false;
				}

				// The fading band runs from the name reaching the title row until the header
				// image, minus the title height, has scrolled off.
				if (t > (nameY - titleY) && t < imgHeight - titleHeight) {
					nameText.setVisibility(View.INVISIBLE);
					orgText.setVisibility(View.INVISIBLE);
					titleNameView.setText(nameText.getText().toString());
					titleNameView.setVisibility(View.VISIBLE);

					// fade the title text from grey (0x88) to white as the header scrolls away
					float total = imgHeight - titleHeight - (nameY - titleY);
					// For example, imgHeight 400, titleHeight 150 and an offset of 50 give total
					// 200. At t = 150, def is 0.5 and cx = 136 + (int)(119 * 0.5) = 195, so the
					// colour is #ffc3c3c3.
					float height = t - (nameY - titleY);
					double def = (double) (height / total);
					int c8 = Integer.parseInt("88", 16);
					int cf = Integer.parseInt("ff", 16);
					int cx = c8 + (int) ((double) (cf - c8) * def);
					String colorSub = Integer.toHexString(cx);
					// Pads the channel to two hex digits so the string stays a valid #AARRGGBB
					// colour.
					if (colorSub.length() == 1) {
						colorSub = "0" + colorSub;
					}
					String color = "#ff" + colorSub + colorSub + colorSub;
					titleNameView.setTextColor(Color.parseColor(color));

				} else if (t >= imgHeight - titleHeight) {
					titleNameView.setText(nameText.getText().toString());
					titleNameView.setVisibility(View.VISIBLE);
					nameText.setVisibility(View.INVISIBLE);
					orgText.setVisibility(View.INVISIBLE);
					titleNameView.setTextColor(getResources().getColor(
							R.color.white_bg));

				} else {
					// Above the offset the title is cleared and the name and organisation show
					// again in the header.
					titleNameView.setText("");
					titleNameView.setVisibility(View.INVISIBLE);
					nameText.setVisibility(View.VISIBLE);
					orgText.setVisibility(View.VISIBLE);
				}
			}
		});

		// Runs last, once every view it touches has been bound.
		initView();
	}

	/**
	 * Applies the shared flags to the action buttons. The final NeedMsg/IndexBarType check runs
	 * last, so it overrides the visibility chosen above for the favorite, friend and more-options
	 * controls.
	 */
	private void checkView() {
		if (myId == userId || Urls.NanWaiTeacher == 1) {
			radiogroupUerinfo.setVisibility(View.GONE);
			if (myId == userId) {
				sendMsgView.setVisibility(View.GONE);
			} else {
				sendMsgView.setVisibility(View.VISIBLE);
			}
		} else {
			radiogroupUerinfo.setVisibility(View.VISIBLE);
		}
		// Without messaging rights, the favorite button is enabled only to remove an existing
		// favorite. Otherwise it is disabled and greyed, with the add label.
		if (msgTag == false) {

			if (checkFav()) {
				addFavorButton.setEnabled(true);
				addFavorButton.setText("移除常用");
				addFavorButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.add_favor_logo),
						null, null);
				addFavorButton.setTextColor(getResources().getColor(
						R.color.black_bg));

			} else {
				addFavorButton.setEnabled(false);
				addFavorButton.setText("加为常用");
				addFavorButton
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								getResources().getDrawable(
										R.drawable.add_favor_logo_gray), null,
								null);
				addFavorButton.setTextColor(getResources().getColor(
						R.color.line_bg_pop));
			}

		} else {
			addFavorButton.setEnabled(true);
			addFavorButton.setTextColor(getResources().getColor(
					R.color.black_bg));
			addFavorButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.add_favor_logo),
					null, null);
			if (checkFav()) {
				addFavorButton.setText("移除常用");
			} else {
				addFavorButton.setText("加为常用");
			}
		}

		if (msgTag == true) {
			sendMsgButton.setEnabled(true);
			sendMsgButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.send_msg_logo), null,
					null);
			sendMsgButton.setTextColor(getResources().getColor(R.color.black_bg));
		} else {
			sendMsgButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.send_msg_logo_gray), null, null);
			sendMsgButton.setTextColor(getResources()
					.getColor(R.color.line_bg_pop));
			sendMsgButton.setEnabled(false);
		}


		// INVISIBLE, unlike GONE, keeps the icon's space in the title layout.
		if (moreOperateTag) {
			moreOptionView.setVisibility(View.VISIBLE);
		} else {
			moreOptionView.setVisibility(View.INVISIBLE);
		}


		if (hasRemarkTag) {
			setRemarkLayout.setVisibility(View.VISIBLE);
		} else {
			setRemarkLayout.setVisibility(View.GONE);
		}
		
		if(Urls.IndexBarType == 0 || Urls.NeedMsg == 0){
			addFavorButton.setVisibility(View.GONE);
			addFriendButton.setVisibility(View.GONE);
			moreOptionView.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Parses idsNames on every call and returns true at the first element whose "id" parses to
	 * userId. For example, [{"id":"42"}] with userId 42 gives true. Null or empty text gives
	 * false, and malformed JSON is logged and gives false.
	 */
	private boolean checkFav() {
		boolean tag = false;
		if (idsNames == null || idsNames.length() == 0) {
			return false;
		}

		JSONArray idsNamesArray;
		try {
			idsNamesArray = new JSONArray(idsNames);
			for (int i = 0; i < idsNamesArray.length(); i++) {

				if (Long.parseLong(idsNamesArray.getJSONObject(i).get("id")
						.toString().trim()) == userId) {
					return true;
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return tag;
	}


	/**
	 * Finds every DepartmentUser row for the id and appends each existing Department's name plus
	 * three spaces, skipping missing departments. For example, two departments A and B give "A   B
	 * ". Any exception is logged and the names collected so far are returned.
	 */
	private String queryDepartmentNamesForUid(long userId) {
		String deptNames = "";
		try {
			deptUserDao = getHelper().getDepartmentUserDao();
			deptDao = getHelper().getDeptDao();
			QueryBuilder<DepartmentUser, Long> builderDeptUser = deptUserDao
					.queryBuilder();
			List<DepartmentUser> list = builderDeptUser.where()
					.eq("userId", userId).query();

			for (int i = 0; i < list.size(); i++) {
				DepartmentUser depUser = list.get(i);
				long deptId = depUser.getDeptId();
				Department department = deptDao.queryForId(deptId);
				if (department != null) {
					deptNames = deptNames + department.getName() + "   ";
				}
			}

			return deptNames;
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return deptNames;
	}

	/**
	 * If opened with fromActivity "IOServer", it starts MainActivity with static showType 2.
	 * Otherwise it returns -1 (Activity.RESULT_OK) to the caller. Both paths finish this screen.
	 */
	public void exitActivity() {
		if (fromActivity != null && fromActivity.equals("IOServer")) {
			Intent intent = new Intent(this, MainActivity.class);
			MainActivity.showType = 2;
			startActivity(intent);
			finish();
		} else {
			setResult(-1);
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		// exitActivity has already finished the activity; the super call then runs the default
		// back handling.
		exitActivity();
		super.onBackPressed();
	}

	/**
	 * Asks the server whether this user is a friend. Result "1" builds a Friend from "data",
	 * stores it in the background and enables messaging and more options while hiding the remark
	 * row. Results "0" and others mark the person as not a friend. Each parsed result ends with
	 * checkView.
	 */
	void checkFriendById(final long userId) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params,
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
									msgTag = true;
									JSONObject data = response
											.getJSONObject("data");
									Friend newFriend = new Friend();
									// data.get(...).toString() accepts either a JSON number or a
									// numeric string before parseLong.
									newFriend.setId(Long.parseLong(data.get("id")
											.toString()));
									newFriend.setUserId(Long.parseLong(data.get(
											"userId").toString()));
									newFriend.setLoginName(data
											.getString("loginName"));
									newFriend.setIconUrl(data
											.getString("iconUrl"));
									newFriend
											.setHasPhoto(data
													.getString("hasPhoto") != null
													&& data.getString("hasPhoto")
															.equals("1"));
									newFriend.setSex(data.getString("sex"));
									newFriend.setMobilePhone(data
											.getString("mobilePhone"));
									newFriend.setTelephone(data
											.getString("telePhone"));
									newFriend.setEmail(data.getString("email"));

									newFriend.setPinyin(data
											.getString("pinyin"));
									String remark = data
											.getString("noteName");

									if (remark != null && !remark.equals("")) {
										newFriend.setRemark(remark);
									} else {
										newFriend.setRemark("");
									}

									newFriend.setUserName(data
											.getString("userName"));
									newFriend.setGroupId(Long.parseLong(data
											.get("groupId").toString()));
									// Field4 and isActivated are optional in the response and
									// default to "" and false.
									newFriend
											.setField4(data.has("Field4") ? data
													.getString("Field4") : "");
									newFriend.setActivated(data
											.has("isActivated") ? data
											.getString("isActivated").equals(
													"1") : false);
									// Owner is the logged-in user, matching the userId plus
									// ownerId lookup used in initView and onResume.
									newFriend.setOwnerId(myId);
									friend = newFriend;
									// The database write runs off the main thread; the in-memory
									// friend and button state are updated at once below.
									new MyInsertArticleDBTask()
											.execute(newFriend);
									if (newFriend.getGroupId() == -10) {
										isFriend = false;
										addFriendButton
												.setText(getResources()
														.getString(
																R.string.friend_add_des));
									} else {
										isFriend = true;
										addFriendButton
												.setText(getResources()
														.getString(
																R.string.msg_delete_friend));
									}
									moreOperateTag = true;
									hasRemarkTag = false;

								} else if (result.equals("0")) {
									moreOptionView.setVisibility(View.INVISIBLE);
									isFriend = false;
									addFriendButton
											.setText(getResources()
													.getString(
															R.string.friend_add_des));
									SeuLogUtil.error(TAG, "请求失败");
								} else {
									isFriend = false;
									addFriendButton
											.setText(getResources()
													.getString(
															R.string.friend_add_des));
								}

								checkView();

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
	 * Does no background work; the AsyncTask round trip only moves the line-count check to a later
	 * main-thread turn, after the caller has set the introduction text. onPostExecute then
	 * collapses text longer than two lines and shows the open icon.
	 */
	private class MyOpenTask extends AsyncTask<Integer, Integer, Integer> {
		private int[] location = new int[2];

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		/**
		 * Alternative entry point to execute(0); callers in this file call execute() directly.
		 */
		public void start() {

			execute(0);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// showMoreflag is set to true on every pass, which matches the collapsed state in the
			// long-text branch.
			int linecount = selfIntroText.getLineCount();
			showMoreflag = true;
			if (linecount > 2) {
				selfIntroText.setLines(2);
				selfIntroText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				showMoreBt.setVisibility(View.VISIBLE);
				showMoreBt.setImageResource(R.drawable.slide_open_btn);
				moreTag = true;
			} else {
				if (selfNoteChange) {
					showMoreBt.setVisibility(View.GONE);
				} else {

					if (moreTag) {
						selfIntroText.setLines(2);
						selfIntroText.setEllipsize(TextUtils.TruncateAt
								.valueOf("END"));
						showMoreBt.setVisibility(View.VISIBLE);
						showMoreBt.setImageResource(R.drawable.slide_open_btn);
						moreTag = true;
					} else {
						showMoreBt.setVisibility(View.GONE);

					}
				}
			}

		}
	}

	/**
	 * Persists one Friend passed as the first parameter; failures are logged and the same object
	 * is returned.
	 */
	class MyInsertArticleDBTask extends AsyncTask<Object, Integer, Friend> {

		@Override
		protected Friend doInBackground(Object... params) {
			Friend fri = (Friend) params[0];
			try {
				friendDao = getHelper().getFriendDao();
				insertFriendDB(fri);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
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

	/**
	 * Wraps a single createOrUpdate in ORMLite's batch call. createOrUpdate inserts a row when
	 * none has the Friend's id and updates it otherwise.
	 */
	private void insertFriendDB(final Friend fri) throws Exception {
		friendDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				friendDao.createOrUpdate(fri);
				return null;
			}
		});

	}

	/**
	 * Clears the email and IM lists, then reloads through ReadDataTask, which ends in
	 * getDataFromNet or showView. This is also the reload path for request code 3021.
	 */
	private void initListViewsData() {
		listEmail.clear();
		listLiveMsg.clear();
		new ReadDataTask().execute();


	}

	/**
	 * The user's own profile uses FindUserAttribute_URL and others use ShowUserAttribute_URL. On
	 * failure the local attribute set is shown instead, restricted to restrainSet for the user's
	 * own profile.
	 */
	private void getDataFromNet(final Set<String> nativeSet) {

		RequestParams params = new RequestParams();
		params.put("userId", userId);
		String url = "";
		if (myId == userId) {
			url = Urls.FindUserAttribute_URL;
		} else {
			url = Urls.ShowUserAttribute_URL;
		}
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (myId == userId)
							nativeSet.retainAll(restrainSet);
						showView(nativeSet);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							// All three lists are cleared first so a successful response fully
							// replaces what was shown.
							listPhone.clear();
							listEmail.clear();
							listLiveMsg.clear();

							try {
								String result = response.getString("result");
								if (result.equals("1")) {
									// Collects the property ids the server returned. Lower-case
									// "email" is normalised to "Email" so it matches the local
									// key.
									Set<String> netSet = new HashSet<String>();
									JSONObject obj = response
											.getJSONObject("data");
									JSONArray normalJArray = obj
											.getJSONArray("normal");
									User netUser = new User();
									for (int i = 0; i < normalJArray.length(); i++) {
										JSONObject normalJObj = normalJArray
												.getJSONObject(i);
										String property = normalJObj
												.getString("id");
										String value = normalJObj
												.getString("value");

										if (property
												.equalsIgnoreCase("identity")) {
											// An empty identity value leaves the static identity
											// unchanged.
											if (value.length() > 0)
												identity = Integer
														.parseInt(value);
										}
										if (property
												.equalsIgnoreCase("email")) {
											property = "Email";
										}
										netSet.add(property);
										if (property
												.equalsIgnoreCase("Gender")) {
											// Each known property is written to netUser and, when
											// a local row exists, to user as well, so later
											// rendering can read one object.
											if (user != null && value != null) {
												user.setSex(value);
											}
											netUser.setSex(value);
										}
										if (property
												.equalsIgnoreCase("selfIntro")) {
											netUser.setSelefIntroduce(value);
											if (user != null)
												user.setSelefIntroduce(value);
										}
										if (property
												.equalsIgnoreCase("mobilePhone")) {
											netUser.setMobilePhone(value);
											if (user != null)
												user.setMobilePhone(value);
										}
										if (property
												.equalsIgnoreCase("ContactTel")) {
											netUser.setTelephone(value);
											if (user != null)
												user.setTelephone(value);
										}
										if (property
												.equalsIgnoreCase("dormitoryTel")) {
											netUser.setDormitoryTel(value);
											if (user != null)
												user.setDormitoryTel(value);
										}
										if (property.equalsIgnoreCase("Field4")) {
											netUser.setField4(value);
											if (user != null)
												user.setField4(value);
										}
										if (property.equalsIgnoreCase("Email")) {
											netUser.setEmail(value);
											if (user != null)
												user.setEmail(value);
										}
										if (property
												.equalsIgnoreCase("dormitory")) {
											netUser.setDormitoryAddr(value);
											if (user != null)
												user.setDormitoryAddr(value);
										}
									}
									// With no local row, netUser becomes user so the rendering
									// below has a non-null object.
									if (user == null) {
										user = netUser;
									}
									// Shows the union of server and local attributes, restricted
									// for the user's own profile. For example, net {Gender,
									// Email}, local {mobilePhone} and restrainSet {Email,
									// mobilePhone} leave {Email, mobilePhone}.
									if (netSet != null && nativeSet != null) {
										netSet.addAll(nativeSet);
									}
									if (myId == userId && netSet != null)
										netSet.retainAll(restrainSet);

									if (netSet.contains("selfIntro")
											&& user.getSelefIntroduce() != null) {
										selfInfoLayout.setVisibility(View.VISIBLE);
										selfIntroText.setText(user
												.getSelefIntroduce());
										new MyOpenTask().execute();
									} else {
										selfInfoLayout.setVisibility(View.GONE);
									}
									if (netSet.contains("dormitory")
											&& user.getDormitoryAddr() != null) {
										dormitoryLayout
												.setVisibility(View.VISIBLE);
										dormitoryContentView.setText(user
												.getDormitoryAddr());
									} else {
										dormitoryLayout
												.setVisibility(View.GONE);
									}
									// Fixed phone order: Field4, ContactTel, dormitoryTel and
									// mobilePhone, followed by entries from the server's "phone"
									// array.
									if (netSet.contains("Field4")
											&& user.getField4() != null) {
										ContactSomeOneItem item = new ContactSomeOneItem();
										item.setId("Field4");
										item.setContent(user.getField4());
										item.setName("手机短号");
										item.setExtra(false);
										item.setType("联系方式");
										listPhone.add(item);
									}
									if (netSet.contains("ContactTel")
											&& user.getTelephone() != null) {
										ContactSomeOneItem item = new ContactSomeOneItem();

										item.setId("ContactTel");
										item.setContent(user.getTelephone());
										item.setName("办公电话");
										item.setType("联系方式");
										item.setExtra(false);
										listPhone.add(item);
									}
									if (netSet.contains("dormitoryTel")
											&& user.getDormitoryTel() != null) {
										ContactSomeOneItem item = new ContactSomeOneItem();
										item.setId("dormitoryTel");
										item.setContent(user.getDormitoryTel());
										item.setName("宿舍电话");
										item.setExtra(false);

										item.setType("联系方式");
										listPhone.add(item);
									}
									if (netSet.contains("mobilePhone")
											&& user.getMobilePhone() != null) {
										ContactSomeOneItem item = new ContactSomeOneItem();
										item.setId("mobilePhone");
										item.setContent(user.getMobilePhone());
										item.setName("默认手机");
										item.setType("联系方式");
										item.setExtra(false);
										listPhone.add(item);
									}
									if (netSet.contains("Email")
											&& user.getEmail() != null) {
										ContactSomeOneItem item = new ContactSomeOneItem();
										item.setId("Email");
										item.setContent(user.getEmail());
										item.setName("默认邮箱");
										item.setExtra(false);
										item.setType("邮箱");

										listEmail.add(item);
									}
									// getJSONArray throws JSONException when a key is absent,
									// which skips the rest of this handler, including the remark
									// and avatar updates.
									JSONArray phoneJArray = obj
											.getJSONArray("phone");
									if (phoneJArray != null
											&& phoneJArray.length() > 0) {
										for (int i = 0; i < phoneJArray
												.length(); i++) {
											JSONObject phoneJObj = phoneJArray
													.getJSONObject(i);

											solveArray(phoneJObj, "联系方式",
													listPhone);
										}
									}
									JSONArray mailJArray = obj
											.getJSONArray("mail");
									if (mailJArray != null
											&& mailJArray.length() > 0) {
										for (int i = 0; i < mailJArray.length(); i++) {
											JSONObject mailJObj = mailJArray
													.getJSONObject(i);
											solveArray(mailJObj, "邮箱",
													listEmail);
										}
									}
									JSONArray imJArray = obj.getJSONArray("im");
									if (imJArray != null && imJArray.length() > 0) {
										for (int i = 0; i < imJArray.length(); i++) {
											JSONObject imJObj = imJArray
													.getJSONObject(i);
											solveArray(imJObj, "即时通讯",
													listLiveMsg);
										}
									}
									// Gender drives the sex icon; without it the name's compound
									// drawables are cleared.
									if (netSet.contains("Gender")
											&& user.getSex() != null) {
										Drawable sexDraw = null;
										if (user.getSex().equals("2")) {
											sexDraw = getResources()
													.getDrawable(
															R.drawable.sex_sign_woman);

										} else {
											sexDraw = getResources()
													.getDrawable(
															R.drawable.sex_sign_man);
										}
										sexDraw.setBounds(0, 0, sexDraw
												.getMinimumWidth(), sexDraw
												.getMinimumHeight());
										Drawable sexBlank = getResources()
												.getDrawable(
														R.drawable.sex_sign_blank);
										sexBlank.setBounds(0, 0, sexBlank
												.getMinimumWidth(), sexBlank
												.getMinimumHeight());
										nameText.setVisibility(View.VISIBLE);
										nameText.setCompoundDrawables(
												sexBlank, null, sexDraw,

												null);
										nameText.setCompoundDrawablePadding(5);
									} else {
										nameText.setVisibility(View.VISIBLE);
										nameText.setCompoundDrawables(null,
												null, null, null);
									}

									if (listPhone.size() > 0) {
										phoneListView.setVisibility(View.VISIBLE);
									} else {
										phoneListView.setVisibility(View.GONE);
									}

									if (listEmail.size() > 0) {
										emailListView.setVisibility(View.VISIBLE);
									} else {
										emailListView.setVisibility(View.GONE);
									}

									if (listLiveMsg.size() > 0) {
										imListView.setVisibility(View.VISIBLE);
									} else {
										imListView.setVisibility(View.GONE);
									}

									phoneAdapter.notifyDataSetChanged();
									emailAdapter.notifyDataSetChanged();
									imAdapter.notifyDataSetChanged();

									// A missing "remark" key becomes "". The value is then written
									// to the local t_m_user row for userId, and a missing row
									// leaves nothing to change.
									remarkContent = obj.has("remark") ? obj
											.getString("remark") : "";

									if (remarkContent.equals("")) {
										remarkContentView.setText("");
									} else {
										remarkContentView
												.setText(remarkContent);
									}
									try {
										getHelper()
												.getUserDao()
												.executeRaw(
														"update t_m_user set remark=? where id=?",
														remarkContent,
														String.valueOf(userId));
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}

									// Avatar inputs come from the response's isActivated and
									// hasPhoto flags ("1" means true) and the user's sex.
									ShowHeadResult sresult = new ShowHeadResult();
									sresult.setActivated(obj.has("isActivated") ? obj
											.getString("isActivated").equals(
													"1")
											: false);
									sresult.setHasPhoto(obj.has("hasPhoto") ? obj
											.getString("hasPhoto").equals("1")
											: false);
									sresult.setSex(user.getSex());
									sresult.setUserId(userId);
									// A locally known user gets the contact-detail avatar;
									// otherwise the list avatar keyed by userId is used.
									if (isInLocal) {
										String tempUrl = ShowHeadUtil
												.getInstance(
														getApplicationContext())
												.showContactDetailHead(
														String.valueOf(userId),
														headImage, sresult);
										if (tempUrl != null) {
											headUrl = tempUrl;
										}
									} else {
										String tempUrl = ShowHeadUtil
												.getInstance(
														getApplicationContext())
												.showListHead(null, headImage,
														userId);
										if (tempUrl != null) {
											headUrl = tempUrl;
										}
									}
								} else {
									// Any result other than "1" only logs the server's reason and
									// leaves the current view as it is.
									SeuLogUtil.error(TAG,
											response.getString("reason"));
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
	 * Each field is read in its own try, so a missing id, value or name is logged and left unset
	 * while the item is still added. The list parameter shadows the field of the same name, so the
	 * caller chooses the target list.
	 */
	private void solveArray(JSONObject phoneJObj, String type,
			ArrayList<ContactSomeOneItem> listPhone) {
		ContactSomeOneItem item = new ContactSomeOneItem();
		try {
			item.setId(phoneJObj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		try {
			item.setContent(phoneJObj.getString("value"));
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		try {
			item.setName(phoneJObj.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		item.setType(type);
		listPhone.add(item);
	}


	/**
	 * Renders from local data when no server response is used. It does nothing for a null or empty
	 * set or a null user, and it appends to the lists without clearing listPhone first.
	 */
	private void showView(Set<String> set) {
		if (set != null && set.size() > 0 && user != null) {
			if (set.contains("Gender")) {
				Drawable sexDraw = null;
				// On the friend path the sex icon comes from the Friend row; otherwise it comes
				// from the User row.
				if (bundle.getString("fromType") != null
						&& bundle.getString("fromType").equals("friend")) {
					if (friend.getSex() != null && friend.getSex().equals("2")) {
						sexDraw = getResources().getDrawable(
								R.drawable.sex_sign_woman);
					} else {
						sexDraw = getResources().getDrawable(
								R.drawable.sex_sign_man);
					}
					sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(),
							sexDraw.getMinimumHeight());
				} else {
					if (user.getSex() != null && user.getSex().equals("2")) {
						sexDraw = getResources().getDrawable(
								R.drawable.sex_sign_woman);
					} else {
						sexDraw = getResources().getDrawable(
								R.drawable.sex_sign_man);
					}
					sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(),
							sexDraw.getMinimumHeight());

				}
				Drawable sexBlank = getResources().getDrawable(
						R.drawable.sex_sign_blank);
				sexBlank.setBounds(0, 0, sexBlank.getMinimumWidth(),
						sexBlank.getMinimumHeight());
				nameText.setCompoundDrawables(sexBlank, null, sexDraw, null);
				nameText.setVisibility(View.VISIBLE);
				nameText.setCompoundDrawablePadding(5);

			} else {
				nameText.setCompoundDrawables(null, null, null, null);
				nameText.setVisibility(View.VISIBLE);
			}
			// The introduction is shown only when both the set and the user carry it; MyOpenTask
			// then decides whether to collapse it.
			if (set.contains("selfIntro") && user.getSelefIntroduce() != null) {
				selfInfoLayout.setVisibility(View.VISIBLE);
				selfIntroText.setText(user.getSelefIntroduce());
				new MyOpenTask().execute();
			} else {
				selfInfoLayout.setVisibility(View.GONE);
			}
			if (set.contains("dormitory") && user.getDormitoryAddr() != null) {

				dormitoryLayout.setVisibility(View.VISIBLE);
				dormitoryContentView.setText(user.getDormitoryAddr());

			} else {
				dormitoryLayout.setVisibility(View.GONE);
			}

			if (set.contains("Field4") && user.getField4() != null) {
				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId("Field4");
				item.setContent(user.getField4());
				item.setName("手机短号");
				item.setExtra(false);
				item.setType("联系方式");
				listPhone.add(item);
			}

			if (set.contains("ContactTel") && user.getTelephone() != null) {
				ContactSomeOneItem item = new ContactSomeOneItem();

				item.setId("ContactTel");
				item.setContent(user.getTelephone());
				item.setName("办公电话");
				item.setType("联系方式");
				item.setExtra(false);
				listPhone.add(item);
			}

			if (set.contains("dormitoryTel") && user.getDormitoryTel() != null) {
				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId("dormitoryTel");
				item.setContent(user.getDormitoryTel());
				item.setName("宿舍电话");
				item.setExtra(false);

				item.setType("联系方式");
				listPhone.add(item);
			}
			if (set.contains("mobilePhone") && user.getMobilePhone() != null) {
				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId("mobilePhone");
				item.setContent(user.getMobilePhone());
				item.setName("默认手机");
				item.setType("联系方式");
				item.setExtra(false);
				listPhone.add(item);
			}
			if (set.contains("Email") && user.getEmail() != null) {

				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId("Email");
				item.setContent(user.getEmail());
				item.setName("默认邮箱");
				item.setExtra(false);
				item.setType("邮箱");

				listEmail.add(item);
			}
			// Same visibility and refresh step as the server path, so empty sections are hidden.
			if (listPhone.size() > 0) {
				phoneListView.setVisibility(View.VISIBLE);
			} else {
				phoneListView.setVisibility(View.GONE);
			}

			if (listEmail.size() > 0) {
				emailListView.setVisibility(View.VISIBLE);
			} else {
				emailListView.setVisibility(View.GONE);
			}

			if (listLiveMsg.size() > 0) {
				imListView.setVisibility(View.VISIBLE);
			} else {
				imListView.setVisibility(View.GONE);
			}

			phoneAdapter.notifyDataSetChanged();
			emailAdapter.notifyDataSetChanged();
			imAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Posts act "add". On result "1" the server's full favorite list replaces both the preference
	 * and idsNames, and the button shows the remove label. Failures only log.
	 */
	private void addGeneralContactToNet(ContactItem item) {
		RequestParams params = new RequestParams();
		params.put("act", "add");
		params.put("userId", item.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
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
								String info;
								if (result.equals("1")) {

									JSONArray idsNamesarray = response
											.getJSONArray("data");
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.savePersistUser("general_contact",
													idsNamesarray.toString());
									addFavorButton.setText("移除常用");
									idsNames = idsNamesarray.toString();
									info = "添加成功";
									generalContacterAddedTag = true;
									toast(info);
								} else {
									info = response.getString("reason");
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

	/**
	 * Posts act "del" and on success stores the returned list the same way as an add. It then
	 * repeats checkView's favorite-button rule: with msgTag false and the person no longer a
	 * favorite, the button becomes disabled and grey.
	 */
	private void deleteGeneralContactFromNet(long userId) {
		RequestParams params = new RequestParams();
		params.put("act", "del");
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params,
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

								String info;
								if (result.equals("1")) {
									JSONArray idsNamesarray = response
											.getJSONArray("data");

									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.savePersistUser("general_contact",
													idsNamesarray.toString());

									info = "删除成功";
									generalContacterAddedTag = false;

									addFavorButton.setText("加为常用");
									idsNames = idsNamesarray.toString();
									toast(info);
									if (msgTag == false) {
										if (checkFav()) {
											addFavorButton.setEnabled(true);
											addFavorButton
													.setCompoundDrawablesWithIntrinsicBounds(
															null,
															getResources()
																	.getDrawable(
																			R.drawable.add_favor_logo),
															null, null);
											addFavorButton.setTextColor(getResources().getColor(R.color.black_bg));

										} else {
											addFavorButton.setEnabled(false);

											addFavorButton.setCompoundDrawablesWithIntrinsicBounds(
															null,
															getResources()
																	.getDrawable(
																			R.drawable.add_favor_logo_gray),
															null, null);
											addFavorButton.setTextColor(getResources().getColor(R.color.line_bg_pop));

										}

									} else {
										addFavorButton.setEnabled(true);
										addFavorButton.setTextColor(getResources().getColor(R.color.black_bg));


										addFavorButton
												.setCompoundDrawablesWithIntrinsicBounds(
														null,
														getResources()
																.getDrawable(
																		R.drawable.add_favor_logo),
														null, null);
									}
								} else {
									info = response.getString("reason");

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {

		// Only RESULT_OK results are handled. 3003 updates the remark, 3036 reapplies the
		// more-options flag and reruns initView, and 3021 reloads the attribute lists.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3003:
				if (intent != null) {

					if (intent.getStringExtra("remark") != null) {

						// A blank remark shows an empty label, but remarkContent keeps the raw
						// string, whitespace included.
						if (intent.getStringExtra("remark").trim().equals("")) {
							remarkContentView.setText("");
						} else {
							remarkContentView.setText(intent
									.getStringExtra("remark"));
						}
						remarkContent = intent.getStringExtra("remark");
					}
				}
				break;
			case 3036:
				if (intent != null) {
					moreOperateTag = intent.getBooleanExtra("notFriend", false);
				}
				initView();
				break;
			case 3021:
				 initListViewsData();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		// Pauses image loading while the screen is hidden; onResume resumes it.
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	/**
	 * Runs after onCreate and on every return, re-reading the friend row by userId and ownerId.
	 * Its result overrides the friend flags set by initView, so moreOperateTag is false here
	 * whenever no row exists.
	 */
	@Override
	protected void onResume() {
		try {
			friendDao = getHelper().getFriendDao();
			friend = friendDao
					.queryBuilder().where()
					.eq("userId", userId).and()
					.eq("ownerId", myId)
					.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (friend != null) {

			if (friend.getGroupId() == -10) {
				isFriend = false;
				addFriendButton.setText(getResources().getString(
						R.string.friend_add_des));
			} else {
				isFriend = true;
				addFriendButton.setText(getResources().getString(
						R.string.msg_delete_friend));
			}
			moreOperateTag = true;
		} else {
			isFriend = false;
			moreOperateTag = false;
			addFriendButton.setText(getResources().getString(
					R.string.friend_add_des));
		}
		// Being a friend enables messaging, but not being one leaves msgTag as it was.
		if (isFriend) {
			msgTag = true;
		}
		checkView();

		ImageLoader.getInstance().resume();
		super.onResume();
	}

	private void loadRetrainSet() {
		restrainSet = SystemConfigUtil.getInstance(getApplicationContext())
				.getPropertyNamesByType();
	}

	/**
	 * Sends {"groupId": g, "userId": ["id"]} as the friendDelete parameter. On result "1" it
	 * relabels the button, deletes the local t_m_friend row by the Friend's id and resets msgTag
	 * from isInLocal before checkView.
	 */
	private void deleteDataFromNet(String userId, final long groupId) {
		RequestParams params = new RequestParams();

		JSONObject groupidObj = new JSONObject();
		JSONArray userIdsAry = new JSONArray();
		try {
			groupidObj.put("groupId", groupId);
			userIdsAry.put(userId);
			groupidObj.put("userId", userIdsAry);
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		params.put("friendDelete", groupidObj);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.DeleteFriend_URL, params,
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
									addFriendButton.setText(getResources()
											.getString(R.string.friend_add_des));
									isFriend = false;
									moreOperateTag = false;
									toast(getResources().getString(
											R.string.tip_delete_friend_ed));
									try {
										getHelper()
												.getFriendDao()
												.executeRaw(
														"delete from t_m_friend where id=?",
														String.valueOf(friend
																.getId()));

									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									if (isInLocal) {
										msgTag = true;
									} else {
										msgTag = false;
									}
									checkView();

								} else {

									SeuLogUtil.error(TAG,
											response.getString("reason"));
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
	 * Reads the User row in the background and records a key for each non-null field. These keys
	 * match the property names used by showView and getDataFromNet, and the task also assigns the
	 * shared user field.
	 */
	class ReadDataTask extends AsyncTask<Object, Integer, Set<String>> {

		@Override
		protected Set<String> doInBackground(Object... params) {
			Set<String> nativeSet = new HashSet<String>();
			try {
				userDao = getHelper().getUserDao();
				user = userDao.queryForId(userId);

				if (user != null) {
					if (user.getSex() != null) {

						nativeSet.add("Gender");
					}
					if (user.getUserName() != null) {
						nativeSet.add("userName");
					}
					if (user.getMobilePhone() != null) {
						nativeSet.add("mobilePhone");
					}
					if (user.getTelephone() != null) {
						nativeSet.add("ContactTel");
					}
					if (user.getSelefIntroduce() != null) {
						nativeSet.add("selfIntro");
					}
					if (user.getDormitoryTel() != null) {
						nativeSet.add("dormitoryTel");
					}
					if (user.getField4() != null) {
						nativeSet.add("Field4");
					}
					if (user.getEmail() != null) {
						nativeSet.add("Email");
					}
					if (user.getDormitoryAddr() != null) {
						nativeSet.add("dormitory");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return nativeSet;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Set<String> nativeSet) {
			super.onPostExecute(nativeSet);
			// With a network at creation, the local set is merged with server data. Otherwise it
			// is shown directly, restricted to restrainSet for the user's own profile.
			if (hasNet) {
				getDataFromNet(nativeSet);

			} else {
				if (myId == userId){
					nativeSet.retainAll(restrainSet);
				}
				showView(nativeSet);
			}
		}
	}

	/**
	 * URL of the most recently shown avatar, opened by the head-image click in PictureActivity.
	 */
	private String headUrl;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Scrolls back to the top each time the window regains focus, for example when returning
		// from another screen.
		if (hasFocus) {
			final ImgScrollView sv = (ImgScrollView) findViewById(R.id.contact_some_one_scroll_view);
			sv.smoothScrollTo(0, 0);
		}
	}
}

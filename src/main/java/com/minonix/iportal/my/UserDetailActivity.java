/*
 * Shows the logged-in user's own profile: name with a sex icon, departments, self-introduction,
 * dormitory address, and phone, email and instant-messaging entries, all read-only. onCreate
 * builds the views, then starts ReadDataTask, which reads the user's row from the local database
 * and records which attributes it holds. If the network was up at start, getDataFromNet merges the
 * server's attributes into the shared user field and the three lists, and showView decides what is
 * visible. Otherwise loadUserInfo fills the name from the saved login JSON. Head-image
 * replacement, a scroll-driven title bar, a fold toggle for the self-introduction, logout, and
 * editing (which reloads the data on return) are also wired here, and a changed head image is
 * reported to the caller through the activity result.
 */
package com.minonix.iportal.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.app.contact.PictureActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ImgScrollView;
import com.minonix.iportal.view.ImgScrollView.TitleChangeListener;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailActivity extends SudyActivity {

	/**
	 * Round head photo; tapping it opens PictureActivity with headUrl.
	 */
	private ImageView headImage;
	private TextView nameText;
	private ImageView showMoreBt;
	private TextView orgText;

	private LinearLayout selfInfoLayout;
	private TextView selfIntroText;

	private SimpleScrollListView phoneListView;
	private SimpleScrollListView emailListView;
	private SimpleScrollListView liveMsgListView;

	/**
	 * One adapter per section, each bound to the list declared just below; the lists are filled in
	 * place and the adapters notified, so the list objects must never be replaced.
	 */
	private UsreDetailAdapter adapterPhone;
	private UsreDetailAdapter adapterEmail;
	private UsreDetailAdapter adapterLiveMsg;

	private LinearLayout titleLayout;
	private TextView titleNameView;
	private ImgScrollView sv;

	private LinearLayout backLinearLayout;
	private ImageView backView;
	private TextView editView, exitText;

	private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
	private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
	private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();

	/**
	 * Extra passed by the caller; the value "contactSomeOne" hides the logout button.
	 */
	private String fromActivity;

	/**
	 * Id of the logged-in user, taken from SeuMobileUtil in initViews and overwritten from the
	 * saved login JSON on every onResume.
	 */
	private long userId;
	
	/**
	 * Sampled once in initViews; later reloads reuse this value and do not check the network
	 * again.
	 */
	private boolean hasNet = false;

	/**
	 * Shared between the background ReadDataTask, which may replace it with the database row, and
	 * the network callback, which overwrites its fields with server values; showView reads
	 * whatever it holds at that point.
	 */
	private User user = new User();
	/**
	 * Share-scope entries for the self-introduction, rebuilt from the server's "shares" array and
	 * turned into display text by SeuMobileUtil.getAttributePriviledge.
	 */
	private ArrayList<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
	private TextView selfinfoShareView;

	/**
	 * Attribute names the system configuration allows on this screen; anything outside it is
	 * dropped from the visible set in getDataFromNet.
	 */
	private Set<String> restrainSet = null;

	private boolean initDone = false;
	/**
	 * Set once a new head image is picked or an edit returns; exitActivity then passes it back to
	 * the caller.
	 */
	private boolean isChangeHeadImage = false;

	/**
	 * True while the self-introduction is folded to two lines; detailmoreLisener flips it.
	 */
	private boolean showMoreflag = false;
	/**
	 * Remembers that the introduction was once long enough to fold, so MyOpenTask keeps it folded
	 * on a later pass.
	 */
	private boolean moreTag = false;
	/**
	 * Set by selfNotewatcher after any text change in the introduction view, including the one
	 * made by showView's setText.
	 */
	boolean selfNoteChange = false;

	private LinearLayout dormitoryLayout;
	private ImageView dormitoryIcon;
	private TextView dormitoryContentView;
	private ArrayList<AttributesItem> dormitoryPriviList = new ArrayList<AttributesItem>();
	private TextView dormitoryShareView;
	private Dao<User, Long> userDao;
	private DBHelper dbHelper;
	private boolean isExiting = false;
	/**
	 * Height of the title bar in pixels (50dp), filled in initTitleNameView and used by the scroll
	 * listener.
	 */
	private int titleHeight = 0;
	/**
	 * Head-image URL returned by ShowHeadUtil in initUserInfo; stays empty until the first
	 * onResume.
	 */
	private String headUrl = "";

	/**
	 * Per-attribute rules from the system configuration; jSonObjectHelper only builds an item for
	 * an id found here and copies its can-update flags.
	 */
	private Map<String, CanUpdateTool> retrainMap; // 用户属性集合。

	/**
	 * Lazily fetches the shared DBHelper, so ReadDataTask and queryDepartmentNamesForUid can reach
	 * it in any order.
	 */
	DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The status bar colour is applied before super.onCreate runs.
		setStatusColor(getResources().getColor(R.color.msg_header_spec));
		super.onCreate(savedInstanceState);
		initViews();
		initData();
	}

	private void initViews() {

		setContentView(R.layout.activity_userdetail15);
		// Connectivity is checked here, once, and decides later whether ReadDataTask goes on to
		// the server.
		hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());
		// Must run before any server response arrives, because the network callback uses
		// restrainSet and retrainMap.
		loadRetrainSet();
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		fromActivity = getIntent().getStringExtra("fromActivity");
		exitText = (TextView) findViewById(R.id.exit_textview);
		backView = (ImageView) findViewById(R.id.userdetail_back_imageview);
		backLinearLayout = (LinearLayout) findViewById(R.id.userdetail_back_linearLayout);
		backView.setOnClickListener(backListener);
		backLinearLayout.setOnClickListener(backListener);
		editView = (TextView) findViewById(R.id.userdetail_edit_textview);
		// The edit button's label depends on the global Urls.userRightBarType: 0 gives the first
		// label, any other value the second.
		if (Urls.userRightBarType == 0) {
			editView.setText("编辑");
		} else {
			editView.setText("修改");
		}
		editView.setOnClickListener(rightListener);

		if (fromActivity != null && "contactSomeOne".equals(fromActivity)) {
			exitText.setVisibility(View.GONE);
		}

		headImage = (ImageView) findViewById(R.id.contact_some_one_head_img);

		nameText = (TextView) findViewById(R.id.contact_some_one_name_view);

		orgText = (TextView) findViewById(R.id.contact_some_one_org_view);
		// Department names come from the local database only; the trailing separator spaces are
		// cut by trim below, and an empty string leaves the line blank.
		String depNameStr = queryDepartmentNamesForUid(userId);
		orgText.setVisibility(View.VISIBLE);
		orgText.setText(depNameStr.trim());

		selfIntroText = (TextView) findViewById(R.id.userdetail_self_intro15);

		selfInfoLayout = (LinearLayout) findViewById(R.id.selefinfo_layout);
		showMoreBt = (ImageView) findViewById(R.id.userdetail_show_more_view15);
		showMoreBt.setOnClickListener(detailmoreLisener);

		titleLayout = (LinearLayout) findViewById(R.id.userdetail_title_layout);

		// Fixes the label width at four times (textSize + 1), cast to int before multiplying; for
		// example, a 30px text size gives 31 * 4 = 124 px, so the two rows' labels line up.
		TextView contactSomeOneSelfIntroName = (TextView) findViewById(R.id.contact_some_one_self_intro_name);
		LayoutParams lp1 = new LayoutParams(
				(int) (contactSomeOneSelfIntroName.getTextSize() + 1) * 4,
				LayoutParams.WRAP_CONTENT);
		contactSomeOneSelfIntroName.setLayoutParams(lp1);

		dormitoryLayout = (LinearLayout) findViewById(R.id.con_dormitory_layout);
		TextView dormitoryName = (TextView) findViewById(R.id.con_dormitory_name_view);
		LayoutParams lp = new LayoutParams(
				(int) (dormitoryName.getTextSize() + 1) * 4,
				LayoutParams.WRAP_CONTENT);
		dormitoryName.setLayoutParams(lp);

		dormitoryContentView = (TextView) findViewById(R.id.con_dormitory_content_view);
		dormitoryIcon = (ImageView) findViewById(R.id.con_dormitory_icon);

		exitText.setOnClickListener(exitListener);
		initTitleNameView();

		phoneListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_phone);
		emailListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_email);
		liveMsgListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_livemsg);

		adapterPhone = new UsreDetailAdapter(this, listPhone);
		adapterEmail = new UsreDetailAdapter(this, listEmail);
		adapterLiveMsg = new UsreDetailAdapter(this, listLiveMsg);

		phoneListView.setAdapter(adapterPhone);
		emailListView.setAdapter(adapterEmail);
		liveMsgListView.setAdapter(adapterLiveMsg);

		selfIntroText.addTextChangedListener(selfNotewatcher);

		selfinfoShareView = (TextView) findViewById(R.id.userinfo_share_view);
		dormitoryShareView = (TextView) findViewById(R.id.dormitory_share_view);

		// Reads headUrl when tapped, not when the listener is created, so it sees the URL set
		// later in onResume.
		headImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, PictureActivity.class);
				intent.putExtra("url", headUrl);
				startActivity(intent);
			}
		});
	}

	/**
	 * Must run after titleLayout and nameText are found, because the scroll view and the listener
	 * both use them.
	 */
	private void initTitleNameView() {

		sv = (ImgScrollView) findViewById(R.id.scroll_view_userdetail15);
		sv.smoothScrollTo(0, 0);
		sv.setViewGroup(titleLayout);
		// Alpha byte 00, so the title bar starts fully transparent over the header image.
		titleLayout.setBackgroundColor(Color.parseColor("#002659af"));
		titleNameView = (TextView) findViewById(R.id.userdetail_name_textview);
		titleHeight = UICommonUtil.dp2px(this, 50);

		// Swaps the big name under the photo for a small name in the title bar as the page
		// scrolls, and fades the title text from grey to white on the way.
		sv.setTitleChangeListener(new TitleChangeListener() {
			int nameY = 0;
			int titleY = 0;
			boolean first = true;

			@Override
			public void onTitleChange(boolean show) {
			}

			@Override
			public void onScrollChanged(int scrollY, float imgHeight) {
				// Window positions are sampled once, on the first scroll event, when layout has
				// finished; later scrolling does not change the stored offsets.
				if (first) {
					int[] location1 = new int[2];
					titleNameView.getLocationInWindow(location1);
					titleY = location1[1];
					int[] location2 = new int[2];
					nameText.getLocationInWindow(location2);
					nameY = location2[1];
					first = false;
				}
				// nameY - titleY is the scroll distance at which the name reaches the title bar,
				// and imgHeight - titleHeight is where the header image is fully covered. Between
				// the two the title text fades in.
				if (scrollY > nameY - titleY
						&& scrollY < imgHeight - titleHeight) {
					nameText.setVisibility(View.INVISIBLE);
					orgText.setVisibility(View.INVISIBLE);
					titleNameView.setText(nameText.getText().toString());
					titleNameView.setVisibility(View.VISIBLE);
					// Traced example: nameY=400, titleY=60, imgHeight=600, titleHeight=150 gives a
					// fade range of 340 to 450. At scrollY=395, total=110, height=55 and def=0.5.
					float total = imgHeight - titleHeight - (nameY - titleY);
					float height = scrollY - (nameY - titleY);
					double def = height / total;
					// Interpolates one grey channel from 0x88 (136) towards 0xff (255). With
					// def=0.5 it gives 136+119*0.5=195.5, cut to 195, which is "c3", so the colour
					// is "#ffc3c3c3". Because def stays strictly between 0 and 1 here, the value
					// stays in 136..254.
					int colorInt = (int) (Integer.parseInt("88", 16) + ((Integer
							.parseInt("ff", 16) - Integer.parseInt("88", 16)) * def));
					String colorSub = Integer.toHexString(colorInt);
					if (colorSub.length() == 1) {
						colorSub = "0" + colorSub;
					}
					String color = "#ff" + colorSub + colorSub + colorSub;
					titleNameView.setTextColor(Color.parseColor(color));
				} else if (scrollY >= imgHeight - titleHeight) {
					titleNameView.setText(nameText.getText().toString());
					titleNameView.setVisibility(View.VISIBLE);
					nameText.setVisibility(View.INVISIBLE);
					orgText.setVisibility(View.INVISIBLE);
					titleNameView.setTextColor(getResources().getColor(
							R.color.white_bg));
				} else {
					// Above the fade range the header shows the large name and departments again,
					// and the title bar is blank.
					titleNameView.setText("");
					titleNameView.setVisibility(View.INVISIBLE);
					nameText.setVisibility(View.VISIBLE);
					orgText.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Runs on every onResume: it re-reads userId from the saved login JSON and reloads the head
	 * image, so a photo changed elsewhere shows up on return. A missing or empty JSON leaves both
	 * untouched.
	 */
	private void initUserInfo() {
		String userJson = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("login_user");
		if (userJson != null && userJson.length() > 0) {
			try {
				JSONObject obj = new JSONObject(userJson);
				userId = Long.parseLong(obj.get("userId").toString());
				User user = SeuMobileUtil.getCurrentUser();
				// The returned URL is kept for PictureActivity and for replacing the disk-cache
				// entry in onActivityResult.
				headUrl = ShowHeadUtil.getInstance(getApplicationContext())
						.showContactListHead(user, headImage);
			} catch (JSONException e) {
				e.printStackTrace();

				SeuLogUtil.error(e);
			}
		}
	}

	private void uploadHeadToServer(final String srcPath) {

		// 这里进入修改头像流程。先提交到服务器。
		final ProgressDialog progressDialog = CommonProgressDialog
				.createCommonProgressDialog(UserDetailActivity.this, null);
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(srcPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();

			SeuLogUtil.error(e1);
		}
		RequestParams param = new RequestParams();
		// The image is sent as a multipart part named "file" with file name "file.jpg" and type
		// image/jpeg.
		param.put("file", inputStream, "file.jpg", "image/jpeg", "file");
		param.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_User_Photo_URL, param,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// The dialog is dismissed on both failure and success, before the base
						// handler runs.
						progressDialog.dismiss();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// A result of "1" means the upload was accepted; the local file is
								// then only scheduled for deletion when the VM exits, and any
								// other result just logs the server's "reason".
								if (response.getString("result").equals("1")) {
									File tempPath = new File(srcPath);
									tempPath.deleteOnExit();
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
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

	@Override
	public void onBackPressed() {
		// exitActivity sets the result for a head change and finishes before the default back
		// handling runs.
		exitActivity();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the pause in onPause, so ImageLoader stops its work while the screen is
		// hidden.
		ImageLoader.getInstance().resume();
		// Happens after onCreate on the first start too, so headUrl and the head image are filled
		// on every visit.
		initUserInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 将当前登录用户标记为有头像，同时更新数据库和本地保存的登录用户信息。
	 */
	private void updateCurrentUser() {
		// Flags the user as having a photo in two places: the database row (if one exists) and the
		// hasPhoto field of the saved login JSON.
		long userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		DBHelper dbHelper = DBHelper.getInstance(this);
		try {
			Dao<User, Long> userDao = dbHelper.getUserDao();
			User _user = userDao.queryForId(userId);
			if (_user != null) {
				_user.setHasPhoto(true);
				userDao.createOrUpdate(_user);
			}
		} catch (SQLException e) {
			e.printStackTrace();

			SeuLogUtil.error(e);
		}

		String userJson = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("login_user");

		if (userJson != null && userJson.length() > 0) {
			try {
				JSONObject obj = new JSONObject(userJson);
				// The flag is stored as the number 1 in the JSON, while the database uses a
				// boolean.
				obj.put("hasPhoto", 1);
				// The cached current user in SeuMobileUtil is cleared before the updated JSON is
				// saved.
				SeuMobileUtil.clearCurrentUser();
				PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
						"login_user", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();

				SeuLogUtil.error(e);
			}
		}
	}

	/**
	 * Offline fallback: fills only the name and sex icon from the saved login JSON, and marks
	 * initDone. A missing "username" or "sex" key throws JSONException and leaves the views
	 * unchanged.
	 */
	private void loadUserInfo() {

		String userJson = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("login_user");
		if (userJson != null && userJson.length() > 0) {
			try {
				JSONObject obj = new JSONObject(userJson);
				String userName = obj.get("username").toString();
				String userSex = obj.get("sex").toString();
				nameText.setVisibility(View.VISIBLE);
				nameText.setText(userName);
				Drawable sexDraw = null;
				// Sex "2" selects the woman icon; any other value, including a missing one, shows
				// the man icon.
				if (userSex != null && userSex.equals("2")) {
					sexDraw = getResources().getDrawable(
							R.drawable.sex_sign_woman);
				} else {
					sexDraw = getResources()
							.getDrawable(R.drawable.sex_sign_man);
				}
				Drawable sexBlank = getResources().getDrawable(
						R.drawable.sex_sign_blank);
				// setCompoundDrawables draws nothing without bounds, so each drawable is sized to
				// its own minimum size first.
				sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(),
						sexDraw.getMinimumHeight());
				sexBlank.setBounds(0, 0, sexBlank.getMinimumWidth(),
						sexBlank.getMinimumHeight());
				// The blank drawable goes to the left of the name and the sex icon to the right.
				nameText.setCompoundDrawables(sexBlank, null, sexDraw, null);
				nameText.setCompoundDrawablePadding(5);
				initDone = true;
			} catch (JSONException e) {
				e.printStackTrace();

				SeuLogUtil.error(e);
			}
		}

	}

	/**
	 * nativeSet holds the attribute names the local row has values for. restrainSet limits what
	 * may be shown: the visible set is the union of server and local names, intersected with
	 * restrainSet.
	 */
	private void getDataFromNet(final Set<String> nativeSet,
			final Set<String> restrainSet) {

		RequestParams param = new RequestParams();
		param.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttribute_URL, param,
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
						// The lists are cleared at the start of every response, so a reload after
						// editing does not duplicate entries.
						listPhone.clear();
						listEmail.clear();
						listLiveMsg.clear();

						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1")) {
									Set<String> netSet = new HashSet<String>();

									JSONObject obj = response
											.getJSONObject("data");

									JSONArray normalJArray = obj
											.getJSONArray("normal");

									User userNet = new User();

									for (int i = 0; i < normalJArray.length(); i++) {

										JSONObject normalJObj = normalJArray
												.getJSONObject(i);

										String property = normalJObj
												.getString("id");
										String value = normalJObj
												.getString("value");

										// The id is stored in canonical case for "userName" and
										// "Email", so the later checks against restrainSet and
										// deleteHeleper match whatever case the server used.
										if (property
												.equalsIgnoreCase("userName"))
											netSet.add("userName");
										else if (property
												.equalsIgnoreCase("Email"))
											netSet.add("Email");
										else
											netSet.add(property);

										// Each recognised attribute updates both the throwaway
										// userNet and the shared user, so server values win over
										// the database copy read earlier.
										if (property
												.equalsIgnoreCase("Gender")) {
											userNet.setSex(value);
											// 返回gender相当于刷新user。
											if (user != null) {
												if (value != null) {
													user.setSex(value);
												}
											}
										}
										if (property
												.equalsIgnoreCase("userName")) {
											if (value != null) {
												userNet.setUserName(value);
												if (user != null) {
													user.setUserName(value);
												}
											}
										}
										// 自我介绍的公开范围
										if (property
												.equalsIgnoreCase("selfIntro")) {
											// The share list is rebuilt for each selfIntro entry.
											// An absent "shares" key leaves it empty; an empty
											// array, or one whose first string is empty, becomes a
											// single item with id "p".
											selfDesPriviList.clear();
											if (normalJObj.has("shares")) {
												JSONArray shareJArray = normalJObj
														.getJSONArray("shares");
												if (shareJArray != null
														&& shareJArray
																.length() > 0
														&& shareJArray
																.getString(0)
																.length() > 0) {
													for (int j = 0; j < shareJArray
															.length(); j++) {
														AttributesItem item1 = new AttributesItem();
														item1.setId(shareJArray
																.getString(j));
														selfDesPriviList
																.add(item1);
													}
												} else {

													AttributesItem item1 = new AttributesItem();
													item1.setId("p");
													selfDesPriviList.add(item1);

												}
											}
											if (value != null) {
												userNet.setSelefIntroduce(value);
												if (user != null) {
													user.setSelefIntroduce(value);
												}
											}
										}
										// 寝室地址的公开范围
										if (property
												.equalsIgnoreCase("dormitory")) {
											userNet.setDormitoryAddr(value);
											dormitoryPriviList.clear();
											if (normalJObj.has("shares")) {
												JSONArray shareJArray = normalJObj
														.getJSONArray("shares");
												if (shareJArray != null
														&& shareJArray
																.length() > 0
														&& shareJArray
																.getString(0)
																.length() > 0) {
													for (int j = 0; j < shareJArray
															.length(); j++) {
														AttributesItem item1 = new AttributesItem();
														item1.setId(shareJArray
																.getString(j));
														dormitoryPriviList
																.add(item1);
													}
												} else {
													AttributesItem item1 = new AttributesItem();
													item1.setId("p");
													dormitoryPriviList
															.add(item1);
												}
											}
											if (user != null) {

												user.setDormitoryAddr(value);
											}
										}

										// 手机、前台座机、宿舍座机等放入联系方式
										if (property
												.equalsIgnoreCase("mobilePhone")
												|| property.equalsIgnoreCase("ContactTel")
												|| property.equalsIgnoreCase("dormitoryTel")
												|| property.equalsIgnoreCase("Field4")) {
											// Phone-like attributes go through jSonObjectHelper,
											// which inserts them at the front of listPhone, ahead
											// of any entries from the later "phone" array.
											jSonObjectHelper(normalJObj, "联系方式", listPhone);
										}

										if (property.equalsIgnoreCase("Email")) {
											jSonObjectHelper(normalJObj, "邮箱", listEmail);
										}
									}

									// userNet is only used when the shared user is null; otherwise
									// the values were already copied into the shared user above.
									if (user == null) {
										user = userNet;
									}

									// 合并本地数据库中已有的属性
									if (netSet != null && nativeSet != null) {
										if (nativeSet.size() > 0) {
											netSet.addAll(nativeSet);
										}
									}

									// 取交集
									netSet.retainAll(restrainSet);

									// Removes phone entries whose attribute fell out of the
									// visible set. This runs before the "phone", "mail" and "im"
									// arrays are added, so entries from those arrays are never
									// filtered.
									deleteHeleper(netSet, "Email");
									deleteHeleper(netSet, "mobilePhone");
									deleteHeleper(netSet, "ContactTel");
									deleteHeleper(netSet, "dormitoryTel");
									deleteHeleper(netSet, "Field4");
									// getJSONArray throws if "phone", "mail" or "im" is missing.
									// The catch below then skips showView, and the lists stay
									// cleared.
									JSONArray phoneJArray = obj
											.getJSONArray("phone");
									if (phoneJArray != null
											&& phoneJArray.length() > 0) {
										jsonArrayHelper(phoneJArray, "联系方式",
												listPhone);

									}

									JSONArray mailJArray = obj
											.getJSONArray("mail");
									if (mailJArray != null
											&& mailJArray.length() > 0) {
										jsonArrayHelper(mailJArray, "邮箱",
												listEmail);
									}

									JSONArray imJArray = obj
											.getJSONArray("im");
									if (imJArray != null && imJArray.length() > 0) {
										jsonArrayHelper(imJArray, "即时通讯",
												listLiveMsg);
									}

									// Only reached when result is "1" and the whole payload
									// parsed.
									showView(netSet);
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

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Also called again when editing returns with RESULT_OK, which re-reads the database and, if
	 * the network was up at start, the server.
	 */
	private void initData() {
		// 这里要设用户的个人信息。
		new ReadDataTask().execute();
	}

	/**
	 * Reads the user's database row off the UI thread, then decides on the UI thread whether to
	 * ask the server or fall back to the login JSON.
	 */
	class ReadDataTask extends AsyncTask<Object, Integer, Set<String>> {

		@Override
		protected Set<String> doInBackground(Object... params) {
			Set<String> nativeSet = new HashSet<String>();
			try {
				userDao = getDBHelper().getUserDao();

				// If no row exists, the returned set stays empty and user keeps its previous
				// value.
				User userCopy = userDao.queryForId(userId);
				if (userCopy != null) {
					// A non-null getter adds the matching server attribute name, so local data can
					// count towards visibility even when the server omits that attribute.
					if (userCopy.getSex() != null)
						nativeSet.add("Gender");
					if (userCopy.getUserName() != null)
						nativeSet.add("userName");
					if (userCopy.getMobilePhone() != null)
						nativeSet.add("mobilePhone");
					if (userCopy.getTelephone() != null)
						nativeSet.add("ContactTel");
					if (userCopy.getSelefIntroduce() != null)
						nativeSet.add("selfIntro");
					if (userCopy.getDormitoryTel() != null)
						nativeSet.add("dormitoryTel");
					if (userCopy.getField4() != null)
						nativeSet.add("Field4");
					if (userCopy.getEmail() != null)
						nativeSet.add("Email");

					if (userCopy.getDormitoryAddr() != null)
						nativeSet.add("dormitory");

					// Assigned from the background thread; onPostExecute and the network callback
					// read it afterwards.
					user = userCopy;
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
			if (hasNet) {
				getDataFromNet(nativeSet, restrainSet);
			} else {
				// Without a network at start, only the name and sex icon are refreshed; the lists,
				// introduction and dormitory sections keep their layout state.
				loadUserInfo();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {

			if (requestCode == 1000) {

				// A photo result must carry a "photoPath" extra; without one, the result is
				// ignored.
				if (intent != null && intent.getStringExtra("photoPath") != null) {
					String srcPath = intent.getStringExtra("photoPath");
					// The preview is compressed and given round corners before it is shown.
					Bitmap bitmap = ImageUtil.compress(srcPath);
					bitmap = ImageUtil.toRoundCorner(bitmap);
					headImage.setImageBitmap(bitmap);
					// Re-sets the image from the view's own drawing cache after enabling it.
					headImage.setDrawingCacheEnabled(true);
					headImage.setImageBitmap(headImage.getDrawingCache());
					try {
						// Writes the full decoded photo into ImageLoader's disk cache under
						// headUrl, so later loads of that URL show the new photo before the server
						// copy is fetched.
						Bitmap photoBitmap = BitmapFactory.decodeFile(srcPath);
						ImageLoader.getInstance().getDiskCache()
								.save(headUrl, photoBitmap);
					} catch (IOException e) {
						e.printStackTrace();

						SeuLogUtil.error(e);
					}

					// Set before the upload finishes, so leaving the screen reports a head change
					// even if the upload fails.
					isChangeHeadImage = true;

					// 这里用一种方法先把当前用户的头像换掉。然后调用sever的换头像流程
					updateCurrentUser();

					// 改头像的方法。
					uploadHeadToServer(srcPath);
				}

			} else if (requestCode == 3038) {

				// Return from the edit screen: reload everything and report a change to the caller
				// on exit.
				initData();
				isChangeHeadImage = true;
			}
		}

	}

	/**
	 * Applies the visible set to the views. Every list entry is forced read-only, a section with
	 * no entries is hidden, and the name, introduction and dormitory show only when their
	 * attribute is visible and the shared user has a value.
	 */
	private void showView(Set<String> set) {
		// 控制控件什么类型哪些可以编辑的。
		for (int i = 0; i < listPhone.size(); i++) {
			listPhone.get(i).setCanEdit(false);
		}

		for (int i = 0; i < listEmail.size(); i++) {
			listEmail.get(i).setCanEdit(false);

		}

		for (int i = 0; i < listLiveMsg.size(); i++) {
			listLiveMsg.get(i).setCanEdit(false);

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
			liveMsgListView.setVisibility(View.VISIBLE);
		} else {
			liveMsgListView.setVisibility(View.GONE);
		}

		 // Visible Gender with a known sex shows the same icon pair as loadUserInfo; otherwise the
		 // icons are removed.
		 if ( set.contains ( "Gender" ) && user.getSex () != null ) {
			Drawable sexDraw = null;
			if (user.getSex().equals("2")) {
				sexDraw = getResources().getDrawable(R.drawable.sex_sign_woman);
			} else {
				sexDraw = getResources().getDrawable(R.drawable.sex_sign_man);
			}
			Drawable sexBlank = getResources()
					.getDrawable(R.drawable.sex_sign_blank);
			sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(),
					sexDraw.getMinimumHeight());
			sexBlank.setBounds(0, 0, sexBlank.getMinimumWidth(),
					sexBlank.getMinimumHeight());
			nameText.setCompoundDrawables(sexBlank, null, sexDraw, null);
			nameText.setCompoundDrawablePadding(5);
		}
		else {
			nameText.setCompoundDrawables(null, null, null, null);
		}

		// 从net那边拿到数据之前就去数据库读过了数据 这里先判断net那边是否回来值了。回了后再判断数据库。
		if (set.contains("userName") && user.getUserName() != null) {

			nameText.setVisibility(View.VISIBLE);
			nameText.setText(user.getUserName());

		} else {
			nameText.setVisibility(View.GONE);
		}

		if (set.contains("selfIntro") && user.getSelefIntroduce() != null) {
			selfInfoLayout.setVisibility(View.VISIBLE);
			selfIntroText.setText(user.getSelefIntroduce());
			String priviledge = SeuMobileUtil
					.getAttributePriviledge(selfDesPriviList);
			selfinfoShareView.setText(priviledge);

			// The fold check runs in MyOpenTask's later UI-thread callback instead of here, so it
			// counts lines after the new text has been set.
			new MyOpenTask().execute();

		} else {
			selfInfoLayout.setVisibility(View.GONE);
		}

		// The dormitory row shows the share scope text next to the address.
		if (set.contains("dormitory") && user.getDormitoryAddr() != null) {
			dormitoryLayout.setVisibility(View.VISIBLE);

			String priviledge = SeuMobileUtil
					.getAttributePriviledge(dormitoryPriviList);

			dormitoryShareView.setText(priviledge);

			dormitoryContentView.setText(user.getDormitoryAddr());
		} else {
			dormitoryLayout.setVisibility(View.GONE);
		}

		// The adapters hold the same list objects that were filled and filtered above, so a notify
		// is enough to redraw them.
		adapterPhone.notifyDataSetChanged();
		adapterEmail.notifyDataSetChanged();
		adapterLiveMsg.notifyDataSetChanged();
	}

	/**
	 * Appends one item per array element with the given section type. If "shares" is present, it
	 * is parsed with the same empty-array rule as the attributes; if absent, no permission is set.
	 * No can-update flags are set, and there is no filter against retrainMap. An element missing
	 * "id", "value" or "name" is logged and skipped.
	 */
	void jsonArrayHelper(JSONArray array, String type,
			List<ContactSomeOneItem> list) {
		for (int i = 0; i < array.length(); i++) {

			JSONObject imJObj = null;
			try {
				imJObj = array.getJSONObject(i);
			} catch (JSONException e2) {

				e2.printStackTrace();

				SeuLogUtil.error(e2);
			}

			ContactSomeOneItem item = new ContactSomeOneItem();

			try {
				item.setId(imJObj.getString("id"));

				item.setContent(imJObj.getString("value"));
				item.setName(imJObj.getString("name"));
				item.setType(type);
				List<AttributesItem> permission = new ArrayList<AttributesItem>();
				if (imJObj.has("shares")) {
					JSONArray shareJArray = imJObj.getJSONArray("shares");
					if (shareJArray != null && shareJArray.length() > 0
							&& shareJArray.getString(0).length() > 0) {
						for (int j = 0; j < shareJArray.length(); j++) {

							AttributesItem item1 = new AttributesItem();
							item1.setId(shareJArray.getString(j));
							permission.add(item1);

						}
						item.setPermission(permission);
					} else {
						AttributesItem item1 = new AttributesItem();
						item1.setId("p");
						permission.add(item1);
						item.setPermission(permission);
					}
				}
				list.add(item);
			} catch (JSONException e) {

				e.printStackTrace();

				SeuLogUtil.error(e);
			}
		}
	}

	/**
	 * Builds a contact item from one server attribute. Only ids found in retrainMap produce an
	 * item, and a matched item is inserted at index 0, so later attributes appear above earlier
	 * ones.
	 */
	void jSonObjectHelper(JSONObject normalJObj, String type,
			List<ContactSomeOneItem> list) {
		ContactSomeOneItem item = new ContactSomeOneItem();
		try {
			String id = "";
			// The id "email" is compared in any case and stored as "Email", the key used in
			// retrainMap and restrainSet.
			if (normalJObj.getString("id").equalsIgnoreCase("email")) {
				id = "Email";
			} else {
				id = normalJObj.getString("id");
			}

			if (retrainMap.containsKey(id)) {
				boolean B1 = retrainMap.get(id).isCanUpdateShare();
				boolean B2 = retrainMap.get(id).isCanUpdateContent();

				item.setCanUpdateShare(B1);
				item.setCanUpdateContent(B2);

				item.setId(id);
				item.setContent(normalJObj.getString("value"));
				item.setName(normalJObj.getString("name"));
				item.setType(type);
				// Marks the item as coming from a named attribute, not from the extra
				// phone/mail/im arrays.
				item.setExtra(false);

				List<AttributesItem> permission = new ArrayList<AttributesItem>();
				if (normalJObj.has("shares")) {
					JSONArray shareJArray = normalJObj.getJSONArray("shares");
					if (shareJArray != null && shareJArray.length() > 0
							&& shareJArray.getString(0).length() > 0) {
						for (int j = 0; j < shareJArray.length(); j++) {

							AttributesItem item1 = new AttributesItem();
							item1.setId(shareJArray.getString(j));
							permission.add(item1);

						}
						item.setPermission(permission);
					} else {
						AttributesItem item1 = new AttributesItem();
						item1.setId("p");
						permission.add(item1);
						item.setPermission(permission);
					}
				}
				list.add(0, item);
			}

		} catch (JSONException e) {

			e.printStackTrace();

			SeuLogUtil.error(e);
		}
	}

	// 属性不在可见集合中时，从联系方式中移除对应条目
	private void deleteHeleper(Set<String> set, String id) {
		// A probe item holding only the id is used with List.remove, which matches through
		// ContactSomeOneItem.equals and removes at most the first matching entry from listPhone.
		if (!set.contains(id)) {
			ContactSomeOneItem item = new ContactSomeOneItem();
			item.setId(id);
			listPhone.remove(item);
		}
	}

	// 从系统配置加载可显示的属性名及各属性的可修改规则
	private void loadRetrainSet() {
		// All three values come from SystemConfigUtil; retrainMap is fetched for the
		// configuration's current type.
		this.restrainSet = SystemConfigUtil.getInstance(getApplicationContext())
				.getPropertyNamesByType();

		String type = SystemConfigUtil.getInstance(getApplicationContext())
				.getType();

		this.retrainMap = SystemConfigUtil.getInstance(getApplicationContext())
				.getPropertysCan(type);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only initDone survives recreation; the lists and the user are rebuilt by onCreate.
		outState.putBoolean("initDone", this.initDone);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.initDone = savedInstanceState.getBoolean("initDone");
	}

	private OnClickListener exitListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Guards against repeated taps while ExitUtil works. The flag is cleared on both done
			// and fail, so a failed logout can be retried.
			if (!isExiting) {
				isExiting = true;
				ExitUtil exitUtil = new ExitUtil(UserDetailActivity.this);
				exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
					@Override
					public void onDone() {
						isExiting = false;
						// After a successful logout the caller gets RESULT_OK with no extras.
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onFail() {
						isExiting = false;
					}
				});
				exitUtil.exitClear(userId);
			}
		}
	};
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	private OnClickListener detailmoreLisener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 把这个singleline设置为false就可以不用显示那么多了哦。
			if (showMoreflag) {
				showMoreflag = false;

				selfIntroText.setEllipsize(null);
				selfIntroText.setSingleLine(showMoreflag);
				showMoreBt.setVisibility(View.VISIBLE);
				showMoreBt.setImageResource(R.drawable.slide_close_btn);

			} else {
				showMoreflag = true;

				// Folding: two lines with an ending ellipsis, and the open icon on the button.
				selfIntroText.setLines(2);
				showMoreBt.setVisibility(View.VISIBLE);
				selfIntroText.setEllipsize(TruncateAt.valueOf("END"));
				showMoreBt.setImageResource(R.drawable.slide_open_btn);
			}
		}
	};

	private OnClickListener rightListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(UserDetailActivity.this,
					EditUserDetailActivity.class);

			// Request code 3038 is what onActivityResult treats as a finished edit, triggering a
			// full reload.
			startActivityForResult(intent, 3038);
		}
	};

	private void exitActivity() {
		// The result is only set when the head image changed; otherwise the activity finishes with
		// whatever result was already set.
		if (isChangeHeadImage) {
			Intent intent = new Intent();
			intent.putExtra("isChangeHeadImage", isChangeHeadImage);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * Its doInBackground does nothing, so the work happens in onPostExecute on the UI thread, one
	 * step after showView has set the introduction text.
	 */
	private class MyOpenTask extends AsyncTask<Integer, Integer, Integer> {

		private int[] location = new int[2];

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		public void start() {
			this.execute(0);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// More than two lines: fold to two with an ellipsis, show the open button, and
			// remember in moreTag that it was long.
			int linecount = selfIntroText.getLineCount();
			showMoreflag = true;

			if (linecount > 2) {
				selfIntroText.setLines(2);
				selfIntroText.setEllipsize(TruncateAt.valueOf("END"));
				showMoreBt.setVisibility(View.VISIBLE);
				showMoreBt.setImageResource(R.drawable.slide_open_btn);
				moreTag = true;
			} else {
				// Two lines or fewer after a text change hides the button; without a change, a
				// previously long text stays folded.
				if (selfNoteChange) {
					showMoreBt.setVisibility(View.GONE);
				} else {
					if (moreTag) {
						selfIntroText.setLines(2);
						selfIntroText.setEllipsize(TruncateAt.valueOf("END"));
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

	TextWatcher selfNotewatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// Any change to the introduction view, including a programmatic setText, sets this
			// flag; nothing here clears it.
			selfNoteChange = true;
		}
	};

	/**
	 * Joins the names of every department linked to the user in the local database, each followed
	 * by three spaces. For example, two departments give "A   B   ". Links to departments not
	 * found are skipped, no links give "", and on an error the names gathered so far are returned.
	 */
	private String queryDepartmentNamesForUid(long userId) {
		String deptNames = "";
		try {

			deptUserDao = getDBHelper().getDepartmentUserDao();
			deptDao = getDBHelper().getDeptDao();

			QueryBuilder<DepartmentUser, Long> builderDeptUser = deptUserDao
					.queryBuilder();
			List<DepartmentUser> list = builderDeptUser.where()
					.eq("userId", userId).query();

			for (int i = 0; i < list.size(); i++) {
				DepartmentUser depUser = list.get(i);
				long deptId = depUser.getDeptId();
				Department department = deptDao.queryForId(deptId);
				if (department != null) {
					deptNames += department.getName() + "   ";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

			SeuLogUtil.error(e);
			return deptNames;
		}

		return deptNames;
	}

	/**
	 * Filled lazily inside queryDepartmentNamesForUid, which is their only user.
	 */
	private Dao<DepartmentUser, Long> deptUserDao;
	private Dao<Department, Long> deptDao;
}

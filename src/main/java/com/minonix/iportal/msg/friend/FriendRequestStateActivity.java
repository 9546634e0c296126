/*
 * Shows a verification notice that the other user rejected your friend request, reusing the
 * deal-request layout. onCreate reads the requester's fields from the Intent and looks up the Chat
 * by id, calling finish if none is found. It then hides both action buttons and shows a fixed
 * rejection label. The only actions are going back or opening the requester's contact detail
 * screen.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

/**
 * 验证通知页面：显示对方拒绝了你的好友申请
 * 
 * 
 */
public class FriendRequestStateActivity extends SudyActivity {

	private String fromUserId;
	private String fromUserName;
	private String myReason;
	private String chatId;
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
		// A SQLException is only logged, leaving chat null for the check below.
		try {
			chatDao = getHelper().getChatDao();
			chat = chatDao.queryForId(this.chatId);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (chat == null) {
			this.finish();
		}
		userDetailLayout = (LinearLayout) findViewById(R.id.user_detail_layout);
		userDetailLayout.setOnClickListener(toDetailListener);
		headImg = (ImageView) findViewById(R.id.friend_request_img);
		userNameView = (TextView) findViewById(R.id.friend_request_name);
		userNameView.setText(this.fromUserName);
		userRemark = (TextView) findViewById(R.id.friend_request_remark);
		userRemark.setText(this.myReason);
		acceptView = (TextView) findViewById(R.id.accept_friend_request);
		requestResultView = (TextView) findViewById(R.id.friend_request_deal_result);
		refuseView = (TextView) findViewById(R.id.refuse_friend_request);
		
		// The buttons stay hidden whatever verify state the chat holds, and they get no click
		// listeners; the label text is fixed.
		acceptView.setVisibility(View.GONE);
		refuseView.setVisibility(View.GONE);
		requestResultView.setVisibility(View.VISIBLE);
		requestResultView.setText("对方拒绝了你的好友申请");
	
		// The avatar is looked up by the path part of the requester's Address.
		ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(
				new Address(this.fromUserId).getPath(), headImg);

	}

	/**
	 * Builds the action bar with a back arrow wired to backListener and a fixed title.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);

		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);

		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("验证通知", 0);
		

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
	 * Opens the requester's contact detail with request code 3034, tagging fromActivity as
	 * "DealFriendRequestActivity". The Address path must be numeric, or Long.parseLong throws
	 * NumberFormatException.
	 */
	android.view.View.OnClickListener toDetailListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(FriendRequestStateActivity.this,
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

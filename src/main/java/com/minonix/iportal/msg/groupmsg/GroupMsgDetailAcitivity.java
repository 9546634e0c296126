/*
 * Shows the details of one group-sent message. onCreate inflates the layout, builds the action
 * bar, binds the three text views, then reads the "gid" intent extra and loads the matching record
 * through the DAO to fill in time, receivers and content. The on-screen back arrow and the system
 * back key both just finish the activity.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.xml.Dom;

import java.sql.SQLException;

public class GroupMsgDetailAcitivity extends SudyActivity {

	private String gid;
	private Dao<GroupSendMessage, String> groupMsgDao;
	private DBHelper dbHelper;

	private TextView timeView;
	private TextView contentView;
	private TextView receiverView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goupmessage_detail);
		initActionBar();
		// Must run before initData, because initData writes into the views this assigns; otherwise
		// they would still be null there.
		loadView();
		initData();

	}

	/**
	 * Shared with onBackPressed in effect: both routes go through exitActivity, so changing exit
	 * behaviour needs only one edit.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * 设置Actionbar
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("消息详情", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	public void exitActivity() {
		finish();
	}

	/**
	 * 获取对象DBHelper唯一实例
	 * 
	 * @return
	 */

	private DBHelper getDBHelper() {
		// Lazily caches the helper so repeated calls reuse the first instance fetched for this
		// activity.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}

	private void initData() {
		Intent intent = getIntent();
		gid = intent.getStringExtra("gid");
		GroupSendMessage item = null;
		try {
			groupMsgDao = getDBHelper().getGroupMsgDao();
			// The intent extra is used directly as the primary key, so the activity shows the
			// record whose id equals the passed "gid".
			item = groupMsgDao.queryForId(gid);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// 消息不存在或查询失败时不显示内容
		if (item == null) {
			return;
		}
		timeView.setText(DateUtil.convertLongToDateString(item.getTimeStamp()));
		receiverView.setText(item.getNamesFromAddress());
		// Content beginning with "<html>" is parsed as a DOM and replaced by its plain text, so
		// tags are not shown in the TextView.
		if (item.getContent().startsWith("<html>")) {
			Dom dom = new Dom();
			item.setContent(dom.domParser(item.getContent()).getTextContent());
		}
		contentView.setText(item.getContent());

	}

	private void loadView() {
		timeView = (TextView) findViewById(R.id.time_view);
		contentView = (TextView) findViewById(R.id.content_view);
		receiverView = (TextView) findViewById(R.id.receiver_view);
	}
}

/*
 * Lets the user pick a friend group from the logged-in user's groups and hands the choice back to
 * the calling screen as an activity result. Launch extras set the item's current group and whether
 * the group with id -10 is offered. Each resume reloads the list from the local group table,
 * filtered by owner. Picking the current group just closes. Picking -10 first asks for
 * confirmation. A friend-init event reloads the list and hides the loading animation.
 */
package com.minonix.iportal.msg.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgGroupManageActivity extends SudyActivity {

	private ListView listView;
	private MsgGroupManageAdapter adapter;

	/**
	 * One list object is shared with the adapter, so initData refills it in place rather than
	 * replacing it.
	 */
	private List<Group> groupsData = new ArrayList<Group>();

	private DBHelper dbHelper;
	private Dao<Group, Long> groupDao;
	private GifMovieView centerImageView;
	/**
	 * This is 0 when the launch intent has no groupId extra. A tap on the group with this id only
	 * shows a tip and closes.
	 */
	private long groupId;
	/**
	 * Only the value 0 drops group -10 from the query. Any other value keeps it.
	 */
	private int needBlack = 1;//默认需要添加黑名单  0不需要 1需要
	
	StringBuilder builder = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_groupmanage);

		Intent intent = this.getIntent();
		if (intent.getExtras() != null) {
			// The extra may be of any type, so it goes through toString before parseInt. For
			// example, an Integer 0 becomes "0" and then 0. A missing extra falls back to "1".
			needBlack = Integer.parseInt((intent.getExtras().get("needBlack") != null
							? intent.getExtras().get("needBlack").toString() : "1"));
			this.groupId = intent.getLongExtra("groupId",0l);
		}

		initActionBar();
		listView = (ListView) this.findViewById(R.id.groupmanage_listview);

		// The adapter gets the same groupsData reference, so later refills show up after
		// notifyDataSetChanged.
		adapter = new MsgGroupManageAdapter(this, groupsData,groupId);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itetmListener);

		centerImageView = (GifMovieView) findViewById(R.id.title_actionbar_icon_base);

		// FriendUtil.initDone is static. If friend init already finished, the loading animation is
		// hidden at once. Otherwise it stays until a FriendInitCompleteEvent with msg "1" arrives.
		if (FriendUtil.initDone) {
			centerImageView.setVisibility(View.GONE);
		}
	}

	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("我的分组", 0);
		builder.centerImageViewOptions(0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private AdapterView.OnItemClickListener itetmListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list position indexes groupsData directly. This gives three outcomes: same
			// group, group -10, or any other group.
			if(groupsData != null && groupsData.size() > 0){
				if(groupId == groupsData.get(position).getId()){
					toast(getResources().getString(R.string.tip_same_group));
					finish();
				}else if(groupsData.get(position).getId() == -10){
					// Group -10 is not returned straight away. Both dialog buttons share
					// selectGroupListener, which branches on which button was pressed.
					AlertDialog alertDialog = new AlertDialog.Builder(MsgGroupManageActivity.this).create();
	                alertDialog.setTitle("提示");  
	                alertDialog.setMessage(getResources().getString(R.string.tip_move_to_blacklist));
	                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"确认", selectGroupListener);  
	                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消", selectGroupListener);  
	                alertDialog.show();
				}else{
					Intent intent = new Intent();
					intent.putExtra("groupName",groupsData.get(position).getName());
					intent.putExtra("groupId",groupsData.get(position).getId());
					// The caller receives RESULT_OK with the groupName and groupId extras. finish
					// then returns control to it.
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	};
	
	private DialogInterface.OnClickListener selectGroupListener = new DialogInterface.OnClickListener(){  
        @Override  
        public void onClick(DialogInterface dialog ,int which ) {
             // Confirming returns a fixed name and id -10. Cancelling only dismisses the dialog
             // and leaves this screen open.
             if(which == DialogInterface.BUTTON_POSITIVE )  {  
                 Intent intent = new Intent();
     			intent.putExtra("groupName","黑名单");
     			intent.putExtra("groupId",-10L);
     			setResult(Activity.RESULT_OK, intent);
     			finish();
              }else{  
                  dialog.dismiss();  
              }  
        }  
	};

	private DBHelper getHelper() {
		// The helper is fetched lazily once and then reused by later initData calls.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	private long getLoginUserId() {
		long ownerId = 0;
		String userJson = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("login_user");
		// The id stays 0 when no login user is stored, the value is empty or "0", or JSON parsing
		// fails. The query then matches ownerId 0.
		if (userJson != null && userJson.length() > 0 && !userJson.equals("0")) {

			try {
				JSONObject userObject = new JSONObject(userJson);
				ownerId = Long.parseLong(userObject.get("userId").toString());
			} catch (JSONException e) {

				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		return ownerId;
	}

	private void initData() {
		try {
			// Clearing first keeps repeated loads, one per resume and one per init event, from
			// duplicating rows.
			groupsData.clear();

			groupDao = getHelper().getGroupDao();

			QueryBuilder<Group, Long> builder = groupDao.queryBuilder();
			Where<Group, Long> where = builder.where()
					.eq("ownerId", getLoginUserId());
			// With needBlack 0, the query becomes ownerId = current user AND id <> -10.
			if(needBlack == 0){
				where.and().ne("id", -10);
			}
			List<Group> rs = where
					.query();
			groupsData.addAll(rs);
			adapter.notifyDataSetChanged();

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits event delivery to while the screen
		// is in the foreground.
		BusProvider.getInstance().register(this);
		initData();
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onReciveChat(FriendInitCompleteEvent event) {
		// Only msg "1" triggers the reload and hides the animation.
		if (event.msg.equals("1")) {
			initData();
			centerImageView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The static flag is copied into the bundle so it can be written back into FriendUtil on
		// restore.
		outState.putBoolean("initDone", FriendUtil.initDone);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This overwrites the shared static flag and then syncs the animation's visibility with
		// it.
		FriendUtil.initDone = savedInstanceState.getBoolean("initDone");
		if (FriendUtil.initDone)
			centerImageView.setVisibility(View.GONE);
	}

}

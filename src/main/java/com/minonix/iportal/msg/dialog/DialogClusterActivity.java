/*
 * Group conversation screen that switches among four fragments (chat, notice, file, other) through
 * a RadioGroup, and refreshes the group's member table from the server when created. Each fragment
 * is tagged "dialog_cluster_" plus its index; only chat is added at start, and the others are
 * added on first selection, then hidden or shown. current must always match the fragment on
 * screen. The activity listens on the event bus only while resumed.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ChangeFragmentEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.cluster.MsgClusterSettingActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群组窗口：聊天、公告、文件、其他四个页签
 */
public class DialogClusterActivity extends SudyActivity {
	public static boolean hasNewAlbum = false;

	private String targetId;
	private String targetName;
	private RadioGroup tabGroup;
	/**
	 * Indexes 0 to 3 follow the tab order in the switch below and the tag suffixes.
	 */
	private Fragment[] fragments = new Fragment[4];
	private int current = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_cluster);
		targetId = getIntent().getStringExtra("targetId");
		targetName = getIntent().getStringExtra("targetName");
		initActionBar();
		httpQueryMembers();

		fragments[0] = DialogClusterChatFragment.newInstance(targetId, targetName);
		fragments[1] = DialogClusterNoticeFragment.newInstance(targetId, targetName);
		fragments[2] = DialogClusterFileFragment.newInstance(targetId, targetName);
		fragments[3] = DialogClusterOtherFragment.newInstance(targetId, targetName);
		FragmentTransaction initFt = getSupportFragmentManager().beginTransaction();
		// After recreation, the FragmentManager restores earlier fragments under these tags;
		// removing them first keeps stale copies from stacking with the new ones in the container.
		for (int i = 0; i < fragments.length; i++) {
			Fragment old = getSupportFragmentManager().findFragmentByTag("dialog_cluster_" + i);
			if (old != null) {
				initFt.remove(old);
			}
		}
		initFt.add(R.id.dialog_cluster_content, fragments[0], "dialog_cluster_0").commit();

		tabGroup = (RadioGroup) findViewById(R.id.dialog_cluster_tabs);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.dialog_cluster_tab_chat:
					showFragment(0);
					break;
				case R.id.dialog_cluster_tab_notice:
					showFragment(1);
					break;
				case R.id.dialog_cluster_tab_file:
					showFragment(2);
					break;
				case R.id.dialog_cluster_tab_other:
					showFragment(3);
					break;
				}
			}
		});
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(targetName, 0);
		builder.rightViewOptions(R.drawable.app_bg, settingListener);
		builder.rightImageViewOptions(R.drawable.group_round);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private View.OnClickListener settingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DialogClusterActivity.this, MsgClusterSettingActivity.class);
			intent.putExtra("targetId", targetId);
			intent.putExtra("targetName", targetName);
			startActivityForResult(intent, SettingManager.MsgClusterSettingActivity_FORRESULT);
		}
	};

	/**
	 * 群成员写入t_m_cluster_member，设置、成员、@、公告、相册等页面都从这里读取
	 */
	private void httpQueryMembers() {
		// The box id is the part after the first ':', so "abc:123" gives "123". Without a ':',
		// indexOf returns -1 and the whole targetId is used.
		final String boxId = targetId.substring(targetId.indexOf(':') + 1);
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_MEMBERS_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// A null body or a result other than "1" returns before the delete, so the
					// cached members stay as they were.
					if (response == null || !response.getString("result").equals("1")) {
						return;
					}
					JSONArray array = response.getJSONArray("data");
					Dao<ClusterMember, String> dao = DBHelper.getInstance(getApplicationContext()).getClusterMemberDao();
					// Deleting the box's rows first drops members who have left. If a later member
					// fails to parse, the catch leaves only the members written before it.
					dao.executeRaw("delete from t_m_cluster_member where boxId = ?", boxId);
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						ClusterMember member = new ClusterMember();
						member.setBoxId(boxId);
						member.setUserId(obj.getString("userId"));
						// The row key joins box and user, so box 123 and user 42 give "123_42",
						// and a repeated userId overwrites its earlier row.
						member.setBoxId_userId(boxId + "_" + member.getUserId());
						member.setUserName(obj.getString("userName"));
						// optString gives "" for a missing uxId or pinyin, while a missing userId,
						// userName or userLevel throws and ends the loop.
						member.setUxId(obj.optString("uxId"));
						member.setPinyin(obj.optString("pinyin"));
						member.setUserLevel(obj.getInt("userLevel"));
						dao.createOrUpdate(member);
					}
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
			}
		});
	}

	private void showFragment(int index) {
		if (index == current) {
			return;
		}
		// The old tab is hidden before the new one is shown or first added, so only one tab is
		// visible; fragments already added are reused rather than rebuilt.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(fragments[current]);
		if (fragments[index].isAdded()) {
			ft.show(fragments[index]);
		} else {
			ft.add(R.id.dialog_cluster_content, fragments[index], "dialog_cluster_" + index);
		}
		ft.commit();
		// current changes right away even though the commit runs later, so the next tap hides the
		// right fragment.
		current = index;
	}

	@Subscribe
	public void onChangeFragment(ChangeFragmentEvent event) {
		// check fires the tab listener when the selection changes, and the listener calls
		// showFragment(1); if the notice tab is already checked, nothing happens.
		tabGroup.check(R.id.dialog_cluster_tab_notice);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so events posted while this activity is paused or stopped
		// do not reach it.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SettingManager.MsgClusterSettingActivity_FORRESULT) {
			if (resultCode == RESULT_OK) {// 已清空聊天记录，重新载入聊天页
				Fragment chat = DialogClusterChatFragment.newInstance(targetId, targetName);
				// The new chat fragment is added to the container only when the chat tab is
				// showing. Otherwise showFragment adds it on the next selection, because it is not
				// yet added.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction().remove(fragments[0]);
				fragments[0] = chat;
				if (current == 0) {
					ft.add(R.id.dialog_cluster_content, chat, "dialog_cluster_0");
				}
				ft.commit();
			}
		} else if ((requestCode & 0xffff0000) == 0) {// 由本页启动(如聊天列表中的图片)的结果交给聊天页
			// The support library puts a fragment's index in the upper 16 bits of requests started
			// from a fragment, and super routes those itself. Only codes this activity started on
			// its own, such as 5 rather than 0x10005, reach this branch, and they always go to the
			// chat fragment.
			fragments[0].onActivityResult(requestCode, resultCode, data);
		}
	}
}

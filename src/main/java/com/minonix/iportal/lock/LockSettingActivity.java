/*
 * Shows and edits the on/off state of the current user's gesture lock. The state lives in a
 * persisted JSON string under "gestureLock" plus the user id, in an "openClose" field that is 1
 * for on and 0 for off. onCreate reads it to set the toggle and shows the change-pattern row only
 * when the lock is on; flipping the toggle writes the new value back into the same JSON. The row
 * opens LockRegisterActivity to draw a new pattern.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import org.json.JSONException;
import org.json.JSONObject;

public class LockSettingActivity extends SudyActivity {

	private ToggleButton myBtn;
	/**
	 * 修改手势密码
	 */
	private LinearLayout changeGestureLockLayout;

	/**
	 * These match the "openClose" values stored in the lock JSON.
	 */
	private final int TYPE_ON = 1;
	private final int TYPE_OFF = 0;
	private long userID;

	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_locksetting_manage);

		changeGestureLockLayout = (LinearLayout) findViewById(R.id.change_gesture_lock);
		changeGestureLockLayout.setOnClickListener(changeGestureLockListener );
				
		// 左边返回按钮
		initActionBar();

		myBtn = (ToggleButton) findViewById(R.id.slipBtn_lock);
		// The listener is attached before the stored state is applied below, so if that state
		// differs from the toggle's initial one, the listener fires and writes the same value
		// back.
		myBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// CompoundButton ignores an unchanged checked value, so this call does not
				// re-enter the listener.
				myBtn.setChecked(isChecked);
				int type;
				if (isChecked) {
					type = TYPE_ON;
					changeGestureLockLayout.setVisibility(View.VISIBLE);
				} else {
					type = TYPE_OFF;
					changeGestureLockLayout.setVisibility(View.GONE);
				}
				setLockConfig(type);
			}
		});

		// 取出当前的userId
		userID = 0;
		userID = SeuMobileUtil.getLoginUserId(this);

		// Stays 0, shown as off, when no config is stored or the JSON cannot be read.
		long receiveConfig = 0;
		String lockJson = PreferenceUtil.getInstance(LockSettingActivity.this)
				.queryPersistSysString("gestureLock" + userID);

		// Skips null, empty and one-character strings.
		if (lockJson != null && lockJson.length() > 1) {
			try {
				JSONObject obj = new JSONObject(lockJson);
				// An empty "openClose" reads as "0"; for example {"openClose":1} gives 1, and a
				// missing key throws the JSONException caught below.
				receiveConfig = Long.parseLong(obj.get("openClose").toString()
						.length() > 0 ? obj.get("openClose").toString() : "0");
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		// Values other than 0 or 1 leave the toggle and the row as the layout set them.
		if (receiveConfig == 0) {
			myBtn.setChecked(false);
			changeGestureLockLayout.setVisibility(View.GONE);
		} else if (receiveConfig == 1) {
			myBtn.setChecked(true);
			changeGestureLockLayout.setVisibility(View.VISIBLE);
		}

	}
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("手势密码锁定", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	/**
	 * Only an existing lock JSON is updated, and its other fields are kept; with no stored config
	 * nothing is saved, so the toggle change does not persist.
	 */
	private void setLockConfig(int type) {
		String lockJson = PreferenceUtil.getInstance(LockSettingActivity.this)
				.queryPersistSysString("gestureLock" + userID);

		if (lockJson != null && lockJson.length() > 1) {
			try {
				JSONObject obj = new JSONObject(lockJson);

				obj.put("openClose", type);
				PreferenceUtil.getInstance(LockSettingActivity.this)
						.savePersistSys("gestureLock" + userID, obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}
	
	private View.OnClickListener changeGestureLockListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {

			Intent intent = new Intent(LockSettingActivity.this, LockRegisterActivity.class);
			startActivity(intent);
			// Replaces the default transition so the new screen slides in from the bottom.
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
			
		}
	};
}

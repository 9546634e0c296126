/*
 * Shows a screen telling the user that their account was signed in on another phone, and offers
 * two ways to go on. A caller starts it through startSelfActivity with a date and a device name,
 * and dealIntent puts these into the tip text. Each button hides the layout, sets a busy flag and
 * runs an ExitUtil clear for the stored user id. On success it opens MainActivity or a login
 * screen. On failure it shows the layout again and clears the flag.
 */
package com.minonix.iportal.lock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

public class ForceOfflineActivity extends SudyActivity {

	private TextView reloginView;
	private TextView exitView;
	private TextView forceOfflineTipView;
	private String date;
	private String fromDeviceName;
	/**
	 * These flags are set while an ExitUtil call is running, so repeated taps start no second
	 * call; each listener's onDone and onFail reset its own flag.
	 */
	private boolean isExiting = false;
	private boolean isRelogining = false;
	private long userId;
	private LinearLayout offlineLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The status color and user id are set before initView, which is where super.onCreate is
		// actually called.
		setStatusColor(Color.parseColor("#02000000"));
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		initView(savedInstanceState);
		dealIntent();
	}

	private void dealIntent() {
		Intent intent = getIntent();
		// Both extras must be non-null; if either is missing, the method returns early and the tip
		// view keeps whatever text the layout gives it.
		if (intent.getStringExtra("date") != null
				&& intent.getStringExtra("fromDeviceName") != null) {
			date = intent.getStringExtra("date");
			fromDeviceName = intent.getStringExtra("fromDeviceName");
		} else {
			return;
		}
		String forceOfflineTip = "您的账号于" + date + "在另一台" + fromDeviceName
				+ "手机登录。";
		forceOfflineTipView.setText(forceOfflineTip);
	}

	private void initView(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline);
		SeuUtil.hideActionBar(this);
		exitView = (TextView) this.findViewById(R.id.exit_view);
		reloginView = (TextView) this.findViewById(R.id.relogin_view);
		offlineLayout = (LinearLayout) this.findViewById(R.id.offline_layout);
		forceOfflineTipView = (TextView) this
				.findViewById(R.id.force_offline_tip_view);
		exitView.setOnClickListener(exitListener);
		reloginView.setOnClickListener(reloginListener);
	}

	/**
	 * Left empty so the back key cannot dismiss the notice; the only ways out are the two buttons.
	 */
	@Override
	public void onBackPressed() {

	}

	private View.OnClickListener exitListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (!isExiting) {
				offlineLayout.setVisibility(View.GONE);
				isExiting = true;
				ExitUtil exitUtil = new ExitUtil(ForceOfflineActivity.this);
				exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {

					@Override
					public void onDone() {
						isExiting = false;
						Intent intent = new Intent(ForceOfflineActivity.this,
								MainActivity.class);
						// The static showType is set before startActivity so the value is already
						// in place when MainActivity starts.
						MainActivity.showType = 2;
						startActivity(intent);
						finish();
					}

					@Override
					public void onFail() {
						isExiting = false;
						offlineLayout.setVisibility(View.VISIBLE);
					}
				});
				exitUtil.exitClear(userId);
			}
			
		}
	};
	private View.OnClickListener reloginListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (!isRelogining) {
				offlineLayout.setVisibility(View.GONE);
				isRelogining = true;
				ExitUtil exitUtil = new ExitUtil(ForceOfflineActivity.this);
				exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
					@Override
					public void onDone() {
						isRelogining = false;
						finish();
						Intent intent = null;
						// Login type 1 leads to OauthLoginActivity and any other value leads to
						// LoginActivity; both get fromOffline set to true.
						if(SeuMobileUtil.getLoginType(ForceOfflineActivity.this)==1){
							intent = new Intent(ForceOfflineActivity.this,
									OauthLoginActivity.class);
						}else{
							intent = new Intent(ForceOfflineActivity.this,
									LoginActivity.class);
						}
						intent.putExtra("fromOffline", true);
						startActivity(intent);
					}

					@Override
					public void onFail() {
						isRelogining = false;
						offlineLayout.setVisibility(View.VISIBLE);
					}
				});
				exitUtil.offlineRelogExitClear(userId);
			}
			
		}
	};

	public static void startSelfActivity(Context context, String date,
			String fromDeviceName) {
		Intent intent = new Intent(context, ForceOfflineActivity.class);
		intent.putExtra("date", date);
		intent.putExtra("fromDeviceName", fromDeviceName);
		// NEW_TASK lets a context that is not an activity, such as the application context, start
		// this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

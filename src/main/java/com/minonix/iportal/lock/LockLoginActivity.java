/*
 * Unlocks the app with the logged-in user's drawn gesture pattern and shows their avatar above the
 * pattern view. The gesture view checks each completed pattern: a match opens MainActivity and
 * closes this screen, and each mismatch uses up one of five attempts. Running out of attempts, or
 * tapping the forgot link, blanks the stored gesture config and runs ExitUtil.exitClear for the
 * user, whose onDone then opens the OAuth or the normal login screen. The anonymous link runs the
 * same exitClear and opens MainActivity directly.
 */
package com.minonix.iportal.lock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.GestureLockView;

public class LockLoginActivity extends SudyActivity {

	private TextView forgetPwd;
	private TextView anonyVisit;
	private TextView tipRed;
	private TextView tipBlack;
	private long userId;
	private GestureLockView lpwv;
	/**
	 * Wrong attempts left; it starts at 5, drops by one on each failed check, and re-login starts
	 * once it falls below 1.
	 */
	private int count = 5;
	private ImageView iconHead;

	private View.OnClickListener anonyVisitListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			anonyVisit();
		}
	};

	private View.OnClickListener forgetLockListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			reLogin();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the pause in onPause, so avatar image loading runs only while this screen is
		// in the foreground.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flags are set before super.onCreate and setContentView so the window is
		// fullscreen from the first layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_login);

		tipRed = (TextView) findViewById(R.id.lock_log_tip_red);
		tipBlack = (TextView) findViewById(R.id.lock_log_tip_black);
		forgetPwd = (TextView) findViewById(R.id.forget_pwd);
		forgetPwd.setOnClickListener(forgetLockListener);
		anonyVisit = (TextView) findViewById(R.id.anony_visit);
		anonyVisit.setOnClickListener(anonyVisitListener);

		userId = SeuMobileUtil.getLoginUserId(this);
		iconHead = (ImageView) findViewById(R.id.lock_icon_head);
		User user = SeuMobileUtil.getCurrentUser();
		ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(
				user, iconHead);

		this.lpwv = (GestureLockView) findViewById(R.id.loginView);
		this.lpwv.setLogSetTag(1);
		this.lpwv.setOnCompleteListener(new GestureLockView.OnCompleteListener() {
			public void onComplete(String mPassword) {
				// An empty pattern is only cleared and does not cost an attempt.
				if (mPassword.length() == 0) {
					lpwv.clearPassword(100);
				} else {
					if (lpwv.verifyPassword(LockLoginActivity.this, mPassword)) {
						lpwv.clearPassword();
						Intent intent = new Intent(LockLoginActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						// Trace: the first failure leaves 4 and shows the red tip with 4 tries
						// left; the fifth failure leaves 0, starts reLogin and hides both tips.
						count--;
						if (count < 1) {
							// reLogin returns to this branch, so the tip update, error mark and
							// clear below still run on the last failure.
							reLogin();
						}
						tipBlack.setText("5次失败后，需要重新登录");
						if (count == 0) {
							tipRed.setVisibility(View.GONE);
							tipBlack.setVisibility(View.GONE);
						} else {
							AnimationUtil.shakeForLeftRight(tipRed);
							tipRed.setText("密码错误，还可以再试" + count + "次");
							tipRed.setTextColor(Color.RED);
						}
						lpwv.markError();
						lpwv.clearPassword(500);
					}
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Blanks the persisted "gestureLock" plus user id entry, then runs exitClear; the onDone
	 * registered here picks the login screen by login type, 1 for OAuth and anything else for the
	 * standard login. Both paths pass the MainActivity target class, the gesture-lock flag and the
	 * user id from before logout.
	 */
	private void reLogin() {
		ExitUtil exitUtil = new ExitUtil(this, "正在跳转。。。");
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {

			@Override
			public void onDone() {

				if (SeuMobileUtil.getLoginType(getApplicationContext()) == 1) {
					Intent intent = new Intent(LockLoginActivity.this,
							OauthLoginActivity.class);
					intent.putExtra("toClass", "com.minonix.iportal.MainActivity");
					intent.putExtra("logBeforeUserId", userId);
					intent.putExtra("isGestureLock", true);
					startActivityForResult(intent, 3002);
					finish();
				} else {
					Intent intent = new Intent(LockLoginActivity.this,
							LoginActivity.class);
					intent.putExtra("toClass", "com.minonix.iportal.MainActivity");
					intent.putExtra("isGestureLock", true);
					intent.putExtra("logBeforeUserId", userId);
					startActivityForResult(intent, 3002);
					finish();
				}
			}

			@Override
			public void onFail() {

			}
		});

		// 把登陆之前存的配置信息置为null
		PreferenceUtil.getInstance(LockLoginActivity.this).savePersistSys(
				"gestureLock" + userId, null);
		// The done listener is registered before this call so any onDone it triggers is received.
		exitUtil.exitClear(userId);
	}

	/**
	 * Runs the same exitClear for the current user as reLogin, but leaves the stored gesture
	 * config alone and opens MainActivity without any login screen.
	 */
	private void anonyVisit() {
		ExitUtil exitUtil = new ExitUtil(this, "正在匿名访问。。。");
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
			@Override
			public void onDone() {
				Intent intent = new Intent(LockLoginActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFail() {
			}
		});
		exitUtil.exitClear(userId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result on request code 3002, the code both login launches use, opens
		// MainActivity.
		if (resultCode == Activity.RESULT_OK && requestCode == 3002) {
			Intent intent = new Intent(LockLoginActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

}

/*
 * Lets the user set a gesture pattern by drawing it twice. The first completed pattern is kept in
 * password and the view is cleared; the second must equal it, and then the view's resetPassWord
 * stores it, with a toast reporting whether that worked. A mismatch marks the view as wrong and
 * keeps the first pattern, so only the confirmation has to be redrawn. When the screen is opened
 * with the isGestureLock extra, leaving it by the back button or after a match also starts
 * MainActivity.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.GestureLockView;
import com.minonix.iportal.view.SeuActionBarView;

public class LockRegisterActivity extends SudyActivity {
	/**
	 * 第一次绘制的图案
	 */
	private String password;
	private TextView tip;
	private GestureLockView lpwv;
	/**
	 * 第一次绘制图案标志
	 */
	private boolean firstPasswordFlag = true;
	/**
	 * Read from the launching intent's "isGestureLock" extra; it is false when the extra is
	 * absent.
	 */
	private boolean isGestureLock;

	private DisplayImageOptions options;
	private ImageView iconHead;


	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			// With the flag set, MainActivity is started before this screen closes.
			if(isGestureLock){
				Intent intent = new Intent(getApplicationContext(),
						MainActivity.class);
				startActivity(intent);
			}
			finish();
		}
	};
	
	@Override
	public void onResume() {
	    super.onResume();
	    ImageLoader.getInstance().resume();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    ImageLoader.getInstance().pause();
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_register);
		initActionBar();
		
		isGestureLock = getIntent().getBooleanExtra("isGestureLock", false);
		
		lpwv = (GestureLockView) findViewById(R.id.registerview);
		lpwv.setLogSetTag(2);
		tip = (TextView) findViewById(R.id.tip);
		tip.setText("请绘制解锁图案，至少连接三个点");

		//加载头像
		iconHead = (ImageView)findViewById(R.id.lock_icon_head);
		options = new DisplayImageOptions.Builder()  
		.showImageOnLoading(R.drawable.nologon_my)
		.showImageOnFail(R.drawable.nologon_my)  
		.cacheOnDisk(true)  
		.displayer(new SimpleBitmapDisplayer())  
		.build();  
		
		User user = SeuMobileUtil.getCurrentUser();
		ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user,iconHead);

		this.lpwv.setOnCompleteListener(new GestureLockView.OnCompleteListener() {
			public void onComplete(String mPassword) {
				// The flag changes only in the second branch, and this branch runs only once the
				// flag is false, so each call runs exactly one branch. Trace: drawing "abc" stores
				// it; drawing "abc" again saves it; drawing "abd" instead shows the mismatch and
				// the next draw is again compared with "abc".
				if (!firstPasswordFlag) {
					// 第一次图案已经记录,第二次确认图案
					if (password != null && mPassword.equals(password)) {
						boolean result = lpwv.resetPassWord(password,
								LockRegisterActivity.this);
						if (result) {
							toast("设置成功");
						}else{
							toast("设置失败，请先登录再设置");
						}
						if(isGestureLock){
							Intent intent = new Intent(getApplicationContext(),MainActivity.class);
							startActivity(intent);
						}
						// The screen closes after a match whether or not the save succeeded.
						finish();
					} else {
						toast("与上一次绘制图案不一致");
						lpwv.markError();
						lpwv.clearPassword(1000);
					}
				}
				// 第一次绘制时记录图案，并提示再次绘制确认
				if (firstPasswordFlag) {
					tip.setText("确认解锁图案");
					password = mPassword;
					firstPasswordFlag = false;
					lpwv.clearPassword(500);
				}

			}
		});
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}

/*
 * Shows the popup web page whose id is stored under POPUP_WINDOW_ID, reading its URL, type, time,
 * count and title from keys suffixed with that id. Each opening decrements the remaining count and
 * increments the shown count. An "auto" popup counts down seconds on the left label before its
 * close control becomes active; other types enable it at once. Closing hands over to MainActivity
 * through InitUtil.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuWebView;

public class PopWindowActivity extends SudyActivity {

	private String url;
	private String id;
	private String type;
	private String time;
	private TextView passView;
	private String count;
	private String title;
	private TextView titleView;
	private LinearLayout leftLayout;
	
	/**
	 * Each tick lowers time by one and, while above zero, shows it and reposts itself a second
	 * later; at zero the label turns to close and the click is enabled, so "3" shows 3, 2, 1, then
	 * close after about three seconds.
	 */
	Runnable countdownRunnable = new Runnable(){
		@Override
		public void run() {
			int timeInt = Integer.parseInt(time);
			timeInt--;
			if(timeInt > 0){
				time = timeInt + "";
				passView.setText(time);
				new Handler().postDelayed(countdownRunnable, 1000);
			}
			else{
				passView.setText("关闭");
				leftLayout.setOnClickListener(rightListener);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_window);
		id = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_ID");
		url = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_URL_" + id);
		type = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_TYPE_" + id);
		time = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_TIME_" + id);
		count = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_COUNT_" + id);
		title = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_TITLE_" + id);
		
		// A nonzero count is decremented and stored back, with zero stored as an empty string
		// rather than "0": 3 becomes "2" and 1 becomes ""; a count of 0 is left as it is.
		int countInt = Integer.parseInt(count);
		if(countInt != 0){ 
			countInt--;
			if(countInt == 0){
				PreferenceUtil.getInstance(this).savePersistSys("POPUP_WINDOW_COUNT_" + id, "");
			} else {
				PreferenceUtil.getInstance(this).savePersistSys("POPUP_WINDOW_COUNT_" + id, countInt + "");
			}
		}
		String alreadyCount = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_" + id);
		// A missing shown count starts from 0, so the first showing stores "1".
		if(alreadyCount.length() == 0 ) { alreadyCount = "0"; }
		PreferenceUtil.getInstance(this).savePersistSys("POPUP_WINDOW_ALREADY_COUNT_" + id, (Integer.parseInt(alreadyCount)+1) +"");
		
		SeuWebView webView = (SeuWebView) findViewById(R.id.pop_window_webview);
		webView.loadUrl(url);
		
		passView = (TextView) findViewById(R.id.pop_window_left_text);
		leftLayout = (LinearLayout) findViewById(R.id.pop_window_left_layout);
		
		titleView = (TextView) findViewById(R.id.pop_window_title);
		titleView.setText(title);
		
		initTitle();
	}

	private void initTitle() {
		if(type.equals("auto") ){
			passView.setText(time);
			new Handler().postDelayed(countdownRunnable, 1000);
		}
		else{
			passView.setText("关闭");
			leftLayout.setOnClickListener(rightListener);
		}
	}
	
	/**
	 * Attached to the left layout only after the countdown finishes or, for non-auto popups,
	 * straight away.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			InitUtil inits = new InitUtil(PopWindowActivity.this);
			inits.passToMainActivity();
		}
	};
}

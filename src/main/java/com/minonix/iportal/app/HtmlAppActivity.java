/*
 * Shows a web app in a SeuWebView and configures it from intent extras: the URL, an optional app
 * id, the title, flags for the action bar, status bar, close button and back button, and the
 * screen orientation. Both the action bar back button and the hardware back key first send an
 * iPortalBack event to the page. If the page does not cancel it, the web view goes back in its
 * history, or the activity finishes when there is no history. After the first back press, a close
 * button appears that broadcasts CLOSE_ACTIVITY. Every instance registers for that broadcast in
 * onCreate and unregisters in onDestroy.
 */
package com.minonix.iportal.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudySwipeActivity;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

public class HtmlAppActivity extends SudySwipeActivity{

	public static final String APP_ID = "APP_ID";
	public static final String AppUrl = "appUrl";
	public static final String AppName = "appName";
	public static final String AppDisplayBar = "appDisplayBar";
	public static final String HideStatusBar = "hideStatusBar";
	public static final String HideCloseButton = "hideCloseButton";
	public static final String HideBackButton = "hideBackButton";
	public static final String Title = "title";
	public static final String Orientation = "orientation";
	/**
	 * The action name is built from the class name, so one broadcast of it closes every open
	 * instance of this activity at once.
	 */
	public static final String CLOSE_ACTIVITY = HtmlAppActivity.class.getName()+"_close";
	private BroadcastReceiver closeAll = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	private String orientation = "";
	
	/**
	 * Returns "true" only when a page listener sets event.cancelBehavior. If dispatching the event
	 * throws, the error is swallowed and the script returns "false".
	 */
	private final static String BACK_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');" +
			"event.initEvent(\"iPortalBack\", false, false); event.cancelBehavior = false;" +
			"try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
	
	protected SeuWebView webView;
	private ProgressBar progressbar;
	private TextView centerTextView;
	private String appUrl;
	private String appName;
	private String title;
	private int appDisplayBar;
	private int hideStatusBar;
	private int hideCloseButton;
	private int hideBackButton;
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The close button is shown at most once per activity, guarded by hasShow, and never
			// when hideCloseButton is 1. It appears 500 ms later. rightll stays null when
			// appDisplayBar is 1, because initActionBar never runs in that case.
			if(hideCloseButton != 1 && !hasShow){
				hasShow = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (rightll != null) {
							rightll.setVisibility(View.VISIBLE);
							rightImageView.setVisibility(View.GONE);
							rightTextView.setVisibility(View.VISIBLE);
							rightTextView.setText("关闭");
							rightTextView.setTextColor(getResources().getColor(R.color.white_bg));
							rightll.setOnClickListener(rightListener);
							rightll.setBackgroundResource(R.drawable.app_bg);
						}
					}
				}, 500);
			}
			
			// The page handled back only when the result is exactly "true". Any other result,
			// including null, falls through to history navigation or finish().
			webView.callJs(BACK_EVENT_JS, new JsInterface.JsReceiver(){
				@Override
				public void onResult(String result) {
					if(!"true".equals(result)){
						if(webView.canGoBack()) {
							webView.goBack();
						}else {
							finish();
						}
					}
					
				}
			});
		}
	};
	
	private boolean hasShow = false;
	private LinearLayout rightll;
	private ImageView rightImageView;
	private TextView rightTextView;
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Broadcasting instead of calling finish() closes every HtmlAppActivity registered for
			// CLOSE_ACTIVITY, this one included.
			Intent intent = new Intent(CLOSE_ACTIVITY);
			sendBroadcast(intent);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		appUrl = intent.getStringExtra(AppUrl);
		appName = intent.getStringExtra(AppName);
		appDisplayBar = intent.getIntExtra(AppDisplayBar, 0);
		String appId = intent.getStringExtra(APP_ID);
		hideStatusBar = intent.getIntExtra(HideStatusBar, 0);
		hideCloseButton = intent.getIntExtra(HideCloseButton, 0);
		hideBackButton = intent.getIntExtra(HideBackButton, 0);
		title = intent.getStringExtra(Title);
		
		// A missing or empty value becomes portrait. onResume also treats any value other than
		// sensor or landscape as portrait.
		orientation = intent.getStringExtra(Orientation);
		if(orientation == null || orientation.equals("")){
			orientation = "portrait";
		}
		
		IntentFilter filter = new IntentFilter(CLOSE_ACTIVITY);
		registerReceiver(closeAll, filter);
		
		// The title falls back to the app name, but it is still null if both extras are missing.
		if(title == null){
			title = appName;
		}
		
		// The window flags and requestWindowFeature are applied before setContentView.
		// requestWindowFeature must run before any content is added to the window.
		if(hideStatusBar == 1){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		if(appDisplayBar == 1) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			initActionBar();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html_app);
		progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
		progressbar.setProgress(0);
		webView = (SeuWebView) findViewById(R.id.app_html_webview);
		webView.setProgressBar(progressbar);
		webView.setTitleView(centerTextView);
		webView.setDefaultTitle(title);
		// Nothing is loaded without a URL. With an app id, the page is loaded together with a
		// JSAddress built from that id.
		if(appUrl != null) {
			if(appId == null) {
				webView.loadUrl(appUrl);
			}else {
				JSAddress address = new JSAddress("a", appId);
				webView.loadUrl(appUrl, address.toString());
			}
		}
	}
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		if(hideBackButton != 1) {
			builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		}
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(title, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
		rightll = (LinearLayout) findViewById(R.id.right_actionbar_base);
		rightTextView = (TextView) findViewById(R.id.right_actionbar_text_base);
		rightImageView = (ImageView) findViewById(R.id.right_actionbar_icon_base);
		centerTextView = ((TextView) findViewById(R.id.title_actionbar_base));
	}
	
	@Override
	public void finish() {
		// The decor view's children are removed first, and after super.finish() the web view is
		// pointed at about:blank so the page stops running.
		ViewGroup view = (ViewGroup) getWindow().getDecorView();
		view.removeAllViews();
		super.finish();
		webView.loadUrl("about:blank");// clear html
	}
	
	@Override
	public void onBackPressed() {
		// The hardware back key goes through the same JS-first path as the action bar button. The
		// null view argument is never read by the listener.
		backListener.onClick(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For sensor, the orientation already requested is left unchanged.
		if("sensor".equals(orientation)){
			
		}else if("landscape".equals(orientation)){
			// The check against the current request avoids calling setRequestedOrientation again
			// on every resume.
			if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}else{
			if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registerReceiver call in onCreate, so the receiver does not outlive
		// the activity.
		unregisterReceiver(closeAll);
	}
}

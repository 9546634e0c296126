/*
 * Shows the app share page in a web view and offers a share action that sends the client URL as
 * plain text through ACTION_SEND. The screen closes on the back arrow, on a rightward fling, or on
 * back once the web view has no history left.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

public class ShareAppActivity extends SudyActivity {

    private SeuWebView webView;
    private GestureDetector mGestureDetector;

    private String clientUrl;
    private TextView shareView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);
        // Read from a string resource and sent as the share text by the right action button.
        clientUrl = getResources().getString(R.string.client_url);
        initActionBar();
        webView = (SeuWebView) findViewById(R.id.app_share_webview);
        webView.loadUrl(Urls.APP_SHARE_URL);

        // Checks run in order: vertical travel over 250 px is consumed without closing, as is a
        // vertical speed under 100. Only then does rightward travel over 200 px finish. For
        // example, x 100 to 350, y change 40 and velocityY 300 closes the screen, while the same
        // move with velocityY 50 does not.
        mGestureDetector = new GestureDetector(this, new SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(e2.getRawY() - e1.getRawY()) > 250) {
                    return true;
                }
                if (Math.abs(velocityY) < 100) {
                    return true;
                }
                if (e2.getRawX() - e1.getRawX() > 200) {
                    finish();
                    return true;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }


    /**
     * Feeds each touch that reaches the activity to the detector, ignores its return value and
     * keeps the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 让GestureDetector响应触碰事件
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


    private void initActionBar() {
        ActionBarBuilder builder = new ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("分享本应用", 0);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        builder.rightImageViewOptions(R.drawable.share_client_app);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);

        SeuActionBarView barView = new SeuActionBarView(this, null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, barView,
                getResources().getDrawable(R.drawable.actionbar_bg_my));
    }

    /**
     * Hands the text to whichever app the system offers for ACTION_SEND with type text/plain.
     */
    private OnClickListener rightListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, clientUrl);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    };

    private OnClickListener backListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };



    /**
     * Steps back through the web view history first and finishes only when there is nothing left
     * to go back to.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

}

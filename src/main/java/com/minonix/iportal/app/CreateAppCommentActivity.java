/*
 * Lets a user write a title, body and star rating for one app and post them as a comment. onCreate
 * reads the app id from the intent and builds the action bar: its back item finishes the activity
 * and its send item validates the input and submits it. A clickable flag blocks repeat sends until
 * the request fails or returns. When the result is "1", the screen shows the server message, sets
 * RESULT_OK and closes.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAppCommentActivity extends SudyActivity {

	private EditText titleText;
	private EditText contentText;
	private RatingBar ratingBar;
	/**
	 * Stays 0 when the intent has no AppDetailActivity.AppId extra.
	 */
	private long appId = 0;
	/**
	 * Guards against a double submit: it is cleared when a send starts and set again in both
	 * onFailure and onSuccess.
	 */
	private boolean clickable=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		this.appId = intent.getLongExtra(AppDetailActivity.AppId, 0);
		setContentView(R.layout.activity_app_comment_create);
		initActionBar();
		
		titleText = (EditText) this.findViewById(R.id.app_comment_title);
		contentText = (EditText) this.findViewById(R.id.app_comment_content);
		
		this.ratingBar = (RatingBar) this.findViewById(R.id.ratingbar_coment);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				
			}
		});
	}
	
	/**
	 * The listeners passed here are field initialisers, which run before onCreate, so they are
	 * already set when the bar is built.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(this);
		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white, 
				R.drawable.app_bg, this.backListener);
		actionBarBuilder.centerViewOptions(R.drawable.app_bg, null);
		actionBarBuilder.centerTextViewOptions("撰写评论", 0);
		actionBarBuilder.rightViewOptions(R.drawable.app_bg, this.rightListener);
		actionBarBuilder.rightTextViewOptions("发送", 0);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app); 
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(actionBarBuilder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	
	boolean isOpen = true;
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CreateAppCommentActivity.this.finish();
		}
	};
	
	View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			SoftInputUtil.hideSoftInput(v);
			
			final String title = titleText.getText().toString();
			String content = contentText.getText().toString();
			
			// Title is required and may hold at most 15 characters; content may be empty but may
			// hold at most 200, so a 16-character title stops here with a toast.
			if (title == null || title.equals("")) {
				CreateAppCommentActivity.this.toast("请填写评论的标题");
				return;
			}
			
			if (title.length() > 15) {
				CreateAppCommentActivity.this.toast("评论标题内容过长");
				return;
			}
			
			if (content.length() > 200) {
				CreateAppCommentActivity.this.toast("评论内容过长");
				return;
			}
			// The check-and-clear comes after validation, so rejected input never leaves the send
			// button locked.
			if(clickable){
				clickable=false;
			} else{
				return ;
			}
			RequestParams params = new RequestParams();
			
			params.put("id", CreateAppCommentActivity.this.appId);
			params.put("title", title);
			params.put("content", content);
			// The float rating is truncated, so 3.5 stars is sent as rank 3.
			params.put("rank", (int) ratingBar.getRating());
			params.put("userId", SeuMobileUtil.getLoginUserId(getApplicationContext()));
			params.setNeedLogin(true);
			
			SeuHttpClient.getClient().post(Urls.CommentAndRank_App_URL, 
					params, new SudyJsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					clickable = true;
				}
					
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject json) {
					// Reset before parsing, so a malformed or rejected response still allows a
					// retry.
					clickable = true;
					if (json != null) {
						try {
							// Only result "1" closes the screen; any other result just logs the
							// reason and keeps the input for another attempt.
							if (json.getString("result").equals("1")) {
								String data = json.getString("data");
								// An empty data string falls back to the default success message.
								if (data == null || data.length() == 0) {
									data = "评论成功";
								}
								CreateAppCommentActivity.this.toast(data);
								CreateAppCommentActivity.this.setResult(RESULT_OK);
								CreateAppCommentActivity.this.finish();
							} else {
								SeuLogUtil.error(TAG, json.getString("reason"));
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
					}
					// The base handler runs after this handling, even when the activity has
					// already been finished above.
					super.onSuccess(statusCode, headers, json);
				}
				
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	};
	
}

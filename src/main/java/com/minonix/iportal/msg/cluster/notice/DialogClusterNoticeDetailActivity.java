/*
 * Shows one notice's body in a web view and works in two modes, chosen by whether a non-empty
 * boxId came in the intent. With a boxId, it builds the detail URL from boxId and noticeId and
 * fills a header with the creator's avatar, name and publish time; it also offers a delete button
 * if ClusterUtil reports the user as manager or master of that box. Without one, it loads a URL
 * taken straight from the intent and hides the header. A successful delete returns the noticeId to
 * the caller with RESULT_OK and closes the screen.
 */
package com.minonix.iportal.msg.cluster.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterNoticeDetailActivity extends SudyActivity {
	private String boxId;
	private String noticeId;
	/**
	 * Page loaded by the web view; built from boxId and noticeId, or read from the intent.
	 */
	private String url;
	private String createrId;
	private String createrName;
	private String createTime;
	private SeuWebView webView;
	private TextView nameView;
	private TextView remarkView;
	private ImageView headView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_group_notice);
		webView = (SeuWebView) findViewById(R.id.msg_group_notice);

		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		noticeId = intent.getStringExtra("noticeId");
		createrId = intent.getStringExtra("createrId");
		createrName = intent.getStringExtra("createrName");
		createTime = intent.getStringExtra("createTime");

		// Example: boxId "b1" and noticeId "n9" give GROUP_QUERY_NOTICE_DETAIL_URL +
		// "?boxId=b1&noticeId=n9"; a null or empty boxId falls through to the intent's "url"
		// extra.
		if (boxId != null && boxId.length() > 0) {
			url = Urls.GROUP_QUERY_NOTICE_DETAIL_URL + "?boxId=" + boxId
					+ "&noticeId=" + noticeId;
		} else {
			url = intent.getStringExtra("url");
		}
		webView.loadUrl(url);
		headView = (ImageView) findViewById(R.id.msg_group_notice_image);
		nameView = (TextView) findViewById(R.id.msg_group_notice_name);
		remarkView = (TextView) findViewById(R.id.msg_group_notice_remark);
		// Same test as above, so the header is filled only in the box mode, where the creator
		// extras are expected.
		if (boxId != null && boxId.length() > 0) {
			ShowHeadUtil.getInstance(this).showNormalDetailHead(createrId,
					headView);
			nameView.setText(createrName);
			Date date = new Date();
			// In box mode the caller must pass createTime as epoch milliseconds; a missing or
			// non-numeric value makes parseLong throw and onCreate fails.
			date.setTime(Long.parseLong(createTime));
			remarkView.setText("发布于  " + DateUtil.getDateStr2(date));
		} else {
			headView.setVisibility(View.GONE);
			nameView.setVisibility(View.GONE);
			remarkView.setVisibility(View.GONE);
		}
		initActionBar();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("详情", 0);
		
		// The delete button is added only in box mode and only when the current user manages or
		// owns that box; without it rightListener is never reachable.
		if (boxId != null && boxId.length() > 0
				&& ClusterUtil.checkClusterManagerOrMaster(this, boxId)) {
			builder.rightViewOptions(R.drawable.app_bg, rightListener);
			builder.rightImageViewOptions(R.drawable.delete_white);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			httpDeleteNotice();
		}
	};

	/**
	 * Posts boxId and noticeId to the delete endpoint; the screen stays open unless the server
	 * answers with result "1".
	 */
	private void httpDeleteNotice() {
		RequestParams params;
		params = new RequestParams();
		params.put("boxId", boxId);
		params.put("noticeId", noticeId);
		SeuHttpClient.getClient().post(Urls.GROUP_DELETE_NOTICE_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							String result;
							try {
								result = response.getString("result");
								// Any result other than "1" only logs the server's "reason"; a
								// missing "result" or "reason" key lands in the JSONException
								// catch and is logged too.
								if (result.equals("1")) {
									Intent intent = new Intent();
									intent.putExtra("noticeId", noticeId);
									// The caller gets the deleted noticeId back so it can drop
									// that notice from its own list.
									setResult(RESULT_OK, intent);
									finish();
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						// The base handler runs after this handling, whether or not the response
						// was null.
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	@Override
	public void onResume() {
		// Resumes the image loader paused in onPause, so the avatar loads only while this screen
		// is in the foreground.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
}

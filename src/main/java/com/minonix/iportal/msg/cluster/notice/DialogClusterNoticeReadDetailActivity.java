/*
 * Screen that fetches which members have and have not read one notice in one group box, and lists
 * both sets with their counts. onCreate reads boxId and noticeId from the Intent, binds two
 * ArrayAdapters to the name lists, builds the action bar and posts one request. The success
 * callback refills both lists, then refreshes the titles and adapters. The request is sent once
 * per onCreate.
 */
package com.minonix.iportal.msg.cluster.notice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群公告的已读、未读成员
 */
public class DialogClusterNoticeReadDetailActivity extends SudyActivity {
	private String boxId;
	private String noticeId;
	/**
	 * The adapters are built over these very list objects, so fill must change them in place;
	 * assigning new lists would leave the ListViews showing the old ones.
	 */
	private List<String> unreadNames = new ArrayList<String>();
	private List<String> readNames = new ArrayList<String>();
	private ArrayAdapter<String> unreadAdapter;
	private ArrayAdapter<String> readAdapter;
	private TextView unreadTitle;
	private TextView readTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_group_notice_read);
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		noticeId = intent.getStringExtra("noticeId");
		unreadTitle = (TextView) findViewById(R.id.notice_unread_title);
		readTitle = (TextView) findViewById(R.id.notice_read_title);
		unreadAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, unreadNames);
		readAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, readNames);
		((ListView) findViewById(R.id.notice_unread_listview)).setAdapter(unreadAdapter);
		((ListView) findViewById(R.id.notice_read_listview)).setAdapter(readAdapter);
		initActionBar();
		// The request is sent only after the adapters and titles exist, because the callback
		// updates them.
		httpQueryReaders();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("阅读情况", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private void httpQueryReaders() {
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		params.put("noticeId", noticeId);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_NOTICE_READERS_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A null body leaves both lists empty and the titles as the layout set them.
				if (response == null) {
					return;
				}
				try {
					// A missing result key throws JSONException, which is caught below and logged
					// like any other parse error.
					if (response.getString("result").equals("1")) {
						JSONObject data = response.getJSONObject("data");
						// optJSONArray yields null for an absent or non-array key, and fill then
						// just empties that list. For example, 3 unReaders and 5 readers give the
						// titles 3人未读 and 5人已读.
						fill(data.optJSONArray("unReaders"), unreadNames);
						fill(data.optJSONArray("readers"), readNames);
						unreadTitle.setText(unreadNames.size() + "人未读");
						readTitle.setText(readNames.size() + "人已读");
						unreadAdapter.notifyDataSetChanged();
						readAdapter.notifyDataSetChanged();
					} else {
						SeuLogUtil.error(TAG, response.getString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
			}
		});
	}

	/**
	 * Clears first so a second response replaces the names rather than appending to them. An
	 * element missing userName throws partway through, leaving the list partly filled; in the
	 * caller, the titles and adapters are then not refreshed.
	 */
	private void fill(JSONArray array, List<String> names) throws JSONException {
		names.clear();
		for (int i = 0; array != null && i < array.length(); i++) {
			names.add(array.getJSONObject(i).getString("userName"));
		}
	}
}

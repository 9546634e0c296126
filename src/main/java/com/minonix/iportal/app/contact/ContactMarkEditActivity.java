/*
 * Edits a remark of at most eight characters and posts it to the server, keyed as userId or
 * friendId depending on fromType. Only when the JSON result field equals "1" does it write the
 * remark to the local user or friend table. It then returns the remark to the caller with
 * RESULT_OK and closes. A clickable flag blocks repeat saves until the request finishes, whatever
 * its outcome.
 */
package com.minonix.iportal.app.contact;

import android.os.Bundle;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改联系人或好友的备注
 * fromType为"user"时userId为用户id，否则为好友关系id(Friend.id)
 */
public class ContactMarkEditActivity extends SudyActivity {
	private EditText remarkEdit;
	private long userId;
	private boolean isUser;
	private boolean clickable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_mark_edit);
		Intent intent = getIntent();
		// 0 when the extra is missing.
		userId = intent.getLongExtra("userId", 0);
		// Any fromType other than exactly "user", null included, is handled as a friend
		// relationship.
		isUser = "user".equals(intent.getStringExtra("fromType"));
		String remark = intent.getStringExtra("remark");
		// A missing remark becomes empty, so the field shows no text and setSelection gets length
		// 0.
		if (remark == null) {
			remark = "";
		}
		remarkEdit = (EditText) findViewById(R.id.contact_mark_edit);
		remarkEdit.setText(remark);
		// Puts the cursor after the prefilled text.
		remarkEdit.setSelection(remark.length());
		initActionBar();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("备注", 0);
		builder.rightViewOptions(R.drawable.app_bg, saveListener);
		builder.rightTextViewOptions("保存", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String remark = remarkEdit.getText().toString().trim();
			// Checked on trimmed text by char count, e.g. eight Chinese characters pass and nine
			// fail. It runs before the clickable check, so a rejected remark never locks the
			// button.
			if (remark.length() > 8) {
				toast("备注不能超过8个字");
				return;
			}
			if (!clickable) {
				return;
			}
			// Set before sending; onFinish resets it after success or failure.
			clickable = false;
			RequestParams params = new RequestParams();
			// The same id is sent under a different parameter name depending on whether it is a
			// user id or a friend relationship id.
			params.put(isUser ? "userId" : "friendId", String.valueOf(userId));
			params.put("remark", remark);
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.Update_Remark_URL, params, new SudyJsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						// A null response or any other result value shows the failure toast. A
						// response without a result key throws JSONException, which is only
						// logged, with no toast.
						if (response != null && "1".equals(response.getString("result"))) {
							// The local row is updated before finishing, so screens reading the
							// database see the new remark.
							saveRemark(remark);
							Intent data = new Intent();
							data.putExtra("remark", remark);
							setResult(RESULT_OK, data);
							finish();
						} else {
							toast("修改备注失败");
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// Runs whatever the outcome, so a failed save can be retried.
					clickable = true;
				}
			});
		}
	};

	private void saveRemark(String remark) {
		try {
			// isUser picks the table: t_m_user matched by user id, or t_m_friend matched by friend
			// relationship id, with the id bound as a string argument.
			if (isUser) {
				DBHelper.getInstance(this).getUserDao().executeRaw("update t_m_user set remark=? where id=?", remark, String.valueOf(userId));
			} else {
				DBHelper.getInstance(this).getFriendDao().executeRaw("update t_m_friend set remark=? where id=?", remark, String.valueOf(userId));
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
	}
}

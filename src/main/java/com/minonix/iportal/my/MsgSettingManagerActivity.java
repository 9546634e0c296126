/*
 * Settings screen for message options. Which of four toggle rows are shown comes from the
 * comma-delimited "snsConfig" preference, and their starting states come from two server requests,
 * one for message config and one for the email alert. Each toggle's change listener posts its new
 * 1/0 value to its own endpoint. On a result of "1" the value is also written to user preferences
 * and a toast is shown. The loaders set toggles with setChecked, which fires the same listeners,
 * so the first-change flags and isInEmailRequest make the listeners skip those loading events
 * instead of posting them back.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSettingManagerActivity extends SudyActivity {
	
	private ToggleButton receMsgBtn;//仅接收好友消息
	private ToggleButton receEmailBtn;//Email咨询
	private ToggleButton msgExitBtn;//退出通知
	private ToggleButton msgVoiceBtn;//声音通知
	
	private final int TYPE_ON = 1;
	private final int TYPE_OFF = 0;
	
	/**
	 * Read from the "receScope" preference in onCreate. A value of 1 makes the first toggle mean
	 * "only friends". Any other value makes it mean "receive strangers", which inverts how its
	 * checked state maps to the server flag.
	 */
	private int receScope = 0;
	
	/**
	 * Each flag is set just before a loader calls setChecked(true), so the listener call this
	 * triggers clears the flag instead of posting. The false branches set no flag; CompoundButton
	 * notifies its listener only when the checked state actually changes.
	 */
	private boolean isMsgFirstChange = false;
	private boolean isPushFirstChange = false;
	private boolean isVoiceFirstChange = false;
	
	/**
	 * Starts true so the email toggle ignores changes until getEmailWarn has answered. Its success
	 * and failure handlers both clear it, and user changes are saved after that.
	 */
	private boolean isInEmailRequest = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_msgsetting_manage);
		
		initActionBar();
		
		String snsConfig = PreferenceUtil.getInstance(this).queryPersistSysString(
				"snsConfig");
		
		String recevieStr = PreferenceUtil.getInstance(this).queryPersistSysString(
				"receScope");
		// An absent or empty preference counts as scope 0.
		if(recevieStr == null || recevieStr.equals("")){
			recevieStr = "0";
		}
		receScope = Integer.parseInt(recevieStr);
		
		LinearLayout receMsgLayout = (LinearLayout) findViewById(R.id.rece_msg_layout);
		TextView settingMsg = (TextView) findViewById(R.id.setting_msg);
		receMsgBtn = (ToggleButton) findViewById(R.id.slipBtn_msg);
		
		LinearLayout receEmailLayout = (LinearLayout) findViewById(R.id.rece_email_layout);
		receEmailBtn = (ToggleButton) findViewById(R.id.slipBtn_email);
		
		LinearLayout msgExitLayout = (LinearLayout) findViewById(R.id.msg_exit_layout);
		msgExitBtn = (ToggleButton) findViewById(R.id.msg_exit_slipBtn);
		
		LinearLayout msgVoiceLayout = (LinearLayout) findViewById(R.id.msg_voice_layout);
		msgVoiceBtn = (ToggleButton) findViewById(R.id.msg_voice_slipBtn);
		
		if(Urls.NeedMsg == 0){
			receMsgLayout.setVisibility(View.GONE);
		}else{
			receMsgLayout.setVisibility(View.VISIBLE);
		}
		
		// Entries are matched with commas on both sides, so ",1," does not match inside ",11,".
		// This check runs after the Urls.NeedMsg one above, so it decides the row's final
		// visibility.
		if(!(snsConfig.indexOf(",1,") != -1)){
			receMsgLayout.setVisibility(View.GONE);
		}else{
			receMsgLayout.setVisibility(View.VISIBLE);
		}
		
		if(!(snsConfig.indexOf(",2,") != -1)){
			receEmailLayout.setVisibility(View.GONE);
		}else{
			receEmailLayout.setVisibility(View.VISIBLE);
			// The email toggle's state is fetched only when its row is shown.
			getEmailWarn();
		}
		
		if(!(snsConfig.indexOf(",3,") != -1)){
			msgVoiceLayout.setVisibility(View.GONE);
		}else{
			msgVoiceLayout.setVisibility(View.VISIBLE);
		}
		
		if(!(snsConfig.indexOf(",4,") != -1)){
			msgExitLayout.setVisibility(View.GONE);
		}else{
			msgExitLayout.setVisibility(View.VISIBLE);
		}
		
		if(receScope == 1){
			settingMsg.setText("仅接收好友消息");
		}else{
			settingMsg.setText("接收陌生人消息");
		}
		// Requested after the rows and labels are set up, so the response can set the three
		// server-backed toggles.
		getMsgConfig();
		receMsgBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				receMsgBtn.setChecked(isChecked);
				int type = 0 ;
				// Example: with receScope 1, checking sends 1 (only friends). With receScope 0,
				// checking sends 0, because the row then reads as accepting strangers.
				if(receScope == 1){
					type = isChecked? TYPE_ON:TYPE_OFF;
				}else{
					type = isChecked? TYPE_OFF:TYPE_ON;
				}

				// Skips the single event raised by getMsgConfig's setChecked(true), so the loaded
				// value is not posted back to the server.
				if(isMsgFirstChange){
					isMsgFirstChange = false;
				}else{
					setOnlyReceiveFriendMsg(type);
				}
			}
		});
		
		receEmailBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				receEmailBtn.setChecked(isChecked);
				int type =  isChecked ? TYPE_ON : TYPE_OFF;
				// While the initial email request is pending, changes come from its handler and
				// are not saved.
				if(!isInEmailRequest){
					saveEmailWarn(type);
				}
			}
		});
		
		msgExitBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				msgExitBtn.setChecked(isChecked);
				int type = isChecked ? TYPE_ON : TYPE_OFF;
				// Same skip-once guard as the message toggle, armed by getMsgConfig when the push
				// value is "1".
				if(isPushFirstChange){
					isPushFirstChange = false;
				}else{
					setIsReceivePushMsg(type);
				}
			}
		});
		
		msgVoiceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				msgVoiceBtn.setChecked(isChecked);
				int type = isChecked ? TYPE_ON : TYPE_OFF;
				// Same skip-once guard, armed by getMsgConfig when the voice value is "1".
				if(isVoiceFirstChange){
					isVoiceFirstChange = false;
				}else{
					setPushIsVoiceAlert(type);					
				}
			}
		});
	}
	
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MsgSettingManagerActivity.this.finish();
		}
	};
	
	/**
	 * Builds a back button wired to backListener and a centred title, then hands the bar to
	 * CommonActionBar with the same background drawable.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(
				this);
		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white,R.drawable.app_bg,
				backListener);
		actionBarBuilder.centerViewOptions(0, null);
		actionBarBuilder.centerTextViewOptions("消息设置",0);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBar = new SeuActionBarView(this, null);
		actionBar.init(actionBarBuilder);
		CommonActionBar.getInstance().setActionBar(this, actionBar, getResources().getDrawable(
                R.drawable.actionbar_bg_my));
	}
	
	/**
	 * 请求接口，保存获取的消息配置，以及如果success则修改启动标记
	 */
	private void getMsgConfig(){
		RequestParams params = new RequestParams();
		// Sent without login, unlike getEmailWarn and the four setters, which all call
		// setNeedLogin(true).
		params.setNeedLogin(false);
		SeuHttpClient.getClient().post(Urls.GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(response != null){
					try {
						if(response.getString("result").equals("1")){
							JSONObject data = response.getJSONObject("data");
							// getString throws JSONException when a key is missing. The catch
							// below logs it, and any toggles not yet set keep their current state.
							String receiveFriendMsg = data.getString("isOnlyReceiveFriendMsg");
							if(receScope == 1){//陌生人不可见，数据正常显示
								if(receiveFriendMsg == null || receiveFriendMsg.equals("0")){
									receMsgBtn.setChecked(false);
								}else{
									if(receiveFriendMsg.equals("1")){
										isMsgFirstChange = true;
										receMsgBtn.setChecked(true);
									}
								}
							}else{//陌生人可见，数据取反
								if(receiveFriendMsg == null || receiveFriendMsg.equals("0")){
									isMsgFirstChange = true;
									receMsgBtn.setChecked(true);
								}else{
									if(receiveFriendMsg.equals("1")){
										receMsgBtn.setChecked(false);
									}
								}
							}
							
							String receiveExitMsg = data.getString("isReceivePushMsg");
							// The server values are cached under "exitIsReceiveMsg" and
							// "msgVoiceConfig". The setters below write the same keys on success,
							// so the cache follows the last confirmed value.
							PreferenceUtil.getInstance(MsgSettingManagerActivity.this.getApplicationContext())
								.savePersistUser("exitIsReceiveMsg", receiveExitMsg);
							// Any value other than "1" leaves the toggle off.
							if(receiveExitMsg == null || !receiveExitMsg.equals("1")){
								msgExitBtn.setChecked(false);
							}else{
								isPushFirstChange = true;
								msgExitBtn.setChecked(true);
							}
							
							String receiveVoiceMsg = data.getString("isVoiceAlert");
							PreferenceUtil.getInstance(MsgSettingManagerActivity.this.getApplicationContext())
								.savePersistUser("msgVoiceConfig", receiveVoiceMsg);
							if(receiveVoiceMsg == null || !receiveVoiceMsg.equals("1")){
								msgVoiceBtn.setChecked(false);
							}else{
								isVoiceFirstChange = true;
								msgVoiceBtn.setChecked(true);
							}
						}else{
							String reason = response.getString("reason");
							// A non-"1" result only logs the server's "reason", with the
							// application class name as tag; no toast is shown.
							SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext().getClass().getName(), reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	private void setOnlyReceiveFriendMsg(final int type){
		RequestParams params = new RequestParams();
		// type is 1 or 0, already translated through receScope by the listener.
		params.add("isOnlyReceiveFriendMsg",String.valueOf(type));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SET_ONLY_RECEIVE_FRIEND_MSG_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(response != null){
					try {
						if(response.getString("result").equals("1")){
							
						// On success the stored "login_user" JSON gets its "receiveConfig"
						// replaced with type. Strings of length 0 or 1 are skipped, and
						// clearCurrentUser is called before the rewritten JSON is saved.
						String userMes = PreferenceUtil.getInstance(MsgSettingManagerActivity.this.getApplicationContext())
								.queryPersistSysString("login_user");
							if(userMes != null){
								if(userMes.length() > 1){
									try {
										JSONObject userJson = new JSONObject(userMes);
										userJson.put("receiveConfig", type);
										SeuMobileUtil.clearCurrentUser();
										PreferenceUtil.getInstance(MsgSettingManagerActivity.this
												.getApplicationContext()).savePersistSys("login_user", userJson.toString());
									} catch (JSONException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}	
								}
							}
							
							toast("修改成功");

						}else{
							String reason = response.getString("reason");
							SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext().getClass().getName(), reason);
						}
					} catch (JSONException e) {
						
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	private void setIsReceivePushMsg(final int type){
		RequestParams params = new RequestParams();
		params.add("isReceivePushMsg",String.valueOf(type));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SET_IS_RECEIVE_PUSH_MSG_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Only this setter and setPushIsVoiceAlert show a toast on network failure; the
				// other requests only call super.
				toast(getString(R.string.networkerror));
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(response != null){
					try {
						if(response.getString("result").equals("1")){
							PreferenceUtil.getInstance(MsgSettingManagerActivity.this.getApplicationContext())
								.savePersistUser("exitIsReceiveMsg", type+"");
							toast("修改成功");
						}else{
							String reason = response.getString("reason");
							SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext().getClass().getName(), reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	private void setPushIsVoiceAlert(final int type){
		RequestParams params = new RequestParams();
		params.add("pushIsVoiceAlert",String.valueOf(type));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SET_PUSH_IS_VOICE_ALERT_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				toast(getString(R.string.networkerror));
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(response != null){
					try {
						if(response.getString("result").equals("1")){
							PreferenceUtil.getInstance(MsgSettingManagerActivity.this.getApplicationContext())
								.savePersistUser("msgVoiceConfig", type+"");
							toast("修改成功");
						}else{
							String reason = response.getString("reason");
							SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext().getClass().getName(), reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	/**
	 * 获取咨询设置的接口
	 */
	private void getEmailWarn(){
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GET_EMAIL_WARN_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Cleared on failure too; otherwise the email toggle would never save user
				// changes.
				isInEmailRequest = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if(response != null){
						if(response.getString("result").equals("1")){
							JSONObject data = response.getJSONObject("data");
							String emailWaring = data.getString("emailWarn");
							PreferenceUtil.getInstance(MsgSettingManagerActivity.this.getApplicationContext())
							.savePersistUser("receiveEmailConfig", emailWaring);
							// Only "1" checks the toggle. The listener this fires is ignored
							// because isInEmailRequest is still true at this point.
							if(emailWaring == null || !emailWaring.equals("1")){
								receEmailBtn.setChecked(false);
							}else{
								receEmailBtn.setChecked(true);
							}
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				// Cleared after the setChecked calls above, so the events they raise fall inside
				// the ignored window.
				isInEmailRequest = false;
				super.onSuccess(statusCode, headers, response);
			}

		});
	}
	
	/**
	 * 保存咨询设置
	 */
	private void saveEmailWarn(final int type){
		RequestParams params = new RequestParams();
		// The email setting is sent as "type" together with "act"=emailWarn, rather than under its
		// own key as the other setters do.
		params.add("type", String.valueOf(type));
		params.add("act", "emailWarn");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SAVE_EMAIL_WARN_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(response != null){
					try {
						if(response.getString("result").equals("1")){
							PreferenceUtil.getInstance(MsgSettingManagerActivity.this.getApplicationContext())
								.savePersistUser("receiveEmailConfig", type + "");
							toast("修改成功");
						}else{
							String reason = response.getString("reason");
							SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext().getClass().getName(), reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}

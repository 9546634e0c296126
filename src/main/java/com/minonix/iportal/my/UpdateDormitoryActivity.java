/*
 * Activity that lets the logged-in user edit a dormitory text value and its visibility list, then
 * post both to the server. The caller supplies everything through intent extras: whether the text
 * and the visibility may be changed, a tip for when the text is locked, the current text and the
 * current visibility list. Visibility is chosen in a separate activity started for a result, and
 * the returned list replaces dormitoryPriviList. Saving happens from the action bar button or from
 * the prompt shown on leaving with changes; a "1" result hands the new values back through
 * setResult and finishes. On creation it also fetches the available share options and stores them
 * in preferences.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDormitoryActivity extends SudyActivity{
	private ImageView shareIconView, shareArrowView;
	private TextView sharecontentTextView;
	private EditText contactTypeContentTextView;
	private LinearLayout shareLayout;
	/**
	 * Guards the save button against a second request while one is pending; the request callbacks
	 * set it back to true.
	 */
	private boolean clickable = true;
	/**
	 * Both flags come from intent extras and are false when the extra is missing.
	 */
	private boolean dormitoryCanUpdateContent, dormitoryCanUpdateShare;
	private String cannotUpdateDormitoryContentTip;
	private String dormitoryContent;
	/**
	 * Current visibility selection. It is replaced by the picker's result, sent on save, and
	 * compared with the original intent extra on exit.
	 */
	private ArrayList<AttributesItem> dormitoryPriviList;
	private long myId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_dormitory);
		initActionBar();
		// Must run before initView, which reads the flags, text and list that this sets.
		initIntent();
		myId = SeuMobileUtil.getLoginUserId(this);
		// The request is asynchronous and only writes preferences, so the views built next do not
		// wait on it.
		getSharesFromNet();
		initView();
	}
	
	private void initView() {
		shareLayout = (LinearLayout) findViewById(R.id.updateselfino_share_layout);
		shareLayout.setOnClickListener(selectShareListener);
		sharecontentTextView = (TextView) findViewById(R.id.share_content_textview);
		shareArrowView = (ImageView) findViewById(R.id.share_arrow_view);
		contactTypeContentTextView = (EditText) findViewById(R.id.phone_type_content_textview);
		shareIconView = (ImageView) findViewById(R.id.sex_share_icon_view);
		contactTypeContentTextView.setOnClickListener(selectTypeListener);
		// A locked field is made non-focusable rather than disabled, so typing is blocked but
		// clicks still reach selectTypeListener, which shows the tip.
		if(!dormitoryCanUpdateContent){
			contactTypeContentTextView.setFocusable(false);
			contactTypeContentTextView.setFocusableInTouchMode(false);
		} else {
			contactTypeContentTextView.setEnabled(true);
		}
		if(dormitoryCanUpdateShare){
			shareArrowView.setVisibility(View.VISIBLE);
		}else{
			shareArrowView.setVisibility(View.INVISIBLE); 
		}
		if(dormitoryContent != null){
			contactTypeContentTextView.setText(dormitoryContent);
		}
		String shareTmpStr = "";
		// A single "p" item shows as not public and a single "a" item as fully public. Any other
		// non-empty list, such as ["a","b"] of size 2, shows as half public; a null or empty list
		// shows as not public.
		if(dormitoryPriviList!=null&&dormitoryPriviList.size()!=0){
			if(dormitoryPriviList.size()==1&&"p".equals(dormitoryPriviList.get(0).getId())){//不公开
				shareTmpStr = "不公开";
				shareIconView.setImageResource(R.drawable.limit_totally_close);
			}else if(dormitoryPriviList.size()==1&&"a".equals(dormitoryPriviList.get(0).getId())){//完全公开
				shareTmpStr = "完全公开";
				shareIconView.setImageResource(R.drawable.limit_totally_open);
			}else{//部分公开
				shareTmpStr = "半公开";
				shareIconView.setImageResource(R.drawable.limit_some_open);
			}
		}else{
			shareTmpStr = "不公开";
			shareIconView.setImageResource(R.drawable.limit_totally_close);
		}
		sharecontentTextView.setText(shareTmpStr);
	}
	
	private void initIntent() {
		dormitoryCanUpdateContent = getIntent().getBooleanExtra("dormitoryCanUpdateContent", false);
		dormitoryCanUpdateShare = getIntent().getBooleanExtra("dormitoryCanUpdateShare", false);
		cannotUpdateDormitoryContentTip = getIntent().getStringExtra("cannotUpdateDormitoryContentTip");
		dormitoryContent = getIntent().getStringExtra("dormitoryContent");
		dormitoryPriviList = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("dormitoryPriviList");
	}
	
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("修改宿舍", 0);
		builder.rightViewOptions(R.drawable.app_bg, sendListener);
		builder.rightTextViewOptions("保存", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView mSeuActionBarView = new SeuActionBarView(this,null);
		
		mSeuActionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, mSeuActionBarView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	private View.OnClickListener backListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			exitMethod();
		}
		
	};
	
	private boolean isDataChange = false;
	private void exitMethod() {
		// Relies on both the "dormitoryContent" and "dormitoryPriviList" extras being present,
		// since the values read back are dereferenced directly.
		String oldContact = getIntent().getStringExtra("dormitoryContent");
		String newContact = contactTypeContentTextView.getText().toString();
		if(!oldContact.equals(newContact)){
			isDataChange = true;
		}
		ArrayList<AttributesItem> oldPrivList = (ArrayList<com.minonix.iportal.my.AttributesItem>) getIntent().getSerializableExtra("dormitoryPriviList");
		// The lists count as equal when they have the same size and each old item is contained in
		// the current list, which uses AttributesItem's equals. For example, old [p] and new [a]
		// have the same size, but p is not contained, so a change is recorded.
		if(oldPrivList.size() == dormitoryPriviList.size()){//前后权限list大小一样时进行循环比对
			for(AttributesItem item : oldPrivList){
				if(!dormitoryPriviList.contains(item)){
					isDataChange = true;
					break;
				}
			}
		}else{
			isDataChange = true;
		}
		// "确定" saves, and the screen closes only when the server answers "1". "取消" discards the
		// edits and closes. The dialog cannot be dismissed any other way, so one of the two must
		// be chosen.
		if(isDataChange){
			AlertDialog alertDialog = new AlertDialog.Builder(UpdateDormitoryActivity.this).create();
			alertDialog.setTitle("提示");
			alertDialog.setMessage("您有数据修改，是否保存？");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					updataDataToNet();
				}
			});
			
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							UpdateDormitoryActivity.this.finish();
						}
					});
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}else{
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		exitMethod();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 3042 is the request code used by selectShareListener to open the picker.
		if(resultCode == RESULT_OK && requestCode ==3042 && data !=null && data.getSerializableExtra("sharesSelect") != null ){
			String shareTmpStr = "";
			// The later casts to ArrayList require the picker to return an ArrayList.
			List<AttributesItem> shares = (List<AttributesItem>) data.getSerializableExtra("sharesSelect");
			if(shares!=null&&shares.size()!=0){
				if(shares.size()==1&&"p".equals(shares.get(0).getId())){//不公开
					shareTmpStr = "不公开";
					dormitoryPriviList = (ArrayList<AttributesItem>) shares;
					shareIconView.setImageResource(R.drawable.limit_totally_close);
				}else if(shares.size()==1&&"a".equals(shares.get(0).getId())){//完全公开
					shareTmpStr = "完全公开";
					dormitoryPriviList = (ArrayList<AttributesItem>) shares;
					shareIconView.setImageResource(R.drawable.limit_totally_open);
				}else{//部分公开
					shareTmpStr = "半公开";
					shareIconView.setImageResource(R.drawable.limit_some_open);
					dormitoryPriviList = (ArrayList<AttributesItem>) shares;
				}
			}else{
				// An empty list is stored as-is, so a later save sends an empty shares value.
				shareTmpStr = "不公开";
				dormitoryPriviList = (ArrayList<AttributesItem>) shares;
				shareIconView.setImageResource(R.drawable.limit_totally_close);
			}
			sharecontentTextView.setText(shareTmpStr);
		}
	}
	
	private View.OnClickListener sendListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The flag is cleared before the request so repeated taps send only one update.
			if(clickable){
				clickable = false;
				updataDataToNet();
			}
		}
		
	};
	
	private View.OnClickListener selectShareListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// When visibility is locked the tap does nothing; initView also hides the arrow in
			// that case.
			if(dormitoryCanUpdateShare){
				Intent intent = new Intent(getApplicationContext(), SelectTypeSharePopupWindow.class);
				intent.putExtra("fromType",  "phone");
				intent.putExtra("option", 2);
				intent.putExtra("shares", dormitoryPriviList);
				startActivityForResult(intent,3042);
			}
		}
		
	};
	
	private View.OnClickListener selectTypeListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The tip appears only when the text is locked and the tip is non-empty. Otherwise a
			// tap simply edits the field or does nothing.
			if(!dormitoryCanUpdateContent&&(cannotUpdateDormitoryContentTip != null&& !"".equalsIgnoreCase(cannotUpdateDormitoryContentTip))){
				AlertDialog alertDialog = new AlertDialog.Builder(UpdateDormitoryActivity.this).create();
				alertDialog.setTitle("提示");
				alertDialog.setMessage(cannotUpdateDormitoryContentTip);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				});
				alertDialog.show();
			}
		}
		
	};
	
	/**
	 * Posts type "phone" with login. On success it builds a JSON array that starts with a fixed
	 * {"key":"p","name":"不公开"} entry, followed by the key and name of each server share. The array
	 * is saved as a string under "shares_other_attributes".
	 */
	private void getSharesFromNet(){
		RequestParams requestParams = new RequestParams();
		requestParams.put("type", "phone");
		requestParams.setNeedLogin(true);
		SeuHttpClient.getClient().post( Urls.FindUserAttributeAuth_URL, requestParams, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(response!=null){
					try {
						String result = response.getString("result");
						// Any result other than "1" only logs the server's reason, and a malformed
						// response is only logged, so the stored options stay as they were.
						if(result.equals("1")){
							JSONObject jsonObject = response.getJSONObject("data");
							JSONArray sharesJArray = jsonObject.getJSONArray("shares");
							JSONArray sharesPreferenceJArray = new JSONArray();
							JSONObject sharesPreferenceJObj1 = new JSONObject();
							sharesPreferenceJObj1.put("key", "p");
							sharesPreferenceJObj1.put("name", "不公开");
							sharesPreferenceJArray.put(sharesPreferenceJObj1);
							for(int i=0;i<sharesJArray.length();i++){
								JSONObject sharesJObj = sharesJArray.getJSONObject(i);
								JSONObject sharesPreferenceJObj = new JSONObject();
								sharesPreferenceJObj.put("key", sharesJObj.get("key"));
								sharesPreferenceJObj.put("name", sharesJObj.get("name"));
								sharesPreferenceJArray.put(sharesPreferenceJObj);
							}
							PreferenceUtil.getInstance(UpdateDormitoryActivity.this.getApplicationContext()).savePersistUser("shares_other_attributes", sharesPreferenceJArray.toString());
						}else{
							String reason = response.getString("reason");
							SeuLogUtil.error(TAG,reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			
		});
	}
	
	/**
	 * Sends the text as "dormitory" and the visibility as a comma-joined id string, then returns
	 * the results to the caller on success.
	 */
	private void updataDataToNet() {
		RequestParams requestParams = new RequestParams();
		String phoneType = contactTypeContentTextView.getText().toString();
		// getText().toString() does not return null, so in practice only a null list stops the
		// request.
		if(phoneType==null||dormitoryPriviList==null){
			return;
		}
		requestParams.put("dormitory", phoneType);
		String shares = "";
		List<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
		// Each "p" item contributes an empty id, and null items are skipped. Example traces: [a,b]
		// builds "a,b," and is sent as "a,b"; [p] builds "," and is sent as ""; [p,b] builds ",b,"
		// and is sent as ",b".
		for(AttributesItem item : dormitoryPriviList){
			if(item != null){
				if(item.getId().equals("p")){
					shares += ",";
				}else{
					shares +=(item.getId()+",");
				}
				selfDesPriviList.add(item);
			}
		}
		// Drops the trailing comma that each item appends.
		if(shares.length()>0){
			shares = shares.substring(0, shares.length()-1);
		}
		requestParams.put("shares", shares);
		requestParams.setNeedLogin(true);
		SeuHttpClient.getClient().post( Urls.Update_User_Phone_URL, requestParams, new SudyJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				clickable = true;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(response!=null){
					try {
						String result = response.getString("result");
						// Hands the edited text back under "dormitoryContent" and the list under
						// "listPreviliege" so the caller can refresh without reloading.
						if(result.equals("1")){
	          				toast("修改成功");
	          				Intent intent = new Intent();
	          				intent.putExtra("dormitoryContent", contactTypeContentTextView.getText().toString());
	          				intent.putExtra("listPreviliege", dormitoryPriviList);
	          				setResult(RESULT_OK, intent);
	          				finish();
						}else{
							String reason = response.getString("reason");
							SeuLogUtil.error(TAG,reason);
							// The server's reason is both logged and shown to the user, and the
							// screen stays open for another try.
							toast(reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				// Reset after any response, including a non-"1" result or a parse error, so the
				// user can save again.
				clickable = true;
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			
		});
	}
}

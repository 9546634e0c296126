/*
 * Lets the user edit a personal signature of at most 200 characters and choose who may see it. The
 * starting text, the visibility list and the edit permission arrive as intent extras. A network
 * call fetches the available share types and caches them in preferences, and a popup activity
 * returns a new visibility selection. Saving posts the text and the comma-joined share ids, then
 * returns both to the caller with RESULT_OK. Leaving through back compares the current state with
 * the original extras and asks whether to save first.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 個人簽名信息修更新
 */
public class UpdateSelfDescripActivity extends SudyActivity implements OnTouchListener{
	// 选择公开范围的请求码
	private static final int Intent_UPDATE_SELF = 3042;
	private EditText selfDesContent;
	private TextView sharecontentTextView;
	private LinearLayout shareLayout;
	/**
	 * Guards against duplicate saves: it is cleared when a save request starts and set again by
	 * either the success or the failure callback.
	 */
	private boolean clickable = true;
	/**
	 * Message shown by tipListener when the signature may not be edited; null or empty means no
	 * dialog appears.
	 */
	private String cannotUpdateSelfDesTip;
	/**
	 * Filled from the intent in loadIntentData, where it defaults to true when the extra is
	 * absent.
	 */
	private boolean selfDescripCanUpdateContent;
	/**
	 * Current visibility selection, used for the save request and the change check. It is replaced
	 * from the intent, again when the share-types response arrives, and by the popup result.
	 */
	private ArrayList<AttributesItem> listPreviliege = new ArrayList<AttributesItem>();
	private boolean isDataChange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_selfdesc);
		
		selfDesContent = (EditText) findViewById(R.id.update_self_view);
		// The click listener only matters when editing is disabled: loadIntentData then makes the
		// field non-focusable, so a tap becomes a click that shows the tip.
		selfDesContent.setOnClickListener(tipListener);
		initActionBar();
		// 获取其他用户查看当前用户时候可看的个人属性类型
		getTypesSharesFromNet();
		
		ScrollView sv = (ScrollView) findViewById(R.id.scroll_view_self_des);
		sv.smoothScrollTo(0, 0);
		
		// Must run after selfDesContent is found, because it writes the text and sets focusability
		// on that view.
		loadIntentData();
		
		selfDesContent.setOnTouchListener(this);
		sharecontentTextView = (TextView) findViewById(R.id.share_content_textview);
		shareLayout = (LinearLayout) findViewById(R.id.updateselfino_share_layout);
		shareLayout.setOnClickListener(selectShareListener);
	}
	
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(this);
		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		actionBarBuilder.centerViewOptions(0, null);
		actionBarBuilder.centerTextViewOptions("个性签名", 0);
		actionBarBuilder.rightViewOptions(R.drawable.app_bg, sendListener);
		actionBarBuilder.rightTextViewOptions("保存", 0);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView ActionBarView = new SeuActionBarView(this, null);
		ActionBarView.init(actionBarBuilder);		
		CommonActionBar.getInstance().setActionBar(this, ActionBarView, getResources().getDrawable(R.drawable.actionbar_bg_my));

	}

	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			exitMethod();
		}
	};
	
	private View.OnClickListener selectShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),
					SelectTypeSharePopupWindow.class);
			// Sends the current selection as the "shares" extra; the chosen list comes back as
			// "sharesSelect" in onActivityResult.
			intent.putExtra("shares", listPreviliege);
			intent.putExtra("fromType", "个人签名");
			intent.putExtra("option", 2);
			UpdateSelfDescripActivity.this.startActivityForResult(intent,
					Intent_UPDATE_SELF
					);
		}
	};
	
	boolean isOpen = true;
	/**
	 * 如果修改了数据则提示保存，否则直接返回
	 */
	private void exitMethod() {
		String oldSelfDesContent = "";
		if(getIntent().getStringExtra("selfDesContent")==null){
			oldSelfDesContent = "";
		}else{
			oldSelfDesContent = getIntent().getStringExtra("selfDesContent");
		}
		String newSelfDesContent = selfDesContent.getText().toString();
		// Text change check: a missing original extra counts as empty, so an untouched empty field
		// is not treated as a change.
		if(!oldSelfDesContent.equals(newSelfDesContent)){
			isDataChange =true;
		}
		ArrayList<AttributesItem> oldShares= (ArrayList<AttributesItem>) getIntent().getSerializableExtra("selfDesPriviList");
		// Lists of equal size count as unchanged only if every old item is contained in the new
		// list, which depends on AttributesItem's equals. For example, old [a] and new [p] have
		// the same size but differ, so a change is flagged.
		if(oldShares.size() == listPreviliege.size()){
			for(AttributesItem item : oldShares){
				if(!listPreviliege.contains(item)){
					isDataChange = true;
					 break;
				}
			}
		}else{
			isDataChange =true;
		}
		
		if (isDataChange) {
			// 提示保存操作
			final android.app.AlertDialog dialog = new AlertDialog.Builder(
					UpdateSelfDescripActivity.this).create();

			dialog.setTitle("提示");
			dialog.setMessage("您有数据修改，是否保存？");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {    
			    @Override  
			    public void onClick(DialogInterface dialog, int which) {    
			    	// Saving does not close the activity here. It closes only when the server
			    	// replies with result "1"; otherwise the user stays on the screen.
			    	saveContentToNet();
			    }  
			});    
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {    
			    @Override  
			    public void onClick(DialogInterface dialog, int which) {    
			    	dialog.dismiss();
			    	finish();
			    }    
			});    
			// Back and outside taps cannot close the dialog, so the user must pick save or
			// discard.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			finish();
		}
	}
	
	private OnClickListener sendListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {			
			saveContentToNet();
		}
	};
	private void saveContentToNet(){
		String content = selfDesContent.getText().toString();
		int num = content.length();
		// The limit is on String.length, which counts UTF-16 code units. Too-long input only shows
		// a toast and sends nothing.
		if(num >200){
			toast("输入的长度超过最大长度");
		}else{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before the request so that the toast and the closing screen are
			// not covered.
			imm.hideSoftInputFromWindow(selfDesContent.getWindowToken(), 0);
			if(clickable){
				clickable =false;
				RequestParams params = new RequestParams();
				String text = selfDesContent.getText().toString();
				params.put("selfIntro", text);
				String strShareParams ="";
				List<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
				for (AttributesItem item : listPreviliege){
					if(item != null){
						// The "p" (not public) entry adds an empty id. For ids p, 3, 5 the loop
						// builds ",3,5,", which is trimmed to ",3,5". A list of only p gives ","
						// and then "".
						if(item.getId().equals("p")){
							strShareParams=strShareParams+",";
						}else{
							strShareParams=strShareParams+item.getId()+",";
						}
						// Null entries are skipped both in the shares string and in the list
						// returned to the caller.
						selfDesPriviList.add(item);
					}
				}
				// Drops the trailing comma; an empty selection leaves the string empty and sends
				// an empty "shares" value.
				if(strShareParams.length() >  0){
					strShareParams = strShareParams.substring(0, strShareParams.length()-1);
				}
				params.put("shares", strShareParams);
				params.setNeedLogin(true);
				SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params, new SudyJsonHttpResponseHandler() {
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						clickable =true;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						clickable =true;
						if (response != null) {
							try {
								// Only result "1" counts as success. Any other result is logged
								// with the server's "reason" and leaves the screen open for
								// another try.
								if (response.getString("result").equals("1")) {
									toast("修改成功");
									Intent intent = new Intent();
									intent.putExtra("selfDesContent", selfDesContent.getText().toString());
									intent.putExtra("listPreviliege", (Serializable)selfDesPriviList);
									// The caller receives the saved text as "selfDesContent" and
									// the non-null visibility items as "listPreviliege".
									setResult(RESULT_OK, intent);
									UpdateSelfDescripActivity.this.finish();
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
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
		}		
	}
	private OnClickListener tipListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// When editing is allowed this click does nothing, so normal text entry is left alone.
			if(!selfDescripCanUpdateContent){
				if(cannotUpdateSelfDesTip != null && !"".equalsIgnoreCase(cannotUpdateSelfDesTip)){
					final AlertDialog dialog = new AlertDialog.Builder(UpdateSelfDescripActivity.this).create();
					dialog.setTitle("提示");
					dialog.setMessage(cannotUpdateSelfDesTip);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		}
	};
	private void getTypesSharesFromNet() {
		RequestParams params = new RequestParams();
		// Asks for the attribute share types under the "phone" type.
		params.put("type", "phone");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject dataJObj = response.getJSONObject("data");
							JSONArray sharesJArray = dataJObj.getJSONArray("shares");
							JSONArray sharesPreferenceJArray = new JSONArray();
							// Adds a fixed "p" / "不公开" option at the front of the cached list,
							// ahead of the server's entries, each reduced to its key and name.
							JSONObject sharesPreferenceJObj1 = new JSONObject();
							sharesPreferenceJObj1.put("key", "p");
							sharesPreferenceJObj1.put("name", "不公开");
							sharesPreferenceJArray.put(sharesPreferenceJObj1);
							for(int i=0; i < sharesJArray.length(); i++){
								JSONObject sharesJObj = sharesJArray.getJSONObject(i);
								JSONObject sharesPreferenceJObj =new JSONObject();
								sharesPreferenceJObj.put("key", sharesJObj.get("key"));
								sharesPreferenceJObj.put("name", sharesJObj.get("name"));
								sharesPreferenceJArray.put(sharesPreferenceJObj);
							}
							ArrayList<AttributesItem> selfDesPriviList = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("selfDesPriviList");
							// Caches the list in the persistent user preferences under
							// "shares_other_attributes" as a JSON string.
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("shares_other_attributes", sharesPreferenceJArray.toString());
							listPreviliege.clear();
							// Resets the selection to the intent's list, which drops any choice
							// made in the popup before this response arrived.
							listPreviliege.addAll(selfDesPriviList);
							 String description="半公开";
							 // Label rule: exactly one item "p" shows 不公开, exactly one item "a"
							 // shows 完全公开, and anything else shows 半公开. For example, [a, 3] or an
							 // empty list gives 半公开.
							 if(1 == listPreviliege.size() && "p".equals(listPreviliege.get(0).getId())){
								 description="不公开";
							 }else if(1 == listPreviliege.size() && "a".equals(listPreviliege.get(0).getId())){
								 description="完全公开";
							 }
							sharecontentTextView.setText(description);
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}		
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}		
		});
	}
	
	
	private void loadIntentData(){
		Intent intent = getIntent();
		String str = intent.getStringExtra("selfDesContent");
		// Editing is allowed unless the caller passes false explicitly.
		selfDescripCanUpdateContent = intent.getBooleanExtra("selfDescripCanUpdateContent", true);
		cannotUpdateSelfDesTip = intent.getStringExtra("cannotUpdateSelfDesTip");
		ArrayList<AttributesItem> selfDesPriviList = (ArrayList<AttributesItem>) intent.getSerializableExtra("selfDesPriviList");
		// Without a list extra, the selection stays empty until the network callback or the popup
		// fills it.
		if(selfDesPriviList != null){
			listPreviliege.clear();
			listPreviliege.addAll(selfDesPriviList);
		}
		
		if(str == null){
			str = "";
		}
		selfDesContent.setText(str);
		if(selfDescripCanUpdateContent){
			selfDesContent.setEnabled(true);
			// Places the cursor after the existing text so the user can keep typing.
			selfDesContent.setSelection(str.length());
		}else{
			selfDesContent.setFocusable(false);
			selfDesContent.setFocusableInTouchMode(false);
		}
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.update_self_view:
                // 解决scrollview中嵌套EditText导致不能滑动的问题
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK){                
                    case MotionEvent.ACTION_UP:
                            // On release, the ScrollView may intercept again so the page scrolls
                            // normally on later gestures.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                break;
        }
        // Returning false lets the EditText still handle the event itself, including the cursor,
        // selection and the click that shows the tip.
        return false;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (resultCode == Activity.RESULT_OK) {
    	  switch(requestCode){
    	  // A popup result without "sharesSelect" leaves the selection and label unchanged; a
    	  // list, even an empty one, replaces them and uses the same label rule as the network
    	  // callback.
    	  case Intent_UPDATE_SELF:
    		  if(data != null)
    		  {
    			  if(data.getSerializableExtra("sharesSelect")!= null){
    				  List<AttributesItem> list = (List<AttributesItem>) data.getSerializableExtra("sharesSelect");
    				  listPreviliege.clear();
    				  listPreviliege.addAll(list);
    				  String description="半公开";
      				  if(1 == list.size() && "p".equals(list.get(0).getId())){
      					description="不公开";
      				  }else if(1 == list.size() && "a".equals(list.get(0).getId())){
      					description="完全公开";
      				  }
    				  sharecontentTextView.setText(description);
    			  }
    		  }
    		  break;
    	  }
      }
    }

	@Override
	public void onBackPressed() {
		// The system back key goes through the same change check and save prompt as the action bar
		// back button.
		exitMethod();
	}



}

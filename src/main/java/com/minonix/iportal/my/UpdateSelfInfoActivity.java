/*
 * Edits or adds one of the logged-in user's contact attributes: its type name, its value and who
 * may see it. onCreate reads the "type" extra and an optional item from the intent, builds the
 * form, then, when a type is given, fetches the allowed type names and share levels and caches
 * them as JSON strings in user preferences. Tapping the type or share row opens
 * SelectTypeSharePopupWindow for a result, and onActivityResult writes the choice back into item
 * and the labels. Saving runs checkChangeShake and then updataDataToNet, which posts the attribute
 * as JSON. Leaving compares the form against the snapshot taken in initData and offers to save
 * first.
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
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SoftInputUtil;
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
 * 
 * @description 添加联系方式页面
 */
public class UpdateSelfInfoActivity extends SudyActivity {
	private EditText contactContentEditText;
	private TextView contactTypeTextView;
	private TextView deleteContactTextView;
	/**
	 * Shows the type name; its text, not item.getName(), is what exitActivity compares, what the
	 * mobile rule in checkChangeShake tests and what updataDataToNet sends as "name".
	 */
	private TextView contactTypeContentTextView;
	/**
	 * Share label, set from the permission list by the same p / a / other rule in initView and
	 * onActivityResult.
	 */
	private TextView sharecontentTextView;
	private LinearLayout typeLayout;
	private LinearLayout shareLayout;
	/**
	 * Value of the "type" extra ("phone", "mail" or "im"), which picks titles, hints and
	 * validation; when it is null there is no network fetch, and saving and both pickers are
	 * blocked.
	 */
	private String fromType;
	/**
	 * Guards against double submission: it is cleared before the update request and set again in
	 * either HTTP callback.
	 */
	private boolean clickable = true;
	private long userId;
	/**
	 * The attribute being edited. It is null when adding, until the type fetch creates one from
	 * the first returned type; the pickers and the save path write into it directly.
	 */
	private ContactSomeOneItem item;
	/**
	 * Snapshot values from initData that exitActivity uses to detect unsaved edits; they stay
	 * empty when no item came with the intent.
	 */
	private String oldContent="";
	private String oldName="";
	/**
	 * Holds its own list filled by addAll, so the picker result later passed to setPermission
	 * leaves this snapshot as it was.
	 */
	private List<AttributesItem> oldShare=new ArrayList<AttributesItem>();
	private ImageView typeArrowView;
	private ImageView shareArrowView;
	private ImageView shareIconView;
	/**
	 * Types cache read back from preferences; selectTypeListener opens the type picker only when
	 * this is not the empty string.
	 */
	String typesSharedPreferences;
	/**
	 * Save button in the action bar: it hides the keyboard before validating and sending.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			submit();
		}
	};
	/**
	 * Back arrow; it shares exitActivity with onBackPressed, so both ways out run the
	 * unsaved-change check.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			exitActivity();
		}
	};
	/**
	 * Set by exitActivity when content, name or shares differ from the snapshot; nothing resets
	 * it, so once true it stays true for later exits.
	 */
	private boolean isDataChange=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData must run first because initView and initActionBar read fromType and item;
		// getIntent works before super.onCreate, which initView calls.
		initData();
		initView(savedInstanceState);
		if (fromType!=null) {
			getTypesSharesFromNet();
		}
	}
	private void initView(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_selfinfo);
		contactTypeTextView=(TextView)this.findViewById(R.id.contact_type_textview);
		deleteContactTextView=(TextView)this.findViewById(R.id.delete_textview); 
		deleteContactTextView.setOnClickListener(deleteContactListener);
		typeLayout=(LinearLayout)this.findViewById(R.id.updateselfino_type_layout);
		typeLayout.setOnClickListener(selectTypeListener);
		shareLayout=(LinearLayout)this.findViewById(R.id.updateselfino_share_layout);
		shareLayout.setOnClickListener(selectShareListener);
		contactTypeContentTextView=(TextView)this.findViewById(R.id.phone_type_content_textview);
		
		sharecontentTextView=(TextView)this.findViewById(R.id.share_content_textview);
		
		contactContentEditText=(EditText)this.findViewById(R.id.contact_content_edittext);
		// The content field gets a click listener so that content made unfocusable below can still
		// show the tip dialog.
		contactContentEditText.setOnClickListener(tipListener);
		typeArrowView=(ImageView)findViewById(R.id.updatecotact_arrow_view);
		shareArrowView=(ImageView)findViewById(R.id.share_arrow_view);
		shareIconView=(ImageView)findViewById(R.id.share_icon_view);
		initActionBar();
		// Title, delete label and hint follow fromType; any other value leaves the layout
		// defaults.
		if (fromType!=null) {
			if ("phone".equals(fromType)) {
				contactTypeTextView.setText("电话");
				deleteContactTextView.setText("删除电话");
				contactContentEditText.setHint("请输入您的电话");
		 } else if ("mail".equals(fromType)) {
				contactTypeTextView.setText("邮箱");
				deleteContactTextView.setText("删除邮箱");
				contactContentEditText.setHint("请输入您的邮箱");
		 } else if ("im".equals(fromType)) {
				contactTypeTextView.setText("号码");
				deleteContactTextView.setText("删除其他联系方式");
				contactContentEditText.setHint("请输入其他联系方式");
			}
		}
		if (item!=null) {
			// Extra attributes may change both type and share, so both arrows show; built-in ones
			// keep a fixed type and take their share and content rights from the item flags.
			if (item.isExtra()) {
				typeArrowView.setVisibility(View.VISIBLE);
				shareArrowView.setVisibility(View.VISIBLE);
			}else {
				if (!item.isCanUpdateShare()) {
					shareArrowView.setVisibility(View.INVISIBLE);
				}else {
					shareArrowView.setVisibility(View.VISIBLE);
				}
				if (!item.isCanUpdateContent()) {
					// An unfocusable field blocks typing but still passes clicks to tipListener.
					contactContentEditText.setFocusable(false);
					contactContentEditText.setFocusableInTouchMode(false);
				}else {
					contactContentEditText.setEnabled(true);
				}
				typeArrowView.setVisibility(View.INVISIBLE);
			}
			if (item.getContent()!=null) {
				contactContentEditText.setText(item.getContent());
				if (item.getContent()!=null) {
					// Puts the caret after the existing text; for content "12345" it lands at
					// index 5.
					contactContentEditText.setSelection(
							item.getContent().length());
				}
			}
			if (item.getName()!=null) {
				contactTypeContentTextView.setText(item.getName());
			}
			// Share level from the permission ids: a single "p" means not public, a single "a"
			// means fully public, and anything else, including an empty list or several ids, shows
			// the partial icon.
			if (item.getPermission().size()==1 && "p".equals(item.getPermission().get(0).getId())) {
				shareIconView.setImageResource(R.drawable.limit_totally_close);
				sharecontentTextView.setText("不公开");
			}else if (item.getPermission().size()==1 && "a".equals(item.getPermission().get(0).getId())) {
				shareIconView.setImageResource(R.drawable.limit_totally_open);
				sharecontentTextView.setText("完全公开");
			}else {
				shareIconView.setImageResource(R.drawable.limit_some_open);
				sharecontentTextView.setText("半公开");
			}
		}else {
			// A new attribute starts as not public, with both pickers shown.
			shareIconView.setImageResource(R.drawable.limit_totally_close);
			sharecontentTextView.setText("不公开");
			typeArrowView.setVisibility(View.VISIBLE);
			shareArrowView.setVisibility(View.VISIBLE);
		}
		
	}
	private void initData() {
		Intent intent = getIntent();
		fromType=intent.getStringExtra("type");
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		if (intent.getSerializableExtra("contactsome")!=null) {
			item=(ContactSomeOneItem) intent.getSerializableExtra("contactsome");
			oldContent=item.getContent();
			oldName=item.getName();
			oldShare.addAll(item.getPermission());
		}
	}
	private void initActionBar() {
		// The title uses the add wording when no item arrived and the edit wording otherwise, per
		// fromType.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);

		if (fromType!=null) {
			if ("phone".equals(fromType)) {
				if (item==null) {
					builder.centerTextViewOptions("添加联系电话",0);
				}else {
					builder.centerTextViewOptions("修改联系电话",0);
				}
				
			} else if ("mail".equals(fromType)) {
				if (item==null) {
					builder.centerTextViewOptions("添加邮箱",0);
				}else {
					builder.centerTextViewOptions("修改邮箱",0);
				}
				
			} else if ("im".equals(fromType)) {
				if (item==null) {
					builder.centerTextViewOptions("添加其他联系方式",0);
				}else {
					builder.centerTextViewOptions("修改其他联系方式",0);
				}
			}
		}
		// The delete row is hidden for a new attribute, shown greyed and disabled for built-in
		// ones, and enabled only for extra ones.
		if (item==null) {
			deleteContactTextView.setVisibility(View.GONE);
		}else {
			if (!item.isExtra()) {
				deleteContactTextView.setVisibility(View.VISIBLE);
				deleteContactTextView.setTextColor(getResources().getColor(R.color.fun_window_pressed));
				deleteContactTextView.setEnabled(false);
			}else {
				deleteContactTextView.setVisibility(View.VISIBLE);
				deleteContactTextView.setEnabled(true);
			}
		}
		builder.rightViewOptions(0, rightListener);
		builder.rightTextViewOptions("保存", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	/**
	 * checkChangeShake returns true for rejected input (it has already shaken the field and shown
	 * a toast), so nothing is sent. Valid input without an item or a type gets a toast instead of
	 * a request. While a request is in flight clickable is false, so extra taps do nothing.
	 */
	private void submit() {
		if (!checkChangeShake()) {
			if (item!=null && fromType!=null) {
				if (clickable) {
					clickable = false;
					updataDataToNet();
				}
			}else {
				toast("请检查您的网络");
			}
		}
		
	}
	@Override
	public void onBackPressed() {
		exitActivity();
	}
	private void exitActivity() {
		// With no item there is no snapshot to compare, so the screen closes with no prompt.
		if (this.item==null) {
			finish();
		}else {
			String newContent = contactContentEditText.getText().toString();
			if (!oldContent.equals(newContent)) {
				isDataChange=true;
			}
			String newTypeName=contactTypeContentTextView.getText().toString();
			// Name changes count only when the original had a name; an item that came without a
			// name never triggers the prompt through its name alone.
			if (oldName.length()>0) {
				if (!oldName.equals(newTypeName)) {
					isDataChange=true;
				}
			}
			
			// The picker result replaces item's permission list, so it is compared with the
			// snapshot: sizes first, then each old entry through contains, which relies on
			// AttributesItem equality. For example, old [p] and new [a] have equal sizes, but if
			// no new entry equals the old p entry, the data counts as changed.
			List<AttributesItem> newShares=item.getPermission();
			if (newShares==null) {
				newShares=new ArrayList<AttributesItem>();
			}
			if (oldShare.size()!=newShares.size()) {
				isDataChange=true;
			} else {
				for (AttributesItem oldAttribute : oldShare) {
					if (!newShares.contains(oldAttribute)) {
						isDataChange=true;
						break;
					}
				}
			}
			
			
			if (isDataChange) {
				// The dialog ignores back and outside taps, so the user must pick save or discard.
				// Save runs submit, which closes the screen only after the server confirms;
				// rejected input leaves the form open.
				AlertDialog modifyalertDialog = new AlertDialog.Builder(this).create();
				modifyalertDialog.setTitle("提示");
				modifyalertDialog.setMessage("您有数据修改，是否保存？");
				modifyalertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submit();
					}
				});
				modifyalertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				modifyalertDialog.setCancelable(false);
				modifyalertDialog.setCanceledOnTouchOutside(false);
				modifyalertDialog.show();
			}else {
				finish();
			}
		}
	}
	/**
	 * The type picker (option 1, request 3040) opens only for extra items once a type is known and
	 * the types cache is not the empty string; the current name is passed as the preselection.
	 */
	private View.OnClickListener selectTypeListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent selIntent=new Intent(getApplicationContext(), SelectTypeSharePopupWindow.class);
			if (item!=null && item.isExtra() && !"".equals(typesSharedPreferences) && 
					fromType!=null) {
				selIntent.putExtra("typeSelect", item.getName());
				selIntent.putExtra("fromType", fromType);
				selIntent.putExtra("option", 1);
				startActivityForResult(selIntent, 3040);
			}
		}
	};
	/**
	 * The share picker (option 2, request 3042) gets the current permission list and opens for
	 * extra items or for built-ins whose share may be updated; the cast needs the list object to
	 * be serializable.
	 */
	private View.OnClickListener selectShareListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent selIntent=new Intent(getApplicationContext(), SelectTypeSharePopupWindow.class);
			if (item!=null && fromType!=null 
					&& (item.isExtra() || item.isCanUpdateShare())) {
				selIntent.putExtra("shares", (Serializable)item.getPermission());
				selIntent.putExtra("fromType", fromType);
				selIntent.putExtra("option", 2);
				startActivityForResult(selIntent, 3042);
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 3040) {
				if (data!=null && data.getStringExtra("typeSelect")!=null
						&& !"".equals(data.getStringExtra("typeSelect"))) {
					contactTypeContentTextView.setText(data.getStringExtra("typeSelect"));
					item.setName(data.getStringExtra("typeSelect"));
				}
			} else if (requestCode == 3042) {
				if (data!=null) {
					@SuppressWarnings("unchecked")
					List<AttributesItem> sharesSelect=(List<AttributesItem>) data.getSerializableExtra("sharesSelect");
					if (sharesSelect!=null) {
						String permission;
						if (sharesSelect.size()==1 && "p".equals(sharesSelect.get(0).getId())) {
							shareIconView.setImageResource(R.drawable.limit_totally_close);
							permission="不公开";
							item.setPermission(sharesSelect);
						}else if (sharesSelect.size()==1 && "a".equals(sharesSelect.get(0).getId())) {
							shareIconView.setImageResource(R.drawable.limit_totally_open);
							permission="完全公开";
							item.setPermission(sharesSelect);
						}else {
							shareIconView.setImageResource(R.drawable.limit_some_open);
							permission="半公开";
							item.setPermission(sharesSelect);
						}
						sharecontentTextView.setText(permission);
					}
				}
			}
		}
	}
	/**************************** 网络请求 **********************************/
	private void getTypesSharesFromNet() {
		// The cached types entry is set to null and then read back, so typesSharedPreferences
		// holds that cleared value until a successful response stores a new list; onFailure hides
		// the type arrow when that value is the empty string.
		PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", null);
		typesSharedPreferences= PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
		
		// Posts the current type with login required; the response's "data" holds "types" and
		// "shares" arrays.
		RequestParams params = new RequestParams();
		params.put("type", fromType);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(
							int statusCode,
							org.apache.http.Header[] headers,
							Throwable throwable,
							org.json.JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (("").equals(typesSharedPreferences)) {
							typeArrowView.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							org.json.JSONObject response) {
						if (response != null) {
							JSONObject typesJObj;
							JSONObject typesPreferenceJObj;
							
							JSONObject sharesJObj;
							JSONObject sharesPreferenceJObj;
							try {
								// Only result "1" is parsed, and any other result logs the
								// server's "reason". A missing key throws JSONException, which is
								// logged; anything saved before that point stays saved.
								if (response.getString("result").equals("1")) {
									JSONObject obj = response
											.getJSONObject("data");
									JSONArray typesJArray = obj.getJSONArray("types");
									JSONArray typesPreferenceJArray= new JSONArray();
									for (int i = 0; i < typesJArray.length(); i++) {
										typesJObj=typesJArray.getJSONObject(i);
										// Each type keeps only name and allowDel. When no item was
										// passed in, the first type seeds a new item with a random
										// UUID id, empty content and the change flag, and its name
										// becomes the shown type; types [A, B] give a new item
										// named A.
										typesPreferenceJObj=new JSONObject();
										typesPreferenceJObj.put("name", typesJObj.get("name"));
										typesPreferenceJObj.put("allowDel", typesJObj.get("allowDel"));
										typesPreferenceJArray.put(typesPreferenceJObj);
										// 默认选择第一个类型
										if (i == 0 && item==null) {
											item=new ContactSomeOneItem();
											item.setId(SeuUtil.getUUID());
											item.setName(typesJObj.get("name").toString());
											item.setContent("");
											item.setDataChangeFlag(true);
											contactTypeContentTextView.setText(item.getName());
										}
									}
									// checkLimit is true only for a count of Integer.MAX_VALUE, so
									// the "自定义" entry with allowDel "0" is appended for any real
									// response; 3 server types are cached as 4 entries.
									if (!checkLimit(typesJArray.length())) {
										typesPreferenceJObj=new JSONObject();
										typesPreferenceJObj.put("name", "自定义");
										typesPreferenceJObj.put("allowDel", "0");
										typesPreferenceJArray.put(typesPreferenceJObj);
									}
									PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", typesPreferenceJArray.toString());
									
									// Read again so selectTypeListener sees the new cache.
									typesSharedPreferences= PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
									if (("").equals(typesSharedPreferences)) {
										typeArrowView.setVisibility(View.INVISIBLE);
									}
									JSONArray sharesJArray = obj.getJSONArray("shares");
									JSONArray sharesPreferenceJArray= new JSONArray();
									// Share options always start with a fixed "p" entry, followed
									// by each server entry's key and name; server [a] is cached as
									// [p, a].
									sharesPreferenceJObj= new JSONObject();
									sharesPreferenceJObj.put("key", "p");
									sharesPreferenceJObj.put("name", "不公开");
									sharesPreferenceJArray.put(sharesPreferenceJObj);
									
									for (int i = 0; i < sharesJArray.length(); i++) {
										sharesJObj=sharesJArray.getJSONObject(i);
										sharesPreferenceJObj= new JSONObject();
										sharesPreferenceJObj.put("key", sharesJObj.get("key"));
										sharesPreferenceJObj.put("name", sharesJObj.get("name"));
										sharesPreferenceJArray.put(sharesPreferenceJObj);
									}
									PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("shares_other_attributes", sharesPreferenceJArray.toString());
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						// super.onSuccess runs after parsing, even for a null response.
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}
	/**
	 * The row is hidden when no item came in and disabled for built-ins, so item is set when this
	 * runs; confirming posts the delete request.
	 */
	private View.OnClickListener deleteContactListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (item.isExtra() && fromType!=null) {
				AlertDialog deleteAlertDialog = new AlertDialog.Builder(
						UpdateSelfInfoActivity.this).create();
				deleteAlertDialog.setTitle("提示");
				deleteAlertDialog.setMessage("确认删除？");
				
				deleteAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteContactNet();
					}
				});
				deleteAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				deleteAlertDialog.show();
			}
		}
	};

	private void deleteContactNet() {
		// Identifies the attribute by type and item id. On result "1" the caller gets RESULT_OK
		// and the screen closes; otherwise the reason is only logged and the screen stays open.
		RequestParams params = new RequestParams();
		params.put("type", fromType);
		params.put("attriId", item.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(
				Urls.DeleteUserSelfDefinAttribute_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							Throwable throwable,
							org.json.JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							org.json.JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									setResult(RESULT_OK);
									finish();							
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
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
	 * Returns true when the input is rejected, after shaking the field and showing a toast; false
	 * lets submit go on, and it is false when there is no item. It also copies the field text into
	 * item's content, which updataDataToNet writes into the cached login user.
	 */
	private boolean checkChangeShake () {
		boolean flag = false;
		if (item ==null) {
			// nothing to validate without an item
		}else {
			item.setContent(contactContentEditText.getText().toString());
			// The 255-character cap applies to every type and is checked before any format rule.
			if (contactContentEditText.getText().toString().length()>255) {
				toast("长度超出最大限制");
				AnimationUtil.shakeForLeftRight(contactContentEditText);
				flag = true;
			}else {
				// Extra phone entries must not be empty. If the type label is exactly "手机", a
				// leading "+" needs 12 to 14 digits after it ("+861380000000" has 12 and passes);
				// otherwise exactly 11 digits are needed. Other labels use the general pattern.
				if ("phone".equals(fromType)) {
					if (item.isExtra()) {
						 if (item.getContent()==null
								|| item.getContent().trim().equals("")) {
							 AnimationUtil.shakeForLeftRight(contactContentEditText);
								toast("内容不能为空");
								flag = true;
						 }else {
							if (contactTypeContentTextView.getText().equals("手机")) {
								if (item.getContent().trim().startsWith("+")) {
									if (!item.getContent().trim().matches("^\\+\\d{12,14}$")) {
										AnimationUtil.shakeForLeftRight(contactContentEditText);
										toast("内容格式不合法");
										flag = true;
									}
								}else {
									if (!item.getContent().trim().matches("^\\d{11}$")) {
										AnimationUtil.shakeForLeftRight(contactContentEditText);
										toast("内容格式不合法");
										flag = true;
									}
								}
								
							}else {
								// General phone pattern: a digit or "+", then a digit, then digits
								// or hyphens, ending in a digit, so at least three characters;
								// "025-1234" passes, while "12" and "12-" fail.
								if (!item.getContent().trim().matches("^(\\d|\\+)\\d(\\d|(-)?)+\\d$")) {
									AnimationUtil.shakeForLeftRight(contactContentEditText);
									toast("内容格式不合法");
									flag = true;
								}
							}
						 }
						
					}else {
						// Built-in phone attributes may be left empty. When filled, the one with
						// id "mobilePhone" (any case) follows the mobile rules and the rest follow
						// the general pattern.
						if (item.getContent()==null
								|| item.getContent().trim().equals("")) {
							// empty content is allowed for built-in attributes
						 }else {
							if ("mobilePhone".equalsIgnoreCase(item.getId())) {
								if (item.getContent().trim().startsWith("+")) {
									if (!item.getContent().trim().matches("^\\+\\d{12,14}$")) {
										AnimationUtil.shakeForLeftRight(contactContentEditText);
										toast("内容格式不合法");
										flag = true;
									}
								}else {
									if (!item.getContent().trim().matches("^\\d{11}$")) {
										AnimationUtil.shakeForLeftRight(contactContentEditText);
										toast("内容格式不合法");
										flag = true;
									}
								}
								
							}else {
								if (!item.getContent().trim().matches("^(\\d|\\+)\\d(\\d|(-)?)+\\d$")) {
									AnimationUtil.shakeForLeftRight(contactContentEditText);
									toast("内容格式不合法");
									flag = true;
								}
							}
						}
						
					}
				}else if ("mail".equals(fromType)) {
					// Extra mail entries must be non-empty, built-in ones may be empty, and any
					// non-empty value must pass SeuUtil.isEmailAddress after trimming.
					if (item.isExtra()) {
						 if (item.getContent()==null
								|| item.getContent().trim().equals("")) {
							 toast("内容不能为空");
							 AnimationUtil.shakeForLeftRight(contactContentEditText);
								flag = true;
						 }else {
							 if (!SeuUtil.isEmailAddress(item.getContent().trim())) {
								 AnimationUtil.shakeForLeftRight(contactContentEditText);
									toast("内容格式不合法");
									flag = true;
							 }
						 }
						
					}else {
						if (item.getContent()!=null
								&& !item.getContent().trim().equals("")){
							if (!SeuUtil.isEmailAddress(item.getContent().trim())) {
								 AnimationUtil.shakeForLeftRight(
										 contactContentEditText);
									toast("内容格式不合法");
									flag = true;
							}
						}
						
					}
				}else if ("im".equals(fromType)) {
					// "im" content is always required; only a type named "qq" (any case) is also
					// checked with SeuUtil.isDigtal.
					if (item.getContent()==null
							|| item.getContent().trim().equals("")) {
							AnimationUtil.shakeForLeftRight(
									contactContentEditText);
							toast("内容不能为空");
							flag = true;
					}else {
						if (item.getName().equalsIgnoreCase("qq")) {
							if (!SeuUtil.isDigtal(item.getContent().trim())) {
								 AnimationUtil.shakeForLeftRight(
										 contactContentEditText);
									toast("内容格式不合法");
									flag = true;
							}
						}
					}
				}
			}
		}
		return flag;
	}

	private void updataDataToNet() {
		// keep the cached login user in sync with the edited email / mobile phone
		if ((item.getId().equalsIgnoreCase("email") || item.getId().equalsIgnoreCase("mobilePhone"))
			&& (PreferenceUtil.getInstance(getApplicationContext()).
					queryPersistSysString("login_user") != null)) {
			String userInfo=PreferenceUtil.getInstance(getApplicationContext()).
					queryPersistSysString("login_user"); 
			try {
				// The cached login user gets the new content under the item id. An id equal to
				// "email" in any case is first set to lowercase "email" so the key matches, so
				// "EMAIL" becomes "email". clearCurrentUser runs before the new JSON is saved.
				JSONObject userJson = new JSONObject(userInfo);
				if(userJson != null) {
					if (item.getId().equalsIgnoreCase("email")) {
						item.setId("email");
					}
					userJson.put(item.getId(), item.getContent());
				}
				SeuMobileUtil.clearCurrentUser();
				PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user",
						userJson.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
				SeuLogUtil.error(e1);
			}
		}
		
		RequestParams params = new RequestParams();
		params.put("type", fromType);
		JSONObject obj=new JSONObject();
		JSONArray sharesArray=new JSONArray();
		try {
			// An id of exactly "email" is sent as "Email"; with a cached login user, "EMAIL" was
			// lowercased above and so also goes out as "Email". The value sent is the field text,
			// which checkChangeShake has just copied into item.
			if ("email".equals(item.getId())) {
				item.setId("Email");
			}
			obj.put("id", item.getId());
			obj.put("name", contactTypeContentTextView.getText().toString());
			obj.put("value", contactContentEditText.getText().toString());
			if (item.getPermission() !=null) {
				for (AttributesItem attributesItem : item.getPermission()) {
					if (attributesItem!=null) {
						// Not public is sent as an empty string and other levels by id: [p] gives
						// shares [""] and [a, b] gives ["a","b"]. Null entries are skipped.
						if (attributesItem.getId().equals("p")) {
							sharesArray.put("");
						}else {
							sharesArray.put(attributesItem.getId());
						}
					}
				}
			}
			obj.put("shares", sharesArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		params.put("content", obj.toString());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(
				Urls.UpdateUserAttribute_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							Throwable throwable,
							org.json.JSONObject errorResponse) {
						// Re-enabling here and in onSuccess lets the user retry; onSuccess does it
						// before checking the result, so a rejected save can be sent again.
						clickable = true;
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							org.json.JSONObject response) {
						clickable = true;
						if (response != null) {
							try {
								// On result "1" the caller gets RESULT_OK and the screen closes;
								// otherwise the reason is logged and the form stays.
								if (response.getString("result").equals("1")) {
									toast("保存成功");
									setResult(RESULT_OK);
									finish();							
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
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
	 * True only when actualCount equals Integer.MAX_VALUE; a count of 5 returns false.
	 */
	private boolean checkLimit(int actualCount) {
		final int MAX_NUM = Integer.MAX_VALUE;
		return actualCount==MAX_NUM;
	}
	/**
	 * For items whose content may not change and that carry a non-empty tip, a click on the
	 * unfocusable field shows that tip in a dialog; in any other case the click does nothing here.
	 */
	private View.OnClickListener tipListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (item!=null && !item.isCanUpdateContent()
					&& item.getCannotUpdateContentTip()!=null && 
					!"".equalsIgnoreCase(item.getCannotUpdateContentTip())) {
				AlertDialog tipAlertDialog = new AlertDialog.Builder(
						UpdateSelfInfoActivity.this).create();
				tipAlertDialog.setTitle("提示");
				tipAlertDialog.setMessage(item.getCannotUpdateContentTip());
				
				tipAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				tipAlertDialog.show();
			}
		}
	};
}

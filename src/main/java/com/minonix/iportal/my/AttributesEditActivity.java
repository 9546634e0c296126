/*
 * Lets the logged-in user edit a list of contact attributes (phone-style rows or email rows)
 * passed in by the caller, then saves them to the server. onCreate copies the intent extras into
 * the shared list, which the inner adapter renders and edits in place. Text edits, results from
 * SelectAttributesActivity, and swipe or dialog deletions all change that list and reveal the
 * hidden save button. Saving first validates the rows by the action bar title, then posts the
 * whole list as JSON and finishes with RESULT_OK on success. A separate request caches the
 * server's attribute types and share options in preferences.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.ScrollSwipeListView;
import com.fortysevendeg.swipelistview.SwipeListView;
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
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributesEditActivity extends SudyActivity {
	
	/**
	 * Shared backing list. The adapter holds this same instance, so rows update by changing this
	 * list and then calling notifyDataSetChanged.
	 */
	private ArrayList<ContactSomeOneItem> list = new ArrayList<ContactSomeOneItem>();

	private AttributesEditAdapter adapter;
	
	private TextView rightView;

	/**
	 * Drawable taken from the "iconID" extra, defaulting to phone_call, and handed to the adapter.
	 */
	private int iconID;

	/**
	 * Taken from the "type" extra and sent as the "type" parameter with both server requests.
	 */
	private String type;

	/**
	 * Shown as the action bar title and also used to pick the validation rules in
	 * checkChangeShake, which calls equals on it, so it must be non-null by then.
	 */
	private String actionBarTitle;

	private long userId;
	private LinearLayout addViewLayBefore;
    private int oldListSize = 0;//初始数据大小
    private ScrollSwipeListView editphoneListView;
    private int position_listview;//记录选择属性所在的行

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());

		// 依赖于前一个界面的动作
		initViews();
		// initData needs the adapter built in initViews, and checkLimit needs both the add row
		// view and the loaded list, so these three calls must run in this order.
		initData();
		checkLimit();
		
		// Runs independently of the list. Its result only goes into preferences.
		getTypesSharesFromNet();
		
	}


	private void initViews() {
		setContentView(R.layout.activity_my_phone_edit);

		Intent intent = getIntent();
		iconID = intent.getIntExtra("iconID", R.drawable.phone_call);
		type = intent.getStringExtra("type");
		actionBarTitle = intent.getStringExtra("actionBarTitle");
		initActionBar();
		
		editphoneListView = (ScrollSwipeListView)findViewById(R.id.useredit_simplelistview_phone);
		addViewLayBefore = (LinearLayout) findViewById(R.id.add_view_lay_before);
		addViewLayBefore.setOnClickListener(addViewBeforeListener);
		 // The adapter gets the list field itself rather than a copy, so later changes to the
		 // field show up after a notify.
		 adapter = new AttributesEditAdapter(AttributesEditActivity.this, list,
				iconID,editphoneListView);
		editphoneListView.setAdapter(adapter);
		editphoneListView.setSwipeListViewListener(new SwipeListListener());
        // 设置手势模式
        if (Build.VERSION.SDK_INT >= 16) {//API 16 (4.1) 及以上
        	// From API 16 up, rows are deleted by swiping. Below that, getView shows a per-row
        	// delete icon instead, so the swipe mode is chosen by API level.
        	editphoneListView.setSwipeMode(3);
        	
        } else {
        	editphoneListView.setSwipeMode(0);
        }
        editphoneListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {//长按不作反应
				Log.e("OnItemLongClickListener", "OnItemLongClickListener");
				// Returning true marks the long press as handled, so the list starts no default
				// action for it.
				return true;
			}
		});

	}

	private void initData() {
		// An absent or empty "listData" extra leaves the list empty and oldListSize at 0. For
		// example, three passed rows give oldListSize 3.
		ArrayList<ContactSomeOneItem> list1 = (ArrayList<ContactSomeOneItem>) getIntent()
				.getSerializableExtra("listData");
		if (list1 != null && list1.size()>0) {
			list.clear();
			list.addAll(list1);
			oldListSize = list.size();
		}
		adapter.notifyDataSetChanged();
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			finish();
		}

	};
	
	private View.OnClickListener addViewBeforeListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Opens the picker with no preselection. Its result returns under request code 3015
			// and appends a new row.
			Intent intent = new Intent(AttributesEditActivity.this, SelectAttributesActivity.class);
			startActivityForResult(intent, 3015);
		}
	};



	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(actionBarTitle, 0);
		// The right-hand text "保存" (save) is wired to rightListener.
		builder.rightViewOptions(0,
				rightListener);
		builder.rightTextViewOptions(
				"保存", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
		
		rightView = (TextView) findViewById(R.id.right_actionbar_text_base);
		// Save stays hidden until the first change. Each edit path in this class sets it visible
		// again.
		rightView.setVisibility(View.GONE);

	}

	/**
	 * 来自属性编辑点确定按钮以后
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// checkChangeShake returns true when any row is invalid, so the upload runs only when
			// every row passes.
			if (!checkChangeShake()) {
				// 判断没有不符合改变的属性，然后可以上传信息
				updataDataToNet();
			}
		}
	};

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK. A cancelled picker changes nothing and leaves save hidden.
		if (resultCode == -1) {
			// 3017 edits an existing row. position_listview was set by the row's click handler
			// just before the picker was launched.
			if (requestCode == 3017) {
				Bundle bundle = null;
				if (data != null) {
					bundle = data.getExtras();
				} 
				String type = null;
				if (bundle.get("type")!=null) {
					type = bundle.get("type").toString();
				}
				@SuppressWarnings("unchecked")
				List<AttributesItem> previliegeList = (List<AttributesItem>) bundle
						.getSerializable("previliegeList");
				ContactSomeOneItem item= list.get(position_listview);
				
				// The name is replaced and flagged only when the picker returns a non-null type
				// that differs from the current one.
				if (type!= null && !type.equals(item.getName())  ) {
					item.setName(type);
					item.setDataChangeFlag(true);
				}
				// Shares are replaced only when checkpreviliege reports that the two lists differ.
				if (checkpreviliege(item.getPermission(),previliegeList)) {
					item.setPermission(previliegeList);
					item.setDataChangeFlag(true);
				}
				adapter.notifyDataSetChanged();

			}
			if (requestCode == 3015) {
				// 3015 builds a new row with a fresh UUID id, empty content, and the picked type
				// and shares. The row is flagged as changed, then checkLimit may hide the add row.
				Bundle bundle = data.getExtras();
				String type = bundle.get("type").toString();
				@SuppressWarnings("unchecked")
				List<AttributesItem> previliegeList = (List<AttributesItem>) bundle.getSerializable("previliegeList");
				ContactSomeOneItem item = new ContactSomeOneItem();
				item.setId(SeuUtil.getUUID());
				item.setContent("");
				item.setName(type);
				item.setPermission(previliegeList);
				item.setDataChangeFlag(true);
				list.add(item);
				adapter.notifyDataSetChanged();
				checkLimit();

			}
			// Any OK result, even one that changed nothing, reveals save.
			rightView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 判断两组权限项是否不同
	 * @param permission
	 * @param previliegeList
	 * @return
	 */
	private boolean checkpreviliege(List<AttributesItem> permission,
			List<AttributesItem> previliegeList) {
		// Truth table. Both lists null gives false. Exactly one null gives true. Both non-null
		// gives the negation of List.equals, which compares size and then elements in order. For
		// example, [a] against [a, b] returns true.
		boolean flag = false;
		if (permission == null) {
			if (previliegeList == null) {
				flag = false;
			}else {
				flag = true;
			}
		}else if(permission !=null) {
			if (previliegeList== null) {
				flag = true;
			}else if (permission.equals(previliegeList)) {
				flag =  false;
			}else {
				flag = true;
			}
			
		}
		return flag;
	}


	/**
	 * 判断list里的数据有无改变
	 * 
	 * @param list2
	 * @return
	 */
	private boolean checkListChange(List<ContactSomeOneItem> list2) {
		// A row added and an old one deleted leaves the size unchanged, for example 3. The new
		// row's change flag still makes this return true.
		if(list2.size()!=oldListSize){//添加或删除数据
			return true;
		}else {//数据量不变，看看内容有没有改变
			for (ContactSomeOneItem someOneItem : list2) {
				if(someOneItem.isDataChangeFlag()){
					return true;
				}
			}
		}
		return false;
	}

	

	/**
	 * 主要是用于添加属性那一栏的显隐性
	 */
	private void checkLimit() {
		// Defaults to 4 unless a non-empty persisted "maxAttrNumber" overrides it. parseInt throws
		// on a non-numeric value.
		int MAX_NUM = 4;
		String max_num = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("maxAttrNumber");
		if (max_num != null && !max_num.equals("")) {
			MAX_NUM = (int) (Integer.parseInt(max_num));
		}
		int count = 0;
		for (ContactSomeOneItem item : list) {
			// Only extra rows count toward the limit.
			if (item.isExtra()) {
				count++;
			}
		}		
		// With the limit at 4, the add row stays visible for 0 to 4 extra rows and hides at 5.
		if (count > MAX_NUM) {
			addViewLayBefore.setVisibility(View.GONE);
		} else {
			addViewLayBefore.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * 请求属性类型和共享范围并保存
	 */
	private void getTypesSharesFromNet() {
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params,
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
							try {
								if (response.getString("result").equals("1")) {
									JSONObject obj = response
											.getJSONObject("data");
									// Keeps only each type's "name", then appends a "自定义" (custom)
									// entry last. The array is saved as a JSON string under
									// "types_other_attributes".
									JSONArray typesJArray = obj.getJSONArray("types");
									JSONArray typesPreferenceJArray = new JSONArray();
									JSONObject typesJObj;
									for (int j = 0; j < typesJArray.length(); j++) {
										typesJObj = typesJArray.getJSONObject(j);
										JSONObject typesPreferenceJObj = new JSONObject();
										typesPreferenceJObj.put("name", typesJObj.get("name"));
										typesPreferenceJArray.put(typesPreferenceJObj);
									}
									JSONObject typesPreferenceJObj = new JSONObject();
									typesPreferenceJObj.put("name", "自定义");
									typesPreferenceJArray.put(typesPreferenceJObj);
									PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
											"types_other_attributes", typesPreferenceJArray.toString());
									
									JSONArray sharesJArray = obj.getJSONArray("shares");
									JSONObject sharesJObj ;
									JSONArray sharesPreferenceJArray = new JSONArray();
									// The share options begin with a fixed entry, key "p" named
									// "不公开" (not public), followed by the server's key and name
									// pairs. updataDataToNet turns this "p" key into an empty
									// string.
									JSONObject sharesPreferenceJObj = new JSONObject();
									sharesPreferenceJObj.put("key", "p");
									sharesPreferenceJObj.put("name", "不公开");
									sharesPreferenceJArray.put(sharesPreferenceJObj);
									for (int j = 0; j < sharesJArray.length(); j++) {
										sharesJObj = sharesJArray.getJSONObject(j);
										sharesPreferenceJObj = new JSONObject();
										sharesPreferenceJObj.put("key", sharesJObj.get("key"));
										sharesPreferenceJObj.put("name", sharesJObj.get("name"));
										sharesPreferenceJArray.put(sharesPreferenceJObj);
									}
									PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
											"shares_other_attributes", sharesPreferenceJArray.toString());
								} else {
									// For any result other than "1", the reason is logged and
									// nothing is cached.
									SeuLogUtil.error(AttributesEditActivity.this.TAG, response.getString("reason"));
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
	 * 把修改的信息更新过到网络端
	 */
	private void updataDataToNet() {
		// Sends every row, changed or not, as one JSON array string in the "content" parameter.
		RequestParams params = new RequestParams();
		params.put("type", type);
		JSONArray array = new JSONArray();
		for (ContactSomeOneItem item : list) {
			JSONObject obj = new JSONObject();

			try {
				// The id "email" is rewritten to "Email" on the item itself, so the change stays
				// in the list as well as going into the request.
				if("email".equals(item.getId())){
					item.setId("Email");
				}
				obj.put("id", item.getId());
				obj.put("name", item.getName());
				obj.put("value", item.getContent());
				JSONArray sharesArray = new JSONArray();
				if(item.getPermission()!=null){
					for (AttributesItem _item : item.getPermission()) {
						// Share id "p" is sent as an empty string and other ids as they are. A
						// null permission list yields an empty shares array.
						if (_item.getId().equals("p")) {
							sharesArray.put("");
						} else
							sharesArray.put(_item.getId());
					}					
				}

				obj.put("shares", sharesArray);
				array.put(obj);
			} catch (JSONException e) {
				// A row whose serialization throws is never added to the array, while the
				// remaining rows are still sent.
				SeuLogUtil.error(e);
			}

		}

		params.put("content", array.toString());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.UpdateUserAttribute_URL, params,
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
							try {
								if (response.getString("result").equals("1")) {
									// On success the caller receives RESULT_OK and the screen
									// closes. On any other result it stays open with the edits
									// intact.
									setResult(-1);
									finish();
								} else {
									SeuLogUtil.error(AttributesEditActivity.this.TAG, response.getString("reason"));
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
	 * 判断邮箱手机关联地址的修改后的正确性
	 * 
	 * @return 有不合法的数据时返回true
	 */
	private boolean checkChangeShake() {
		// Every invalid row shakes the list child at the same index. The loop does not stop early,
		// so all invalid rows shake in one pass.
		boolean isDatalegal =false;
		// "联系方式" (contact info) rules.
		if (actionBarTitle.equals("联系方式")) {
			for (int i = 0; i < list.size(); i++) {
				ContactSomeOneItem item = list.get(i);
				// Extra rows must be non-blank and, once trimmed, pass the mobile or the telephone
				// check.
				if (item.isExtra()) {
					if (item.getContent() != null
							&& !item.getContent().trim().equals("")) {
						if (SeuUtil.isMobileNO(item.getContent().trim())
								|| SeuUtil.isTelephoneNO(item.getContent()
										.trim())) {

						} else {
							AnimationUtil.shakeForLeftRight(editphoneListView.getChildAt(i));
							isDatalegal = true;
						}
					} else {
						AnimationUtil.shakeForLeftRight(editphoneListView.getChildAt(i));
						isDatalegal = true;
					}
				} else {
					if (item.getContent() != null
							&& !item.getContent().trim().equals("")) {
						// Fixed rows may be blank. A non-blank Field4 must be 3 to 6 digits, so
						// "0571" passes and "12" fails. Other fixed rows must pass the mobile or
						// the telephone check.
						if (item.getId().equals("Field4")) {
							if (!item.getContent().trim()
									.matches("^\\d{3,6}$")) {

								AnimationUtil.shakeForLeftRight(editphoneListView.getChildAt(i));
								isDatalegal = true;
							}
						} else if (SeuUtil.isMobileNO(item.getContent().trim())
								|| SeuUtil.isTelephoneNO(item.getContent()
										.trim())) {

						} else {
							AnimationUtil.shakeForLeftRight(editphoneListView.getChildAt(i));
							isDatalegal = true;
						}
					}
				}
			}
		}else if(actionBarTitle.equals("邮箱")){
			for (int i = 0; i < list.size(); i++) {
				ContactSomeOneItem item = list.get(i);
				if (item.getContent() != null
						&& !item.getContent().trim().equals("")) {
					if (SeuUtil.isEmailAddress(item.getContent().trim())) {

					} else {
						AnimationUtil.shakeForLeftRight(editphoneListView.getChildAt(i));
						isDatalegal = true;
					}
				} else {
					AnimationUtil.shakeForLeftRight(editphoneListView.getChildAt(i));
					isDatalegal = true;
				}
			}
		}
		return isDatalegal;
	}
	/**
	 * Renders each item as an editable row. Edits write straight back to the item, and delete
	 * controls act only on extra rows. It also reaches into the activity's save view,
	 * position_listview and checkLimit.
	 */
	public class AttributesEditAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private ArrayList<ContactSomeOneItem> list;
		private Context ctx;
		private int iconID;
		private SwipeListView _mSwipeListView;
		
		public AttributesEditAdapter(Context context , ArrayList<ContactSomeOneItem> list, int iconID,SwipeListView _mSwipeListView) {
			this.ctx = context;
			this.list = list;
			inflater = LayoutInflater.from(ctx);
			this.iconID = iconID;
			this._mSwipeListView = _mSwipeListView;
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);
			// A new view is inflated on every call and convertView is ignored, so each watcher and
			// listener binds only to this call's item and position.
			View view = inflater.inflate(R.layout.item_edit_phone, null);
			EditText contentView = (EditText) view
					.findViewById(R.id.phone_content_edit_text);
			TextView nameView = (TextView) view
					.findViewById(R.id.phone_name__edit_text);
			ImageView iconView = (ImageView) view
					.findViewById(R.id.phone_edit_icon_img);
			TextView deleteViewL = (TextView) view
					.findViewById(R.id.item_general_contact_delete_text_l);
			TextView deleteViewR = (TextView) view
					.findViewById(R.id.item_general_contact_delete_text_r);
			LinearLayout deleteLay = (LinearLayout)view.findViewById(R.id.back);
			LinearLayout selectLay = (LinearLayout)view.findViewById(R.id.select_attri_layout);
			ImageView deleteView = (ImageView) view.findViewById(R.id.comp_delete_img);//4.1以下的删除叉叉
			ImageView arrowView = (ImageView) view.findViewById(R.id.phone_name__edit_imageview);

			// 根据权限显示公开程度图标
			if(item.getPermission()==null   || item.getPermission().size()==0  ){
				iconView.setImageResource(R.drawable.limit_totally_close);
			}else if(item.getPermission().size()==1  && "a".equals(item.getPermission().get(0).getId())){
				iconView.setImageResource(R.drawable.limit_totally_open);
			}else {
				iconView.setImageResource(R.drawable.limit_some_open);
			}
			
			// setText runs before the watcher is attached, so filling the row does not flag the
			// item or reveal save.
			contentView.setText(item.getContent());
			contentView.addTextChangedListener(new TextWatcher() {
				//这个类目前的作用为监听了内容的修改
				@Override
				public void onTextChanged(CharSequence s,int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Every text change copies the whole text into the item and marks it changed.
					item.setContent(s.toString());
					item.setDataChangeFlag(true);
					rightView.setVisibility(View.VISIBLE);
				}
			});
			if(item.isCanUpdateContent()){//是否可编辑内容
				contentView.setEnabled(true);	
				// The cursor goes to the length of the trimmed content, or to 0 when the content
				// is null.
				contentView.setSelection( item.getContent()==null? 0 : item.getContent().trim().length());
			}else {
				contentView.setEnabled(false);				
			}
			if(item.isCanUpdateShare()){//是否可修改权限
				arrowView.setVisibility(View.VISIBLE);
			}else {
				arrowView.setVisibility(View.INVISIBLE);
				// Tapping is disabled here, and the click handler below also rechecks
				// isCanUpdateShare.
				selectLay.setEnabled(false);//直接不接受事件监听了
			}
			
			contentView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {//长按不反应
					Log.e("OnLongClickListener", "OnLongClickListener");
					return false;
				}
			});
			
			nameView.setText(item.getName());
			selectLay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(item.isCanUpdateShare()){//是否可修改权限
						// Records the row so the 3017 result updates this item. The picker
						// receives the current name, shares and extra flag.
						position_listview = position;
		            	Intent intent = new Intent(AttributesEditActivity.this, SelectAttributesActivity.class);
						intent.putExtra("typeSelect", item.getName());
						intent.putExtra("shares", (Serializable)item.getPermission());
						intent.putExtra("isExtra", item.isExtra());
						startActivityForResult(intent, 3017);
					}
				}
			});
			
			if(!item.isExtra()){//非动态的
				// Fixed rows get a grey back layer and delete buttons that do nothing.
				deleteLay.setBackgroundColor(ctx.getResources().getColor(R.color.line_bg_pop));
				deleteViewL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				deleteViewR.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				
			}else {//动态的
				deleteLay.setBackgroundColor(ctx.getResources().getColor(R.color.red_tip));
				deleteViewL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closes the open swipe and then dismisses the row, which reaches
						// SwipeListListener.onDismiss, where the row is removed.
						_mSwipeListView.closeAnimate(position);
						_mSwipeListView.dismiss(position);
						
					}
				});
				deleteViewR.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_mSwipeListView.closeAnimate(position);
						_mSwipeListView.dismiss(position);
					}
				});
				
			}
			
			if (Build.VERSION.SDK_INT >= 16) {//API 16 (4.1) 及以上
				deleteView.setVisibility(View.GONE);
			}else{			//4.1以下时：

				// Below API 16 the delete icon is shown, and fixed rows get a grey image for it.
				deleteView.setVisibility(View.VISIBLE);
				//非动态删除叉叉设置不可用背景图片
				if(!item.isExtra()){//非动态的
					deleteView.setImageResource( R.drawable.rss_delete_gray);
				}
			}
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(item.isExtra()){//是否为动态添加的
						// A confirm dialog opens only for extra rows.
						AlertDialog dialog = new AlertDialog.Builder(ctx).create(); 
						dialog.setTitle("提示");
						dialog.setMessage("确认删除？");
						
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {	
					        	// The handler rechecks the item now at this position before
					        	// removing it. checkLimit can then show the add row again.
					        	ContactSomeOneItem item = list.get(position);
					        	if (item.isExtra()) {
					        		list.remove(position);
					        		rightView.setVisibility(View.VISIBLE);
					        	}
					        	checkLimit();
					        	adapter.notifyDataSetChanged();
					        }
					    });
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	 dialog.dismiss();
				        }
				    });
					dialog.show();
					}
				}
			});
			return view;
	
		}


	}
	/**
	 * Handles taps and dismissals from the swipe list against the shared list.
	 */
	class SwipeListListener extends BaseSwipeListViewListener{

		@Override
		public void onClickFrontView(int position) {
			super.onClickFrontView(position);
			
			// Tapping the front view only refreshes the rows.
			Object obj = list.get(position);
			if (obj instanceof ContactSomeOneItem) {
				adapter.notifyDataSetChanged();
			}
		}
		@Override
		public void onDismiss(int[] reverseSortedPositions) {
			// Positions arrive in reverse sorted order, so removing higher indices first keeps the
			// lower ones valid. Fixed rows are skipped, and save is revealed only when a row is
			// removed.
			for (int position : reverseSortedPositions) {
				ContactSomeOneItem item = list.get(position);
				if (item.isExtra()) {
					list.remove(position);
					rightView.setVisibility(View.VISIBLE);
				}
				checkLimit();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
}

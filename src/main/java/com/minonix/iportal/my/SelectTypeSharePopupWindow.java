/*
 * An Android activity, styled as a popup list, that lets the user pick one value of a kind chosen
 * by the "option" extra: 1 a category, 2 a share scope, 3 a sex, 4 a home-page app row count.
 * initData fills the shared listData from stored JSON preferences or fixed values and marks the
 * preselected entry. The item click listener applies each option's selection rules to listData,
 * and the confirm listener turns the selected entries into the result Intent or, for option 4, a
 * preference. For categories, custom entries are added or deleted through HTTP posts whose success
 * handlers edit listData and rewrite the stored category array.
 */
package com.minonix.iportal.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择类别、分享范围、性别或首页应用行数的弹出窗口
 *
 */
public class SelectTypeSharePopupWindow extends SudyActivity {
	
	private long userId;  
	
	private TextView cancelView;
	private TextView confirmView;
	private SimpleScrollListView simpleListView;
	private SelectAttributesAdapter adapter;
	/**
	 * Backing list for the adapter and for every listener; it is passed to the adapter in
	 * initView, changed in place, and followed by adapter.notifyDataSetChanged() so the list view
	 * redraws.
	 */
	private List<AttributesItem> listData = new ArrayList<AttributesItem>();
	
	/**
	 * Which selection mode is active (1 category, 2 share scope, 3 sex, 4 row count); defaults to
	 * 1 and is replaced from the intent in initData before any list is built.
	 */
	private int option = 1;
	private String typeSelect;// 选择的自定义类别
	/**
	 * Incoming row count without the "行" suffix; getLinesData appends "行" before matching it
	 * against item names.
	 */
	private String linesSelect;
	private String sexSelect;//选择的性别
	private ArrayList<AttributesItem> sharesSelect;//分享范围
	
	/**
	 * Sent as the "type" parameter of the add and delete requests; stays null when the extra is
	 * missing or empty.
	 */
	private String fromType;
	
	/**
	 * Closes without calling setResult, so the caller receives Android's default cancelled result.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// For options 1 and 3 the click rules keep one entry selected; if several were, the
			// last putExtra would win, and if none is, the extra is absent.
			if (option ==1) {
				for (AttributesItem attributesItem : listData) {
					if (attributesItem.isSelect()) {
						intent.putExtra("typeSelect", attributesItem.getName());
					}
				}
			}else if (option == 2) {
				// Option 2 allows several entries, so every selected item is collected and
				// returned together under "sharesSelect".
				ArrayList<AttributesItem> listShare = new ArrayList<AttributesItem>();
				for (AttributesItem attributesItem : listData) {
					if (attributesItem.isSelect()) {
						listShare.add(attributesItem);
					}
				}
				intent.putExtra("sharesSelect", listShare);
			}else if (option == 3) {
				for (AttributesItem attributesItem : listData) {
					if (attributesItem.isSelect()) {
						intent.putExtra("sexSelect", attributesItem.getName());
					}
				}
			} else if (option == 4) {
				for (AttributesItem attributesItem : listData) {
					if (attributesItem.isSelect()) {
						// Only the part before "行" is stored, e.g. "3行" saves "3"; no extra is
						// added for option 4, so the caller gets an empty Intent.
						PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("indexAppRows", attributesItem.getName().split("行")[0]);
					}
				}
			}
			setResult(Activity.RESULT_OK, intent);
			exitActivity();
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final AttributesItem item = listData.get(position);
			if (option == 1) {
					// Ordinary entries are single-select; the "自定义" entry is never selected
					// itself, it opens a dialog for entering a new category name.
					if (!item.getName().equals("自定义")) {
						for (AttributesItem attributesItem : listData) {
							attributesItem.setSelect(false);
						}
						item.setSelect(true);
					}else {
						View textEntryView = LayoutInflater.from(SelectTypeSharePopupWindow.this).inflate(R.layout.item_msg_group_dialog, null);
						final EditText etCon;
						etCon = (EditText) textEntryView.findViewById(R.id.edittext_edit);
						etCon.setHint("类别名称");
						// Places the cursor at the end of whatever text the inflated field already
						// holds.
						final CharSequence text = etCon.getText();
						if (text instanceof Spannable) {
							Spannable spanText = (Spannable) text;
							Selection.setSelection(spanText, text.length());
						}
						
						TextView editviewTextView = (TextView) textEntryView.findViewById(R.id.edittext_view);
						editviewTextView.setText("创建自定义类别名称");
						
					    // 对话框的确认按钮
					    TextView m_btnConfirm = (TextView)textEntryView.findViewById(R.id.plsBtnConfirm);
					    // 对话框的取消按钮
					    TextView m_btnCancel = (TextView)textEntryView.findViewById(R.id.plsBtnCancel);
					    
					    // The buttons live in the inflated layout, not in AlertDialog's own
					    // buttons, so the dialog is not closed automatically and each branch below
					    // cancels it explicitly.
					    final AlertDialog m_currDlg  = new AlertDialog.Builder(SelectTypeSharePopupWindow.this).create();
					    m_currDlg.setView(textEntryView);
						m_currDlg.show();
						
						//对话框的按钮点击事件
						View.OnClickListener clickListener = new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								final long id = v.getId();
								if( id == R.id.plsBtnConfirm )		// 确认
								{	
									String str = etCon.getText().toString().trim();
									// Input is trimmed first; empty input and input longer than 20
									// characters are rejected with a toast and the dialog stays
									// open.
									if (str.length() ==0) {
										toast("请输入类别名称");
									}else if ( str.length() > 20) {
										toast("输入的长度超过最大长度");
									}else if (str.length()>0) {
										
										// Stays true only when no existing entry has exactly the
										// same name (case-sensitive), so duplicates are refused.
										boolean tag = true;
										for (AttributesItem attributesItem : listData) {
											if (str.trim().equals(attributesItem.getName())) {
												tag = false;
											}
										}
										
										if (tag) {
											// The dialog closes before the request; the new entry
											// appears only if the server answers with result "1".
											m_currDlg.cancel();
											addSelfDefineAtttributeNet(str);
										}else {
											toast("类别名称已经存在");
										}
										
									}
								}
								else if (id == R.id.plsBtnCancel) // 取消
								{
									m_currDlg.cancel();
								}
							}
						};
						
						m_btnConfirm.setOnClickListener(clickListener);
						m_btnCancel.setOnClickListener(clickListener);
					}
			}else if (option == 2) {
				// "a" and "p" are exclusive: choosing either clears every other selection. Other
				// entries toggle and clear "a" and "p". E.g. with "p" selected, tapping X selects
				// only X; tapping X again leaves nothing selected, so "p" is reselected below.
				if ("a".equals(item.getId())) {
					for (AttributesItem attributesItem : listData) {
						attributesItem.setSelect(false);
					}
					item.setSelect(true);
				}else if ("p".equals(item.getId())) {
					for (AttributesItem attributesItem : listData) {
						attributesItem.setSelect(false);
					}
					item.setSelect(true);				
				}else {
					for (AttributesItem attributesItem : listData) {
						if ("a".equals(attributesItem.getId()) || "p".equals(attributesItem.getId())) {
							attributesItem.setSelect(false);
						}
					}
					item.setSelect(!item.isSelect());
					
					// The loop stops at the first selected entry, so count is only 0 or 1 and just
					// tells whether anything is selected.
					int count = 0;
					for (AttributesItem attributesItem : listData) {
						if (attributesItem.isSelect()) {
							count++;
							break;
						}
					}
					// 没有选中项时默认选中 "p"
					if (count == 0) {
						for (AttributesItem attributesItem : listData) {
							if ("p".equals(attributesItem.getId())) {
								attributesItem.setSelect(true);
								break;
							}
						}
					}
				}
			}else if (option == 3) {
				// Sex is strictly single-select.
				for (AttributesItem attributesItem : listData) {
					attributesItem.setSelect(false);
				}
				item.setSelect(true);
			}else if (option == 4) {
				// Same pattern as categories: fixed row counts are single-select, while "自定义"
				// opens a numeric-entry dialog.
				if (!item.getName().equals("自定义")) {
					for (AttributesItem attributesItem : listData) {
						attributesItem.setSelect(false);
					}
					item.setSelect(true);
				}else {
					View textEntryView = LayoutInflater.from(SelectTypeSharePopupWindow.this).inflate(R.layout.item_msg_group_dialog, null);
					final EditText etCon;
					etCon = (EditText) textEntryView.findViewById(R.id.edittext_edit);
					etCon.setHint("请输入首页应用行数");
					etCon.setInputType(InputType.TYPE_CLASS_NUMBER);
					final CharSequence text = etCon.getText();
					if (text instanceof Spannable) {
						Spannable spanText = (Spannable) text;
						Selection.setSelection(spanText, text.length());
					}
					
					TextView editviewTextView = (TextView) textEntryView.findViewById(R.id.edittext_view);
					editviewTextView.setText("首页应用行数");
					
					// 对话框的确认按钮
					TextView m_btnConfirm = (TextView)textEntryView.findViewById(R.id.plsBtnConfirm);
					// 对话框的取消按钮
					TextView m_btnCancel = (TextView)textEntryView.findViewById(R.id.plsBtnCancel);
					
					final AlertDialog m_currDlg  = new AlertDialog.Builder(SelectTypeSharePopupWindow.this).create();
					m_currDlg.setView(textEntryView);
					m_currDlg.show();
					
					//对话框的按钮点击事件
					View.OnClickListener clickListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final long id = v.getId();
							if( id == R.id.plsBtnConfirm )		// 确认
							{	
								String str = etCon.getText().toString().trim();
								// trim never returns null; more than two characters is rejected,
								// e.g. "100", while two-digit values such as "12" pass here and
								// fail the range check.
								if (str == null || str.equals("") || str.length() > 2) {
									toast("输入不合法，请输入10以内数字");
								}else if (str.length()>0) {
									
									int numInt = Integer.parseInt(str);
									// Accepts 1 to 9: "0" and "10" are refused, "9" is accepted.
									if (numInt <10 && numInt>=1) {
										m_currDlg.cancel();
										// A valid custom value is saved and the activity finishes
										// with RESULT_OK right away, without going through the
										// confirm button and without result extras.
										PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("indexAppRows", str);
										setResult(Activity.RESULT_OK);
										finish();
									}else {
										toast("请输入10以内数字");
									}
								}
							}
							else if (id == R.id.plsBtnCancel) // 取消
							{
								m_currDlg.cancel();
							}
						}
					};
					
					m_btnConfirm.setOnClickListener(clickListener);
					m_btnCancel.setOnClickListener(clickListener);
				}
			}
			// Runs after every branch; for the "自定义" entries nothing has changed yet, since the
			// dialog acts later.
			adapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			final AttributesItem item = listData.get(position);
			// Deletion is offered only in category mode and only for entries whose allowDel is 1.
			if (option ==1 && item.getAllowDel() ==1) {
				
				final AlertDialog dialog = new AlertDialog.Builder(SelectTypeSharePopupWindow.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("您正在删除这个自定义类别，确认继续？");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The entry is removed from listData and storage only after the server
						// confirms the delete.
						deleteSelfDefineAtttributeNet(listData.get(position).getName(), position);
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
			return false;
		}
	};
	
	
	/**
	 * super.onCreate is called inside initView; initView must run before initData because the data
	 * loaders call adapter.notifyDataSetChanged() and the adapter is created in initView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initView(savedInstanceState);
		initData();
	}
	
	private void initView(Bundle savedInstanceState) {
		// Status bar colour is applied before super.onCreate; the value is black with alpha 0x02,
		// nearly transparent.
		setStatusColor(Color.parseColor("#02000000"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_type_dialog);
		SeuUtil.hideActionBar(this);
		
		confirmView = (TextView) findViewById(R.id.types_confirm);
		cancelView = (TextView) findViewById(R.id.types_concel);
		cancelView.setOnClickListener(cancelListener);
		confirmView.setOnClickListener(confirmListener);
		simpleListView = (SimpleScrollListView) findViewById(R.id.types_simplelitview);
		
		adapter = new SelectAttributesAdapter(this, listData, 1);
		simpleListView.setAdapter(adapter);
		simpleListView.setOnItemClickListener(itemClickListener);
		simpleListView.setOnItemLongClickListener(itemLongClickListener);
	}
	
	private void exitActivity() {
		finish();
	}
	
	/**
	 * Reads the extras that choose the mode and the preselection, then fills listData with the
	 * matching loader; listData is cleared first so only one mode's entries are shown.
	 */
	private void initData() {
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		listData.clear();
		//获取传值
		option = getIntent().getIntExtra("option", 1);
		if (getIntent().getStringExtra("fromType") != null && !"".equals(getIntent().getStringExtra("fromType"))) {
			fromType = getIntent().getStringExtra("fromType");
		}
		
		if (option == 1) {
			if (getIntent().getStringExtra("typeSelect") != null && !"".equals(getIntent().getStringExtra("typeSelect"))) {
				typeSelect = getIntent().getStringExtra("typeSelect");
			}
			getTypeFromSharedPreference();
		} else if (option == 2) {
			if (getIntent().getSerializableExtra("shares") != null) {
				// The extra is cast unchecked to a list of AttributesItem.
				sharesSelect = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("shares");
			}
			getShareFromSharedPreference();
		} else if (option == 3) {
			sexSelect = getIntent().getStringExtra("sexSelect");
			getSexData();
		} else if (option == 4) {
			linesSelect = getIntent().getStringExtra("linesSelect");
			getLinesData();
		}
	}
	
	// 类别数据
	private void getTypeFromSharedPreference() {
		boolean flag = false;
		String typesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
		JSONArray typeArray = null;
		try {
			typeArray = new JSONArray(typesStr);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (typeArray == null) {
			// Storage that cannot be parsed as an array closes the popup instead of showing an
			// empty list.
			finish();
			return;
		}
		for (int i=0;i<typeArray.length();i++) {
			try {
				JSONObject typeObj = typeArray.getJSONObject(i);
				AttributesItem item = new AttributesItem();
				item.setName(typeObj.get("name").toString());
				item.setAllowDel(Integer.parseInt(typeObj.get("allowDel").toString()));
				
				if (typeSelect !=null && item.getName().equals(typeSelect)) {
					item.setSelect(true);
					flag = true;
				}
				listData.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		if (flag == false) {
			listData.get(0).setSelect(true);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds share-scope entries from stored {key, name} objects, with key as the item id. Entries
	 * listed in the incoming "shares" extra are preselected, matched through AttributesItem's
	 * equals; with no match the first entry is selected. Unparseable storage closes the popup.
	 */
	private void getShareFromSharedPreference() {
		String sharesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("shares_other_attributes");
		JSONArray sharesArray = null;
		try {
			sharesArray = new JSONArray(sharesStr);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if (sharesArray != null) {
			for (int i=0;i<sharesArray.length();i++) {
				try {
					JSONObject sharesObj = sharesArray.getJSONObject(i);
					AttributesItem item = new AttributesItem();
					item.setId(sharesObj.get("key").toString());
					item.setName(sharesObj.get("name").toString());
					listData.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
			boolean flags = false;
			if (sharesSelect != null && sharesSelect.size()>0) {
				for (AttributesItem attributesItem : listData) {
					if (sharesSelect.contains(attributesItem)) {
						attributesItem.setSelect(true);
						flags = true;
					}
				}
			}
		
			if (flags == false) {
				listData.get(0).setSelect(true);
			}
			adapter.notifyDataSetChanged();
		}else {
			finish();
		}
	}
    
	/**
	 * Touches that no child view handles, such as taps outside the panel, close the popup without
	 * a result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	//添加自定义类别
	private void addSelfDefineAtttributeNet(final String str) {
	      
	    RequestParams params = new RequestParams();
	    params.put("type", fromType);
	    params.put("value", str);
	    params.setNeedLogin(true);
	             
	    SeuHttpClient.getClient().post(Urls.AddUserSelfDefinAttribute_URL, params, new SudyJsonHttpResponseHandler()
	    {
	    	
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    		super.onFailure(statusCode, headers, throwable, errorResponse);
	    	}
	    	
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, final JSONObject response)
	        {	
	        	if (response !=null) {
	        		 try {
	     	        	if (response.getString("result").equals("1")) {
	     	        		for (AttributesItem attributesItem : listData) {
	     	        			attributesItem.setSelect(false);
							}
	     	        		AttributesItem item = new AttributesItem();
	     	        		item.setId(SeuUtil.getUUID());
	     	        		item.setName(str);
	     	        		item.setSelect(true);
	     	        		listData.add(listData.size()-1, item);
	     	        		// checkLimit compares against Integer.MAX_VALUE, so the last entry is
	     	        		// removed only when the index equals that value.
	     	        		if (checkLimit(listData.size()-1)) {
								listData.remove(listData.size()-1);
							}
	     	        		adapter.notifyDataSetChanged();
	     	        		JSONArray typesPreferenceJArray = new JSONArray();
							for (AttributesItem attributesItem : listData) {
								JSONObject typesPreferenceJObj = new JSONObject();
								typesPreferenceJObj.put("name", attributesItem.getName());
								typesPreferenceJObj.put("allowDel", attributesItem.getAllowDel());
							 	typesPreferenceJArray.put(typesPreferenceJObj);
							}
	     	        		
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", typesPreferenceJArray.toString());
	     				}else {
	     					SeuLogUtil.error(SelectTypeSharePopupWindow.this.TAG, response.getString("reason"));
	     				}
	         		
	     			}catch (JSONException e) {
	     				SeuLogUtil.error(e);
	     			}
	        	}
	            
	            // The base handler runs after the local handling, including when the response is
	            // null.
	            super.onSuccess(statusCode, headers, response);
	        }

	        @Override
	        public void onFinish()
	        {
	            super.onFinish();
	        }
	             
	    });
	}
	
	/**
	 * Posts the category to delete. On result "1", if the removed entry was selected, index 0 is
	 * marked selected before the removal. The entry at position is then dropped and the remaining
	 * list is written back to the category preference; other results log the server's reason.
	 */
	private void deleteSelfDefineAtttributeNet(final String str, final int position) {
	      
	    RequestParams params = new RequestParams();
	    params.put("type", fromType);
	    params.put("value", str);
	    params.setNeedLogin(true);
	             
	    SeuHttpClient.getClient().post(Urls.DeleteSelfDefinAttributeType_URL, params, new SudyJsonHttpResponseHandler()
	    {
	    	
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    		super.onFailure(statusCode, headers, throwable, errorResponse);
	    	}
	    	
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, final JSONObject response)
	        {	
	        	if (response != null) {
	        		 try {
	     	        	if (response.getString("result").equals("1")) {
	     	        		if (listData.get(position).isSelect()) {
								listData.get(0).setSelect(true);
							}
	     	        		
	     	        		listData.remove(position);
	     	        		adapter.notifyDataSetChanged();
	     	        		JSONArray typesPreferenceJArray = new JSONArray();
							for (AttributesItem attributesItem : listData) {
								JSONObject typesPreferenceJObj = new JSONObject();
								typesPreferenceJObj.put("name", attributesItem.getName());
								typesPreferenceJObj.put("allowDel", attributesItem.getAllowDel());
							 	typesPreferenceJArray.put(typesPreferenceJObj);
							}
	     	        		
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", typesPreferenceJArray.toString());
	     				}else {
	     					SeuLogUtil.error(SelectTypeSharePopupWindow.this.TAG, response.getString("reason"));
	     				}
	         		
	     			}catch (JSONException e) {
	     				SeuLogUtil.error(e);
	     			}
	        	}
	            
	            super.onSuccess(statusCode, headers, response);
	        }

	        @Override
	        public void onFinish()
	        {
	            super.onFinish();
	        }
	             
	    });
	}
	
	/**
	 * Two fixed entries with ids "1" and "2". The incoming sex is matched on trimmed names, and
	 * the first entry is selected when there is no match.
	 */
	private void getSexData() {
	         AttributesItem item = new AttributesItem();
	         item.setId("1");
	         item.setName("男");
	         listData.add(item);
	         AttributesItem item1 = new AttributesItem();
	         item1.setId("2");
	         item1.setName("女");
	         listData.add(item1);
	         boolean flag = false;
	         if (sexSelect != null && !sexSelect.equals("")) {
	        		 for (AttributesItem attributesItem : listData) {
						if (attributesItem.getName().trim().equals(sexSelect.trim())) {
							attributesItem.setSelect(true);
							flag = true;
							break;
						}
					}
	        	 }
	         if (flag == false) {
	        	 listData.get(0).setSelect(true);
			}
	         adapter.notifyDataSetChanged();
	}
	
	/**
	 * Six fixed entries "1行" to "6行" with ids 1 to 6, plus "自定义" with id 7. Unlike the other
	 * loaders, nothing is preselected when linesSelect matches no entry, e.g. a stored custom
	 * value of "8".
	 */
	private void getLinesData() {
         for (int i=1;i<7;i++) {
         	AttributesItem item = new AttributesItem();
     		item.setId(i+"");
     		item.setName(i+"行");
     		listData.add(item);
         }
     	AttributesItem itemSelf = new AttributesItem();
     	itemSelf.setId("7");
     	itemSelf.setName("自定义");
     	listData.add(itemSelf);
     	
     	if (linesSelect != null && !linesSelect.equals("")) {
    		 for (AttributesItem attributesItem : listData) {
				if (attributesItem.getName().trim().equals(linesSelect.trim()+"行")) {
					attributesItem.setSelect(true);
					break;
				}
			}
    	 }
         adapter.notifyDataSetChanged();
    }

	/**
	 * Returns true only when count equals Integer.MAX_VALUE.
	 */
	private boolean checkLimit(int count) {
		final int MAX_NUM = Integer.MAX_VALUE;
		return count == MAX_NUM;
	} 
}

/*
 * Activity shown as a popup that lets the user pick either one category (option 1) or a set of
 * share attributes (option 2) and hands the choice back to its caller through setResult. onCreate
 * runs initView and then initData. initData reads the intent extras, picks the mode and fills
 * listData from a JSON string cached in user preferences, marking the items that were preselected.
 * Item clicks change the select flags on AttributesItem and redraw the adapter. In category mode
 * the row named "自定义" opens an input dialog that posts a new name to the server, and a long press
 * posts a delete; on success both change listData and rewrite the cached "types_other_attributes"
 * array. Confirm puts the selected items into the result intent and finishes.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
 * State is centred on listData, which the adapter, the click handlers and the network callbacks
 * all share; each handler changes select flags or list contents and then calls
 * notifyDataSetChanged so the rows redraw.
 */
public class SelectTypePopupWindow extends SudyActivity{

    /** 取消的TextView */
    private TextView cancelView;
    /** 确定的TextView */
    private TextView confirmView;
    /** 显示的类型的列表 */
    private SimpleScrollListView simpleListView;
    /** 默认选中的类别 */
    private String typeSelect;
    /** 默认选中的类别(多个) */
    private ArrayList<AttributesItem> sharesSelect;
    /** 适配器 */
    private SelectAttributesAdapter adapter;
    /** 业务类型标识 */
    private String fromType;
    /** 数据源 */
    private List<AttributesItem> listData = new ArrayList<AttributesItem>();
    /** 1:配置类别 2:配置分享属性 */
    private int option = 1;
    /**
     * Filled from the logged-in user in initData.
     */
    private long userId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// initView must come first because it calls super.onCreate and creates the adapter that
    	// the preference loaders in initData notify.
    	this.initView(savedInstanceState);
    	this.initData();
    }
    /**
     * 初始化View
     * @param savedInstanceState
     */
    private void initView(Bundle savedInstanceState){
    	 // The superclass onCreate runs here instead of directly in onCreate, so it happens before
    	 // the layout is set.
    	 super.onCreate(savedInstanceState);
         this.setContentView(R.layout.select_type_dialog);
         SeuUtil.hideActionBar(this);
         this.confirmView = (TextView) this.findViewById(R.id.types_confirm);
         this.cancelView = (TextView) this.findViewById(R.id.types_concel);
         this.cancelView.setOnClickListener(cancelListener);
         this.confirmView.setOnClickListener(confirmListener);
         this.simpleListView = (SimpleScrollListView) this.findViewById(R.id.types_simplelitview);
         // The adapter keeps the same listData instance, so initData and the callbacks clear and
         // refill that list in place rather than replacing it.
         this.adapter = new SelectAttributesAdapter(this, this.listData, 1);
         this.simpleListView.setAdapter(this.adapter);
         this.simpleListView.setOnItemClickListener(itemClickListener);
         this.simpleListView.setOnItemLongClickListener(itemLongClickListener);
    }
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	exitActivity();
        }
    };
    /** 确定按钮监听 */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // In category mode the last selected item's name wins under "typeSelect". If nothing
            // is selected the intent carries no extra.
            if(option == 1){
            	for (AttributesItem item : listData) {
            		if(item.isSelect()){
            			intent.putExtra("typeSelect", item.getName());
            		}
            	}
            }else{
            	// Share mode collects every selected item, in list order, and passes the list as a
            	// Serializable extra under "sharesSelect".
            	ArrayList<AttributesItem> listShare = new ArrayList<AttributesItem>();  
            	for (AttributesItem item : listData) {
            		if(item.isSelect()){
            			listShare.add(item);
            		}
            	}  
            	intent.putExtra("sharesSelect", (ArrayList)listShare);
            }
            // RESULT_OK is returned even when no item ends up selected; the caller gets the extras
            // built above.
            SelectTypePopupWindow.this.setResult(RESULT_OK, intent);
			SelectTypePopupWindow.this.exitActivity();
        }
    };
    
    /** 列表item的点击事件 */
    private android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, final int position, long id) {
            // The list position indexes listData directly, because the adapter was built on the
            // same list.
            AttributesItem item = listData.get(position);
            if(option == 1){
                // In category mode every normal row is single-select: all flags are cleared, then
                // the tapped row is set.
                if(!item.getName().equals("自定义")){
                	for (AttributesItem item2 : listData) {
						item2.setSelect(false);
					}
                	item.setSelect(true);
                }else{
                	
                    // 这个是定义一个对话框，然后将自定义标签添加到列表当中
                    View textEntryView = LayoutInflater.from(SelectTypePopupWindow.this).inflate(R.layout.item_msg_group_dialog, null);
                    // Dialog input whose trimmed text becomes the new category name.
                    final EditText etCon = (EditText) textEntryView.findViewById(R.id.edittext_edit);
                    etCon.setHint("类别名称");
                    // Puts the cursor at the end of the field's text; the field has just been
                    // inflated, so this places it at the end of whatever the layout preset.
                    CharSequence text = etCon.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, text.length());
                    }
                    ((TextView)textEntryView.findViewById(R.id.edittext_view)).setText("创建自定义类别名称");
                    final TextView m_btnConfirm = (TextView)textEntryView.findViewById(R.id.plsBtnConfirm);
                    final TextView m_btnCancel  = (TextView)textEntryView.findViewById(R.id.plsBtnCancel);
                    // The dialog has no built-in buttons; the confirm and cancel TextViews inside
                    // the inflated view are wired to clickListener below.
                    final AlertDialog m_currDlg = new AlertDialog.Builder(SelectTypePopupWindow.this).create(); 
                    m_currDlg.setView(textEntryView); 
                    m_currDlg.show();
                    
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long id = v.getId();
                            if(id == R.id.plsBtnConfirm){
                                String typeName = etCon.getText().toString().trim();
                                // Checks run in order: empty, longer than 20 characters after
                                // trimming, then a duplicate of any existing name, including
                                // "自定义". For example, "  Work " trims to "Work" (4 chars), passes
                                // the length checks and is rejected only if a row is already named
                                // "Work".
                                if(typeName.length() == 0){
                                	toast("请输入类别名称");
                                }else if(typeName.length() > 20){
                                	toast("输入的长度超过最大长度");
                                }else if(typeName.length() > 0){
                                	boolean tag = true;
                                	for (AttributesItem item : listData) {
										if (typeName.trim().equals(item.getName())) {
											tag = false;
										}
									}
                                	if (!tag) {
                                		toast("类别名称已经存在");
                    				}else{
                    					// The dialog closes before the request is sent. listData
                    					// changes only later, if the server replies with result
                    					// "1".
                    					m_currDlg.cancel();
                    					addSelfDefineAtttributeNet(typeName);
                    				}
                                }
                            }else if(id == R.id.plsBtnCancel){
                                m_currDlg.cancel();
                            }
                        }
                    };
                    m_btnConfirm.setOnClickListener(clickListener);
                    m_btnCancel.setOnClickListener(clickListener);
                }
            }else if(option == 2){
                // In share mode the rows with id "a" and "p" are exclusive: choosing either clears
                // every other row.
                if("a".equals(item.getId())){
                	for (AttributesItem item2 : listData) {
						item2.setSelect(false);
					}
                    item.setSelect(true);
                }else if("p".equals(item.getId())){
                	for (AttributesItem item2 : listData) {
						item2.setSelect(false);
					}
                    item.setSelect(true);
                }else {
                	// Any other id is multi-select: the "a" and "p" rows are cleared and the
                	// tapped row's flag is toggled.
                	for (AttributesItem item2 : listData) {
                		if ("a".equals(item2.getId()) || "p".equals(item2.getId())) {
                            item2.setSelect(false);
    					}
					}
                	item.setSelect(!item.isSelect()); 
                	
                	//当全没选择时，默认选中id为p的项
                	int count = 0;
                	for (AttributesItem attributdes : listData) {
						if (attributdes.isSelect()) {
							count++;
							break;
						}
					}
                	if (count == 0) {
						for (AttributesItem attributdes : listData) {
							if ("p".equals(attributdes.getId())) {
								attributdes.setSelect(true);
								break;
							}
						}
					}
				}
            }
            // Runs after every branch. When the custom-name dialog was opened, nothing has changed
            // yet and the redraw is harmless.
            adapter.notifyDataSetChanged();
        }
    };
    /** 列表item的长按事件 */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // Deleting is offered on every row, but only in category mode.
            if(option != 2){
                AlertDialog dialog = new AlertDialog.Builder(SelectTypePopupWindow.this).create();
                dialog.setTitle("提示");
                dialog.setMessage("您正在删除这个自定义类别，确认继续？");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position captured at the long press is passed on and used again when
                        // the server replies.
                        deleteSelfDefineAtttributeNet(listData.get(position).getName(), position);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            // Returning false leaves the long press unconsumed by this listener.
            return false;
        }
    };
    /**
     * 结束界面
     */
    private void exitActivity(){
    	finish();
    }
    /**
     * 初始化界面的数据
     */
    @SuppressWarnings("unchecked")
    private void initData(){
        userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
        this.listData.clear();
        // A missing "option" extra means category mode.
        this.option = this.getIntent().getIntExtra("option", 1);
        // fromType is kept only when non-empty; otherwise it stays null and is sent that way as
        // the "type" request parameter.
        if (getIntent().getStringExtra("fromType")!=null 
        		&& !"".equals(getIntent().getStringExtra("fromType"))) {
        	fromType = getIntent().getStringExtra("fromType");
		}
        
        // Option values other than 1 and 2 leave the list empty.
        if(option == 1){
            if (getIntent().getStringExtra("typeSelect")!=null 
            		&& !"".equals(getIntent().getStringExtra("typeSelect"))) {
            	typeSelect = getIntent().getStringExtra("typeSelect");
			}
            this.getTypeFromSharedPreference();
        }else if(option == 2){
        	if(getIntent().getSerializableExtra("shares")!=null){
        		sharesSelect =  (ArrayList<AttributesItem>) getIntent().getSerializableExtra("shares");
        	}
            this.getShareFromSharedPreference();
        }
    }
    /**
     * 从缓存当中获取其他标注的展示
     */
    private void getTypeFromSharedPreference(){
    	// The cached value is a JSON array of objects that each carry a "name".
    	String typesStr = PreferenceUtil.getInstance(this.getApplicationContext()).queryPersistUserString("types_other_attributes");
        JSONArray typeArray = null;
        try {
        	typeArray = new JSONArray(typesStr);
        } catch (JSONException e1) {
        	e1.printStackTrace();
        	SeuLogUtil.error(e1);
		}
        // If the cached string does not parse, the screen closes without a result.
        if(typeArray == null){
            this.finish();
            return;
        }
        boolean flag = false;
        // An entry that fails to parse is logged and skipped, and the loop goes on with the rest.
        for (int i = 0; i < typeArray.length(); i++) {
            try {
                JSONObject typeObj = typeArray.getJSONObject(i);
                AttributesItem item = new AttributesItem();
                item.setName(typeObj.get("name").toString());
                // Every entry whose name equals typeSelect gets selected, and flag records whether
                // at least one matched.
                if(typeSelect != null && item.getName().equals(typeSelect)){
                    item.setSelect(true);
                    flag = true;
                }
                listData.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
        // If nothing matched the caller's selection, the first cached entry becomes the default.
        if(!flag){
            listData.get(0).setSelect(true);
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * 从缓存当中获取分享的属性
     */
    private void getShareFromSharedPreference(){
        String sharesStr = PreferenceUtil.getInstance(this.getApplicationContext()).queryPersistUserString("shares_other_attributes");
        JSONArray sharesArray = null;
        try {
        	sharesArray = new JSONArray(sharesStr);
        } catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
        if(sharesArray != null){
	        for (int i = 0; i < sharesArray.length(); i++) {
	            try {
	                JSONObject shareObj = sharesArray.getJSONObject(i);
	                AttributesItem item = new AttributesItem();
	                // Each share entry maps its "key" to the item id and its "name" to the item
	                // name, and the id is what selection matching uses.
	                item.setId(shareObj.get("key").toString());
	                item.setName(shareObj.get("name").toString());
	                listData.add(item);
	            } catch (JSONException e) {
	                e.printStackTrace();
	                SeuLogUtil.error(e);
	            }
	        }

	        boolean flags = false;
	        // Preselection matches by id. For example, if the caller passed items with ids "x" and
	        // "y" and the cache holds "a", "x", "p", only "x" is marked.
	        if(sharesSelect != null && sharesSelect.size() > 0){
	        	for (AttributesItem temp : sharesSelect) {
					for (AttributesItem target : listData) {
						if(temp.getId().equals(target.getId())){
							target.setSelect(true);
							flags = true;
						}
					}
				}
	        }
	        // With no preselection match, the first row is selected by default.
	        if(!flags){
	            listData.get(0).setSelect(true);
	        }
	        adapter.notifyDataSetChanged();
        }else{
            // If the share cache does not parse, the screen closes without a result.
            this.finish();
        }
    }
    /**
     * 点击外面的时候结束页面
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity itself finishes it without setResult, so the caller
        // sees RESULT_CANCELED.
        this.finish();
        return true;
    }
    /**
     * 添加一个自定义属性
     */
    private void addSelfDefineAtttributeNet(final String typeName) {
        RequestParams params = new RequestParams();
        // The business type from the intent tells the server which attribute group gets the new
        // value.
        params.put("type", this.fromType);   //business type
        params.put("value", typeName);  //Value

    	params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.AddUserSelfDefinAttribute_URL, params, new SudyJsonHttpResponseHandler() {
    		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    			if (response != null) {
					try {
    				// Only result "1" counts as success; any other value is logged with the
    				// server's reason.
    				if(response.getString("result").equals("1")){
    					for (AttributesItem item : listData) {
    						item.setSelect(false);
						}
    					AttributesItem item = new AttributesItem();
    					item.setId(SeuUtil.getUUID());
    					item.setName(typeName);
    					item.setSelect(true);
    					// The new row goes in before the last element, which keeps the "自定义" row
    					// at the end. For example, [A, B, 自定义] becomes [A, B, New, 自定义], with New
    					// as the only selected row.
    					listData.add(listData.size()-1, item);
    					adapter.notifyDataSetChanged();

    					String typesArray = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
    					if(typesArray != null){
    						try{
    							JSONArray typesPreferenceJArray = new JSONArray();

    							JSONArray typesPreferenceJArrayOld = new JSONArray(typesArray);
    							// Every cached name except the last is copied; then the new name
    							// and "自定义" are added, so the cache keeps the same order as the
    							// list. For example, [A, B, 自定义] is stored as [A, B, New, 自定义].
    							for(int k=0; k<typesPreferenceJArrayOld.length()-1 ;k++){
    								JSONObject typesPreferenceJObj = new JSONObject();
    								typesPreferenceJObj.put("name", ((JSONObject)typesPreferenceJArrayOld.get(k)).get("name"));
    								typesPreferenceJArray.put(typesPreferenceJObj);
    							}
    							JSONObject typesPreferenceJObj = new JSONObject();
    							typesPreferenceJObj.put("name", typeName);
    							typesPreferenceJArray.put(typesPreferenceJObj);
    							JSONObject typesPreferenceJObj1 = new JSONObject();
    							typesPreferenceJObj1.put("name", "自定义");
    							typesPreferenceJArray.put(typesPreferenceJObj1);
    							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", typesPreferenceJArray.toString());
    						}catch (JSONException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
    					}
    				}else{
    					SeuLogUtil.error(TAG, response.getString("reason"));
    				}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
                }
    			// The superclass success handling runs after the local list and cache updates.
    			super.onSuccess(statusCode, headers, response);
    		}
    		@Override
		public void onFinish() {
			super.onFinish();
		}
        });
    }
    /**
     * 删除一个自定义属性
     */
    private void deleteSelfDefineAtttributeNet(final String typeName,final int position) {
        RequestParams params = new RequestParams();
        params.put("type", this.fromType);
        params.put("value", typeName);

    	params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.DeleteSelfDefinAttributeType_URL, params, new SudyJsonHttpResponseHandler() {
    		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    			if (response != null) {
					try {
    				if(response.getString("result").equals("1")){
    					// If the removed row was selected, the selection moves to index 0 before
    					// the removal, so the list keeps a selected row.
    					if(listData.get(position).isSelect()){
    						listData.get(0).setSelect(true);
    					}
    					listData.remove(position);
    					adapter.notifyDataSetChanged();
                        // The cache is rebuilt from the whole current list in display order, "自定义"
                        // included, so it matches what the list now shows.
                        JSONArray typesPreferenceJArray = new JSONArray();
                        for(AttributesItem item : listData){
                            JSONObject typesPreferenceJObj = new JSONObject();
                            typesPreferenceJObj.put("name", item.getName());
                            typesPreferenceJArray.put(typesPreferenceJObj);
                        }
                        PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", typesPreferenceJArray.toString());
    				}else{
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

/*
 * Lets the user pick one category and a set of sharing permissions, then hands them back to the
 * calling screen. onCreate reads the caller's extras and fills two item lists from JSON kept in
 * user preferences. It marks the caller's earlier choices as selected and binds each list to its
 * own adapter and click listener. The listeners change the selection flags on the shared items and
 * refresh the adapters. exitActivity, reached from the save button or the system back key, reads
 * those flags to build the result Intent.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类属性和共享属性页面
 *
 */

public class SelectAttributesActivity extends SudyActivity {

	private SimpleScrollListView simpleViewType ;
	private SimpleScrollListView simpleViewPreViliege;
	private TextView typeNoDataView ;
	private TextView previliegeNoDataView ;
	private long userId ;
	//自定义分类属性
	private List<AttributesItem> listType = new ArrayList<AttributesItem>() ;
	//共享权限属性
	private List<AttributesItem> listPreviliege = new ArrayList<AttributesItem>() ;
	/**
	 * Both adapters wrap the same list objects the click listeners modify, so notifyDataSetChanged
	 * is enough to show new selection flags.
	 */
	private  SelectAttributesAdapter adapterType  ;
	private  SelectAttributesAdapter adapterPreviliege ;
	private LinearLayout attriTypelayout ;
	//是否加入额外的选项，默认加入
	private boolean isExtra = true ;
	/**
	 * Order matters: initViews must run before isExtra is applied because attriTypelayout is used,
	 * and initDatas must fill the lists (or finish) before the adapters are built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_select_attributes);
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext()) ;
		initActionBar() ;
		initViews() ;
		// Defaults to true, so callers that omit the extra see the category section and get a
		// "type" extra back.
		isExtra = getIntent().getBooleanExtra("isExtra", true) ;
		if(isExtra == false){
			attriTypelayout.setVisibility(View.GONE) ;
			isExtra = getIntent().getBooleanExtra("isExtra", true) ;
		}else{
			attriTypelayout.setVisibility(View.VISIBLE) ;
		}
		initDatas();				
		adapterType = new SelectAttributesAdapter(this , listType ,1) ;
		adapterPreviliege = new SelectAttributesAdapter(this , listPreviliege , 2) ;
		simpleViewType.setAdapter(adapterType);
		simpleViewPreViliege.setAdapter(adapterPreviliege);
		simpleViewType.setOnItemClickListener(itemClickType);
		simpleViewPreViliege.setOnItemClickListener(itemClickPreViliege);
	}
	
	private void initViews(){
		simpleViewType = (SimpleScrollListView) findViewById(R.id.simplelistview_attribute_type) ;
		simpleViewPreViliege = (SimpleScrollListView) findViewById(R.id.simplelistview_attribute_previliege) ;
		typeNoDataView = (TextView) findViewById(R.id.type_no_data_view) ;
		previliegeNoDataView = (TextView) findViewById(R.id.previliege_no_data_view) ;
		attriTypelayout = (LinearLayout) findViewById(R.id.attribute_type_layout) ;
	}
	
	/**
	 * Save text view in the action bar; every list click makes it visible.
	 */
	private TextView rightView ;
	/**
	 * The left button closes without a result and the right one saves through exitActivity;
	 * rightView is found by id only after the bar is installed.
	 */
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
	    //标题内容 //左边响应事件
		builder.LeftViewOptions("取消",R.drawable.app_bg, backListener); //返回按钮
		//中间内容
		builder.centerViewOptions(0, null);  
		builder.centerTextViewOptions("请选择", 0);
		builder.rightViewOptions(R.drawable.app_bg,rightListener);
		//右边内容
		builder.rightTextViewOptions("保存", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		//初始化ActionBar
		SeuActionBarView seuActionBarView = new SeuActionBarView(this,null);
		seuActionBarView.init(builder);
		
		CommonActionBar commonActionBar = CommonActionBar.getInstance();
		commonActionBar.setActionBar(this, seuActionBarView,this.getResources().getDrawable(R.drawable.actionbar_bg_my));
		rightView = (TextView) findViewById(R.id.right_actionbar_text_base) ;
	}
	private android.view.View.OnClickListener rightListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {				
			exitActivity() ;
		}
	};
	
	/**
	 * Builds the result from the current flags, e.g. types [A, B*] and permissions [a, x*, y*]
	 * give type "B" and previliegeList [x, y].
	 */
	private void exitActivity(){
		Intent data = new Intent() ;
		String type = "" ;
		// Only the first selected category is used; the type listener keeps at most one selected.
		for(AttributesItem  item : listType){
			if(item.isSelect()){
				type = item.getName() ;
				break ;
			}
		} 
		ArrayList<AttributesItem> previliegeList = new ArrayList<AttributesItem>();
		for(AttributesItem item : listPreviliege){
			// The "p" entry is dropped, so a selection of only "p" returns an empty list.
			if(item.isSelect()&&(!"p".equals(item.getId()))){
				previliegeList.add(item);
			}
		}
		// With no category selected the activity closes without setResult, so the caller gets
		// RESULT_CANCELED, even when the category section is hidden.
		if (type.equals("")){
			finish();
		}else{
			// The category is returned only when its section was shown.
			if(isExtra){
				data.putExtra("type", type) ;
			}
			
			data.putExtra("previliegeList", previliegeList) ;
			setResult(RESULT_OK, data);
			finish() ;
		}
	}
	
	/**
	 * Cancel closes without a result, unlike the system back key.
	 */
	private android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {				
			finish();
		}
	};
	
	 /**
     * 返回键同样保存并退出
     */
    @Override
    public void onBackPressed() {
    	// Unlike the cancel button, back returns the current selection.
    	exitActivity() ;
    }
	
	//初始化数据
	private void initDatas(){
		// Clearing first keeps items from being added twice if the lists are rebuilt.
		listType.clear() ;
		listPreviliege.clear() ;			
		getDataFromSharedPreference() ;
	}
	
	/**从sharepreference中读取数据*/
	private void getDataFromSharedPreference(){
		// Expects the categories preference as a JSON array of objects with "name", and the shares
		// preference as an array of objects with "key" and "name".
		Intent intent = getIntent() ;
		String typeSelect = intent.getStringExtra("typeSelect") ;
		@SuppressWarnings("unchecked")
		ArrayList<AttributesItem> shares = (ArrayList<AttributesItem>) intent.getSerializableExtra("shares") ;
		//从sharepreference中读取分类
		String typesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
		JSONArray typeArray = null ;
		
		// On a parse failure typeArray stays null, the loop is skipped and the category no-data
		// view stays visible.
		try {
			typeArray = new JSONArray(typesStr);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e) ;
		}
		boolean flag = false ;
		for(int i = 0 ; typeArray != null && i < typeArray.length() ; i++){
			JSONObject  typeObj ;
			try {
				typeObj = typeArray.getJSONObject(i) ;
				AttributesItem item = new AttributesItem() ;
				item.setName(typeObj.get("name").toString()) ;
				
				// Matching is by name, so duplicate names are all selected.
				if(typeSelect != null && item.getName().equals(typeSelect)){
					item.setSelect(true) ;
					flag = true ;
				}				
				listType.add(item) ;
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e) ;
			}				
		}		
		// If the caller's category is absent or not passed, the first category is selected, e.g.
		// typeSelect "Z" over [A, B] selects A.
		if(flag == false && listType.size() > 0){
			listType.get(0).setSelect(true) ;
		}
		
		if(listType != null && listType.size() > 0){
			typeNoDataView.setVisibility(View.GONE) ;
		}
		
		String sharesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("shares_other_attributes");
		JSONArray sharesArray = null ;
		try {
			sharesArray = new JSONArray(sharesStr);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e) ;
		}
		// If the shares JSON cannot be parsed, the activity closes without a result.
		if(sharesArray!=null){
			for(int i = 0 ; i < sharesArray.length() ; i++){
				JSONObject  shareObj ;
				try {
					shareObj = sharesArray.getJSONObject(i) ;
					AttributesItem item = new AttributesItem() ;
					item.setId(shareObj.get("key").toString()) ;
					item.setName(shareObj.get("name").toString()) ;				
					listPreviliege.add(item) ;
				} catch (JSONException e) {
					e.printStackTrace();
					SeuLogUtil.error(e) ;
				}				
			}
			flag = false ;
			// A passed item matches a stored one when its id equals the stored "key"; with no
			// match, the first permission becomes selected.
			if(shares != null && shares.size() > 0){
				for(AttributesItem itemTemp : shares){
					for(AttributesItem item : listPreviliege){
						if(itemTemp.getId().equals(item.getId())){
							item.setSelect(true) ;
							flag = true ;
						}
					}
				}				
			}		
			if(flag== false){
				listPreviliege.get(0).setSelect(true) ;
			}
			
			if(listPreviliege != null && listPreviliege.size() > 0){
				previliegeNoDataView.setVisibility(View.GONE) ;
			}
								
		}else{
			finish();
		}
		
	}
		
	
	/**
	 * Single choice for categories, except the "自定义" entry, which opens a dialog to create a new
	 * category instead of being selected.
	 */
	private AdapterView.OnItemClickListener itemClickType = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			rightView.setVisibility(View.VISIBLE) ;			
			AttributesItem item = listType.get(position) ;
			//如果不是自定义属性
			if(!item.getName().equals("自定义")){
				for(AttributesItem item2 : listType){
					item2.setSelect(false) ;
				}
				item.setSelect(true) ;				
			}else{
				
				LayoutInflater factory = LayoutInflater.from(SelectAttributesActivity.this);
				final View textEntryView = factory.inflate(R.layout.item_msg_group_dialog, null);
				
				final EditText etCon = (EditText) textEntryView.findViewById(R.id.edittext_edit);
				etCon.setHint("类别名称");
				// Puts the cursor at the end of the field's text.
				CharSequence text = etCon.getText();
				if (text instanceof Spannable) {
					Spannable spanText = (Spannable) text;
					Selection.setSelection(spanText, text.length());
				}
				TextView tv = (TextView)textEntryView.findViewById(R.id.edittext_view);
				tv.setText("创建自定义类别名称");
				TextView m_btnConfirm = (TextView)textEntryView.findViewById(R.id.plsBtnConfirm);
				TextView m_btnCancel = (TextView)textEntryView.findViewById(R.id.plsBtnCancel);
				final AlertDialog m_currDlg = new AlertDialog.Builder(SelectAttributesActivity.this).create();
				m_currDlg.setView(textEntryView);					
				m_currDlg.show();
				
				View.OnClickListener l = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						long id = v.getId();
						if(id == R.id.plsBtnConfirm){
							String str = etCon.getText().toString().trim();
							
							// Checks run in order: empty, longer than 20 characters, then a
							// duplicate name; each shows a toast and leaves the dialog open.
							if (str.length() == 0) {
								toast("请输入类别名称");
								return;
							}
							boolean tag = true;
							
							if (str.length() > 20) {
								toast("输入的长度超过最大长度");
								return;
							}
								
							if (str.length() > 0) {
								
								for(AttributesItem item : listType){									
									if ( str.trim().equals(item.getName())) {
										tag = false;
									}
								}
								if (tag == false) {
									toast("类别名称已经存在");
									return;
								} else{
									m_currDlg.cancel();										
									for(AttributesItem item : listType){
										item.setSelect(false) ;
									}			
									AttributesItem newItem = new AttributesItem() ;									
									newItem.setId(SeuUtil.getUUID()) ;
									newItem.setName(str) ;
									newItem.setSelect(true) ;
									// Inserted at size-1, just before the last entry, so the entry
									// that was last (the "自定义" one in stored data) stays at the
									// end.
									listType.add(listType.size()-1,newItem) ;
									adapterType.notifyDataSetChanged() ;
									
									//保存在sharepereference中
									String typesArray = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
									if(typesArray != null){
										try {
											JSONArray typesPreferenceJArray = new JSONArray() ;
											JSONArray typesPreferenceJArrayOld = new JSONArray(typesArray);
											// Copies every stored name except the last, then
											// appends the new name and "自定义", e.g. [A, B, 自定义]
											// becomes [A, B, N, 自定义]; only "name" is kept from
											// each old object.
											for(int k = 0 ; k < typesPreferenceJArrayOld.length()-1 ; k++){
												JSONObject typesPreferenceJObj = new JSONObject() ;
												JSONObject obj = (JSONObject) typesPreferenceJArrayOld.get(k);
												typesPreferenceJObj.put("name", obj.get("name")) ;
												typesPreferenceJArray.put(typesPreferenceJObj) ;
											}
											
											JSONObject typesPreferenceJObj = new JSONObject() ;
											typesPreferenceJObj.put("name", str) ;
											typesPreferenceJArray.put(typesPreferenceJObj) ;
											
											JSONObject typesPreferenceJObj1 = new JSONObject() ;
											typesPreferenceJObj1.put("name", "自定义") ;
											typesPreferenceJArray.put(typesPreferenceJObj1) ;
											
											PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", typesPreferenceJArray.toString()) ;
											
										} catch (JSONException e) {
											e.printStackTrace();
											SeuLogUtil.error(e) ;
										}
										
									}
								}
							}
						}else if(id == R.id.plsBtnCancel)
							m_currDlg.cancel();
					}
				};
				m_btnConfirm.setOnClickListener(l);
				m_btnCancel.setOnClickListener(l);
			}
			// Also runs right after the dialog opens, before confirm; the new item is redrawn by
			// the call inside the confirm branch.
			adapterType.notifyDataSetChanged() ;
		}
	};
	
	/**
	 * "a" and "p" are exclusive choices; the other entries toggle freely and clear both.
	 */
	private AdapterView.OnItemClickListener itemClickPreViliege = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			rightView.setVisibility(View.VISIBLE) ;
			AttributesItem item = listPreviliege.get(position) ;
			if("a".equals(item.getId())){//点击完全开放
				for(AttributesItem item2 : listPreviliege){
					item2.setSelect(false) ;
				}	
				item.setSelect(true) ;	
			}else if("p".equals(item.getId())){//点击完全限制
				for(AttributesItem item2 : listPreviliege){
					item2.setSelect(false) ;
				}	
				item.setSelect(true) ;	
			}else{//点击复制来源、另存为、打印
				for(AttributesItem item2 : listPreviliege){
					if("a".equals(item2.getId())||"p".equals(item2.getId())){
						item2.setSelect(false) ;
					}
				}
				item.setSelect(!item.isSelect()) ;	
				// The loop stops at the first selected item, so hasSelect is only 0 or 1.
				int hasSelect = 0;
				for(AttributesItem item2 : listPreviliege){
					if(item2.isSelect()){						
						hasSelect ++ ;
						break ;
					}
				}
				//如果list中没有一个选中的全都取消了，那么默认选中完全限制
				if(hasSelect==0){
					// Example: with only one other entry selected, tapping it deselects it, the
					// count is 0 and "p" becomes selected.
					for(AttributesItem item2 : listPreviliege){
						if("p".equals(item2.getId())){
							item2.setSelect(true) ;
							break ;
						}
					}
				}
			}
			adapterPreviliege.notifyDataSetChanged() ;
		}
	};
}

/*
 * Shows and edits the logged-in user's gender and who may see it, then saves both with one
 * request. onCreate reads the starting values and edit permissions from the launching intent into
 * fields, and initView renders them. The two rows open SelectTypeSharePopupWindow for a result,
 * and onActivityResult writes the picked value back into the gender text view or sexPriviList.
 * Saving posts those same fields and, on success, returns the new gender text and share list to
 * the caller before finishing. Leaving by either back path first compares the current values with
 * the intent's originals and asks whether to save when they differ.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 性别隐私界面
 * <p>功能：1.修改性别  2.修改性别可见性，隐私可见性</p>
 */
public class UpdateSexActivity extends SudyActivity {
    /** 防止重复提交 */
    private boolean clickable = true;
    /**
     * Whether the gender value itself may be edited, read from the intent; when false the arrow is
     * hidden and tapping the row can only show cannotUpdateSexContentTip.
     */
    private boolean sexCanUpdateContent;
    /**
     * Whether visibility may be edited; when false the share row's arrow is hidden and tapping it
     * does nothing.
     */
    private boolean sexCanUpdateShare;
    private String cannotUpdateSexContentTip;
    /**
     * Holds the intent's original gender text; the edited value lives only in
     * contactTypeContentTextView, and exitMethod reloads this field from the intent before
     * comparing.
     */
    private String sexContent;
    private long myId;
    /**
     * Current visibility selection: it starts as the intent's list, is replaced by each picker
     * result, and is what gets posted on save. Display rules treat a lone entry with id p as not
     * public and a lone a as fully public.
     */
    private ArrayList<AttributesItem> sexPriviList;
    private ImageView shareIconView,shareArrowView,typeArrowView;
    private LinearLayout shareLayout,typeLayout;
    private TextView sharecontentTextView,contactTypeContentTextView;
    /**
     * Set to true by exitMethod when the values differ from the intent's originals; nothing in
     * this class sets it back to false.
     */
    private boolean isDataChange=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_sexinfo);
        initActionBar();
        // initIntent must run before initView, which reads the permission flags, sexContent and
        // sexPriviList to set the arrows, labels and icon.
        initIntent();
        myId = SeuMobileUtil.getLoginUserId(this);
        // Only starts an asynchronous request whose result is written to preferences; it does not
        // touch this screen's views or fields.
        getSharesFromNet();
        initView();
    }

    private void initView() {
        shareLayout=(LinearLayout) findViewById(R.id.updateselfino_share_layout);
        shareLayout.setOnClickListener(selectShareListener);
        sharecontentTextView=(TextView) findViewById(R.id.share_content_textview);
        shareArrowView=(ImageView) findViewById(R.id.share_arrow_view);
        
        typeLayout=(LinearLayout) findViewById(R.id.updateselfino_type_layout);
        contactTypeContentTextView=(TextView) findViewById(R.id.phone_type_content_textview);
        typeArrowView=(ImageView) findViewById(R.id.update_sex_arrow_view);
        shareIconView = (ImageView) findViewById(R.id.sex_share_icon_view);

        typeLayout.setOnClickListener(selectTypeListener);
        //判断是否可以修改类型的view
        if(sexCanUpdateContent){
            typeArrowView.setVisibility(View.VISIBLE);
        }else{
            typeArrowView.setVisibility(View.INVISIBLE);
        }
        //判断是否可以修改可见性的view
        if(sexCanUpdateShare){
            shareArrowView.setVisibility(View.VISIBLE);
        }else{
            shareArrowView.setVisibility(View.INVISIBLE);
        }
        //显示初始值
        if(sexContent!=null){
            contactTypeContentTextView.setText(sexContent);
        }
        String previ="";
        // Maps the share list to a label and icon: exactly one entry with id p is not public,
        // exactly one with id a is fully public, and any other non-empty list, e.g. [a, x] or even
        // [p, x], is partly public. A null or empty list also counts as not public.
        // onActivityResult repeats this mapping for picker results.
        if(sexPriviList!=null&&sexPriviList.size()!=0){
            if(sexPriviList.size()==1&&"p".equals(sexPriviList.get(0).getId())){
                previ="不公开";
                shareIconView.setImageResource(R.drawable.limit_totally_close);
            }else if(sexPriviList.size()==1&&"a".equals(sexPriviList.get(0).getId())){
                previ="完全公开";
                shareIconView.setImageResource(R.drawable.limit_totally_open);
            }else{
                previ="半公开";
                shareIconView.setImageResource(R.drawable.limit_some_open);
            }
        }else{
            previ="不公开";
            shareIconView.setImageResource(R.drawable.limit_totally_close);
        }
        sharecontentTextView.setText(previ);
    }

    /**
     * 获取意图传递的数据
     */
    private void initIntent() {
        // Missing boolean extras default to false, so a caller that passes neither flag gets a
        // screen where nothing can be changed.
        sexCanUpdateContent = getIntent().getBooleanExtra("sexCanUpdateContent", false);
        sexCanUpdateShare = getIntent().getBooleanExtra("sexCanUpdateShare", false);
        cannotUpdateSexContentTip = getIntent().getStringExtra("cannotUpdateSexContentTip");
        sexContent = getIntent().getStringExtra("sexContent");
        // May be null when the caller passes no list; initView then shows not public, and
        // updataDataToNet sends nothing.
        sexPriviList = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("sexPriviList");
    }

    /**
     * 初始化actionbar
     */
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        // 设置左右
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("性别", 0);
        // The Save button goes through sendListener's clickable guard, while the left back arrow
        // goes through exitMethod, the same path as the hardware back key.
        builder.rightViewOptions( R.drawable.app_bg,sendListener);
        builder.rightTextViewOptions("保存",0);
        // 设置背景
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
        SeuActionBarView view = new SeuActionBarView(this, null);
        view.init(builder);
        CommonActionBar.getInstance().setActionBar(UpdateSexActivity.this, view, this.getResources().getDrawable(R.drawable.actionbar_bg_my));
    }
    /**
     * 点击返回时调用的方法
     */
    private OnClickListener backListener=new OnClickListener(){

        @Override
        public void onClick(View v) {
            exitMethod();
        }

    };
    /**
     * 点击发送修改记录时所需要执行的逻辑
     */
    private OnClickListener sendListener=new OnClickListener(){

        @Override
        public void onClick(View v) {
            // clickable blocks a second save while one is in flight; updataDataToNet's early
            // return and its response handlers set it back to true.
            if (clickable) {
                clickable = false;
                updataDataToNet();
            }
        }
    };
    /**
     * 选择类型的所需参数
     */
    private OnClickListener selectTypeListener=new OnClickListener(){

        @Override
        public void onClick(View arg0) {
            if(!sexCanUpdateContent){
                // When the gender is locked, a dialog appears only if a non-empty tip was
                // supplied; otherwise the tap has no effect.
                if(cannotUpdateSexContentTip!=null&&!"".equalsIgnoreCase(cannotUpdateSexContentTip)){
                    AlertDialog alertDialog = new AlertDialog.Builder(UpdateSexActivity.this).create();
                    alertDialog.setTitle("提示");
                    alertDialog.setMessage(cannotUpdateSexContentTip);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();
                }
            }else{
                // Option 3 with the current text asks the picker for a gender; the answer comes
                // back in onActivityResult under request code 3040 as the sexSelect extra.
                Intent i = new Intent(getApplicationContext(),SelectTypeSharePopupWindow.class);
                i.putExtra("fromType", "phone");
                i.putExtra("option", 3);
                i.putExtra("sexSelect", contactTypeContentTextView.getText());
                startActivityForResult(i, 3040);
            }
        }};
    /**
     * 选择权限的所需参数
     */
    private OnClickListener selectShareListener=new OnClickListener(){

        @Override
        public void onClick(View arg0) {
            if(sexCanUpdateShare){
                // Option 2 passes the current list as shares; the picker's answer returns under
                // request code 3042 as sharesSelect.
                Intent i = new Intent(getApplicationContext(),SelectTypeSharePopupWindow.class);
                i.putExtra("fromType", "phone");
                i.putExtra("option", 2);
                i.putExtra("shares", sexPriviList);
                startActivityForResult(i, 3042);
            }
        }};
    /**
     *退出时判断 修改过数据
     * 并提示是否保存
     */
    private void exitMethod(){
        // Resets sexContent to the intent's original so the comparison is against the starting
        // value; a null original is compared as an empty string.
        sexContent = getIntent().getStringExtra("sexContent");
        final String content=contactTypeContentTextView.getText().toString();
        if(!(sexContent==null?"":sexContent).equals(content)){
            isDataChange=true;
        }
        ArrayList<AttributesItem>shares = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("sexPriviList");
        // The lists count as unchanged only when the sizes match and every original item is
        // contained in the current list, using AttributesItem's equality. Labeled break A stops at
        // the first missing item. Example: original [a] and current [p] have equal sizes, but a is
        // missing, so a change is flagged.
        A:if((shares==null?0:shares.size())==(sexPriviList==null?0:sexPriviList.size())){
            if(shares!=null)for(AttributesItem item:shares){
                if(!sexPriviList.contains(item)){
                    isDataChange=true;
                    break A;
                }
            }
        }else{
            isDataChange=true;
        }
        // Confirm saves through updataDataToNet, which finishes only on a successful response;
        // cancel discards the edits and finishes. With setCancelable(false) and no outside-touch
        // dismissal, one of the two buttons must be chosen.
        if(isDataChange){
            AlertDialog alertDialog = new AlertDialog.Builder(UpdateSexActivity.this).create();
            alertDialog.setTitle("提示");
            alertDialog.setMessage("您有数据修改，是否保存？");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updataDataToNet();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    finish();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }else{
            finish();
        }
    }
    /**
     * 获取接收的第二个界面传递过来的信息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as backing out of the picker, leave the screen
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3042) {
                // Replaces sexPriviList with the returned list, cast to ArrayList, and relabels it
                // with the same rules as initView.
                if (data != null&&data.getSerializableExtra("sharesSelect") != null) {
                    List<AttributesItem> sharesSelect = (List<AttributesItem>) data.getSerializableExtra("sharesSelect");
                    String previ="";
                    if (sharesSelect != null && sharesSelect.size() != 0) {
                        if(sharesSelect.size()==1&&"p".equals(sharesSelect.get(0).getId())){
                            previ="不公开";
                            sexPriviList = (ArrayList<AttributesItem>) sharesSelect;
                            shareIconView.setImageResource(R.drawable.limit_totally_close);
                        }else if(sharesSelect.size()==1&&"a".equals(sharesSelect.get(0).getId())){
                            previ="完全公开";
                            sexPriviList = (ArrayList<AttributesItem>) sharesSelect;
                            shareIconView.setImageResource(R.drawable.limit_totally_open);
                        }else{
                            previ="半公开";
                            sexPriviList = (ArrayList<AttributesItem>) sharesSelect;
                            shareIconView.setImageResource(R.drawable.limit_some_open);
                        }
                    } else {
                        previ="不公开";
                        sexPriviList = (ArrayList<AttributesItem>) sharesSelect;
                        shareIconView.setImageResource(R.drawable.limit_totally_close);
                    }
                    sharecontentTextView.setText(previ);
                }
            } else if (requestCode == 3040) {
                // Only a non-null sexSelect string changes the displayed gender; sexPriviList is
                // untouched by this branch.
                if (data != null&&data.getStringExtra("sexSelect") != null) {
                    String content = data.getStringExtra("sexSelect");
                    contactTypeContentTextView.setText(content);
                }
            }
        }
    };

    /**
     * 获取可见性信息
     */
    private void getSharesFromNet(){
        RequestParams params = new RequestParams();
        // Requests the user's attribute visibility options with type phone; the response is used
        // only to build a cache.
        params.put("type", "phone");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params,
                new SudyJsonHttpResponseHandler() {
            /*
             * 返回JsonObject类型响应内容时调用
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if(response.getString("result").equals("1")){
                            // Builds a list whose first entry is always key p named 不公开, followed
                            // by each server share's key and name in order. It is saved as one
                            // JSON string under shares_other_attributes. Example: server shares
                            // [x] yield [p, x].
                            JSONArray sharesJArray=response.getJSONObject("data").getJSONArray("shares");
                            JSONArray sharesPreferenceJArray=new JSONArray();
                            JSONObject sharesPreferenceJObj1 = new JSONObject();
                            sharesPreferenceJObj1.put("key", "p");
                            sharesPreferenceJObj1.put("name", "不公开");
                            sharesPreferenceJArray.put(sharesPreferenceJObj1);
                            for(int i=0;i<sharesJArray.length();i++){
                                JSONObject sharesJObj=sharesJArray.getJSONObject(i);
                                JSONObject sharesPreferenceJObj = new JSONObject();
                                sharesPreferenceJObj.put("key", sharesJObj.get("key"));
                                sharesPreferenceJObj.put("name", sharesJObj.get("name"));
                                sharesPreferenceJArray.put(sharesPreferenceJObj);
                            }
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("shares_other_attributes", sharesPreferenceJArray.toString());
                        }else{
                            // A result other than 1 is only logged with the server's reason.
                            SeuLogUtil.error(UpdateSexActivity.this.TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

    /**
     * 修改数据
     */
    private void updataDataToNet(){
        RequestParams params = new RequestParams();
        final String sex = contactTypeContentTextView.getText().toString();
        // Without a share list nothing is sent, and clickable is released so Save can be tapped
        // again.
        if(sex==null||sexPriviList==null){
            clickable = true;
            return;
        }
        // Gender text 男 sends 1 and 女 sends 2; any other text, including empty, sends no gender
        // parameter.
        if (!sex.equals("")) {
            if (sex.equals("男")) {
                params.put("gender", 1);
            } else if (sex.equals("女")) {
                params.put("gender", 2);
            }
        }
        // Joins the ids of non-null entries with commas, writing an empty slot for p, then drops
        // the trailing comma. Example: [x, y] gives x,y, [p] gives an empty string, and [x, p]
        // gives x, with a trailing comma. The same non-null entries are collected into
        // selfDesPriviList for the result intent.
        String shares= "";
        final List<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
        for (AttributesItem attributesItem : sexPriviList) {
            if (attributesItem != null) {
                if(attributesItem.getId().equals("p")){
                    shares+=",";
                }else{
                    shares += attributesItem.getId() + ",";
                }   
                selfDesPriviList.add(attributesItem);
            }
        }
        if(shares.length()>0){
            shares=shares.substring(0, shares.length()-1);
        }
        params.put("shares", shares);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params,
                new SudyJsonHttpResponseHandler() {
            /*
             * 返回JsonObject类型响应内容时调用
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Released before the result is checked, so a rejected save still allows another
                // attempt.
                clickable = true;
                if (response != null) {
                    try {
                        // On result 1 the caller receives the shown gender text as sexContent and
                        // the saved entries as listPreviliege, and this activity finishes. Any
                        // other result keeps the screen open and only logs the reason.
                        if (response.getString("result").equals("1")) {
                            toast("修改成功");
                            final Intent intent = new Intent();
                            intent.putExtra("sexContent", contactTypeContentTextView.getText().toString());
                            intent.putExtra("listPreviliege", (Serializable) selfDesPriviList);
                            setResult(RESULT_OK, intent);
                            UpdateSexActivity.this.finish();
                        } else {
                            SeuLogUtil.error(UpdateSexActivity.this.TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Also released on failure, so Save works again after a failed request.
                clickable = true;
            }
            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the same unsaved-change check as the toolbar back
        // arrow.
        exitMethod();
    }
}

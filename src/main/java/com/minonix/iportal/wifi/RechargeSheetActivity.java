/*
 * Shows the account's Wi-Fi recharge records as a paged list with pull-to-refresh. getRechargeNet
 * requests one page at the current page number and turns each result into a RechargeSheet appended
 * to the shared list. It then advances the page and tells the adapter to redraw; the adapter reads
 * that same list object, so appended rows appear without passing it new data. onRefresh clears the
 * list and restarts at page 1, while onLoadMore repeats the request for the next page. Load-more
 * is switched on only after a full page arrives.
 */
package com.minonix.iportal.wifi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.StringUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @className: RechargeSheetActivity
 * @description: wifi充值明细
 */
public class RechargeSheetActivity extends SudyActivity implements XListView.IXListViewListener {
    /**
     * Holds the rows of every page loaded so far; the adapter keeps this same instance, so it must
     * be changed in place with add or clear rather than reassigned.
     */
    private List<RechargeSheet> list = new ArrayList<RechargeSheet>();
    private RechargeSheetAdapter adapter;
    private XListView rechargeListView;
    /**
     * Next page to request, starting at 1; it advances only after a reply with reply_code "0" and
     * a results array, and onRefresh resets it to 1.
     */
    private long page = 1;

    /**
     * The action bar and list must be set up before initDatas, because the response handler writes
     * into the adapter and list view created in initViews.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(com.minonix.iportal.R.layout.activity_recharge_sheet);
        initActionBar();
        initViews();
        initDatas();
    }

    private void initViews() {
        rechargeListView = (XListView)findViewById(R.id.recharge_listview);
        adapter = new RechargeSheetAdapter(this, list);
        rechargeListView.setXListViewListener(this);
        rechargeListView.setPullRefreshEnable(true);
        // Load-more stays off until the first reply shows that a full page exists.
        rechargeListView.setPullLoadEnable(false);
        rechargeListView.setAdapter(adapter);
    }

    private void initDatas() {
        getRechargeNet();
    }

    /** 获取充值记录列表*/
    private void getRechargeNet() {
        // Builds a GET for page number page, newest first, sized by SettingManager.PageSize; first
        // load, refresh and load-more all use this call and differ only in page and in what the
        // list already holds.
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("pageSize", SettingManager.PageSize + "");
        params.put("order", "DESC");
        params.put("jsonType", "recharge");
        SeuHttpClient.getClient().get(Urls.Get_Wifi_Recharge, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        // Any other reply_code leaves the list and page unchanged; the list view's
                        // indicators are then stopped only by onFinish.
                        if (response.getString("reply_code").equals("0")) {
                            JSONArray jsonArr = response.getJSONArray("results");
                            if (jsonArr != null) {
                                // Incremented before the rows are parsed, so a JSONException
                                // part-way through still advances the page and keeps the rows
                                // added before it.
                                page++;
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject json = (JSONObject)jsonArr.get(i);
                                    RechargeSheet rs = new RechargeSheet();
                                    rs.setId(json.getString("id"));
                                    // amount is divided by 1000 for display, e.g. "12500" becomes
                                    // 12.5.
                                    rs.setMoney(StringUtil.toFloat(json.getString("amount"), 0) / 1000);
                                    // oper_time is treated as seconds and multiplied by 1000 into
                                    // milliseconds before formatting, e.g. 1600000000 becomes
                                    // 1600000000000.
                                    rs.setTime(DateUtil.convertLongToDateString(Long.parseLong(json
                                            .getString("oper_time")) * 1000));
                                    list.add(rs);
                                }
                                // An empty page only adds a toast; the length check below then
                                // disables load-more because 0 is under PageSize.
                                if (jsonArr.length() == 0) {
                                    toast("查询数据为空");
                                }
                                adapter.notifyDataSetChanged();
                                // a short page means there is nothing more to load
                                if (jsonArr.length() < SettingManager.PageSize) {
                                    // For example, with a PageSize of 20 a page of 7 rows lands
                                    // here and hides load-more, whereas exactly 20 rows keeps it
                                    // available.
                                    rechargeListView.setPullLoadEnable(false);
                                }
                                else {
                                    rechargeListView.setPullLoadEnable(true);
                                }
                                rechargeListView.stopLoadMore();
                                rechargeListView.stopRefresh();
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the refresh and load-more indicators
                // stop even when the reply is rejected or cannot be parsed.
                super.onFinish();
                rechargeListView.stopLoadMore();
                rechargeListView.stopRefresh();
            }
        });
    }

    /**
     * Binds each RechargeSheet to an item_recharge_sheet row showing its time and amount; it reads
     * the activity's list directly, so its count follows that list.
     */
    class RechargeSheetAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<RechargeSheet> dataList;
        private Context mCtx;

        public RechargeSheetAdapter(Context mCtx, List<RechargeSheet> dataList) {
            this.mCtx = mCtx;
            this.inflater = LayoutInflater.from(mCtx);
            this.dataList = dataList;
        }

        public int getCount() {
            return dataList.size();
        }

        public Object getItem(int position) {
            return dataList.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as the id, so ids do not stay attached to the same record
            // across a refresh that clears the list.
            return position;
        }

        public View getView(final int position, View covertView, ViewGroup parent) {
            ItemHolder holder = null;
            RechargeSheet sheet = (RechargeSheet)getItem(position);
            // A new row is inflated and its two text views are looked up once; recycled rows bring
            // their ItemHolder back through the tag set below.
            if (covertView == null) {
                holder = new ItemHolder();
                covertView = inflater.inflate(R.layout.item_recharge_sheet, null);
                holder.rechargeTimeView = (TextView)covertView.findViewById(R.id.recharge_time_view);
                holder.rechargeSpendView = (TextView)covertView.findViewById(R.id.recharge_spend_view);
            }
            else {
                holder = (ItemHolder)covertView.getTag();
            }
            holder.rechargeTimeView.setText(sheet.getTime());
            // The float amount is shown as plain text, e.g. 12.5 prints as "12.5" and 5 as "5.0",
            // with no unit added.
            holder.rechargeSpendView.setText(new StringBuilder().append(sheet.getMoney()).toString());
            // Setting the tag on every call is what lets the recycled-row branch above find the
            // holder later.
            covertView.setTag(holder);
            return covertView;
        }

        class ItemHolder {
            /** 充值时间 */
            public TextView rechargeTimeView;
            /** 充值金额 */
            public TextView rechargeSpendView;
        }
    }

    /**
     * The old rows are cleared and the adapter notified before reloading, so page 1 is not
     * appended after stale entries; page must be reset before the request is built.
     */
    @Override
    public void onRefresh() {
        page = 1;
        list.clear();
        adapter.notifyDataSetChanged();
        initDatas();
    }

    /**
     * Relies on page having already been advanced by the previous successful reply.
     */
    @Override
    public void onLoadMore() {
        initDatas();
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exitActivity();
        }
    };

    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(RechargeSheetActivity.this, DetailOnlineActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Builds a back button wired to backListener, an empty center view and the title, then
     * installs the bar through CommonActionBar with the message background.
     */
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        /** actionbar左边 */
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("充值明细", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
        SeuActionBarView actionBar = new SeuActionBarView(this, null);
        actionBar.init(builder);
        CommonActionBar.getInstance().setActionBar(this, actionBar, getResources().getDrawable(R.drawable.actionbar_bg_msg));
    }

    public void exitActivity() {
        finish();
    }
}

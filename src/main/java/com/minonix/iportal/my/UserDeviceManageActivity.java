/*
 * Lists the logged-in user's bound devices and lets the user unbind any device other than the
 * current one. onCreate hands deviceList to UserDeviceAdapter by reference, and getDataFromNet
 * then appends each valid device from the server into that same list and notifies the adapter.
 * Each row's unbind button calls downDevice, which posts the device id and removes the row at its
 * bound position when the server reports success. A single isClicking flag in the adapter lets
 * only one unbind request run at a time across all rows.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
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

/**
 * 用户设备管理界面
 * <p>功能：管理设备，注销设备</p>
 */
public class UserDeviceManageActivity extends SudyActivity {
    private UserDeviceAdapter adapter;
    /**
     * Shared with the adapter; both the fetch and the delete change this list, so the adapter must
     * be notified after each change.
     */
    private List<UserDevice> deviceList = new ArrayList<UserDevice>();
    private ListView userDeviceListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_device_manage);
        userDeviceListView = (ListView) findViewById(R.id.user_device_listview);
        adapter = new UserDeviceAdapter(this.getApplicationContext(), deviceList);
        // The adapter is attached before initData, so rows appear as soon as the response adds
        // them.
        userDeviceListView.setAdapter(adapter);
        initActionBar();
        initData();
    }

    /**
     * 初始化actionbar
     */
    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        // 设置左右
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("手机绑定管理",0);
        // 设置背景
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
        SeuActionBarView view = new SeuActionBarView(this, null);
        view.init(builder);
        CommonActionBar.getInstance().setActionBar(UserDeviceManageActivity.this, view, this.getResources().getDrawable(R.drawable.actionbar_bg_my));
    }

    private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * 初始化数据
     */
    private void initData() {
        getDataFromNet();
    }

    /**
     * 获取数据
     */
    private void getDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("serialNo", SeuMobileUtil.getUserSerialNoMd5(UserDeviceManageActivity.this.getApplicationContext()));
        SeuHttpClient.getClient().post(Urls.QueryUserDevice_URL, params, new SudyJsonHttpResponseHandler() {
            /*
             * 返回JsonObject类型响应内容时调用
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // Only entries whose valid field is the string 1 become rows. An empty
                        // name or deviceName shows as 未知, and current 1 sets the flag that hides
                        // the unbind button. A missing field throws JSONException, which ends the
                        // loop; rows added before it stay in the list.
                        if (response.getString("result").equals("1")) {
                            JSONArray arr = response.getJSONArray("data");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                boolean valid = obj.getString("valid").equals("1") ? true : false;
                                if (valid) {
                                    UserDevice device = new UserDevice();
                                    // id arrives as a string and is parsed to long for getItemId
                                    // and the delete request.
                                    device.setId(Long.parseLong(obj.getString("id")));
                                    device.setName(obj.getString("name").equals("") ? "未知" : obj.getString("name"));
                                    device.setDeviceName(obj.getString("deviceName").equals("") ? "未知" : obj.getString("deviceName"));
                                    device.setLastLoginTime(obj.getLong("lastLoginTime"));
                                    device.setCurrent(obj.getString("current").equals("1") ? true : false);
                                    deviceList.add(device);
                                    // Notifies after each added device rather than once after the
                                    // loop.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            SeuLogUtil.error(UserDeviceManageActivity.this.TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * 用户设备数据适配器
     */
    class UserDeviceAdapter extends BaseAdapter {
        /**
         * Shared by every row, so while one unbind request is pending, taps on any row's button
         * are ignored.
         */
        private boolean isClicking = false;
        private Context ctx;
        private List<UserDevice> data;
        private LayoutInflater inflater;

        public UserDeviceAdapter(Context ctx, List<UserDevice> data) {
            this.ctx = ctx;
            this.data = data;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int arg0) {
            return data.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Uses the server device id as the row id.
            return data.get(arg0).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            View view = null;
            ViewHolder holder;
            final UserDevice device = data.get(position);
            // A new view has its child views looked up once into a ViewHolder, and a recycled view
            // reuses the holder from its tag. The tag is set at the end of both paths.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_user_device_manage, null);
                holder.nameView = (TextView) view.findViewById(R.id.item_user_device_name);
                holder.timeView = (TextView) view.findViewById(R.id.item_user_device_intro);
                holder.opView = (TextView) view.findViewById(R.id.item_user_device_state);
                holder.downView = (TextView) view.findViewById(R.id.item_user_device_op);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.nameView.setText(device.getName());
            holder.timeView.setText(DateUtil.getDateStr(device.getLastLoginTime()) + "   " + device.getDeviceName());
            // The current device shows the state label instead of the unbind button. It also gets
            // an empty listener, so a recycled row does not keep a previous device's unbind
            // action.
            if (device.isCurrent()) {
                holder.opView.setVisibility(View.VISIBLE);
                holder.downView.setVisibility(View.GONE);
                holder.downView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                    }
                });
            } else {
                holder.opView.setVisibility(View.GONE);
                holder.downView.setVisibility(View.VISIBLE);
                // The listener captures this row's device and position at bind time.
                holder.downView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (!isClicking) {
                            isClicking = true;
                            downDevice(device.getId(), position);
                        }
                    }
                });
            }
            view.setTag(holder);
            return view;
        }

        /**
         * 注销手机号开通信息
         */
        private void downDevice(long dId, final int position) {
            RequestParams params = new RequestParams();
            params.put("deviceId", dId);
            // Sends the current user's device value as serialNo, or an empty string when no
            // current user is loaded.
            params.put("serialNo", SeuMobileUtil.getCurrentUser() != null ? SeuMobileUtil.getCurrentUser().getDevice() : "");
            params.setNeedLogin(true);
            SeuHttpClient.getClient().post(Urls.DeleteUserDevice_URL, params, new SudyJsonHttpResponseHandler() {
                /*
                 * 返回JsonObject类型响应内容时调用
                 */
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        try {
                            if (response.getString("result").equals("1")) {
                                // Removes by the position captured at bind time; the bounds check
                                // keeps a list that has shrunk since then from throwing.
                                if (position < deviceList.size()) {
                                    deviceList.remove(position);
                                }
                                notifyDataSetChanged();
                                isClicking = false;
                            } else {
                                SeuLogUtil.error(UserDeviceManageActivity.this.TAG, response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            SeuLogUtil.error(e);
                        }
                    }
                    // isClicking is released after every successful response, including non-1
                    // results and JSON errors, and in onFailure, so the buttons work again after
                    // any outcome.
                    isClicking = false;
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    isClicking = false;
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }

        class ViewHolder {
            TextView nameView;
            TextView timeView;
            TextView opView;
            TextView downView;
        }
    }
}

/*
 * Checks whether the device is on the configured Wi-Fi network and fetches the current Wi-Fi
 * account state from a server. isConnectNju compares the active Wi-Fi name against WIFI_NAME,
 * which a stored nju_ssid preference overrides. getInfo first obtains a signature through
 * SignuatureUtil.checkSignature. It then posts to Urls.Wifi_State with that signature as the query
 * string, parses the JSON reply into WifiResponse and UserInfo, and hands a CommonResult to the
 * caller's proxy. That result has code 0 once a reply body is received and a nonzero code on a
 * failed request or signature check.
 */
package com.minonix.iportal.service.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.SignuatureUtil.CommonResult;
import com.minonix.iportal.util.SignuatureUtil.Result;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiService {
    
    /**
     * Shared and mutable: isConnectNju overwrites it whenever a non-empty nju_ssid preference
     * exists, and the new value stays for later calls.
     */
    public static String WIFI_NAME = "NJU-WLAN";//默认值
    
    public static final int NOT_START=0;//未开始
    public static final int RUNNING=1;//运行
    public static final int WAITING=2;//等待
    public static final int CANCLE=3;//取消
    
    /**
     * Each name is derived from this class's full name, e.g.
     * com.minonix.iportal.service.net.WifiService_STATUS.
     */
    public static String STATUS_CHANGE_STATUS = WifiService.class.getName()+"_STATUS";//状态变化
    public static String STATUS_CHANGE_SUCCESS = WifiService.class.getName()+"_SUCCESS";//成功
    public static String STATUS_CHANGE_ERROR = WifiService.class.getName()+"_ERROR";//错误
    
    /**
     * 判断当前连接的Wifi是否为指定的Wifi
     * @param context
     * @return
     */
    public static boolean isConnectNju(Context context){
        //首先获取连接的Wifi名字
        ConnectivityManager connectivity = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        String nowConnectName = "";
        // Only an available network of type TYPE_WIFI supplies a name; otherwise the name stays
        // empty and cannot match a non-empty WIFI_NAME.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null&&info.isAvailable()&&info.getType()==ConnectivityManager.TYPE_WIFI) {
            nowConnectName = NetWorkHelper.getCurrentWifiName(context);
        }
        String string = PreferenceUtil.getInstance(context).queryPersistSysString("nju_ssid");
        if(string!=null&&!string.isEmpty()){
            WIFI_NAME = string;
        }
        // Accepts both the bare and the double-quoted form, e.g. with WIFI_NAME set to Lab, either
        // Lab or "Lab" matches.
        if(!WIFI_NAME.equals(nowConnectName)&&!("\""+WIFI_NAME+"\"").equals(nowConnectName)){
            return false;
        }
        return true;
    }
    
    public void login(){
    }
    
    public void getInfo(final Result<CommonResult> proxy){
        // The request is sent only after the asynchronous signature check reports code 0.
        SignuatureUtil.checkSignature(new Result<CommonResult>() {
            @Override
            public void onResult(CommonResult result) {
                if(result.code==0){
                    RequestParams params = new RequestParams();
                    // The text of the signature value becomes the whole query string, e.g. a value
                    // reading sig=x gives the Wifi_State URL followed by ?sig=x; the posted params
                    // are empty.
                    String format = String.format("%s?%s", Urls.Wifi_State,result.value.toString());
                    SeuHttpClient.getClient().post(format, params, new SudyJsonHttpResponseHandler(true){
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            // A failed request reports code 1 with the throwable's text, or an
                            // empty message when there is none.
                            CommonResult commonResult = new CommonResult(1, throwable==null?"":throwable.toString());
                            proxy.onResult(commonResult);
                        }
                        
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // Code starts at 1 and becomes 0 only when a response body exists.
                            CommonResult commonResult = new CommonResult(1, "");
                            if(response!=null){
                                try{
                                // Code is set to 0 before parsing, so if a field is missing or
                                // mistyped the error is logged and the caller still receives code
                                // 0 with a partly filled WifiResponse.
                                commonResult.code = 0;
                                WifiResponse wifiResponse = new WifiResponse();
                                commonResult.value = wifiResponse;
                                wifiResponse.reply_code = response.getInt("reply_code");
                                wifiResponse.reply_msg = response.getString("reply_msg");
                                // userinfo is filled only when reply_code is 0; otherwise it stays
                                // null and only reply_code and reply_msg are set.
                                if(wifiResponse.reply_code==0){
                                    UserInfo userInfo = new UserInfo();
                                    wifiResponse.userinfo = userInfo;
                                    JSONObject jsonObject = response.getJSONObject("userinfo");
                                    // The server value is multiplied by 1000, e.g. 1500 becomes
                                    // 1500000.
                                    userInfo.acctstarttime = jsonObject.getLong("acctstarttime")*1000;
                                    userInfo.area_name = jsonObject.getString("area_name");
                                    userInfo.balance = jsonObject.getInt("balance");
                                    // fullname and username use optString, so if absent they
                                    // become empty strings instead of aborting the parse.
                                    userInfo.fullname = jsonObject.optString("fullname");
                                    userInfo.mac = jsonObject.getString("mac");
                                    userInfo.service_name = jsonObject.getString("service_name");
                                    userInfo.useripv4 = jsonObject.getInt("useripv4");
                                    userInfo.useripv6 = jsonObject.getString("useripv6");
                                    userInfo.username = jsonObject.optString("username");
                                }
                                }catch(JSONException e){
                                    SeuLogUtil.error(e);
                                }
                            }
                            proxy.onResult(commonResult);
                        }
                        
                        @Override
                        public void onCancel() {
                            super.onCancel();
                        }
                        
                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
                }else{
                    // The signature check's own result, with its nonzero code and message, is
                    // passed through unchanged.
                    SeuLogUtil.error("check-signature", "check signature error"+result.msg);
                    proxy.onResult(result);
                }
            }  
        });

    }
    
    /**
     * Parsed server reply; the outer class writes its private fields directly while parsing.
     */
    public static class WifiResponse{
        private int reply_code;
        private String reply_msg;
        private UserInfo userinfo;
        
        public int getReply_code() {
            return reply_code;
        }
        public void setReply_code(int reply_code) {
            this.reply_code = reply_code;
        }
        public String getReply_msg() {
            return reply_msg;
        }
        public void setReply_msg(String reply_msg) {
            this.reply_msg = reply_msg;
        }
        public UserInfo getUserinfo() {
            return userinfo;
        }
        public void setUserinfo(UserInfo userinfo) {
            this.userinfo = userinfo;
        }
        
    }
    
    
    /**
     * Account details taken from the reply's userinfo object; acctstarttime is stored already
     * multiplied by 1000.
     */
    public static class UserInfo{
        private String username;
        private String fullname;
        private String service_name;
        private String area_name;
        private long acctstarttime;
        private int balance;
        private int useripv4;
        private String useripv6;
        private String mac;
        public String getUsername() {
            return username;
        }
        public void setUsername(String username) {
            this.username = username;
        }
        public String getFullname() {
            return fullname;
        }
        public void setFullname(String fullname) {
            this.fullname = fullname;
        }
        public String getService_name() {
            return service_name;
        }
        public void setService_name(String service_name) {
            this.service_name = service_name;
        }
        public String getArea_name() {
            return area_name;
        }
        public void setArea_name(String area_name) {
            this.area_name = area_name;
        }
        public long getAcctstarttime() {
            return acctstarttime;
        }
        public void setAcctstarttime(long acctstarttime) {
            this.acctstarttime = acctstarttime;
        }
        public int getBalance() {
            return balance;
        }
        public void setBalance(int balance) {
            this.balance = balance;
        }
        public int getUseripv4() {
            return useripv4;
        }
        public void setUseripv4(int useripv4) {
            this.useripv4 = useripv4;
        }
        public String getUseripv6() {
            return useripv6;
        }
        public void setUseripv6(String useripv6) {
            this.useripv6 = useripv6;
        }
        public String getMac() {
            return mac;
        }
        public void setMac(String mac) {
            this.mac = mac;
        }
        
    }
    
    
}

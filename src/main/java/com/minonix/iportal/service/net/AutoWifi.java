/*
 * Keeps a campus Wi-Fi portal session logged in while the device is on that network and the
 * "wifi_self_login" preference is on. startMonitor builds a LoopTask whose runs go onto a Handler;
 * each run either stops the loop or calls doLogin, which gets a signed query string, asks the
 * portal for the login state and, if needed, calls login. Each outcome ends in either task.stop()
 * or task.doNext(), which schedules the next run. Every status change and login result passes
 * through loginResult, which sends it out as a broadcast Intent.
 */
package com.minonix.iportal.service.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.SignuatureUtil.CommonResult;
import com.minonix.iportal.util.SignuatureUtil.Result;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONObject;

 class AutoWifi {
     /**
      * Five minutes (300000 ms), the wait between runs once 20 runs have happened.
      */
     private static  final long RETRY_TIME = 5*60*1000;
     
     private Context context;
     private static AutoWifi instance;
     private LoopTask task;
     /**
      * Result code used only for status-change reports, so that loginResult can tell them apart
      * from login outcomes (0 for success, anything else for an error).
      */
     public static final int ON_STATUS_CHANGE = 2;
     /**
      * 状态或登录结果变化时发送广播
      */
     private Result<CommonResult> loginResult = new Result<CommonResult>() {

        @Override
        public void onResult(CommonResult result) {
            //发送广播
            Intent intent = new Intent("");
            // Only setStatus puts a LoopTask into value; the cast assumes value holds either null
            // or a LoopTask.
            LoopTask task = (LoopTask) result.value;
            if(task!=null){
                WifiStatus status = new WifiStatus();
                status.status = task.getStatus();
                status.nextTryTime = task.getNextTryTime();
                intent.putExtra(WifiStatus.class.getName(), status);
            }
            if(result.msg!=null){
                intent.putExtra("msg", result.msg);
            }
            // Picks the broadcast action: code 2 gives STATUS_CHANGE_STATUS, 0 gives
            // STATUS_CHANGE_SUCCESS, and any other code, such as the 1 used for portal errors,
            // gives STATUS_CHANGE_ERROR.
            if(result.code == ON_STATUS_CHANGE){
                intent.setAction(WifiService.STATUS_CHANGE_STATUS);
            }else if(result.code==0){
                intent.setAction(WifiService.STATUS_CHANGE_SUCCESS);
            }else{
                intent.setAction(WifiService.STATUS_CHANGE_ERROR);
            }
            context.sendBroadcast(intent);
        }
    };
    public AutoWifi(Context context){
        this.context = context;
    }
    
    /**
     * Lazy singleton with no locking; the Context from the first call is kept, and later calls
     * ignore their argument.
     */
    public static AutoWifi getInstance(Context context){
        if(instance==null){
            instance = new AutoWifi(context);
        }
        return instance;
    }

    public LoopTask getLoopTask(){
        return task;
    }
    
    public int getStatus(){
        // Reports 0 until startMonitor has created a task.
        return task==null?0:task.getStatus();
    }
    
    public void startMonitor(){
        User user = SeuMobileUtil.getCurrentUser();
        if(user!=null){
            // Cancels any earlier loop so two tasks never alternate posts; a runnable the old task
            // has already posted sees its cancel flag and returns.
            stopMonitor();
            task = new LoopTask(){
                @Override
                protected void doTask(LoopTask task) {
                    // Each run checks the network and the preference again, so leaving the network
                    // or turning auto-login off ends the loop at its next run.
                    if(!WifiService.isConnectNju(context)){
                        task.stop();
                    }else if(!isAuto()){
                        task.stop();
                    }else{
                        doLogin(task);
                    }
                }
                
            };
            // A delay of 0 posts the first run right away on the Handler's thread.
            task.start(0);
        }
    }
    
    
    public void stopMonitor(){
        if(task!=null){
            task.stop();
        }
    }
    
    
    private boolean isAuto(){
        Boolean autoLogin = PreferenceUtil.getInstance(context).queryPersistUserBoolean("wifi_self_login");
        Log.d("autoLogin", "autoLogin:"+autoLogin);
        return autoLogin;
    }
    
    /**
     * 查询认证状态，未登录时进行登录
     */
    private void doLogin(final LoopTask task){
        Log.d("autoLogin", "try to auth to nju wifi");
        // On code 0 the signature result's value becomes the query string for both the state
        // request and any login request.
        SignuatureUtil.checkSignature(new Result<CommonResult>() {
            @Override
            public void onResult(final CommonResult result) {
                if(result.code==0){
                    RequestParams params = new RequestParams();
                    String format = String.format("%s?%s", Urls.Wifi_State,result.value.toString());
                    Log.d("wifi_signature", format);
                    SeuHttpClient.getClient().get(format, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            JSONObject jsonObject = parseJson(responseBody);
                            Log.d("wifi_signature", String.valueOf(jsonObject));
                            try {
                                // Stays -1 when the body did not parse, so it falls into the error
                                // branch.
                                int reply_code = -1;
                                if(jsonObject!=null)
                                    reply_code = jsonObject.getInt("reply_code");
                                if (reply_code == 0) {
                                    // 已认证,反馈成功状态
                                    if(loginResult!=null&&!task.isCancle()){
                                        loginResult.onResult(new CommonResult(0, ""));
                                    }
                                    // Already authenticated: the loop ends, and the return skips
                                    // doNext.
                                    task.stop();
                                    return;
                                }else if(reply_code == 2) {
                                    // login schedules the next run itself, so the return here
                                    // keeps the task from being posted twice.
                                    login(result.value.toString(), task);
                                    return;
                                } else{
                                    if(loginResult!=null&&!task.isCancle()){
                                        loginResult.onResult(new CommonResult(1,
                                            jsonObject.getString("reply_msg")));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            } 
                            // Any other reply code, or an exception, leads to one more scheduled
                            // run.
                            task.doNext();
                        }
                        
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if(loginResult!=null&&!task.isCancle()){
                                loginResult.onResult(new CommonResult(1, 
                                    "网络请求失败,状态码"+ statusCode));
                            }
                            task.doNext();
                        }
                    });
                }else{
                    SeuLogUtil.error("check-signature", "check signature error" + result.msg);
                    // A signature failure is only logged, with no broadcast, and the loop still
                    // retries.
                    task.doNext();
                }
            }
        });
    }
    
   protected void login(String data,final LoopTask task) {
       RequestParams params = new RequestParams();
       String format = String.format("%s?%s", Urls.Wifi_Login,data);
       SeuHttpClient.getClient().get(format, params, new AsyncHttpResponseHandler() {
           @Override
           public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
               JSONObject jsonObject = parseJson(responseBody);
               Log.d("wifi_signature", String.valueOf(jsonObject));
               try {
                   int reply_code = jsonObject.getInt("reply_code");
                   // Reply codes 1 and 6 both count as a successful login.
                   if (reply_code == 1||reply_code == 6) {
                       // 登录成功,反馈状态
                       if(loginResult!=null&&!task.isCancle()){
                           loginResult.onResult(new CommonResult(0, ""));
                       }
                       task.stop();
                       return;
                   }
                   // Code 3 ends the loop: stop sets the cancel flag, so the isCancle check below
                   // skips the error broadcast and doNext returns at once; only the CANCLE status
                   // change goes out.
                   if(reply_code==3)
                           task.stop();
                   if(loginResult!=null&&!task.isCancle()){
                       loginResult.onResult(new CommonResult(1,
                           jsonObject.getString("reply_msg")));
                   }
               } catch (Exception e) {
                   e.printStackTrace();
                   SeuLogUtil.error(e);
               } 
               task.doNext();
           }
           
           @Override
           public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
               if(loginResult!=null&&!task.isCancle()){
                   loginResult.onResult(new CommonResult(1, 
                       "网络请求失败,状态码"+ statusCode));
               }
               task.doNext();
           }
       });
    }
   
   /**
    * Returns null if the bytes fail to decode or parse; in login a null makes getInt throw, the
    * catch handles it, and the next run is scheduled.
    */
   private JSONObject parseJson(byte[] responseBody){
      JSONObject jsonObject=null;
      try {
          jsonObject = new JSONObject(new String(responseBody, "UTF-8"));
      } catch (Exception e) {
          SeuLogUtil.error(e);
      }
       return jsonObject;
   }


    
    /**
     * Inner class, so setStatus can report through the outer loginResult. new Handler() binds to
     * the Looper of the thread that creates the task.
     */
    abstract class LoopTask{
        
        private Handler handler = new Handler();
        /**
         * Counts the runs of this task only; startMonitor makes a new task, so the count starts
         * again from 0.
         */
        private int runCount ;
        private Runnable runnable;
        private boolean cancle;//是否取消
        private int status;//状态
        private long nextTry;//下次执行时间
        
        public void start(long delayTime) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // stop never removes posted callbacks, so this check is what turns an
                    // already-queued run into a no-op.
                    if(cancle) return;
                    runCount++;
                    setStatus(WifiService.RUNNING);
                    doTask(LoopTask.this);
                }
            };
            handler.postDelayed(runnable, delayTime);
        }
        
        void stop(){
            // Reports a status change before any pending callback would fire.
            cancle = true;
            setStatus(WifiService.CANCLE);
        }
        
        private void setStatus(int status){
            this.status = status;
            if(loginResult!=null){
                CommonResult commonResult = new CommonResult(ON_STATUS_CHANGE, "");
                commonResult.value = this;
                loginResult.onResult(commonResult);
            }
        }

        public boolean isCancle() {
            return cancle;
        }
        
        public long getNextTryTime() {
            return nextTry;
        }

        public int getStatus(){
            return status;
        }
        
        /**
         * runCount goes up before each run, so after runs 1 to 19 the wait is 30 s, after runs 20
         * to 29 it is 5 min, and after the 30th run the loop stops: at most 30 runs over about
         * 19×30 s plus 10×5 min.
         */
        public void doNext(){
            if(runCount<20){
                doNext(30000L);
            }else if(runCount<30){
                doNext(RETRY_TIME);
            }else{
                stop();
            }
        }
        
        /**
         * 延迟delayTime毫秒后再次执行任务
         * @param delayTime 延迟时间(毫秒)
         */
        public void doNext(long delayTime){
            if(cancle) return;
            setStatus(WifiService.WAITING);
            // Absolute wall-clock time of the next run, sent as nextTryTime in the status
            // broadcast.
            this.nextTry = System.currentTimeMillis() + delayTime;
            // Posts the same runnable again, so each run goes through the cancel check and the run
            // count.
            handler.postDelayed(runnable, delayTime);
        }
        
        protected abstract void doTask(LoopTask task);

        public int getRunCount(){
            return runCount;
        }
    };
}

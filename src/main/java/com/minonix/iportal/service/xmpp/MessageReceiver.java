/*
 * Receives broadcasts from the JPush SDK and dispatches them by intent action. A registration ID
 * is re-broadcast to another component. Custom messages are queued on one shared background
 * executor. Notifications and notification taps are only logged or printed. PushInvoke turns a
 * custom message into the app's Message using the integer "xmpptype" in the extras. Type 0 is
 * parsed from JSON and raises a local notification plus a RECEIVE_NEW_MSG broadcast; every other
 * type goes to MessageExplainer.
 */
package com.minonix.iportal.service.xmpp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

  /**
   * Action broadcast after a pushed type-0 message has been shown as a notification, so listeners
   * can refresh.
   */
  public static final String RECEIVE_NEW_MSG = "com.minonix.iportal.service.xmpp.MessageReceiver_receive_new_msg";
  private static final String TAG = "MessageReceiver";
  /**
   * Fetched lazily on the first onReceive and cached; nothing in this class posts through it.
   */
  private NotificationManager nm;
  /**
   * Static and single-threaded, so it is shared by every receiver instance. Pushed custom messages
   * are handled one at a time, in submission order, off the broadcast thread.
   */
  private static ExecutorService executor = Executors.newSingleThreadExecutor();

  static {
    Log.d(TAG, MessageReceiver.class.getName() + ".class loaded");
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    if (nm == null) {
      nm = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Bundle bundle = intent.getExtras();
    if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
      Log.d(TAG, "JPush用户注册成功");
      String jpushid = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
      Log.d(TAG, "JPush用户注册成功" + jpushid);

      // The ID is not stored here; whatever listens for this action receives it in the "jpushId"
      // extra.
      Intent i = new Intent("com.minonix.iportal.util.SeuMobileUtil_jpushId");
      i.putExtra("jpushId", jpushid);
      context.sendBroadcast(i);

    } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
      Log.d(TAG, "接收到推送下来的自定义消息");

      // 在单独的线程中异步处理自定义消息
      executor.execute(new PushInvoke(context, intent));

    } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
      Log.d(TAG, "接收到推送下来的通知");
      // Only logs the title, alert and extras; no notification is posted from here.
      receivingNotification(context, bundle);

    } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
      Log.d(TAG, "用户点击打开了通知");
      openNotification(context, bundle);

    } else {
      Log.d(TAG, "Unhandled intent - " + intent.getAction());
    }
  }

  /**
   * 处理点击打开通知
   *
   * @param context
   * @param bundle
   */
  private void openNotification(Context context, Bundle bundle) {
    String jsonExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
    // Prints the extras only; tapping a notification triggers no further action.
    System.out.println(jsonExtra);
    // 你可以自己定义点击之后的行为
  }

  /**
   * 处理接收通知
   *
   * @param context
   * @param bundle
   */
  private void receivingNotification(Context context, Bundle bundle) {
    String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
    Log.d(TAG, " title : " + title);
    String message = bundle.getString(JPushInterface.EXTRA_ALERT);
    Log.d(TAG, "message : " + message);
    String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
    Log.d(TAG, "extras : " + extras);
  }

  class PushInvoke implements Runnable {

    private Context context;
    private Intent intent;

    public PushInvoke(Context context, Intent intent) {
      this.context = context;
      this.intent = intent;
    }

    @Override
    public void run() {

      Bundle bundle = intent.getExtras();
      SeuLogUtil.debug("pushMsg", bundle.toString());

      // Without a logged-in user the pushed message is dropped.
      User user = SeuMobileUtil.getCurrentUser();
      if (user == null) {
        return;
      }
      String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
      String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);

      // Content is set first so non-zero types keep the raw pushed text; type 0 replaces the whole
      // object with the parsed one.
      Message lst = new Message();
      lst.setContent(content);
      try {
        // If the extras are not a JSON object with an integer "xmpptype", the error is logged and
        // the message is dropped.
        JSONObject extraJson = new JSONObject(extra);
        int xmmpType = extraJson.getInt("xmpptype");
        if (xmmpType == 0) {
          lst = Message.fromJson(content);
        }
        // Set after fromJson so the parsed message also carries the push type.
        lst.setXmppType(extraJson.getInt("xmpptype"));
      } catch (Exception e) {
        SeuLogUtil.error(e);
        return;
      }
      // Marks the message as delivered by push rather than over the XMPP connection.
      lst.setPushed(true);

      if (lst.getXmppType() == 0) {
        String msg = "您有新消息";
        // Only content type 0 shows its text; other content types show the fixed generic text.
        // Example: sender name "A" and content "hi" give "A:hi".
        if (lst.getContentType() == 0) {
          msg = lst.getContent();
        }
        msg = MessageFormat.format("{0}:{1}", lst.getFromName(), msg);
        if (SeuLogUtil.isLogDebug(context)) {
          msg += "-来自push";
        }
        boolean immute = false;
        try {
          // Mute only when the attributes hold "im_mute" equal to 1; a read error is printed and
          // the message stays unmuted.
          if (lst.getAttributes().has("im_mute") && lst.getAttributes().getInt("im_mute") == 1) {
            immute = true;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        MNotification.getInstance().notice(context, msg, "消息提醒", msg, immute);
        context.sendBroadcast(new Intent(RECEIVE_NEW_MSG));
      } else {
        // Non-zero types get no notification here; MessageExplainer decides what to do with them.
        MessageExplainer.getInstance().explainMessage(lst, context);
      }
    }

  }

}

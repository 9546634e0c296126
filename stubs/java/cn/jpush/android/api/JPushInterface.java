// Replaces the JPush SDK's cn.jpush.android.api.JPushInterface (push service), which can't be had: a plain stand-in.
// No push server is reached, so no message or notification ever arrives. init() registers at once: the registration
// id, derived from the device and the app, is broadcast to the app as the SDK does, and getRegistrationID returns it.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	private static final String TAG = "JPush";

	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		String id = getRegistrationID(context);
		if (debugMode) {
			Log.d(TAG, "registered: " + id);
		}
		Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, id);
		context.sendBroadcast(intent);
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		if (debugMode) {
			Log.d(TAG, "alias: " + alias);
		}
		if (callback != null) {
			callback.gotResult(0, alias, null);
		}
	}

	/** the same id for this app on this device: built from the device's ANDROID_ID, serial and model */
	public static String getRegistrationID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String device = context.getPackageName() + "|" + androidId + "|" + Build.SERIAL + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
		return UUID.nameUUIDFromBytes(device.getBytes()).toString().replace("-", "").substring(0, 19);
	}
}

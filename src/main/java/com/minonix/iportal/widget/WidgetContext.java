/*
 * Wraps an Android Context for one app id so that explicit activity launches through it are
 * redirected to the WidgetActivityWraper component, with the real target class, package and app id
 * carried as string extras. It also holds a string map of extras, exposed through ExtraContext and
 * filled directly or copied from an Intent.
 */
package com.minonix.iportal.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.util.SeuUtil;
import com.minonix.mobile.widget.ExtraContext;
import com.minonix.mobile.widget.WidgetActivityWraper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class WidgetContext extends ContextWrapper implements ExtraContext {

	public static final String COM_MINONIX_ACTIVITY_CLASS_NAME = "COM_MINONIX_ACTIVITY_CLASS_NAME";

	public static final String COM_MINONIX_ACTIVITY_PACKAGE_NAME = "COM_MINONIX_ACTIVITY_PACKAGE_NAME";

	public static final String COM_MINONIX_ACTIVITY_APPID = "COM_MINONIX_ACTIVITY_APPID";

	private String appId;

	private Map<String, String> extras = new HashMap<String, String>();

	public WidgetContext(Context base, String appId) {
		super(base);
		this.appId = appId;
	}

	/**
	 * Launches the intents one at a time through startActivity so each is bridged, reusing the
	 * same options bundle for all of them.
	 */
	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		for (Intent intent : intents) {
			startActivity(intent, options);
		}
	}

	@Override
	public void startActivities(Intent[] intents) {
		for (Intent intent : intents) {
			startActivity(intent);
		}
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		super.startActivity(bridgeIntent(intent), options);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(bridgeIntent(intent));
	}

	/**
	 * Implicit intents (no component) pass through unchanged. An explicit one is copied and aimed
	 * at WidgetActivityWraper in the package named by SeuUtil.SUDY_TAG, with the original class
	 * name, package name and app id added under the three keys above.
	 */
	private Intent bridgeIntent(Intent intent) {
		ComponentName componentName = intent.getComponent();
		if (componentName == null) return intent;
		ComponentName componentBridge = new ComponentName(SeuUtil.SUDY_TAG,
				WidgetActivityWraper.class.getName());
		Bundle extras = intent.getExtras();
		if (extras == null) extras = new Bundle();
		extras.putString(COM_MINONIX_ACTIVITY_CLASS_NAME,
				componentName.getClassName());
		extras.putString(COM_MINONIX_ACTIVITY_PACKAGE_NAME,
				componentName.getPackageName());
		extras.putString(COM_MINONIX_ACTIVITY_APPID, getAppId());
		// The copy keeps the original intent's other settings; only its extras are extended and
		// its component replaced.
		Intent myIntent = new Intent(intent);
		myIntent.putExtras(extras);
		myIntent.setComponent(componentBridge);
		return myIntent;
	}

	public String getAppId() {
		return appId;
	}

	@Override
	public String getExtra(String key) {
		return this.extras.get(key);
	}

	@Override
	public Set<String> getExtraKeys() {
		return this.extras.keySet();
	}

	public void setExctra(String key, String value) {
		this.extras.put(key, value);
	}

	public void putExtra(String key, String value) {
		this.extras.put(key, value);
	}

	/**
	 * Copies every extra of the intent into the map, read as a String, so keys already present are
	 * overwritten.
	 */
	public void putExctra(Intent intent) {
		if (intent.getExtras() != null) {
			Iterator<String> iter = intent.getExtras().keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				this.extras.put(key, intent.getExtras().getString(key));
			}
		}
	}
}

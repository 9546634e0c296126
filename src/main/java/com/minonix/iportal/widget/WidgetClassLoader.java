/*
 * Loads widget classes at run time from each app's widgets.jar under the apps root, caching one
 * DexClassLoader per app id in a static map. Both newActivity and newWidget go through
 * getClassLoader, then load a class by name and create it with its no-argument constructor.
 * newWidget turns any failure into a placeholder text view, while newActivity lets exceptions
 * reach its caller.
 */
package com.minonix.iportal.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.mobile.widget.MainView;
import com.minonix.mobile.widget.WidgetActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WidgetClassLoader {

	/**
	 * An app's jar is expected at this root plus the app id plus "/widgets.jar".
	 */
	public static final String SUDY_APP_ROOT_PATH = "/data/data/"
			+ SeuUtil.SUDY_TAG + "/files/apps/";

	/**
	 * Keyed by app id; entries are never removed, so a loader is reused for the life of the
	 * process.
	 */
	private static Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

	/**
	 * 返回应用的类加载器，找不到 widgets.jar 时返回 null
	 */
	private static ClassLoader getClassLoader(WidgetContext context) {
		ClassLoader loader = null;
		String appId = context.getAppId();
		loader = loaders.get(appId);
		if (loader == null) {
			synchronized (WidgetClassLoader.class) {
				if (loader == null) {
					File fileDex = context.getDir("dex",
							Context.MODE_PRIVATE);
					File file = new File(fileDex.getAbsolutePath()
							+ File.separator + appId);

					String jarPath = SUDY_APP_ROOT_PATH + appId
							+ "/widgets.jar";
					// An app id containing ".." or separators would resolve outside the dex dir or
					// the apps root and is rejected here.
					if (!isInside(fileDex, file)
							|| !isInside(new File(SUDY_APP_ROOT_PATH),
									new File(jarPath))) {
						new RuntimeException("Widget path is invalid. "
								+ jarPath).printStackTrace();

					} else if (!file.exists() && !file.mkdirs() && !file.exists()) {
						// The trailing exists() accepts a directory that appeared after the first
						// check made mkdirs return false.
						new RuntimeException("Widget dex dir is not available. "
								+ file.getAbsolutePath()).printStackTrace();

					} else if (!new File(jarPath).exists()) {
						new RuntimeException("Widget jar is not exist. "
								+ jarPath).printStackTrace();

					} else {
						// Optimized dex files go to the app's own dex subdirectory, and parent
						// delegation to the context's loader lets widget classes resolve host
						// types such as MainView.
						DexClassLoader myloader = new DexClassLoader(
								SUDY_APP_ROOT_PATH + appId + "/widgets.jar",
								file.getAbsolutePath(), null,
								context.getClassLoader());
						loaders.put(appId, myloader);
						loader = loaders.get(appId);
					}
				}
			}
		}

		return loader;
	}

	/**
	 * Compares canonical paths, so base /a with child /a/b/../c is inside, while /ab is not,
	 * because of the appended separator; resolution errors count as outside.
	 */
	private static boolean isInside(File base, File child) {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			return childPath.equals(basePath)
					|| childPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 根据类名加载一个窗口部件活动
	 */
	public static WidgetActivity newActivity(Context context, String className,
			Activity activityBrigdge) throws Exception {
		// A null loader makes loadClass throw NullPointerException to the caller.
		ClassLoader loader = getClassLoader((WidgetContext) context);
		Class<?> cls = loader.loadClass(className);
		WidgetActivity activity = (WidgetActivity) cls.newInstance();
		activity.setActivity(activityBrigdge);
		return activity;
	}

	/**
	 * 根据应用id和类名加载一个显示窗口
	 */
	public static View newWidget(WidgetContext context, String mainClass)
			throws Exception {

		try {
			ClassLoader loader = getClassLoader(context);
			if (loader != null) {
				Class<?> cls = loader.loadClass(mainClass);
				MainView mainView = (MainView) cls.newInstance();
				return mainView.initView(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// Reached when no loader was found or any step above threw.
		final TextView view = new TextView(context);
		view.setText("无法加载此窗口部件。");
		return view;
	}

}

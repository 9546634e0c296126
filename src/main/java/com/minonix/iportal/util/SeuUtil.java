/*
 * Static helpers with no shared mutable state. They attach animated empty views to lists, hide
 * whichever action bar an activity has, and build instant-message file URLs. They format sizes and
 * phone numbers, regex-check input and find the device IPv4 address. They also delete and total
 * files recursively, build a blurred screenshot for overlays and show a one-time help overlay.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.view.GifMovieView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Pattern;

public class SeuUtil {
	public static final String SUDY_TAG = "com.minonix.iportal";

	/**
	 * 列表为空时显示的gif图
	 */
	public static GifMovieView setListEmptyView(Context context, ListView listView, int res) {
		return setEmptyView(context, listView, res, Color.TRANSPARENT);
	}

	public static GifMovieView setListGrayEmptyView(Context context, ListView listView, int res) {
		return setEmptyView(context, listView, res, Color.parseColor("#f0f0f0"));
	}

	/**
	 * The empty view starts GONE, and ListView.setEmptyView then shows it only while the adapter
	 * is empty. It is inserted right after the list with the list's layout params so it takes the
	 * same slot, and it is attached only when the list already has a parent.
	 */
	private static GifMovieView setEmptyView(Context context, ListView listView, int res, int bg) {
		GifMovieView emptyView = new GifMovieView(context);
		emptyView.setMovieResource(res);
		emptyView.setBackgroundColor(bg);
		emptyView.setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) listView.getParent();
		if (parent != null) {
			parent.addView(emptyView, parent.indexOfChild(listView) + 1, listView.getLayoutParams());
		}
		listView.setEmptyView(emptyView);
		return emptyView;
	}

	public static void hideActionBar(Activity activity) {
		// Sherlock activities are tested first and use their support action bar; other activities
		// fall back to the platform bar when one exists.
		if (activity instanceof SherlockFragmentActivity) {
			((SherlockFragmentActivity) activity).getSupportActionBar().hide();
		} else if (activity instanceof SherlockActivity) {
			((SherlockActivity) activity).getSupportActionBar().hide();
		} else if (activity.getActionBar() != null) {
			activity.getActionBar().hide();
		}
	}

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 即时消息文件的下载地址
	 */
	public static String analyzeFileUrl(String resId, String ownerId) {
		// resId and ownerId are appended to the query as given, with no encoding.
		return Urls.URL_IM_SERVER + "/_im/file/download?resId=" + resId + "&ownerId=" + ownerId;
	}

	/**
	 * 即时消息文件缩略图的地址
	 */
	public static String analyzeThumbUrl(String resId, String ownerId) {
		return Urls.URL_IM_SERVER + "/_im/file/thumb?resId=" + resId + "&ownerId=" + ownerId;
	}

	public static String changeBtoKb(long size) {
		DecimalFormat df = new DecimalFormat("0.0");
		// Units are powers of 1024 with one decimal: 1536 gives 1.5KB, 5242880 gives 5.0MB and 0
		// gives 0.0KB.
		if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / 1024.0 / 1024) + "MB";
		}
		return df.format(size / 1024.0 / 1024 / 1024) + "GB";
	}

	public static boolean isUrl(String str) {
		// Trims before matching; accepts http, https or ftp followed by any run of non-whitespace.
		return str != null && Pattern.matches("^(https?|ftp)://[^\\s]+$", str.trim());
	}

	public static boolean isEmailAddress(String str) {
		return str != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", str);
	}

	public static boolean isMobileNO(String str) {
		// Exactly 11 digits, starting with 1 and then 3 to 9, with no spaces or country code.
		return str != null && Pattern.matches("^1[3-9]\\d{9}$", str);
	}

	public static boolean isTelephoneNO(String str) {
		// Matches an optional area code (0 plus 2 or 3 digits, optional dash), then 7 or 8 digits,
		// then an optional dash and 1 to 6 digit extension. For example, 010-12345678-123 matches.
		return str != null && Pattern.matches("^(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?$", str);
	}

	public static boolean isDigtal(String str) {
		return str != null && Pattern.matches("^[0-9]+$", str);
	}

	public static String getIp(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi on and holding a nonzero address, the Wi-Fi helper answers. Otherwise the
		// first non-loopback IPv4 address of any interface is used. An empty string means none was
		// found or the lookup threw.
		if (wm != null && wm.isWifiEnabled() && wm.getConnectionInfo() != null && wm.getConnectionInfo().getIpAddress() != 0) {
			return NetWorkHelper.getWifiIp(context);
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		return "";
	}

	/**
	 * 删除目录下的全部内容
	 */
	public static void clearFiles(File... files) {
		// Works depth-first, deleting children before their directory, since a directory must be
		// empty to be deleted. The given files themselves are deleted too; null or missing entries
		// are skipped.
		for (File f : files) {
			if (f == null || !f.exists()) {
				continue;
			}
			if (f.isDirectory()) {
				File[] children = f.listFiles();
				if (children != null) {
					clearFiles(children);
				}
			}
			f.delete();
		}
	}

	public static String getFileSizeStr(File... files) {
		long size = 0;
		for (File f : files) {
			size += getFileSize(f);
		}
		// 0 bytes shows 0KB instead of changeBtoKb's 0.0KB.
		return size == 0 ? "0KB" : changeBtoKb(size);
	}

	private static long getFileSize(File f) {
		if (f == null || !f.exists()) {
			return 0;
		}
		if (!f.isDirectory()) {
			return f.length();
		}
		long size = 0;
		// listFiles returns null for an unreadable directory, which then counts as 0 bytes.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				size += getFileSize(c);
			}
		}
		return size;
	}

	public static void passToLoginActivity(Activity activity, String tip) {
		SudyOnClickListener listener = new SudyOnClickListener(activity);
		// The same listener receives clicks from both buttons.
		new AlertDialog.Builder(activity).setTitle("提示").setMessage(tip)
				.setPositiveButton("登录", listener).setNegativeButton("取消", listener).show();
	}

	/**
	 * 手机号显示为 138 1234 5678
	 */
	public static String getMobileStyle(String str) {
		if (isMobileNO(str)) {
			return str.substring(0, 3) + " " + str.substring(3, 7) + " " + str.substring(7);
		}
		return str;
	}

	/**
	 * 号码隐藏中间部分，如 138****5678
	 */
	public static String getMobileHideStyle(String str) {
		if (str == null || str.length() < 3) {
			return str;
		}
		// Seven or more characters keep 3 leading and 4 trailing; shorter strings keep 1 and 1.
		// For example, 12345 gives 1***5, while a 7-character string has nothing left to mask and
		// comes back whole.
		int head = str.length() >= 7 ? 3 : 1, tail = str.length() >= 7 ? 4 : 1;
		StringBuilder sb = new StringBuilder(str.substring(0, head));
		for (int i = head; i < str.length() - tail; i++) {
			sb.append('*');
		}
		return sb.append(str.substring(str.length() - tail)).toString();
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buf = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read signals end of stream; both streams are closed in
			// finally, even when a read or write throws.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * 当前界面的模糊截图，用作弹出层背景
	 */
	public static Drawable blur(Context context) {
		if (!(context instanceof Activity)) {
			return new ColorDrawable(0xcc000000);
		}
		View decor = ((Activity) context).getWindow().getDecorView();
		// A decor view not yet laid out has zero size and cannot back a bitmap, so it gets the
		// same translucent black fill as a non-activity context.
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			return new ColorDrawable(0xcc000000);
		}
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(shot));
		// Shrinking to 1/16 and scaling back up with filtering smears the screenshot into a cheap
		// blur. Math.max keeps views narrower than 16 px from asking for a zero-size bitmap. Both
		// intermediate bitmaps are recycled and only the result is kept.
		Bitmap small = Bitmap.createScaledBitmap(shot, Math.max(1, shot.getWidth() / 16), Math.max(1, shot.getHeight() / 16), true);
		Bitmap blurred = Bitmap.createScaledBitmap(small, shot.getWidth(), shot.getHeight(), true);
		shot.recycle();
		small.recycle();
		return new BitmapDrawable(context.getResources(), blurred);
	}

	/**
	 * 首次进入时显示一次的帮助页
	 */
	public static void addHelpPage(Activity activity, int layoutRes, String key) {
		final PreferenceUtil pref = PreferenceUtil.getInstance(activity);
		if (pref.queryPersistSysBoolean(key)) {
			return;
		}
		// The flag is saved before the page is shown, so the page appears once even if it is never
		// dismissed.
		pref.savePersistSys(key, true);
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		final View page = LayoutInflater.from(activity).inflate(layoutRes, decor, false);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decor.removeView(page);
			}
		});
		decor.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}
}

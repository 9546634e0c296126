/*
 * Builds and shows ProgressDialog instances: spinners with a loading text or a message from the
 * caller, and horizontal download bars with a maximum of 100. Most factories take the caller's
 * current dialog and return it unchanged while it is still showing; otherwise they build,
 * configure and show a new one, so the caller must keep the returned reference and pass it back
 * next time. Variants differ in whether the back key and outside touches can cancel the dialog,
 * and whether cancelling asks SeuHttpClient's shared client to cancel a request handle.
 */
package com.minonix.iportal.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.util.Log;

import com.loopj.android.http.RequestHandle;
import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuHttpClient;

/**
 * 通用的转动等待框
 * 
 */
public class CommonProgressDialog {

	public static ProgressDialog createCommonProgressDialog(Activity act,
			ProgressDialog progressDialog) {
		// A dialog that exists but is no longer showing is not reused: a new one replaces it. For
		// example, a first call with null creates and shows dialog D, and a second call with D
		// while it shows returns D without changing its message or settings.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(act);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(act.getResources().getString(
					R.string.xlistview_header_hint_loading));
			progressDialog.setIndeterminate(false);
			// The back key can cancel this one; outside touches are not configured here, unlike
			// the login variant below.
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		return progressDialog;
	}

	public static ProgressDialog createLoginProgressDialog(Activity act,
			ProgressDialog progressDialog) {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(act);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(act.getResources().getString(
					R.string.xlistview_header_hint_loading));
			progressDialog.setIndeterminate(false);
			// Login variant: neither the back key nor an outside touch dismisses it, so the caller
			// has to dismiss it itself.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		return progressDialog;
	}

	/**
	 * Always creates and shows a fresh dialog with no reuse check, so two calls leave two dialogs
	 * on screen.
	 */
	public static ProgressDialog createProgressDialog(Context mCtx) {
		ProgressDialog progressDialog = new ProgressDialog(mCtx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(mCtx.getResources().getString(
				R.string.xlistview_header_hint_loading));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * 自定义message
	 * 
	 * @param context
	 * @param pd
	 * @param message
	 * @return
	 */
	public static ProgressDialog createCommonProgressDialog(
			final Activity context, final ProgressDialog pd,
			final String message) {
		ProgressDialog progressDialog = pd;
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			// Skips show while the activity is finishing; the dialog is still returned but not
			// showing, so the next call builds another one.
			if (!context.isFinishing()) {
				progressDialog.show();
			}
		}
		return progressDialog;
	}

	public static ProgressDialog createCommonProgressDialog(final Context mCtx,
			final ProgressDialog pd, final String message) {
		ProgressDialog progressDialog = pd;
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(mCtx);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		return progressDialog;
	}

	public static ProgressDialog createDownloadProgressDialog(
			final Context mCtx, final ProgressDialog pd,
			final RequestHandle reqHandle) {
		ProgressDialog progressDialog = pd;
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(mCtx);
			// A max of 100 means the caller passes setProgress a percentage, for example 40 for a
			// bar that is 40% full.
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(mCtx.getResources().getString(
					R.string.download_tips));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling by the back key asks the shared client to cancel reqHandle and logs it;
			// dismissing from code does not trigger onCancel.
			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					SeuHttpClient.getClient().cancel(reqHandle);
					Log.e("setOnCancelListener", "onCancel");
				}
			});

			progressDialog.show();
		}
		return progressDialog;
	}

	public static ProgressDialog createDownloadProgressDialog(
			final Context mCtx, final ProgressDialog pd, final String title) {
		ProgressDialog progressDialog = pd;
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(mCtx);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// download_tips and title are joined with no separator, so any spacing must come from
			// title.
			progressDialog.setMessage(mCtx.getResources().getString(
					R.string.download_tips)
					+ title);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		return progressDialog;
	}

	/**
	 * Combines the titled message above with the request cancellation of the first download
	 * factory.
	 */
	public static ProgressDialog createDownloadProgressDialog(
			final Context mCtx, final ProgressDialog pd, final String title,
			final RequestHandle reqHandle) {
		ProgressDialog progressDialog = pd;
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(mCtx);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(mCtx.getResources().getString(
					R.string.download_tips)
					+ title);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					SeuHttpClient.getClient().cancel(reqHandle);
					Log.e("setOnCancelListener", "onCancel");
				}
			});

			progressDialog.show();
		}
		return progressDialog;
	}
	
	/**
	 * Spinner counterpart of the cancellable download dialog: it shows the caller's message, the
	 * back key cancels reqHandle, and outside touches do nothing.
	 */
	public static ProgressDialog createCommonProgressDialog(
			final Context mCtx, final ProgressDialog pd,
			final String message,final RequestHandle reqHandle) {
		ProgressDialog progressDialog = pd;
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(mCtx);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					SeuHttpClient.getClient().cancel(reqHandle);
					Log.e("setOnCancelListener", "onCancel");
				}
			});
			progressDialog.show();
		}
		return progressDialog;
	}
}

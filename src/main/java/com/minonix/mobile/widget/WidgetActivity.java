/*
 * Presents another Activity under the Activity type by relaying calls to it. setActivity stores
 * the target in a weak reference, and each relaying method fetches it through getActivity at call
 * time, so the wrapper itself never keeps the target alive. Window, view, menu, navigation,
 * activity-start and Context methods delegate directly and return the target's results unchanged.
 * Lifecycle and framework callbacks such as onCreate, onResume, onBackPressed and
 * attachBaseContext have empty bodies and call no super, so whatever the framework delivers to
 * this instance goes no further. setActivity has to run before the first relaying call.
 */
package com.minonix.mobile.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;

/** Forwards calls to the wrapped activity; lifecycle callbacks are ignored. */
public class WidgetActivity extends Activity {
    /** weakReference to currentActivity **/
    private WeakReference<Activity> activity;

    /**
     * The view is added to the wrapped activity's window, not to any window of this instance, so
     * it appears wherever the wrapped activity is showing.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getActivity().addContentView(view, params);
    }

    /**
     * Acts on the wrapped activity's menus. The close notification then goes to that activity's
     * own callbacks, not to the empty onContextMenuClosed below.
     */
    @Override
    public void closeContextMenu() {
        getActivity().closeContextMenu();
    }

    @Override
    public void closeOptionsMenu() {
        getActivity().closeOptionsMenu();
    }

    /**
     * The PendingIntent is created by the wrapped activity, so when it fires the result arrives in
     * that activity's onActivityResult under requestCode. The empty onActivityResult here never
     * sees it.
     */
    @Override
    public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        return getActivity().createPendingResult(requestCode, data, flags);
    }

    /**
     * Returns the wrapped activity's answer as is; true means it consumed the event.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        return getActivity().dispatchGenericMotionEvent(ev);
    }

    /**
     * Key events run through the wrapped activity's full dispatch, so any back-key handling that
     * follows runs there rather than in the empty onBackPressed below.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return getActivity().dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return getActivity().dispatchKeyShortcutEvent(event);
    }

    /**
     * The wrapped activity fills the event with its own class name, package and title, so
     * accessibility services see it rather than this wrapper.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return getActivity().dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Touch dispatch in the wrapped activity calls that activity's onUserInteraction on a down
     * event; the empty onUserInteraction here is not reached this way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return getActivity().dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return getActivity().dispatchTrackballEvent(ev);
    }

    /**
     * Writes the wrapped activity's state, so a dump requested on this instance describes the
     * wrapped activity.
     */
    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        getActivity().dump(prefix, fd, writer, args);
    }

    /**
     * Searches the wrapped activity's view hierarchy and returns null when no view there has this
     * id.
     */
    @Override
    public View findViewById(int id) {
        return getActivity().findViewById(id);
    }

    /**
     * Finishes the wrapped activity, not this instance. isFinishing below also reports the wrapped
     * activity, so the two agree when both are called through the wrapper.
     */
    @Override
    public void finish() {
        getActivity().finish();
    }

    /**
     * Closes an activity the wrapped activity started for a result with the same requestCode. The
     * start methods below also go to the wrapped activity, so codes used through this wrapper line
     * up here.
     */
    @Override
    public void finishActivity(int requestCode) {
        getActivity().finishActivity(requestCode);
    }

    /**
     * The given child is passed on unchanged and is resolved against the wrapped activity.
     */
    @Override
    public void finishActivityFromChild(Activity child, int requestCode) {
        getActivity().finishActivityFromChild(child, requestCode);
    }

    /**
     * Finishes the wrapped activity and the activities below it in its task that share its
     * affinity.
     */
    @Override
    public void finishAffinity() {
        getActivity().finishAffinity();
    }

    @Override
    public void finishFromChild(Activity child) {
        getActivity().finishFromChild(child);
    }

    /**
     * Returns null when the wrapped activity's window has no action bar.
     */
    @Override
    public ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * Describes who launched the wrapped activity; it is null unless that activity was started for
     * a result.
     */
    @Override
    public ComponentName getCallingActivity() {
        return getActivity().getCallingActivity();
    }

    @Override
    public String getCallingPackage() {
        return getActivity().getCallingPackage();
    }

    @Override
    public int getChangingConfigurations() {
        return getActivity().getChangingConfigurations();
    }

    @Override
    public ComponentName getComponentName() {
        return getActivity().getComponentName();
    }

    /**
     * Returns null when nothing in the wrapped activity's window holds focus.
     */
    @Override
    public View getCurrentFocus() {
        return getActivity().getCurrentFocus();
    }

    /**
     * Fragments added through this manager are hosted by the wrapped activity, which also receives
     * their attach notifications instead of the empty onAttachFragment below.
     */
    @Override
    public FragmentManager getFragmentManager() {
        return getActivity().getFragmentManager();
    }

    /**
     * setIntent below replaces the wrapped activity's intent, so an intent set through the wrapper
     * is the one returned here.
     */
    @Override
    public Intent getIntent() {
        return getActivity().getIntent();
    }

    /**
     * Returns whatever object the wrapped activity kept across its last configuration change.
     */
    @Override
    public Object getLastNonConfigurationInstance() {
        return getActivity().getLastNonConfigurationInstance();
    }

    /**
     * Views inflated with this inflater take the wrapped activity's context and theme.
     */
    @Override
    public LayoutInflater getLayoutInflater() {
        return getActivity().getLayoutInflater();
    }

    @Override
    public LoaderManager getLoaderManager() {
        return getActivity().getLoaderManager();
    }

    /**
     * Yields the wrapped activity's class name relative to its package, never this wrapper's.
     */
    @Override
    public String getLocalClassName() {
        return getActivity().getLocalClassName();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getActivity().getMenuInflater();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getActivity().getParentActivityIntent();
    }

    /**
     * Activity.getPreferences derives the file name from the local class name of the activity it
     * runs on. It runs on the wrapped activity here, so the wrapper reads and writes that
     * activity's preference file.
     */
    @Override
    public SharedPreferences getPreferences(int mode) {
        return getActivity().getPreferences(mode);
    }

    @Override
    public int getRequestedOrientation() {
        return getActivity().getRequestedOrientation();
    }

    /**
     * Each lookup, including the layout inflater and window manager services, resolves against the
     * wrapped activity, so services bound to a window target its window.
     */
    @Override
    public Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }

    @Override
    public int getTaskId() {
        return getActivity().getTaskId();
    }

    /**
     * The window and window manager belong to the wrapped activity. Changes made through them
     * affect what that activity shows.
     */
    @Override
    public Window getWindow() {
        return getActivity().getWindow();
    }

    @Override
    public WindowManager getWindowManager() {
        return getActivity().getWindowManager();
    }

    @Override
    public boolean hasWindowFocus() {
        return getActivity().hasWindowFocus();
    }

    @Override
    public void invalidateOptionsMenu() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * These state queries report the wrapped activity; this instance's own lifecycle state is
     * never consulted by the wrapper.
     */
    @Override
    public boolean isChangingConfigurations() {
        return getActivity().isChangingConfigurations();
    }

    @Override
    public boolean isDestroyed() {
        return getActivity().isDestroyed();
    }

    @Override
    public boolean isFinishing() {
        return getActivity().isFinishing();
    }

    @Override
    public boolean isImmersive() {
        return getActivity().isImmersive();
    }

    @Override
    public boolean isTaskRoot() {
        return getActivity().isTaskRoot();
    }

    /**
     * With nonRoot false the move happens only when the wrapped activity is the root of its task.
     * The return value says whether the task moved.
     */
    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        return getActivity().moveTaskToBack(nonRoot);
    }

    /**
     * Returns true when the wrapped activity could finish back to the activity named in upIntent.
     */
    @Override
    public boolean navigateUpTo(Intent upIntent) {
        return getActivity().navigateUpTo(upIntent);
    }

    @Override
    public boolean navigateUpToFromChild(Activity child, Intent upIntent) {
        return getActivity().navigateUpToFromChild(child, upIntent);
    }

    /**
     * startActionMode below goes through the wrapped activity, so modes started through the
     * wrapper report to that activity's own handlers. This override does nothing.
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {

    }

    @Override
    public void onActionModeStarted(ActionMode mode) {

    }

    /**
     * A result delivered to this instance is dropped. Results of starts made through the wrapper
     * come back to the wrapped activity, since it made the calls.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * No super call, so the given style is not applied to the theme passed in.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {

    }

    @Override
    public void onAttachFragment(Fragment fragment) {

    }

    @Override
    public void onAttachedToWindow() {

    }

    /**
     * A back press delivered directly to this instance does nothing and does not finish anything.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title) {

    }

    /**
     * A configuration change delivered to this instance is not acted on; the wrapped activity
     * handles its own.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onContentChanged() {

    }

    @Override
    public void onContextMenuClosed(Menu menu) {

    }

    /**
     * No super call and no layout. Any content set through setContentView lands in the wrapped
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public void onCreateNavigateUpTaskStack(TaskStackBuilder builder) {

    }

    /**
     * Nothing is released here and the weak reference stays as it was. Receivers, bindings and
     * cursors registered through the wrapper belong to the wrapped activity and are undone through
     * the matching relaying methods.
     */
    @Override
    protected void onDestroy() {

    }

    @Override
    public void onDetachedFromWindow() {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    protected void onNewIntent(Intent intent) {

    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {

    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {

    }

    /**
     * None of these lifecycle overrides call super, so Activity's own work for each step does not
     * run for this instance.
     */
    @Override
    protected void onPause() {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onPostResume() {

    }

    /**
     * Both overloads leave the dialog as given; no per-id preparation happens here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

    }

    @Override
    public void onPrepareNavigateUpTaskStack(TaskStackBuilder builder) {

    }

    /**
     * Adds nothing to the assist bundle.
     */
    @Override
    public void onProvideAssistData(Bundle data) {

    }

    @Override
    protected void onRestart() {

    }

    /**
     * Nothing is saved or restored for this instance; any UI state lives in the wrapped activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void onResume() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    /**
     * setTitle below goes to the wrapped activity, so title changes are reported there, not here.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {

    }

    /**
     * No memory is released here. The wrapper holds only a weak reference, so it pins nothing in
     * memory.
     */
    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public void onUserInteraction() {

    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    /**
     * Works together with registerForContextMenu below; both go to the wrapped activity, so a view
     * registered through the wrapper can be opened through it.
     */
    @Override
    public void openContextMenu(View view) {
        getActivity().openContextMenu(view);
    }

    @Override
    public void openOptionsMenu() {
        getActivity().openOptionsMenu();
    }

    /**
     * Applies to the wrapped activity's next transition; 0 for either id means no animation for
     * that side.
     */
    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        getActivity().overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Recreates the wrapped activity as a new instance. The weak reference still points at the old
     * one, so setActivity has to be called again with the new instance before further relaying
     * calls.
     */
    @Override
    public void recreate() {
        getActivity().recreate();
    }

    @Override
    public void registerForContextMenu(View view) {
        getActivity().registerForContextMenu(view);
    }

    @Override
    public void reportFullyDrawn() {
        getActivity().reportFullyDrawn();
    }

    /**
     * All three overloads replace the wrapped activity's content; this instance never has a
     * content view of its own.
     */
    @Override
    public void setContentView(int layoutResID) {
        getActivity().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getActivity().setContentView(view, params);
    }

    @Override
    public void setContentView(View view) {
        getActivity().setContentView(view);
    }

    @Override
    public void setFinishOnTouchOutside(boolean finish) {
        getActivity().setFinishOnTouchOutside(finish);
    }

    /**
     * Changes the immersive flag of the wrapped activity.
     */
    @Override
    public void setImmersive(boolean i) {
        getActivity().setImmersive(i);
    }

    @Override
    public void setIntent(Intent newIntent) {
        getActivity().setIntent(newIntent);
    }

    /**
     * An orientation change can restart the wrapped activity; the note on recreate applies then
     * too.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        getActivity().setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void setTitle(CharSequence title) {
        getActivity().setTitle(title);
    }

    /**
     * The resource id is resolved by the wrapped activity against its own resources.
     */
    @Override
    public void setTitle(int titleId) {
        getActivity().setTitle(titleId);
    }

    @Override
    public void setTitleColor(int textColor) {
        getActivity().setTitleColor(textColor);
    }

    @Override
    public void setVisible(boolean visible) {
        getActivity().setVisible(visible);
    }

    @Override
    public boolean shouldUpRecreateTask(Intent targetIntent) {
        return getActivity().shouldUpRecreateTask(targetIntent);
    }

    /**
     * Returns null when the mode could not be started.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return getActivity().startActionMode(callback);
    }

    /**
     * The last intent in the array is the one shown on top; the earlier ones are placed behind it.
     */
    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        getActivity().startActivities(intents, options);
    }

    @Override
    public void startActivities(Intent[] intents) {
        getActivity().startActivities(intents);
    }

    /**
     * Launched from the wrapped activity's context, which is an activity, so no new-task flag is
     * needed for an ordinary start.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        getActivity().startActivity(intent, options);
    }

    @Override
    public void startActivity(Intent intent) {
        getActivity().startActivity(intent);
    }

    /**
     * A negative requestCode means no result is returned. Otherwise the result goes to the wrapped
     * activity's onActivityResult.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        getActivity().startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        getActivity().startActivityFromChild(child, intent, requestCode, options);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        getActivity().startActivityFromChild(child, intent, requestCode);
    }

    /**
     * The fragment's result is routed back through the wrapped activity, so the fragment should
     * come from the manager that getFragmentManager returns.
     */
    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        getActivity().startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        getActivity().startActivityFromFragment(fragment, intent, requestCode);
    }

    /**
     * Returns false when the wrapped activity itself would be the one to handle the intent, so
     * nothing new is started.
     */
    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        return getActivity().startActivityIfNeeded(intent, requestCode, options);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        return getActivity().startActivityIfNeeded(intent, requestCode);
    }

    /**
     * SendIntentException from the wrapped activity propagates to the caller unchanged.
     */
    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        getActivity().startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        getActivity().startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Results of these sends arrive in the wrapped activity's onActivityResult with the given
     * requestCode.
     */
    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        getActivity().startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        getActivity().startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    @Override
    public void startIntentSenderFromChild(Activity child, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        getActivity().startIntentSenderFromChild(child, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    @Override
    public void startIntentSenderFromChild(Activity child, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        getActivity().startIntentSenderFromChild(child, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Ties the cursor to the wrapped activity's lifecycle. stopManagingCursor below uses the same
     * route, so a cursor can be released through the wrapper.
     */
    @Override
    public void startManagingCursor(Cursor c) {
        getActivity().startManagingCursor(c);
    }

    @Override
    public boolean startNextMatchingActivity(Intent intent, Bundle options) {
        return getActivity().startNextMatchingActivity(intent, options);
    }

    @Override
    public boolean startNextMatchingActivity(Intent intent) {
        return getActivity().startNextMatchingActivity(intent);
    }

    /**
     * The search UI opens for the wrapped activity, with appSearchData passed along as given.
     */
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        getActivity().startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }

    @Override
    public void stopManagingCursor(Cursor c) {
        getActivity().stopManagingCursor(c);
    }

    @Override
    public void takeKeyEvents(boolean get) {
        getActivity().takeKeyEvents(get);
    }

    @Override
    public void triggerSearch(String query, Bundle appSearchData) {
        getActivity().triggerSearch(query, appSearchData);
    }

    @Override
    public void unregisterForContextMenu(View view) {
        getActivity().unregisterForContextMenu(view);
    }

    /**
     * The wrapped activity accepts this only before it has created its resources or theme; a later
     * call throws IllegalStateException.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        getActivity().applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * No super call, so this wrapper gets no base context from here. The Context methods below
     * route to the wrapped activity instead of relying on one.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

    }

    /**
     * Resources and theme come from the wrapped activity. setTheme below changes that activity's
     * theme, not a separate one.
     */
    @Override
    public Resources getResources() {
        return getActivity().getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        return getActivity().getTheme();
    }

    @Override
    public void setTheme(int resid) {
        getActivity().setTheme(resid);
    }

    /**
     * The binding belongs to the wrapped activity's context. unbindService below goes to the same
     * context, so bind and unbind through the wrapper match up.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return getActivity().bindService(service, conn, flags);
    }

    /**
     * These checks return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED as decided for
     * the wrapped activity's context.
     */
    @Override
    public int checkCallingOrSelfPermission(String permission) {
        return getActivity().checkCallingOrSelfPermission(permission);
    }

    @Override
    public int checkCallingOrSelfUriPermission(Uri uri, int modeFlags) {
        return getActivity().checkCallingOrSelfUriPermission(uri, modeFlags);
    }

    /**
     * Outside an incoming IPC call there is no caller to check, and the answer is denied.
     */
    @Override
    public int checkCallingPermission(String permission) {
        return getActivity().checkCallingPermission(permission);
    }

    @Override
    public int checkCallingUriPermission(Uri uri, int modeFlags) {
        return getActivity().checkCallingUriPermission(uri, modeFlags);
    }

    @Override
    public int checkPermission(String permission, int pid, int uid) {
        return getActivity().checkPermission(permission, pid, uid);
    }

    @Override
    public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
        return getActivity().checkUriPermission(uri, pid, uid, modeFlags);
    }

    @Override
    public int checkUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags) {
        return getActivity().checkUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags);
    }

    @Override
    public void clearWallpaper() throws IOException {
        getActivity().clearWallpaper();
    }

    /**
     * The new context is derived from the wrapped activity's context, not from this wrapper.
     */
    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return getActivity().createConfigurationContext(overrideConfiguration);
    }

    @Override
    public Context createDisplayContext(Display display) {
        return getActivity().createDisplayContext(display);
    }

    @Override
    public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return getActivity().createPackageContext(packageName, flags);
    }

    /**
     * Databases and files are listed from the app's private storage as seen through the wrapped
     * activity.
     */
    @Override
    public String[] databaseList() {
        return getActivity().databaseList();
    }

    @Override
    public boolean deleteDatabase(String name) {
        return getActivity().deleteDatabase(name);
    }

    @Override
    public boolean deleteFile(String name) {
        return getActivity().deleteFile(name);
    }

    /**
     * These throw SecurityException carrying message when the check fails, and return normally
     * otherwise.
     */
    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
        getActivity().enforceCallingOrSelfPermission(permission, message);
    }

    @Override
    public void enforceCallingOrSelfUriPermission(Uri uri, int modeFlags, String message) {
        getActivity().enforceCallingOrSelfUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforceCallingPermission(String permission, String message) {
        getActivity().enforceCallingPermission(permission, message);
    }

    @Override
    public void enforceCallingUriPermission(Uri uri, int modeFlags, String message) {
        getActivity().enforceCallingUriPermission(uri, modeFlags, message);
    }

    @Override
    public void enforcePermission(String permission, int pid, int uid, String message) {
        getActivity().enforcePermission(permission, pid, uid, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, int pid, int uid, int modeFlags, String message) {
        getActivity().enforceUriPermission(uri, pid, uid, modeFlags, message);
    }

    @Override
    public void enforceUriPermission(Uri uri, String readPermission, String writePermission, int pid, int uid, int modeFlags, String message) {
        getActivity().enforceUriPermission(uri, readPermission, writePermission, pid, uid, modeFlags, message);
    }

    @Override
    public String[] fileList() {
        return getActivity().fileList();
    }

    @Override
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return getActivity().getApplicationInfo();
    }

    @Override
    public AssetManager getAssets() {
        return getActivity().getAssets();
    }

    /**
     * Returns the wrapped activity's base context, which the empty attachBaseContext above never
     * provides for this wrapper.
     */
    @Override
    public Context getBaseContext() {
        return getActivity().getBaseContext();
    }

    @Override
    public File getCacheDir() {
        return getActivity().getCacheDir();
    }

    @Override
    public ClassLoader getClassLoader() {
        return getActivity().getClassLoader();
    }

    @Override
    public ContentResolver getContentResolver() {
        return getActivity().getContentResolver();
    }

    @Override
    public File getDatabasePath(String name) {
        return getActivity().getDatabasePath(name);
    }

    @Override
    public File getDir(String name, int mode) {
        return getActivity().getDir(name, mode);
    }

    /**
     * The external directories can be null, or hold null entries, when external storage is not
     * available.
     */
    @Override
    public File getExternalCacheDir() {
        return getActivity().getExternalCacheDir();
    }

    @Override
    public File[] getExternalCacheDirs() {
        return getActivity().getExternalCacheDirs();
    }

    @Override
    public File getExternalFilesDir(String type) {
        return getActivity().getExternalFilesDir(type);
    }

    @Override
    public File[] getExternalFilesDirs(String type) {
        return getActivity().getExternalFilesDirs(type);
    }

    @Override
    public File getFileStreamPath(String name) {
        return getActivity().getFileStreamPath(name);
    }

    @Override
    public File getFilesDir() {
        return getActivity().getFilesDir();
    }

    @Override
    public Looper getMainLooper() {
        return getActivity().getMainLooper();
    }

    @Override
    public File getObbDir() {
        return getActivity().getObbDir();
    }

    @Override
    public File[] getObbDirs() {
        return getActivity().getObbDirs();
    }

    @Override
    public String getPackageCodePath() {
        return getActivity().getPackageCodePath();
    }

    @Override
    public PackageManager getPackageManager() {
        return getActivity().getPackageManager();
    }

    @Override
    public String getPackageName() {
        return getActivity().getPackageName();
    }

    @Override
    public String getPackageResourcePath() {
        return getActivity().getPackageResourcePath();
    }

    /**
     * Opens the same named preference file the wrapped activity would open, with mode passed
     * through.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getActivity().getSharedPreferences(name, mode);
    }

    @Override
    public Drawable getWallpaper() {
        return getActivity().getWallpaper();
    }

    @Override
    public int getWallpaperDesiredMinimumHeight() {
        return getActivity().getWallpaperDesiredMinimumHeight();
    }

    @Override
    public int getWallpaperDesiredMinimumWidth() {
        return getActivity().getWallpaperDesiredMinimumWidth();
    }

    @Override
    public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
        getActivity().grantUriPermission(toPackage, uri, modeFlags);
    }

    @Override
    public boolean isRestricted() {
        return getActivity().isRestricted();
    }

    /**
     * FileNotFoundException from the wrapped activity propagates unchanged.
     */
    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return getActivity().openFileInput(name);
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        return getActivity().openFileOutput(name, mode);
    }

    /**
     * Both overloads open or create the named database under the wrapped activity's context;
     * errorHandler is passed only by the first.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return getActivity().openOrCreateDatabase(name, mode, factory, errorHandler);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return getActivity().openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public Drawable peekWallpaper() {
        return getActivity().peekWallpaper();
    }

    /**
     * Returns the current sticky intent matching filter, or null. The receiver stays registered on
     * the wrapped activity's context until unregisterReceiver below.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return getActivity().registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void removeStickyBroadcast(Intent intent) {
        getActivity().removeStickyBroadcast(intent);
    }

    @Override
    public void removeStickyBroadcastAsUser(Intent intent, UserHandle user) {
        getActivity().removeStickyBroadcastAsUser(intent, user);
    }

    @Override
    public void revokeUriPermission(Uri uri, int modeFlags) {
        getActivity().revokeUriPermission(uri, modeFlags);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        getActivity().sendBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission) {
        getActivity().sendBroadcastAsUser(intent, user, receiverPermission);
    }

    @Override
    public void sendBroadcastAsUser(Intent intent, UserHandle user) {
        getActivity().sendBroadcastAsUser(intent, user);
    }

    /**
     * resultReceiver is called last, with the code, data and extras as left by the receivers
     * before it.
     */
    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        getActivity().sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        getActivity().sendOrderedBroadcast(intent, receiverPermission);
    }

    @Override
    public void sendOrderedBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        getActivity().sendOrderedBroadcastAsUser(intent, user, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendStickyBroadcast(Intent intent) {
        getActivity().sendStickyBroadcast(intent);
    }

    @Override
    public void sendStickyBroadcastAsUser(Intent intent, UserHandle user) {
        getActivity().sendStickyBroadcastAsUser(intent, user);
    }

    @Override
    public void sendStickyOrderedBroadcast(Intent intent, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        getActivity().sendStickyOrderedBroadcast(intent, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void sendStickyOrderedBroadcastAsUser(Intent intent, UserHandle user, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        getActivity().sendStickyOrderedBroadcastAsUser(intent, user, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    @Override
    public void setWallpaper(Bitmap bitmap) throws IOException {
        getActivity().setWallpaper(bitmap);
    }

    @Override
    public void setWallpaper(InputStream data) throws IOException {
        getActivity().setWallpaper(data);
    }

    @Override
    public boolean startInstrumentation(ComponentName className, String profileFile, Bundle arguments) {
        return getActivity().startInstrumentation(className, profileFile, arguments);
    }

    /**
     * The service is started from the wrapped activity's context; stopService below stops it
     * through the same context.
     */
    @Override
    public ComponentName startService(Intent service) {
        return getActivity().startService(service);
    }

    @Override
    public boolean stopService(Intent name) {
        return getActivity().stopService(name);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        getActivity().unbindService(conn);
    }

    /**
     * Throws IllegalArgumentException when the receiver was not registered on the wrapped
     * activity's context.
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * The same callback object has to be passed to unregisterComponentCallbacks below to remove
     * it.
     */
    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        getActivity().registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        getActivity().unregisterComponentCallbacks(callback);
    }

    /**
     * Reads the weak reference on every call, so the target is not held longer than one call.
     * Before setActivity the field is null and this throws NullPointerException. Once the target
     * has been collected it returns null, and the relaying method then throws when it calls
     * through.
     */
    private Activity getActivity() {
        return activity.get();
    }

    /**
     * Replaces any earlier target; later calls go to the new one. Passing null makes getActivity
     * return null.
     */
    public void setActivity(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

}

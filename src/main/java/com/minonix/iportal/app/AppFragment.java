/*
 * Shows one category's micro apps in a drag-reorderable grid, loaded from the local database with
 * an extra add-button item appended at the end. onResume fetches the DAOs and starts MyReadTask,
 * whose onPostExecute refills dataList through handleApps and refreshes the adapter. The adapter,
 * the read task and the reorder runnable all work on the same dataList. A drag reorder starts a
 * thread that writes the list's order back as sort values. Edit mode is stored per category in
 * AppMainFragment.appEdit, and taps either leave edit mode or open the app through
 * AppOperationUtil.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.DragReorderGridView;
import com.minonix.iportal.view.DragReorderListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * 我的应用
 * 
 */
public class AppFragment extends SudyFragment {

	private AppAdapter adapter;
	/**
	 * The same list object is handed to the adapter in onCreateView and is only cleared and
	 * refilled, never replaced, so the adapter keeps seeing current data.
	 */
	private List<MicroApp> dataList = new ArrayList<MicroApp>();

	private DragReorderGridView gridView;
	/**
	 * A value of -1 turns off the category filter in MyReadTask; the no-argument constructor
	 * leaves it at 0.
	 */
	private int categoryId;

	private DBHelper dbHelper = null;

	private Dao<MicroApp, Long> appDao = null;
	private Dao<Component, Long> componentDao;
	private Dao<MessageComponent, Long> msgComponentDao;
	private ProgressDialog progressDialog = null;
	private boolean mStopThread = false;
	private Thread mThread;

	/**
	 * Writes each item's list position back to the database as sort = index + 1, so the item at
	 * index 0 gets sort 1. Reloading ordered by sort then reproduces the dragged order. Type 5
	 * items (the appended add button) are skipped. A failed update is logged and the loop goes on.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				for (int i = 0; i < dataList.size(); i++) {
					if (mStopThread) {
						mStopThread = false;
						mThread = null;
						return;
					}
					MicroApp serverApp = dataList.get(i);
					if (serverApp.getType() != 5) {
						serverApp.setSort(i + 1);
						try {
							appDao.update(serverApp);
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);

						}
					}
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
	};
	private DragReorderListener mDragReorderListener = new DragReorderListener() {

		@Override
		public void onReorder(int from_position, int to_position) {
			// The reorder is applied through the adapter first, and the started thread then
			// persists whatever order dataList holds.
			AppAdapter adapter = (AppAdapter) gridView.getAdapter();
			adapter.reorder(from_position, to_position);
			mStopThread = true;
			mThread = new Thread(runnable);
			mStopThread = false;
			mThread.start();
		}

		@Override
		public void onDragEnded() {

		}

		@Override
		public void onItemLongClicked(int position) {
			// A long press switches this category into edit mode in the shared map and redraws the
			// grid.
			AppMainFragment.appEdit.put(categoryId, true);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onItemClicked(int position) {
			// While editing, a tap only leaves edit mode and does not open the app.
			if (adapter.getAppEdit()) {
				recoverAppEdit();
			} else {
				adapterItemClickListener(position);
			}
		}

		@Override
		public void onEditAction(int position) {
			adapter.removeItem(position);
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Gets the helper lazily; onDestroy sets it back to null so a later call fetches it again.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(activity);
		}
		return dbHelper;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_app, null);
		gridView = (DragReorderGridView) rootView
				.findViewById(R.id.content_app);

		adapter = new AppAdapter(activity, dataList, this, categoryId);
		gridView.setAdapter(adapter);
		gridView.setDragReorderListener(R.id.del_signal_app, mDragReorderListener);
		gridView.setOnTouchInvalidPositionListener(new DragReorderGridView.OnTouchInvalidPositionListener() {

			@Override
			public boolean onTouchInvalidPosition(int motionEvent) {
				return false;
			}
		});
		return rootView;
	}

	/**
	 * Leaves categoryId at 0, which still filters by category.
	 */
	public AppFragment() {

	}

	public AppFragment(int categoryId) {
		this.categoryId = categoryId;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// 取消网络请求
		SeuHttpClient.getClient().cancelByContext(activity);
		super.onDestroy();
		// Releases the helper after network requests for the activity are cancelled.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public void onResume() {

		// 若退出时未允许图片加载，现在把权限打开
		ImageLoader.getInstance().resume();
		// init db
		try {
			// The DAOs are fetched again on every resume, since onPause closes the helper.
			appDao = getHelper().getMicroAppDao();
			componentDao = getHelper().getComponentDao();
			msgComponentDao = getHelper().getMsgComponentDao();
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		AppOperationUtil.isOpening = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		// 退出时要停止图片加载
		ImageLoader.getInstance().pause();
		// 取消应用打开请求
		if (AppOperationUtil.appOpenHandler != null) {
			SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
		}

		dbHelper.close();
		super.onPause();
	}

	/**
	 * 初始化数据
	 * 
	 * @throws Exception
	 */
	private void initData() throws Exception {
		// On API 16 and above the task runs on its own cached thread pool instead of the default
		// AsyncTask executor.
		if (Build.VERSION.SDK_INT >= 16) {
			new MyReadTask()
					.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			new MyReadTask().execute();
		}
	}

	class MyReadTask extends AsyncTask<Object, Integer, List<MicroApp>> {

		protected List<MicroApp> doInBackground(Object... params) {
			List<MicroApp> updateApps = new ArrayList<MicroApp>();
			try {
				QueryBuilder<MicroApp, Long> qb = appDao.queryBuilder();
				qb.orderBy("sort", true);
				// Only rows with state 1 are loaded, in ascending sort order.
				Where<MicroApp, Long> where = qb.where().eq("state", 1);
				if (categoryId != -1) {
					where.and().like("categoryIds",
							"%" + (String) ("," + categoryId) + ",%");
				}
				// On any failure the empty list is returned, so the grid shows only the appended
				// add-button item.
				updateApps = where.query();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return updateApps;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<MicroApp> result) {
			// Runs on the main thread; the list is cleared before handleApps adds the new rows and
			// the button item.
			dataList.clear();
			try {
				handleApps(result);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			super.onPostExecute(result);

		}
	}

	/**
	 * 在列表末尾追加添加按钮项并刷新界面
	 * 
	 * @param microApps
	 * @throws Exception
	 */
	private void handleApps(List<MicroApp> microApps) throws Exception {

		// The trailing item is marked last, so delAppFormMicroApp never offers to delete it. Its
		// type 5 makes the reorder runnable skip it when assigning sort values.
		MicroApp microApp = new MicroApp();
		microApp.setLast(true);
		microApp.setType(5);
		microApp.setDownload(true);
		microApp.setIconUrl("2130838245");
		microApps.add(microApp);

		// render ui
		this.dataList.addAll(microApps);
		render();

	}

	/**
	 * 渲染UI
	 */
	private void render() {
		adapter.notifyDataSetChanged();
	}

	public void delAppFormMicroApp(MicroApp microApp) {

		AlertDialog alterDialog = new AlertDialog.Builder(activity).create();
		// 最后一个元素不能删除
		if (!microApp.isLast()) {
			alterDialog.setTitle("提示");
			alterDialog.setMessage(activity.getResources().getString(
					R.string.tip_app_delete_tip));
			// Both buttons share one listener class, which tells them apart by the button id in
			// onClick.
			alterDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
					new DialogInterfaceOnClickListener(microApp));
			alterDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
					new DialogInterfaceOnClickListener(microApp));
			alterDialog.show();
		}
	}

	public void adapterItemClickListener(int position) {
		// A position of -1 means no item was hit, so nothing opens.
		if (position != -1) {
			Log.e("appdbg", "position =" + position + "  dataList.size()="
					+ dataList.size());
			final MicroApp app = dataList.get(position);
			AppOperationUtil util = AppOperationUtil.getInstance(activity,
					progressDialog, false, false);
			// If the app is unloaded, it is removed from the grid only.
			util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
				public void unloadClick() {
					dataList.remove(app);
					adapter.notifyDataSetChanged();
				}
			});
			util.setLoadFaliureListener(new AppOperationUtil.LoadFaliureListener() {
				public void loadFaliure() {

					try {
						// On load failure, the app's component and message-component rows are
						// deleted by its origin app id, then the app row itself. Database errors
						// are logged, and the item is still removed from the grid.
						componentDao.executeRaw(
								"delete from t_m_component where appId=?",
								app.getOrginAppId() + "");
						msgComponentDao.executeRaw(
								"delete from t_m_msgcomponent where appId=?",
								app.getOrginAppId() + "");
						appDao.delete(app);
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}

					dataList.remove(app);
					adapter.notifyDataSetChanged();
				}
			});
			util.openAppMethod(app, activity);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A successful result for request code 3009 sets the global login flag.
			if (requestCode == 3009) {
				MainActivity.isLogin = true;
			}
		}
	}

	private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {

		MicroApp microApp;

		public DialogInterfaceOnClickListener(MicroApp microApp) {
			this.microApp = microApp;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Confirming uninstalls the app and removes it from the grid. Any other button only
			// dismisses the dialog.
			if (which == AlertDialog.BUTTON_POSITIVE) {

				AppOperationUtil.uninstallApp(microApp, activity);

				dataList.remove(microApp);
				adapter.notifyDataSetChanged();

			} else {
				dialog.dismiss();
			}
		}
	}
	
	public boolean getAppEdit() {
		// Reports false before onCreateView has created the adapter.
		return adapter == null ? false : adapter.getAppEdit();
	}
	
	public void recoverAppEdit() {
		// Does nothing outside edit mode. Otherwise it clears this category's flag, redraws, and
		// resets the grid's double-click state.
		if (getAppEdit()) {
			AppMainFragment.appEdit.put(categoryId, false);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (gridView != null) {
				gridView.setDoubleClickState(false);
			}
		}
	}
}

/*
 * Downloads the contact directory (departments, users and their links) from the server in pages
 * and writes it into the local ORMLite tables. initContactFomeNet throttles and starts a run,
 * initData or updateData posts a page request, and the response file is parsed on a background
 * task that writes batches through the transactional updateData. When a page finishes,
 * onPostExecute either requests the next page or promotes the new version and posts a
 * ContactInitCompleteEvent. Progress lives in shared static fields and in persisted preferences
 * (page read, op count, versions), and transactionId lets a newer run or cancelLoad make older
 * callbacks do nothing.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.simple.parser.JSONParser;

public class ContactUtilNew {
	/**
	 * Context captured by the latest initContactFomeNet call and used by all later static and task
	 * code, so that call must come first.
	 */
	private static Context ctx;
	/**
	 * True from the moment a page request is posted until its task's doInBackground ends or the
	 * request fails; it blocks a second concurrent run.
	 */
	private static boolean isAlive = false;
	/**
	 * Records requested per page; it is also multiplied by the page count to decide when paging is
	 * done.
	 */
	private static int pageSize = 2000;
	/**
	 * Set by a task when the parser reports an error, then read in onPostExecute to choose the
	 * error branch.
	 */
	private static boolean isError = false;
	/**
	 * Marks that the failure was already reported from onFailure or the task's catch block, so
	 * onPostExecute skips its own reporting; only initContactFomeNet clears it.
	 */
	private static boolean isInExc = false;
	private static String errorMsg = "";
	/**
	 * Permissions from the last parsed response, kept in memory and persisted only when the whole
	 * download completes.
	 */
	private static String permissions = "";
	/**
	 * Run generation: each new run or cancel increments it, and callbacks holding an older id
	 * stop.
	 */
	private static int transactionId = 1;
	/**
	 * Public flag cleared on the main thread by sendResultMessage, or by initContactFomeNet when
	 * it skips a refresh with nothing running.
	 */
	public static boolean isIniting = true;
	/**
	 * Set when an error event is posted; nothing here sets it back to false.
	 */
	public static boolean isErrorResult = false;

	/**
	 * With isUpdate false the refresh is skipped if the last stamp is recent; isUpdate true always
	 * proceeds, though a run already in progress still returns early.
	 */
	public static void initContactFomeNet(Context context, boolean isUpdate) {
		ctx = context;
		if (!isUpdate) {
			long timeStamp = PreferenceUtil.getInstance(context).queryPersistUserLong(SettingManager.Contact_UpdateTime);
			final long nowTimeStap = System.currentTimeMillis();
			// The throttle window is 12 hours when Urls.NanWaiTeacher is 1 and 2 hours otherwise,
			// measured from Contact_UpdateTime.
			if (Urls.NanWaiTeacher == 1) {
				if (nowTimeStap - timeStamp < 12 * 60 * 60 * 1000) {// 12小时内不用更新
					// On a skip, isIniting mirrors whether a download is still running.
					if (isAlive) {
						isIniting = true;
					} else {
						isIniting = false;
					}
					return;
				} else {
					ToastUtil.show(context.getResources().getString(R.string.tip_contact_updating));
				}
			} else {
				if (nowTimeStap - timeStamp < 2 * 60 * 60 * 1000) {// 2小时内不用更新
					if (isAlive) {
						isIniting = true;
					} else {
						isIniting = false;
					}
					return;
				} else {
					ToastUtil.show(context.getResources().getString(R.string.tip_contact_updating));
				}
			}
		} else {
			ToastUtil.show(context.getResources().getString(R.string.tip_contact_updating));
		}
		if (isAlive) {
			return;
		}
		isInExc = false;
		// Bumping the id before starting means responses from any earlier run no longer match.
		transactionId++;
		String newVersion = PreferenceUtil.getInstance(context).queryPersistUserString(SettingManager.Contact_NewVersion);
		isIniting = true;
		// An empty Contact_NewVersion means no paged download is half done, so it starts at page
		// 1; otherwise updateData resumes from the stored page.
		if (newVersion == null || newVersion.length() == 0) {
			initData(transactionId);
		} else {
			updateData(transactionId);
		}
	}

	/**
	 * Only bumps the generation: a pending response will not start a task and a chained next-page
	 * request returns at its guard, but a task already parsing still writes its data.
	 */
	public static void cancelLoad() {
		transactionId++;
	}

	/**
	 * Requests page 1; synchronized with the id and isAlive check so only one request per run is
	 * posted.
	 */
	private static synchronized void initData(final int tstId) {
		if (tstId != transactionId || isAlive) {
			return;
		}
		isAlive = true;
		RequestParams params = new RequestParams();
		params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(ctx));
		String version = PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Version);
		// Without a stored version, empty version and permissions are sent; otherwise both come
		// from preferences.
		if (version == null || version.length() <= 0) {
			params.put("version", "");
			params.put("permissions", "");
		} else {
			params.put("version", version);
			String permissions = PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Permissions);
			params.put("permissions", permissions);
		}
		params.put("page", 1);
		// Page 1 is recorded before the response arrives so onPostExecute can advance from it.
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 1L);
		params.put("pageSize", pageSize);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_Dept_User_URL, params, new SudyFileHttpResponseHandler(ctx) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// A stale response (older run) is dropped without parsing.
				if (tstId == transactionId) {
					// From Jelly Bean on, each task runs on its own new cached pool instead of
					// AsyncTask's default executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						new InitTask(tstId).executeOnExecutor(Executors.newCachedThreadPool(), file);
					} else {
						new InitTask(tstId).execute(file);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				super.onFailure(statusCode, headers, throwable, file);
				// Clearing isAlive lets a later call start again; the failure is reported once
				// here, with no toast text.
				isAlive = false;
				isInExc = true;
				sendResultMessage(false, "");
			}
		});
	}

	/**
	 * Requests the page stored in Contact_HadReadPage, sending the stored version and permissions;
	 * used both to resume a run and to fetch each following page.
	 */
	private static synchronized void updateData(final int tstId) {
		if (tstId != transactionId || isAlive) {
			return;
		}
		isAlive = true;
		RequestParams params = new RequestParams();
		params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(ctx));
		String version = PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Version);
		params.put("version", version);
		String permissions = PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Permissions);
		params.put("permissions", permissions);
		long hadReadCount = PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_HadReadPage);
		params.put("page", hadReadCount);
		params.put("pageSize", pageSize);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_Dept_User_URL, params, new SudyFileHttpResponseHandler(ctx) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				if (tstId == transactionId) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						new UpdateTask(tstId).executeOnExecutor(Executors.newCachedThreadPool(), file);
					} else {
						new UpdateTask(tstId).execute(file);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				super.onFailure(statusCode, headers, throwable, file);
				isAlive = false;
				isInExc = true;
				sendResultMessage(false, "");
			}
		});
	}
	
	/**
	 * Runs on the main thread: shows msg as a toast unless it is empty, posts an "ok" or "error"
	 * completion event, and ends the isIniting state.
	 */
	private static void sendResultMessage(final boolean success, final String msg) {
		AsyncUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
                if (!msg.equals("")) {
                    ToastUtil.show(msg);
                }
				if (success) {
					ContactInitCompleteEvent event = new ContactInitCompleteEvent("ok");
					BusProvider.getInstance().post(event);
				} else {
					isErrorResult = true;
					ContactInitCompleteEvent event = new ContactInitCompleteEvent("error");
					BusProvider.getInstance().post(event);
				}
				isIniting = false;
			}
		});

	}

	/**
	 * Parses one downloaded page file and stores it; the first run with no stored version wipes
	 * the three contact tables first.
	 */
	static class InitTask extends AsyncTask<Object, Integer, String> {
		private int tstId;
		public InitTask(int tstId) {
			this.tstId = tstId;
		}
		@Override
		protected String doInBackground(Object... params) {
			File file = (File) params[0];
			JSONParser parser = new JSONParser();
			Reader fileReader = null;
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				// The file is read as UTF-8 and streamed through the parser rather than loaded
				// whole.
				fileReader = new InputStreamReader(in, "UTF-8");
				UpdateDeptUserParser deptUserParser = new UpdateDeptUserParser();
				int count = 0;
				String version = PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Version);
				if (version == null || version.length() == 0) {
					TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), Department.class);
					TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), DepartmentUser.class);
					TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), User.class);
				}
				while (!deptUserParser.isEnd()) {
					if (deptUserParser.isError()) {
						isError = true;
						errorMsg = deptUserParser.errorMsg;
						break;
					}
					// The parser can ask for a full wipe mid-stream; the flag is reset so the wipe
					// happens once.
					if (deptUserParser.needclear) {
						TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), Department.class);
						TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), DepartmentUser.class);
						TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), User.class);
						deptUserParser.needclear = false;
					}
					// Every 10000 parse calls the collected lists are written and replaced with
					// fresh ones, bounding memory for large pages.
					if (count == 10000) {
						count = 0;
						updateData(deptUserParser.newDepartmentList, deptUserParser.newUserList, deptUserParser.newDeptUserList, deptUserParser.updateDepartmentList,
								deptUserParser.updateUserList, deptUserParser.delDeptList, deptUserParser.delUserList);
						deptUserParser.newDepartmentList = new ArrayList<Department>();
						deptUserParser.newUserList = new ArrayList<User>();
						deptUserParser.newDeptUserList = new ArrayList<DepartmentUser>();
						deptUserParser.updateDepartmentList = new ArrayList<Department>();
						deptUserParser.updateUserList = new ArrayList<User>();
						deptUserParser.delDeptList = new ArrayList<Long>();
						deptUserParser.delUserList = new ArrayList<Long>();
						sleep();
					}
					// The resume flag lets each call continue the same stream where the handler
					// last stopped.
					parser.parse(fileReader, deptUserParser, true);
					count++;
				}
				if (!deptUserParser.isError()) {
					isError = false;
					updateData(deptUserParser.newDepartmentList, deptUserParser.newUserList, deptUserParser.newDeptUserList, deptUserParser.updateDepartmentList,
							deptUserParser.updateUserList, deptUserParser.delDeptList, deptUserParser.delUserList);
					PreferenceUtil.getInstance(ctx).savePersistUser("contact_toporgs", deptUserParser.topOrgs);
					// The response's version is parked in Contact_NewVersion; it becomes
					// Contact_Version only after the last page.
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_NewVersion, deptUserParser.ouVersion);
					permissions = deptUserParser.permissions;
					// The total operation count from the response drives how many pages are
					// requested.
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_OpCount, 0L + deptUserParser.count);
				} else {
					isError = true;
					errorMsg = deptUserParser.errorMsg;
				}
				file.delete();
			} catch (Exception e) {
				isInExc = true;
				resetInfo();
				e.printStackTrace();
				SeuLogUtil.error(e);
				// The exception path resets the paging state and posts the same "ok" event as
				// success, with the failure text shown as a toast.
				sendResultMessage(true, ctx.getResources().getString(R.string.tip_contact_update_failed));
			} finally {
				// Cleared before onPostExecute runs, so a chained updateData call passes its
				// isAlive check.
				isAlive = false;
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (IOException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// Failures already reported in doInBackground are not reported again.
			if (isInExc) {
				return;
			}
			if (isError) {
				resetInfo();
				sendResultMessage(true, errorMsg);
			} else {
				// Example with 4500 ops: after page 1, 2000 < 4500 so page 2 is requested; after
				// page 2, 4000 < 4500 gives page 3; after page 3, 6000 is not below 4500, so the
				// run completes.
				long hadReadCount = PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_HadReadPage);
				PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 1 + hadReadCount);
				if (pageSize * hadReadCount < PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_OpCount)) {
					// The chained request carries this task's id, so it stops if a newer run or
					// cancel happened meanwhile.
					updateData(tstId);
				} else {
					sendResultMessage(true, ctx.getResources().getString(R.string.tip_contact_update_success));
					long nowTimeStap = System.currentTimeMillis();
					// Completion persists permissions and the update time, clears the paging
					// counters, and promotes the pending version.
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_Permissions, permissions);
					permissions = "";
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_UpdateTime, nowTimeStap);
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 0L);
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_OpCount, 0L);
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_Version,PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_NewVersion));
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_NewVersion, "");
				}
			}
			super.onPostExecute(result);
		}
		private void sleep() {
			try {
				// Sleeps for zero milliseconds between batches; an interruption is only logged.
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}

	}

	/**
	 * Same parsing and paging as InitTask for a resumed or following page, except it never clears
	 * tables and stores no version, op count or top orgs, so paging uses the counts saved by the
	 * first page.
	 */
	static class UpdateTask extends AsyncTask<Object, Integer, String> {
		private int txtId;

		public UpdateTask(int txtId) {
			this.txtId = txtId;
		}

		@Override
		protected String doInBackground(Object... params) {
			File file = (File) params[0];
			JSONParser parser = new JSONParser();
			Reader fileReader = null;
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				fileReader = new InputStreamReader(in, "UTF-8");
				UpdateDeptUserParser deptUserParser = new UpdateDeptUserParser();
				int count = 0;
				while (!deptUserParser.isEnd()) {
					if (deptUserParser.isError()) {
						isError = true;
						errorMsg = deptUserParser.errorMsg;
						break;
					}
					if (count == 10000) {
						count = 0;
						updateData(deptUserParser.newDepartmentList, deptUserParser.newUserList, deptUserParser.newDeptUserList, deptUserParser.updateDepartmentList,
								deptUserParser.updateUserList, deptUserParser.delDeptList, deptUserParser.delUserList);
						deptUserParser.newDepartmentList = new ArrayList<Department>();
						deptUserParser.newUserList = new ArrayList<User>();
						deptUserParser.newDeptUserList = new ArrayList<DepartmentUser>();
						deptUserParser.updateDepartmentList = new ArrayList<Department>();
						deptUserParser.updateUserList = new ArrayList<User>();
						deptUserParser.delDeptList = new ArrayList<Long>();
						deptUserParser.delUserList = new ArrayList<Long>();
						sleep();
					}
					parser.parse(fileReader, deptUserParser, true);
					count++;
				}
				if (!deptUserParser.isError()) {
					updateData(deptUserParser.newDepartmentList, deptUserParser.newUserList, deptUserParser.newDeptUserList, deptUserParser.updateDepartmentList,
							deptUserParser.updateUserList, deptUserParser.delDeptList, deptUserParser.delUserList);
				} else {
					isError = true;
					errorMsg = deptUserParser.errorMsg;
				}
				file.delete();
			} catch (Exception e) {
				isInExc = true;
				resetInfo();
				e.printStackTrace();
				SeuLogUtil.error(e);
				sendResultMessage(true, ctx.getResources().getString(R.string.tip_contact_update_failed));
			} finally {
				isAlive = false;
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (IOException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if (isInExc) {
				return;
			}
			if (isError) {
				resetInfo();
				sendResultMessage(true, errorMsg);
			} else {
				long hadReadCount = PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_HadReadPage);
				PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 1 + hadReadCount);
				if (pageSize * hadReadCount < PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_OpCount)) {
					updateData(txtId);
				} else {
					sendResultMessage(true, ctx.getResources().getString(R.string.tip_contact_update_success));
					long nowTimeStap = System.currentTimeMillis();
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_Permissions, permissions);
					permissions = "";
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_UpdateTime, nowTimeStap);
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 0L);
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_OpCount, 0L);
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_Version,PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_NewVersion));
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_NewVersion, "");
				}
			}
			super.onPostExecute(result);
		}
		private void sleep() {
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}

	}

	/**
	 * Applies one batch in a single transaction; any failure rolls it back and is rethrown as
	 * RuntimeException for the task's catch block.
	 */
	private static void updateData(final List<Department> newDepts, final List<User> newUsers, final List<DepartmentUser> newDeptUsers,
			final List<Department> updateDeptList, final List<User> updateUserList, final List<Long> delDeptList, final List<Long> delUserList) {

		try {
			final Dao<User, Long> userDao = DBHelper.getInstance(ctx).getUserDao();
			final Dao<DepartmentUser, Long> deptUserDao = DBHelper.getInstance(ctx).getDepartmentUserDao();
			final Dao<Department, Long> deptDao = DBHelper.getInstance(ctx).getDeptDao();
			TransactionManager.callInTransaction(DBHelper.getInstance(ctx).getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Dept links of updated and deleted users are removed first, so only the links
					// in this batch remain for them.
					for (int i = 0; i < updateUserList.size(); i++) {
						deptUserDao.executeRaw("delete from t_m_dept_user where userId=?", updateUserList.get(i).getId() + "");// 将无用信息清除
					}
					for (int i = 0; i < delUserList.size(); i++) {
						deptUserDao.executeRaw("delete from t_m_dept_user where userId=?", delUserList.get(i) + "");// 将无用信息清除
					}
					List<Long> tempUserList = new ArrayList<Long>();
					int index = 0;
					// Deletes run in slices of at most 900 ids; 2000 ids give slices 0-900,
					// 900-1800 and 1800-2000.
					int tempLenght = 900;
					while (index < delUserList.size()) {
						if (index + tempLenght < delUserList.size()) {
							// subList is a view of the caller's list, not a copy.
							tempUserList = delUserList.subList(index, index + tempLenght);
						} else {
							tempUserList = delUserList.subList(index, delUserList.size());
						}
						index = index + tempLenght;
						userDao.deleteIds(tempUserList);
					}
					for (int i = 0; i < newUsers.size(); i++) {
						userDao.createOrUpdate(newUsers.get(i));
					}
					for (int i = 0; i < updateUserList.size(); i++) {
						//删除旧头像
						String path=updateUserList.get(i).getIconUrl();
						// The cached avatar file for the user's old icon URL is deleted so the
						// image is fetched again.
						File olduserip = ImageLoader.getInstance().getDiskCache().get(path);
						if (olduserip.exists()) {
							olduserip.delete();
						}
						//更新用户
						userDao.createOrUpdate(updateUserList.get(i));
					}

					List<Long> tempDeptList = new ArrayList<Long>();
					int index_de = 0;
					final int tempLenght_de = 900;
					while (index_de < delDeptList.size()) {
						if (index_de + tempLenght_de < delDeptList.size()) {
							tempDeptList = delDeptList.subList(index_de, index_de + tempLenght_de);
						} else {
							tempDeptList = delDeptList.subList(index_de, delDeptList.size());
						}
						index_de = index_de + tempLenght_de;
						deptDao.deleteIds(tempDeptList);
					}
					for (int i = 0; i < newDepts.size(); i++) {
						deptDao.createOrUpdate(newDepts.get(i));
					}
					for (int i = 0; i < updateDeptList.size(); i++) {
						// Uses update rather than createOrUpdate, so departments not already
						// stored are not inserted here.
						deptDao.update(updateDeptList.get(i));
					}
					for (int i = 0; i < newDeptUsers.size(); i++) {
						DepartmentUser du = newDeptUsers.get(i);
						// The key is built from both ids, e.g. dept 12 and user 345 give "12_345",
						// so a repeated pairing overwrites one row.
						du.setId(du.getDeptId() + "_" + du.getUserId());
						deptUserDao.createOrUpdate(du);
					}
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stamps the update time even on failure, so the throttle window also starts then, and clears
	 * the page, op count and pending version so the next run starts again at page 1.
	 */
	private static void resetInfo() {
		long nowTimeStap = System.currentTimeMillis();
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_UpdateTime, nowTimeStap);
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 0L);
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_OpCount, 0L);
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_NewVersion, "");
	}
}

/*
 * Shows the contact list for one of two top-level organisations, picked by two tabs. initData
 * reads the top organisation ids from preferences, loads those departments, names the tabs after
 * the first two, and starts MyReadTask. MyReadTask finds the department whose name equals
 * dataSource and lists its child departments, then its users. Tab clicks change dataSource and
 * reload. A network contact sync is started when the view is created. Its outcome arrives as a
 * ContactInitCompleteEvent, which triggers another reload or a retry dialog; the fragment is on
 * the bus only between onResume and onPause.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactAdapter;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class ContactsFragmentTeacher extends SudyFragment {
	private SherlockFragmentActivity mCtx;
	private Department currentDept;
	private Dao<Department, Long> deptDao = null;
	private ListView listView;
	private ContactAdapter contactAdapter;
	private TextView teacherTextview;
	private TextView parentsTextview;
	private View parentsView;
	private View teacherView;
	private GifMovieView emptyView;
	private GifMovieView noPersonView;
	private LinearLayout emptyLayout;
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private String dataSource = "";
	private String idsNames;
	private long myId;

	public static ContactsFragmentTeacher newInstance() {
		ContactsFragmentTeacher fragment = new ContactsFragmentTeacher();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mCtx is set here, so every later step that uses it, starting with initView from
		// onCreateView, depends on the fragment being attached first.
		mCtx = (SherlockFragmentActivity) activity;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact_teacher, null);
		initView(view);
		// Starts the network contact sync. Its result comes back through onReciveChat, not through
		// a return value, while the local database is read straight away by initData.
		ContactUtilNew.initContactFomeNet(mCtx, false);
		initData();
		return view;
	}

	private void initView(View view) {
		// The stored general_contact string and the login user id are handed to the adapter.
		// onActivityResult re-reads the string and passes it to the adapter again.
		idsNames = PreferenceUtil.getInstance(mCtx).queryPersistUserString("general_contact");
		myId = SeuMobileUtil.getLoginUserId(mCtx);
		teacherTextview = (TextView) view.findViewById(R.id.teacher_textview);
		parentsTextview = (TextView) view.findViewById(R.id.parents_textview);
		teacherTextview.setOnClickListener(detailOnlineListener);
		parentsTextview.setOnClickListener(historyConsumptionListener);
		teacherView = view.findViewById(R.id.teacher_view);
		parentsView = view.findViewById(R.id.parents_view);
		listView = (ListView) view.findViewById(R.id.listview_contact_teacher);
		contactAdapter = new ContactAdapter(mCtx, data, idsNames, myId);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(itemListerner);
		emptyView = (GifMovieView) view.findViewById(R.id.msg_empty_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);
		emptyLayout = (LinearLayout) view
				.findViewById(R.id.msg_empty_layout);
		noPersonView = SeuUtil.setListEmptyView(mCtx, listView,
				R.drawable.no_person);
		// If ContactUtilNew already reports a failed sync when the view is built, the retry dialog
		// is offered at once instead of waiting for an event.
		if (ContactUtilNew.isErrorResult) {
			showDialog();
		}
	}

	/**
	 * 用来显示dialog
	 */
	private void showDialog() {
		// hasShow is only ever set to true, so each fragment instance shows this dialog at most
		// once, even if several error events arrive.
		if (!hasShow) {
			AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
			dialog.setTitle("提示");
			dialog.setMessage("网络原因更新通讯录失败，是否重试？");
			// Both buttons share one listener, which tells them apart by the which argument.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
					editDiaologListener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					editDiaologListener);
			dialog.show();
			hasShow = true;
		}
	}

	private void teacherFunction() {
		// The tab's visible text becomes the query key. MyReadTask matches it against the
		// department name column, so the label set by initData must stay equal to the department
		// name.
		dataSource = teacherTextview.getText().toString();
		teacherView.setBackgroundColor(Color.parseColor("#34A7F9"));
		parentsView.setBackgroundColor(getResources().getColor(
				R.color.white_bg));

		teacherTextview.setTextColor(Color.parseColor("#5BB4F8"));
		parentsTextview.setTextColor(Color.parseColor("#909092"));
		initData();
	}

	private void parentsFunction() {
		dataSource = parentsTextview.getText().toString();
		teacherView.setBackgroundColor(getResources().getColor(
				R.color.white_bg));
		parentsView.setBackgroundColor(Color.parseColor("#34A7F9"));

		teacherTextview.setTextColor(Color.parseColor("#909092"));
		parentsTextview.setTextColor(Color.parseColor("#5BB4F8"));
		initData();
	}

	private void initData() {
		// The preference holds comma-separated department ids. For example, "12,34" loads
		// departments 12 and 34 in that order. A missing preference or a non-numeric id throws
		// inside the try; the error is logged, and the loop stops at that point.
		String topOrgIds = PreferenceUtil.getInstance(mCtx).queryPersistUserString("contact_toporgs");
		try {
			deptDao = DBHelper.getInstance(mCtx).getDeptDao();
			for(String id : topOrgIds.split(",")) {
				topOrgs.add(deptDao.queryForId(Long.parseLong(id)));
			}
		} catch (Exception e1) {
			SeuLogUtil.error(e1);
		}
		// The tabs are relabelled only when at least two departments were loaded. Otherwise they
		// keep their layout text, and dataSource keeps whatever value it already had.
		if(topOrgs.size() > 1) {
			teacherTextview.setText(topOrgs.get(0).getName());
			parentsTextview.setText(topOrgs.get(1).getName());
			// The first organisation is used as the default only on the first load, so a tab the
			// user already picked survives later reloads.
			if (dataSource.length() == 0) {
				dataSource = topOrgs.get(0).getName();
			}
		}		
		// The database query runs off the main thread. The list is replaced in onPostExecute.
		new MyReadTask().execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == android.app.Activity.RESULT_OK) {
			// Both request codes re-read the general_contact value, give it to the adapter and
			// redraw the list. Code 3034 is the one itemListerner uses when it opens a user's
			// detail page.
			if (requestCode == 3034) {
				idsNames = PreferenceUtil.getInstance(mCtx).queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
			}
			if (requestCode == 3032) {
				idsNames = PreferenceUtil.getInstance(mCtx).queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the rows for the department named by dataSource: child departments first, then its
	 * users. It returns a list in every case; after a failure the list is empty or holds the rows
	 * built so far.
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<ContactItem>> {
		@Override
		protected List<ContactItem> doInBackground(Object... params) {
			List<ContactItem> items = new ArrayList<ContactItem>();
			try {
				deptDao = DBHelper.getInstance(mCtx).getDeptDao();
				try {
					// If several departments share the name, ordering by sort ascending makes
					// queryForFirst return the one with the lowest sort value.
					currentDept = deptDao
							.queryBuilder()
							.orderBy("sort", true)
							.where()
							.eq("name", dataSource)
							.queryForFirst();
					if (currentDept != null) {
						List<Department> depts = deptDao
								.queryBuilder()
								.orderBy("sort",true)
								.where()
								.eq("parentDeptId",
										currentDept.getId()).query();
						for (Department dept : depts) {
							items.add(new ContactItem(dept));
						}
					}
					if (currentDept != null) {
						Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
						GenericRawResults<String[]> users;
						// The user order depends on configuration. For the TargetType values 701
						// and 121, or when NanWaiTeacher is 1, users follow the department-user
						// link's sort column; otherwise they are ordered by pinyin.
						if(Urls.TargetType == 701 || Urls.TargetType == 121 || Urls.NanWaiTeacher == 1) {
							users = userDao.queryRaw(
									"select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by du.sort", 
										currentDept.getId()+"");
						} else {
							users = userDao.queryRaw(
									"select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by u.pinyin", 
									currentDept.getId()+"");
						}
						// Each row's array positions follow the SELECT column order, from 0 for id
						// to 6 for isActivated. hasPhoto and isActivated are true only when the
						// text parses to 1. A row that fails to parse throws, and the outer catch
						// returns the users already added.
						Iterator<String[]> iter = users.iterator();
						while(iter.hasNext()) {
							String[] result = iter.next();
							User user = new User();
							user.setId(Long.parseLong(result[0]));
							user.setUserName(result[1]);
							user.setIconUrl(result[2]);
							user.setHasPhoto(Integer.parseInt(result[3]) == 1);
							user.setSex(result[4]);
							user.setMobilePhone(result[5]);
							user.setActivated(Integer.parseInt(result[6]) == 1);
							items.add(new ContactItem(user));
						}
						// Closing releases the underlying raw query result before the list is
						// returned.
						users.close();
						return items;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return items;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			// The no-person view is shown whenever the list is empty. The loading layout is hidden
			// only once ContactUtilNew has finished initialising; otherwise onReciveChat hides it
			// when the sync reports "ok".
			if(result == null || result.size() == 0) {
				noPersonView.setVisibility(View.VISIBLE);
			} else {
				noPersonView.setVisibility(View.GONE);
			}
			
			if (!ContactUtilNew.isIniting) {
				emptyLayout.setVisibility(View.GONE);
			}
			
			// data is the same list instance the adapter was built with, so it is refilled in
			// place rather than replaced.
			data.clear();
			data.addAll(result);
			contactAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	/**
	 * topOrgs holds the departments loaded by initData. Index 0 backs the first tab and index 1
	 * the second.
	 */
	private List<Department> topOrgs = new ArrayList<Department>();
	private AdapterView.OnItemClickListener itemListerner = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The clicked position indexes data directly. A department opens ContactActivity with
			// its id and the current dataSource. A user opens the detail page with request code
			// 3034, so returning from it refreshes the adapter's ids.
			ContactItem item = data.get(position);
			if (item.isDept()) {
				Intent intent = new Intent(mCtx, ContactActivity.class);// 点击部门
				intent.putExtra("parentDept", item.getId());
				intent.putExtra("dataSource",dataSource);
				startActivity(intent);
			} else {
				Intent intent = new Intent(mCtx,
						ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "ContactActivity");
				intent.putExtra("userName", data.get(position).getName());
				intent.putExtra("user", data.get(position).getId());
				startActivityForResult(intent, 3034);
			}
		}
	};

	private boolean hasShow = false;
	/**
	 * edit dialog listener
	 */
	private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The error flag is cleared for either button, so a later initView does not offer the
			// dialog again. Confirm restarts the network sync with true; cancel closes the dialog
			// and reloads from the local database.
			ContactUtilNew.isErrorResult = false;
			if (which == DialogInterface.BUTTON_POSITIVE) {
				ContactUtilNew.initContactFomeNet(mCtx, true);
			} else {
				dialog.dismiss();
				initData();
			}
		}
	};
	
	/**
	 * Selects the first tab.
	 */
	private View.OnClickListener detailOnlineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			teacherFunction();
		}
	};
	/**
	 * Selects the second tab.
	 */
	private View.OnClickListener historyConsumptionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			parentsFunction();
		}
	};
	/**
	 * 通讯录初始化结束后刷新列表，失败时提示重试
	 */
	@Subscribe
	public void onReciveChat(ContactInitCompleteEvent event) {
		// On "ok", the tab selection is reset to the first organisation before reloading. On
		// "error", the retry dialog is offered. Any other message is ignored.
		if (event.msg.equals("ok")) {
			emptyLayout.setVisibility(View.GONE);
			if(topOrgs.size() > 1) {
				dataSource = topOrgs.get(0).getName();
			}
			initData();
		}else if (event.msg.equals("error")) {
			showDialog();
		}
	}
	
	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		// Registering in onResume and unregistering in onPause keeps the two calls paired, so
		// events reach this fragment only while it is in the foreground.
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

}

/*
 * Browses a department tree held in the local database, listing the child departments of the
 * current level followed by the members of the current department. The path walked so far is kept
 * in `departments` and shown in a horizontal breadcrumb. Item clicks push a level, breadcrumb
 * clicks trim the path, and back pops one level. Each change ends in `initData`, which rebuilds
 * the top-level id list and starts `MyReadTask`. That task queries off the UI thread, then
 * replaces `data` in place and calls `render`. Between `onResume` and `onPause` the activity
 * listens on the bus for contact-sync results, and a failed sync offers a retry dialog.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.HorizontalListViewDeptAdapter;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 通讯录
 * 
 * */
@SuppressLint("UseSparseArrays")
public class ContactActivity extends SudyActivity {
	/**
	 * Static, so it is shared by every instance: `onCreate` sets it to 1 only when the "fromType"
	 * extra equals "1", and to 0 otherwise, including when the extra is absent; only the title
	 * text in `onPostExecute` reads it.
	 */
	public static int fromType = 0;
	/**
	 * Extra key under which the search screen receives the current department id, 0 at top level.
	 */
	public static final String DEPTID = "deptId";
	public static final String DEPTNAME = "deptName";
	public static final String DEPTPOSITION = "deptPosition";
	/**
	 * Extra key under which the detail screen receives the clicked member's id.
	 */
	public static final String USER = "user";
	public static final int UpdateCompleted = 1;
	/**
	 * The same list object is handed to `deptAdapter`, so every add or remove must be followed by
	 * `notifyDataSetChanged`; when not empty, its last entry is the one made `currentDept`.
	 */
	private List<Department> departments = new ArrayList<Department>();// 当前部门路径
	/**
	 * Shared by reference with `contactAdapter`, which is why `onPostExecute` clears and refills
	 * it instead of assigning a new list.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();// 该部门的成员列表
	private HorizontalListView horizontallistview;
	private ListView listView;
	private ContactAdapter contactAdapter;
	private HorizontalListViewDeptAdapter deptAdapter;
	/**
	 * Null means top level: the read then uses `topOrgs` and loads no members.
	 */
	private Department currentDept;
	private long myId ;
    /**
     * Comma-separated department ids shown at top level, rebuilt on every `initData` call.
     */
    private String topOrgs;
	private DBHelper dbHelper = null;
	private Dao<Department, Long> deptDao = null;
	private Dao<User, Long> userDao = null;
	/**
	 * Set only when drilling into a department; `render` then scrolls to the first row and clears
	 * it.
	 */
	private boolean isIn = false;// 标记：判断进入下一级部门是否重新定位列表位置
	/**
	 * Makes the "parentDept" positioning in `MyReadTask` run on the first read only.
	 */
	private boolean fist_reach_tag = true;// 首次进入时定位标记
	private TextView actionbarCenterTextView;

	/**
	 * Lazily fetched; `onDestroy` closes it and sets it to null, so a later call fetches a new
	 * instance.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

    private GifMovieView emptyView;

	/**
	 * Receives sync results only while registered, between `onResume` and `onPause`. "ok" hides
	 * the loading icon and reloads from the database, "error" offers a retry, and any other
	 * message is ignored.
	 */
	@Subscribe
	public void onReciveChat(ContactInitCompleteEvent event) {
		if (event.msg.equals("ok")) {
			centerImageView.setVisibility(View.GONE);
			initData();
		} else if (event.msg.equals("error")) {
			showDialog();
		}
	}

	// 标记： 防止活动未销毁时，弹出多个提示对话框
	private boolean hasShow = false;

	private void showDialog() {
		if (!hasShow) {
			// Both buttons share `editDiaologListener`, which tells them apart by the `which`
			// argument.
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("提示");
			dialog.setMessage("网络原因更新通讯录失败，是否重试？");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
					editDiaologListener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					editDiaologListener);
			dialog.show();
			hasShow = true;
		}

	}

    /**
     * Persisted "general_contact" string passed to `ContactAdapter`; it is re-read after the
     * detail or search screen returns `RESULT_OK`.
     */
    private String idsNames;

	/**
	 * Compared with "teacher" to decide whether the user's own departments are listed first at top
	 * level.
	 */
	private String identity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_contact);

        myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		idsNames = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserString("general_contact");
		identity = SystemConfigUtil.getInstance(getApplicationContext()).getType();

		Intent in = getIntent();
		if (in.getStringExtra("fromType") != null
				&& in.getStringExtra("fromType").equals("1")) {
			fromType = 1;
		} else {
			fromType = 0;
		}
        // 最上级部门按钮
		TextView rootOrg = (TextView) findViewById(R.id.rootorg_contact);
		// With `NanWaiTeacher` equal to 1, the root label shows the caller's "dataSource" extra;
		// otherwise it shows the contact_index string.
		if (Urls.NanWaiTeacher == 1) {
			rootOrg.setText(getIntent().getStringExtra("dataSource"));
			rootOrg.setTextColor(Color.parseColor("#5BB4F8"));
		} else {
			rootOrg.setText(getResources().getString(R.string.contact_index));
			rootOrg.setTextColor(Color.parseColor("#909092"));
		}
		rootOrg.setOnClickListener(rootListener);
		listView = (ListView) findViewById(R.id.listview_contact);

		initActionBar();

		centerImageView = (GifMovieView) findViewById(R.id.title_actionbar_icon_base);
		actionbarCenterTextView = (TextView) findViewById(R.id.title_actionbar_base);
		// The loading icon stays visible only while a contact sync is in progress.
		if (!ContactUtilNew.isIniting) {
			centerImageView.setVisibility(View.GONE);
		}

		User currentUser = SeuMobileUtil.getCurrentUser();
		// Without a logged-in user, the login screen is started and this activity finishes; the
		// check below then skips all list setup.
		if (currentUser == null) {
			SeuMobileUtil.startLoginActivityForResult(ContactActivity.this);
			finish();
		}
		
		if (currentUser != null) {
			myId = currentUser.getId();
			// The task started here cannot deliver results before `onCreate` returns, because
			// `onPostExecute` runs on this same main thread, so `contactAdapter` exists by then.
			// `onResume` also calls `initData`, so first launch starts two reads.
			try {
				initData();
			} catch (Exception e) {
				e.printStackTrace();
                SeuLogUtil.error( e);
            }
			initHorizontallistview();
			contactAdapter = new ContactAdapter(this, data, idsNames,myId);
			listView.setAdapter(contactAdapter);
			listView.setOnItemClickListener(itemListerner);
            emptyView = SeuUtil.setListEmptyView(ContactActivity.this, listView, R.drawable.iportal_loading);
			// The error flag is static and is cleared only by the retry dialog's listener, so a
			// failure recorded before this screen opened still produces the dialog.
			if (ContactUtilNew.isErrorResult) {
				showDialog();
			}
		}else {
			finish();
		}
	}

	@SuppressLint("NewApi")
	private void initHorizontallistview() {
		horizontallistview = (HorizontalListView) findViewById(R.id.horizontallistview_contact);
		deptAdapter = new HorizontalListViewDeptAdapter(this, departments);
		horizontallistview.setAdapter(deptAdapter);
		horizontallistview.setSelection(departments.size() - 1);
		horizontallistview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						for (int i = departments.size() - 1; i > position; i--) {
							departments.remove(i);
						}

						horizontallistview.setSelection(departments.size() - 1);
						currentDept = departments.get(position);
						deptAdapter.notifyDataSetChanged();
						initData();//初始化部门数据
					}
				});
	}

	/**
	 * Keyed by department id, or 0 for the top level; the value is the pixel scroll offset saved
	 * when leaving that level, and `render` consumes it once.
	 */
	private Map<Long, Integer> positionMap = new HashMap<Long, Integer>();// 标记：各级部门对应的position值（主要用于处理滚动条上下滑动的位置）
	/**
	 * Cleared when a department click starts a load and set again in `render`, so department
	 * clicks are ignored while a load is pending.
	 */
	private boolean isInitDone = true;// 标记初始化完成，防止用户重复点击

	/**
	 * The ids are wrapped in commas so each one can be matched as ",id," without hitting longer
	 * numbers. For example, "12,5,7" becomes ",12,5,7,"; removing department 5 gives ",12,7,",
	 * which is trimmed to "12,7".
	 */
	private void initData() {
		topOrgs = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("contact_toporgs");
		topOrgs = ","+topOrgs+",";
        // The user's own departments are listed separately by `MyReadTask` in this mode, so they
        // are removed from the top-level ids to avoid listing them twice.
        if( Urls.ContactShowType==1 && identity.equals("teacher")){
            List<DepartmentUser> deptUserList;
            try {
                deptUserList = getHelper().getDepartmentUserDao().queryBuilder().
                        where().eq("userId", myId).query();
                for (DepartmentUser departmentUser : deptUserList) {
                	topOrgs = topOrgs.replace(","+departmentUser.getDeptId()+",", ",");
                }
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            Log.e("ContactActivity",topOrgs);
        }

        // Stripping the outer commas lets `split(",")` in the read task yield only ids.
        if(topOrgs.startsWith(","))
        	topOrgs = topOrgs.substring(1);
        if(topOrgs.endsWith(","))
        	topOrgs = topOrgs.substring(0,topOrgs.length()-1);
		new MyReadTask().execute();
	}

	/**
	 * If an offset was saved for the current level, the list is placed with row 0 that many pixels
	 * above the top, and the entry is removed so it is restored only once. A pending drill-in then
	 * overrides this by jumping to the first row.
	 */
	private void render() {
		contactAdapter.notifyDataSetChanged();
		if (positionMap.containsKey(currentDept == null ? 0 : currentDept
				.getId())) {
			listView.setSelectionFromTop(
					0,
					-positionMap.get(currentDept == null ? 0 : currentDept
							.getId()));
			positionMap.remove(currentDept == null ? 0 : currentDept.getId());
		}
		if (isIn) {

			listView.setSelection(0);
			isIn = false;
		}

		isInitDone = true;
	}

	private GifMovieView centerImageView;

	/**
	 * Wires the back icon to `backListener` and the search icon to `rightListener`; the centre
	 * loading image set here is later looked up as `centerImageView`.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("", 0);
		builder.centerImageViewOptions(R.drawable.loading);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightImageViewOptions(R.drawable.search);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar
				.getInstance()
				.setActionBar(
						this,
						actionBarView,
						getResources()
								.getDrawable(R.drawable.actionbar_bg_app));
	}

	@Override
	public void onBackPressed() {
		startMainActivity();
	}

	/**
	 * Builds rows in order: the user's own departments (teacher mode, top level only), then
	 * departments sorted by "sort", then members. Any exception is logged and the rows gathered so
	 * far are returned.
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<ContactItem>> {
		@Override
		protected List<ContactItem> doInBackground(Object... params) {
			List<ContactItem> items = new ArrayList<ContactItem>();
			try {
				deptDao = getHelper().getDeptDao();
				QueryBuilder<Department, Long> builder = deptDao
						.queryBuilder();
				builder.orderBy("sort", true);
				Where<Department, Long> where = builder.where();

                //从首页过来时，定位
				if (Urls.NanWaiTeacher == 1 && fist_reach_tag) {
					fist_reach_tag = false;
					deptDao = DBHelper.getInstance(ContactActivity.this)
							.getDeptDao();
					long id = getIntent().getLongExtra("parentDept", 0);
					currentDept = deptDao.queryBuilder().where().eq("id", id)
							.queryForFirst();
					final Department dept = currentDept;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							departments.add(dept);

							horizontallistview.setSelection(departments.size() - 1);
							deptAdapter.notifyDataSetChanged();
						}
					});
				}
				// Top level selects departments whose id is in `topOrgs`; otherwise it selects the
				// children of `currentDept`.
				if(currentDept==null){

					where.in("id", topOrgs.split(","));
				}else{

					where.eq("parentDeptId", currentDept.getId());
				}
				
				List<Department> deptList = where.query();

				System.out.println(builder.toString());
				// 各级部门
				if(Urls.ContactShowType == 1 && currentDept == null && identity.equals("teacher")){//教师身份：先列出本人所在部门
		            List<DepartmentUser> deptUserList;
            		Dao<DepartmentUser, Long> dao = getHelper().getDepartmentUserDao();
        			deptUserList = dao.queryBuilder().where().eq("userId", myId).query();
		            for (DepartmentUser departmentUser : deptUserList) {
		            	ContactItem item = new ContactItem(deptDao.queryForId(departmentUser.getDeptId()));
						items.add(item);
		            }
				}

				for (Department department : deptList) {
					ContactItem item = new ContactItem(department);
					items.add(item);
				}

				// 该部门下的人员
				if (currentDept != null) {
					GenericRawResults<String[]> rawResults;
					userDao = getHelper().getUserDao();
					// The three queries differ only in ordering: `du.sort` for the listed
					// `TargetType` values or when `NanWaiTeacher` equals 1, and `u.pinyin`
					// otherwise. The department id is bound as a string parameter.
					if(Urls.TargetType == 701 || Urls.TargetType==121 || Urls.TargetType==221){

						rawResults = userDao
								.queryRaw("select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by du.sort",
										currentDept.getId() + "");
					}else{
					
						if (Urls.NanWaiTeacher == 1) {//换成dept_user表中的排序字段
							rawResults = userDao
									.queryRaw("select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by du.sort",
											currentDept.getId() + "");
						} else {
							rawResults = userDao
									.queryRaw("select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by u.pinyin",
											currentDept.getId() + "");
						}
					}
					// Column indexes follow the select list. `hasPhoto` and `isActivated` count as
					// true only when the stored integer is 1.
					Iterator<String[]> iter = rawResults.iterator();
					while (iter.hasNext()) {

						String[] result = iter.next();
						User u = new User();
						u.setId(Long.parseLong(result[0]));
						u.setUserName(result[1]);
						u.setIconUrl(result[2]);
						u.setHasPhoto(Integer.parseInt(result[3]) == 1 ? true
								: false);
						u.setSex(result[4]);
						u.setMobilePhone(result[5]);
						u.setActivated(Integer.parseInt(result[6]) == 1 ? true
								: false);

						ContactItem item = new ContactItem(u);
						items.add(item);
					}
					// If parsing a row throws, control jumps to the catch before this close runs.
					rawResults.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
                SeuLogUtil.error( e);
            }

			return items;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			// 中间显示
			if (Urls.NanWaiTeacher == 1) {
				actionbarCenterTextView.setText(currentDept.getName());
			} else {
				if (fromType == 1) {
					actionbarCenterTextView.setText("添加常用联系人");
				} else {
					actionbarCenterTextView.setText("通讯录");
				}
			}
			//空视图显示
			if(result==null || result.size()==0){
				if(!ContactUtilNew.isIniting ){
					emptyView.setMovieResource(R.drawable.no_person);
				}else{
					emptyView.setMovieResource(R.drawable.iportal_loading);
				}
			}
			//其余数据加载，更新界面
			data.clear();
			data.addAll(result);
			render();
			super.onPostExecute(result);
		}
	}


	/**
	 * Pops one level. An empty path finishes the activity. A single entry finishes when
	 * `NanWaiTeacher` equals 1 and otherwise returns to the top level. A deeper path drops the
	 * last entry and makes the new last entry current, so [A, B] becomes [A] with A current.
	 */
	private void startMainActivity() {
		listView.invalidate();
		if (departments.size() == 0) {
			finish();
		} else if (departments.size() == 1) {
			if (Urls.NanWaiTeacher == 1) {
				finish();
			} else {
				departments.remove(departments.size() - 1);
				deptAdapter.notifyDataSetChanged();
				currentDept = null;
				initData();
			}
		} else {
			departments.remove(departments.size() - 1);
			horizontallistview.setSelection(departments.size() - 1);
			deptAdapter.notifyDataSetChanged();
			currentDept = departments.get(departments.size() - 1);
			initData();

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);	
		if (!ContactUtilNew.isIniting) {
			centerImageView.setVisibility(View.GONE);
		}	
		try {			
			initData();		 			
		} catch (Exception e) {
			e.printStackTrace();
            SeuLogUtil.error( e);
        }
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);		
		super.onPause();
	}


	/**
	 * When `NanWaiTeacher` equals 1 the root label closes the screen; otherwise it clears the
	 * whole path and shows the top level.
	 */
	private View.OnClickListener rootListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Urls.NanWaiTeacher == 1) {
				finish();
			} else {
				departments.clear();
				deptAdapter.notifyDataSetChanged();
				currentDept = null;
				initData();
			}
		}
	};

	// 更新失败重试对话框监听
	private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
		// `which` equals -1 for `DialogInterface.BUTTON_POSITIVE`: that button shows the loading
		// icon and restarts the network sync. The negative button dismisses the dialog and reloads
		// the local data. Either choice clears the static error flag first.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ContactUtilNew.isErrorResult = false;
			if (which == -1) {
				centerImageView.setVisibility(View.VISIBLE);
				ContactUtilNew.initContactFomeNet(ContactActivity.this,true);
			} else {
				dialog.dismiss();
				initData();
			}
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startMainActivity();
		}
	};

	/**
	 * Search receives the current department id (0 at top level) and uses request code 3032, which
	 * `onActivityResult` handles.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ContactActivity.this, SearchContactActivity.class);
			long id = currentDept != null ? currentDept.getId() : 0;
			intent.putExtra(DEPTID, id);
			startActivityForResult(intent,3032);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};

	/**
	 * Before entering a department, the scroll offset is saved as -top + rowHeight × firstVisible.
	 * For example, first visible row 3, row height 100 and top -40 give 340 pixels; the formula
	 * treats all rows as the first row's height.
	 */
	private AdapterView.OnItemClickListener itemListerner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			ContactItem item = data.get(position);
			if (item.isDept()) {

				if (isInitDone) {
					isIn = true;
					isInitDone = false;

					// 记录当前滚动条位置
					if (data.size() > 0) {
						View v1 = listView.getChildAt(0);
						int positon = listView.getFirstVisiblePosition();
						int top = v1.getTop();
						int height = v1.getHeight();
						int relativPositon = -top + height * positon;
						positionMap
								.put(currentDept == null ? 0 : currentDept
										.getId(), relativPositon);
					}
					// 添加所点击部门
					currentDept = item.convert2Department();
					departments.add(currentDept);
					horizontallistview.setSelection(departments.size() - 1);
					deptAdapter.notifyDataSetChanged();
					initData();
				}

			} else {
				// A member row opens the detail screen with request code 3034.
				Intent intent = new Intent(ContactActivity.this,
						ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", ContactActivity.USER);
				intent.putExtra("fromActivity", "ContactActivity");
				intent.putExtra("userName", data.get(position).getName());
				intent.putExtra(ContactActivity.USER, data.get(position).getId());
				startActivityForResult(intent,3034);
			}

		}
	};


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putBoolean("isIniting",ContactUtilNew.isIniting);
        outState.putBoolean("isLogin",MainActivity.isLogin);

	}
	
	@Override
	protected void onRestoreInstanceState(Bundle saveInstanceState) {
		super.onRestoreInstanceState(saveInstanceState);
        ContactUtilNew.isIniting = saveInstanceState.getBoolean("isIniting");
        MainActivity.isLogin = saveInstanceState.getBoolean("isLogin");

		if(!ContactUtilNew.isIniting){
			centerImageView.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){// 重置常用联系人
			if(requestCode == 3034){
				idsNames = PreferenceUtil.getInstance(getApplicationContext())
						.queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
			}
			if(requestCode == 3032){
				idsNames = PreferenceUtil.getInstance(getApplicationContext())
						.queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
			}
		}
	}
	
}

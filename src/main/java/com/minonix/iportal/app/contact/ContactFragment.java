/*
 * Shows the contact directory as a drill-down through departments: the top level lists the
 * configured top organizations, and tapping a department pushes it onto a breadcrumb list shown in
 * the horizontal strip and lists its sub-departments followed by its members. initData first
 * builds the topOrgs id string, then MyReadTask queries the local ORMLite database off the main
 * thread; its onPostExecute refills data in place and render updates the empty view, scroll
 * position and tap lock. Network syncing goes through ContactUtilNew, and its outcome arrives as a
 * ContactInitCompleteEvent on the bus, which is registered only between onResume and onPause. The
 * state that ties these steps together is currentDept, departments, data, positionMap and
 * isInitDone.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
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
 * 首页中的通讯录部分
 */
public class ContactFragment extends SudyFragment {
    /**
     * Static reference to the most recent instance; each newInstance call replaces it.
     */
    private static ContactFragment contactFragment = null;
    private ListView listView;
    private HorizontalListView horizontallistview;
    
    private SherlockFragmentActivity mCtx;
    /**
     * Breadcrumb path from the top level down to currentDept, whose last element is currentDept
     * whenever that is not null; the strip adapter holds this same list.
     */
    private List<Department> departments = new ArrayList<Department>();
    
    /**
     * The ContactAdapter holds this same list, so it is always cleared and refilled in place
     * rather than reassigned.
     */
    private List<ContactItem> data = new ArrayList<ContactItem>();      // ListView的数据
    private ContactAdapter contactAdapter;
    private HorizontalListViewDeptAdapter deptAdapter;

    private GifMovieView centerImageView;
    private GifMovieView emptyView;
    /**
     * Null means the top level, which makes the background query choose topOrgs ids instead of the
     * children of a department.
     */
    private Department currentDept;      //当前显示的部门
    private DBHelper dbHelper = null;
    private Dao<Department, Long> deptDao = null;
    private Dao<User, Long> userDao = null;
    private LinearLayout emptyLayout;
    private long myId;
    private String idsNames;
    /**
     * Comma-separated department ids for the top level, rebuilt on every initData call.
     */
    private String topOrgs;
    private String identity;

    /**
     * Set when descending into a department so that render scrolls the new list to its first row.
     */
    private boolean isIn = false;
    /**
     * Limits the retry dialog to once per fragment instance; nothing resets it.
     */
    private boolean hasShow = false;

    public static ContactFragment newInstance() {
        contactFragment = new ContactFragment();
        return contactFragment;
    }

    /**
     * Lazily fetched; onDestroy closes it and sets it to null, so the next call fetches it again.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a SherlockFragmentActivity, otherwise this cast throws
        // ClassCastException.
        mCtx = (SherlockFragmentActivity) activity; // 获取context.
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts a network sync with the flag false, while refresh and the retry button pass true.
        ContactUtilNew.initContactFomeNet(mCtx,false);
        View view = inflater.inflate(R.layout.activity_app_contact, null);
        myId = SeuMobileUtil.getLoginUserId(mCtx);
        idsNames = PreferenceUtil.getInstance(mCtx).queryPersistUserString("general_contact");
        identity = SystemConfigUtil.getInstance(mCtx).getType();
        ContactActivity.fromType = 0;
        TextView root = (TextView) view.findViewById(R.id.rootorg_contact);
        root.setOnClickListener(rootListener);
        listView = (ListView) view.findViewById(R.id.listview_contact);
        horizontallistview = (HorizontalListView) view.findViewById(R.id.horizontallistview_contact);
        initActionBar();
        // Looked up in the activity rather than in the inflated view because it belongs to the
        // action bar that initActionBar just installed, so this must follow initActionBar.
        centerImageView = (GifMovieView) mCtx.findViewById(R.id.title_actionbar_icon_base);
        if (!ContactUtilNew.isIniting) {
            centerImageView.setVisibility(View.GONE);
        } 
        User user = SeuMobileUtil.getCurrentUser();
        // Without a logged-in user the login screen is launched and a null view is returned, so
        // the list, adapters and empty view are never set up.
        if(user==null){
            SeuMobileUtil.startLoginActivityForResult(mCtx);
            view = null;
        }else{
            // Replaces the id read earlier with the id of the current user object.
            myId = user.getId();
            try {
                // The task's onPostExecute runs on the main thread only after this method returns,
                // by which time contactAdapter and emptyLayout below already exist.
                initData();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // 初始化Horizontallistview
            initHorizontallistview();

            // 初始化ListView
            contactAdapter = new ContactAdapter(mCtx, data, idsNames, myId);
            listView.setAdapter(contactAdapter);

            listView.setOnItemClickListener(itemListerner);
            emptyView = (GifMovieView) view.findViewById(R.id.contact_empty_view);
            emptyView.setMovieResource(R.drawable.iportal_loading);
            emptyLayout = (LinearLayout) view.findViewById(R.id.contact_empty_layout);
            // Starts visible with the loading animation; render hides it once there are rows.
            emptyLayout.setVisibility(View.VISIBLE);
            // If an earlier sync already failed, the retry dialog is offered right away.
            if(ContactUtilNew.isErrorResult){
                showDialog();
            }
        }
        return view;
    }
    /**
     * Bus callback: "ok" hides the spinner and reloads from the database, "error" offers a retry,
     * and any other message does nothing.
     */
    @Subscribe
    public void onReciveChat(ContactInitCompleteEvent event) {
        if(event.msg.equals("ok")){
            centerImageView.setVisibility(View.GONE);
            initData();
        }else if(event.msg.equals("error")){
            showDialog();
        }
    }
    
    /**
     * The hasShow guard keeps repeated errors from stacking dialogs.
     */
    private void showDialog(){
        if(!hasShow){
            final AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
            dialog.setTitle("提示");
            dialog.setMessage("网络原因更新通讯录失败，是否重试？");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE ,"确定", editDiaologListener);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", editDiaologListener);
            dialog.show();
            hasShow = true;
        }
    }
    /**
     * Both buttons clear the error flag; confirm shows the spinner and restarts the sync, and
     * cancel closes the dialog and shows whatever is already stored locally.
     */
    private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            ContactUtilNew.isErrorResult = false;
            if(which == DialogInterface.BUTTON_POSITIVE){
                centerImageView.setVisibility(View.VISIBLE);
                ContactUtilNew.initContactFomeNet(mCtx, true);
            }else{
                dialog.dismiss();
                initData();
            }
            

        }
    };

    // 初始化Horizontallistview
    @SuppressLint("NewApi")
    private void initHorizontallistview() {
        // The adapter shares the departments list, so the list changes below followed by
        // notifyDataSetChanged are what update the strip.
        deptAdapter = new HorizontalListViewDeptAdapter(mCtx,departments);
        horizontallistview.setAdapter(deptAdapter);
        horizontallistview.setSelection(departments.size() - 1);
        horizontallistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // 移除所点部门之后的层级
                for (int i = departments.size() - 1; i > arg2; i--) {
                    departments.remove(i);
                }
                horizontallistview.setSelection(departments.size() - 1);
                currentDept = departments.get(arg2);
                deptAdapter.notifyDataSetChanged();
                initData();
            }
        });
    }

    /**
     * Saved scroll offsets in pixels, keyed by department id, with 0 used for the top level;
     * render restores and removes an entry when that level is shown again.
     */
    private Map<Long, Integer> positionMap = new HashMap<Long, Integer>();
    /**
     * Blocks further department taps until render has finished showing the previous load.
     */
    private boolean isInitDone = true;// 是否已刷新完成，刷新完成后才再刷新
    private AdapterView.OnItemClickListener itemListerner = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            ContactItem item = (ContactItem) data.get(arg2);
            // 点击一个部门
            if (item.isDept()) {
                if (isInitDone == false) {
                    return;
                }
                isIn = true;
                isInitDone = false;
                // Approximates the scroll offset assuming equal row heights; for example, first
                // visible row 3, top -20 and height 100 give y = 320, stored under the department
                // being left.
                if (data.size() > 0) {
                    View c = listView.getChildAt(0);
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    int top = c.getTop();
                    int y = (-top) + firstVisiblePosition * c.getHeight();
                    positionMap.put(currentDept == null ? 0 : currentDept.getId(), y);
                }
                // The tapped department becomes current and is appended to the breadcrumb before
                // reloading.
                currentDept = item.convert2Department();
                departments.add(currentDept);
                horizontallistview.setSelection(departments.size() - 1);
                deptAdapter.notifyDataSetChanged();
                initData();
            }
            // 点击一个成员
            else {
                // A member opens the detail screen with request code 3034; onActivityResult only
                // calls super.
                Intent intent = new Intent(mCtx, ContactSomeOneDetailActivity.class);
                intent.putExtra("fromType", "user");
                intent.putExtra("fromActivity", "ContactFragment");
                intent.putExtra("userName", data.get(arg2).getName());
                intent.putExtra("user", data.get(arg2).getId());
                startActivityForResult(intent, 3034);
            }
        }
    };

    /**
     * 根监听器
     */
    private View.OnClickListener rootListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns to the top level by clearing the breadcrumb and the current department.
            departments.clear();
            deptAdapter.notifyDataSetChanged();
            currentDept = null;
            initData();
        }
    };

    private void initData() {
        topOrgs = PreferenceUtil.getInstance(mCtx).queryPersistUserString("contact_toporgs");
        // For teachers when ContactShowType is 1, the ids of the user's own departments are
        // appended; for example, "5,7" with memberships 12 and 15 becomes "5,7,12,15". This
        // happens only when topOrgs is already non-empty.
        if (Urls.ContactShowType == 1 && identity.equals("teacher")) {
            try {
                List<DepartmentUser> deptUsers = getHelper().getDepartmentUserDao().queryBuilder().where().eq("userId", myId).query();
                String _topOrgs = "";
                for (DepartmentUser deptUser : deptUsers) {
                    _topOrgs = _topOrgs + "," + deptUser.getDeptId();
                }
                if (topOrgs.length() > 0) {
                    topOrgs = topOrgs + _topOrgs;
                }
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
        }

        // The task reads currentDept and topOrgs when it runs in the background, not at this call.
        new MyReadTask().execute();

    }

    class MyReadTask extends AsyncTask<Object, Integer, List<ContactItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ContactItem> result) {
            // For an empty result, the image depends on whether a sync is still running: the
            // loading animation while it is, the no-person image otherwise.
            if (result == null || result.size() == 0) {
                if (!ContactUtilNew.isIniting) {
                    emptyView.setMovieResource(R.drawable.no_person);
                } else {
                    emptyView.setMovieResource(R.drawable.iportal_loading);
                }
            }
            // Refilled in place because the adapter holds this list.
            data.clear();
            data.addAll(result);       
            render();
            super.onPostExecute(result);

        }

        @Override
        protected List<ContactItem> doInBackground(Object... params) {
            List<ContactItem> items = new ArrayList<ContactItem>();
            try {
                deptDao = getHelper().getDeptDao();
                QueryBuilder<Department, Long> queryBuilder = deptDao.queryBuilder();
                queryBuilder.orderBy("sort", true);
                Where<Department, Long> where = queryBuilder.where();
                // At the top level, the query selects departments whose id is in topOrgs, and an
                // empty topOrgs returns no rows without querying; inside a department, it selects
                // its children. Both are ordered by the sort column.
                if (currentDept == null) {
                    if (topOrgs.length() > 0) {
                        where.in("id", topOrgs.split(","));
                    } else {
                        return items;
                    }
                } else {
                    where.eq("parentDeptId", currentDept.getId());
                }
                List<Department> depts = where.query();
                System.out.println(queryBuilder.toString());

                for (Department dept : depts) {
                    items.add(new ContactItem(dept));
                }
                // Members are listed only inside a department and come after its sub-departments.
                // The raw join reads columns by position, and the photo and activation flags count
                // as true only when stored as 1.
                if (currentDept != null) {
                    userDao = getHelper().getUserDao();
                    GenericRawResults<String[]> users = userDao.queryRaw("select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by u.id", currentDept.getId() + "");
                    Iterator<String[]> iter = users.iterator();
                    while (iter.hasNext()) {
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
                    users.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return items;

        }

    }

    private void render() {     
        // This method only hides the empty layout; it never shows it again.
        if (data != null && data.size() != 0) {
            emptyLayout.setVisibility(View.GONE);
        }else if(!ContactUtilNew.isIniting){
             emptyView.setMovieResource(R.drawable.no_person);
         }else {
             emptyView.setMovieResource(R.drawable.iportal_loading);
         }
        contactAdapter.notifyDataSetChanged();
        // 恢复返回时的滚动位置
        if (positionMap.containsKey(currentDept == null ? 0 : currentDept.getId())) {
            listView.setSelectionFromTop(0, -positionMap.get(currentDept == null ? 0 : currentDept.getId())); // 返回用
            positionMap.remove(currentDept != null ? currentDept.getId() : 0); // 用了之后删除
        }
        // Entering a new department always scrolls to the first row and consumes the flag.
        if (isIn) {
            listView.setSelection(0);
            isIn = false;
        }
        // Re-enables department taps that were blocked while loading.
        isInitDone = true;
    }

    /**
     * 初始化ActionBar
     */
    private void initActionBar() {
        // Left button refreshes, center shows the title and loading icon, and right opens search.
        SeuActionBarView.ActionBarBuilder ab = new SeuActionBarView.ActionBarBuilder(mCtx);
        ab.leftViewOptions(R.drawable.refresh, R.drawable.app_bg, backListener);
        ab.centerViewOptions(0, null);
        ab.centerTextViewOptions("通讯录", 0);
        ab.centerImageViewOptions(R.drawable.loading);
        ab.rightViewOptions(R.drawable.app_bg, rightListener);
        ab.rightImageViewOptions(R.drawable.search);
        ab.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);

        SeuActionBarView actionBarView = new SeuActionBarView(mCtx, null);
        actionBarView.init(ab);
        CommonActionBar.getInstance().setActionBar(mCtx, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_app));
    }

    /**
     * 顶部刷新调用的监听器
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refresh();
        }
    };

    /**
     * 查找的监听器
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mCtx, SearchContactActivity.class);
            // Search is scoped to the current department id, or 0 at the top level, with request
            // code 3032.
            intent.putExtra("deptId", currentDept!=null ? currentDept.getId() : 0);
            startActivityForResult(intent, 3032);
        }
    };

    /**
     * 刷新
     */
    private void refresh() {
        // The null check covers a call before onCreateView has found the icon.
        if (centerImageView != null) {
            centerImageView.setVisibility(View.VISIBLE);
        }
        // Passes true, the same as the retry button.
        ContactUtilNew.initContactFomeNet(mCtx, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper, and getHelper fetches it again if needed.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public void onResume() {
        ImageLoader.getInstance().resume();
        // Registered only while resumed, so completion events posted while paused are not received
        // here.
        BusProvider.getInstance().register(this);
        if (!ContactUtilNew.isIniting) {
            centerImageView.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Image loading is suspended while the fragment is paused and resumed in onResume.
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

}

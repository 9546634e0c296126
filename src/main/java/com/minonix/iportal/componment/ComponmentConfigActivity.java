/*
 * Screen for choosing and ordering components, with two modes chosen by the static mCompState:
 * manage mode (1) shows components whose state is 1 in a drag-sort list, and add mode (0) shows
 * state-0 components that can be added. initData queries the Component table for the current mode,
 * filters the rows and refills the list backing that mode's adapter, so mCompState must be set
 * before initData runs. Dragging reorders the manage list only in memory and sets sortHasChange;
 * sortComponent writes the new order to the database before the list is reloaded or the screen
 * closes. When launched with the "IndexFragment" extra, the screen opens straight into add mode
 * and never shows the manage list.
 */
package com.minonix.iportal.componment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

public class ComponmentConfigActivity extends SudyActivity {

    /**
     * Static, so ComponmentSelectAdapter reads it while drawing rows, and its value is used
     * directly as the state value in the query; it outlives the activity, so every exit path sets
     * it back to 1.
     */
    public static int mCompState = 1;
    // 组件管理界面
    private LinearLayout manageLayout;
    // 组件添加界面
    private LinearLayout addLayout;
    // 组件管理-- listview
    private DragSortListView manageListView;
    // 组件添加 -- listview
    private ListView addListView;
    private DBHelper dbHelper = null;
    /**
     * Backs the manage list; it is handed by reference to mAdapter, so clearing and refilling it
     * here changes what that list shows.
     */
    private List<Component> mData = new ArrayList<Component>();
    /**
     * Backs the add list, shared with aAdapter in the same way.
     */
    private List<Component> aData = new ArrayList<Component>();
    private ComponmentSelectAdapter mAdapter, aAdapter;
    private Dao<Component, Long> componmentDao;
    private TextView rightView, centerView;
    /**
     * Set by any real drag; tells the mode switch and the exit path to persist the new order.
     */
    private boolean sortHasChange = false;

    /**
     * Taken from the launching intent; the value "IndexFragment" makes the screen add-only.
     */
    private String fromActivity = null;

    // 组件拖动
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop onto its own row changes nothing, so the order is not marked dirty.
            if (from != to) {
                sortHasChange = true;
                Component compoment = (Component) mAdapter.getItem(from);
                // Remove then insert at `to` leaves the item at final index `to`: dragging A in
                // [A,B,C,D] with drop(0,2) gives [B,C,D] and then [B,C,A,D].
                mAdapter.remove(compoment);
                mAdapter.insert(compoment, to);
                // Keeps the list's checked row in step with the moved item.
                manageListView.moveCheckState(from, to);
            }
        }
    };
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In the add-only launch, back simply closes, resetting the static mode so the next
            // opening starts in manage mode.
            if (fromActivity != null && fromActivity.equals("IndexFragment")) {
                finish();
                mCompState = 1;
            } else if (mCompState == 1) {
                exitActivity();
            } else {
                // Back from add mode returns to manage mode and reloads state-1 components, so
                // anything just added shows up there.
                mCompState = 1;
                rightView.setVisibility(View.VISIBLE);
                rightView.setText("添加");
                centerView.setText("管理卡片");
                addLayout.setVisibility(View.GONE);
                manageLayout.setVisibility(View.VISIBLE);
                initData();
            }
        }
    };
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In the add-only launch the right button only resets the mode.
            if (fromActivity != null && fromActivity.equals("IndexFragment")) {
                mCompState = 1;
            } else if (mCompState == 1) {
                mCompState = 0;
                rightView.setVisibility(View.INVISIBLE);
                centerView.setText("添加卡片");
                addLayout.setVisibility(View.VISIBLE);
                manageLayout.setVisibility(View.GONE);
                // Saved before leaving manage mode because the later return calls initData, which
                // reloads mData from the database by sort and would drop an unsaved drag order.
                if (sortHasChange) {
                    // 排序字段更新保存
                    sortComponent();
                }
                initData();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_componment_config);

        manageLayout = (LinearLayout) findViewById(R.id.componment_manage_layout);
        addLayout = (LinearLayout) findViewById(R.id.componment_add_layout);

        // The extra is optional; without it the screen opens in manage mode.
        if (getIntent().getStringExtra("fromActivity") != null) {
            fromActivity = getIntent().getStringExtra("fromActivity");
        }
        if (fromActivity != null && fromActivity.equals("IndexFragment")) {
            manageLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.VISIBLE);
            // Must be set before initData below so the first query loads state-0 components.
            mCompState = 0;
        } else {
            manageLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
        }

        manageListView = (DragSortListView) findViewById(R.id.componment_manage_list);
        addListView = (ListView) findViewById(R.id.componment_add_list);

        // Each adapter gets the activity's own list, so initData's clear-and-add updates it in
        // place.
        aAdapter = new ComponmentSelectAdapter(this, aData, getHelper());
        addListView.setAdapter(aAdapter);
        mAdapter = new ComponmentSelectAdapter(this, mData, getHelper());
        manageListView.setAdapter(mAdapter);
        manageListView.setDropListener(onDrop);
        // Single choice gives moveCheckState a checked position to carry along during drags.
        manageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        initActionBar();

        rightView = (TextView) findViewById(R.id.right_actionbar_text_base);
        centerView = (TextView) findViewById(R.id.title_actionbar_base);

        // Shows the no-data image when a list has no rows.
        SeuUtil.setListEmptyView(getApplicationContext(), addListView, R.drawable.no_data);
        SeuUtil.setListEmptyView(getApplicationContext(), manageListView, R.drawable.no_data);

        initData();
    }

    /**
     * Created lazily and reused; onDestroy closes it and clears the field.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes image loading paused in onPause.
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
    }

    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
                getApplicationContext());
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
                backListener);
        builder.centerViewOptions(0, null);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        // The add-only launch gets only the "添加卡片" title and no right-hand text.
        if (fromActivity != null && fromActivity.equals("IndexFragment")) {
            builder.centerTextViewOptions("添加卡片", 0);
        } else {
            builder.rightTextViewOptions("添加", 0);
            builder.centerTextViewOptions("管理卡片", 0);
        }

        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_news);
        SeuActionBarView barView = new SeuActionBarView(getApplicationContext(),
                null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(
                this,
                barView,
                getResources().getDrawable(
                        R.drawable.actionbar_bg_news));
    }

    /**
     * Shared by the back key and the back button in manage mode.
     */
    public void exitActivity() {
        if (sortHasChange) {
            // 排序字段更新保存
            sortComponent();
        }
        mCompState = 1;
        ComponmentConfigActivity.this.finish();
    }

    /**
     * Loads rows whose state equals mCompState, sorted by sort ascending; when NeedWifiWidget is
     * not 1 the component with id 1 is also excluded.
     */
    private void initData() {
        try {
            componmentDao = getHelper().getComponentDao();
            QueryBuilder<Component, Long> qb = componmentDao.queryBuilder();
            if (Urls.NeedWifiWidget == 1) {
                qb.where().eq("state", mCompState);
            } else {
                qb.where().eq("state", mCompState).and().ne("id", 1);
            }
            qb.orderBy("sort", true);
            List<Component> rs = qb.query();
            // Only the current mode's list is refilled; the other keeps its old rows while its
            // layout is hidden.
            if (mCompState == 1) {
                mData.clear();
                Dao<MicroApp, Long> appDao = getHelper().getMicroAppDao();
                for (Component comp : rs) {
                    // Component id 2 is skipped whenever NeedMsg is 0.
                    if (Urls.NeedMsg == 0 && comp.getId() == 2) {
                        continue;
                    }
                    // When not logged in, a component with appId 0 is kept, and one linked to an
                    // app is kept only if the matching MicroApp (found by orginAppId) has authType
                    // 2, 3 or 5; logged-in users see every row.
                    if (!MainActivity.isLogin) {
                        if (comp.getAppId() == 0) {
                            mData.add(comp);
                        } else {
                            // One extra query per component that is linked to an app.
                            QueryBuilder<MicroApp, Long> qb2 = appDao
                                    .queryBuilder();
                            MicroApp app = qb2.where()
                                    .eq("orginAppId", comp.getAppId())
                                    .queryForFirst();
                            if (app.getAuthType() == 2
                                    || app.getAuthType() == 3
                                    || app.getAuthType() == 5) {
                                mData.add(comp);
                            }
                        }
                    } else {
                        mData.add(comp);
                    }

                }
                mAdapter.notifyDataSetChanged();
            } else {
                // Same filtering as above, applied to the add list.
                aData.clear();
                Dao<MicroApp, Long> appDao = getHelper().getMicroAppDao();
                for (Component comp : rs) {
                    if (Urls.NeedMsg == 0 && comp.getId() == 2) {
                        continue;
                    }
                    if (!MainActivity.isLogin) {
                        if (comp.getAppId() == 0) {
                            aData.add(comp);
                        } else {
                            QueryBuilder<MicroApp, Long> qb2 = appDao
                                    .queryBuilder();
                            MicroApp app = qb2.where()
                                    .eq("orginAppId", comp.getAppId())
                                    .queryForFirst();
                            if (app.getAuthType() == 2
                                    || app.getAuthType() == 3
                                    || app.getAuthType() == 5) {
                                aData.add(comp);
                            }
                        }
                    } else {
                        aData.add(comp);
                    }
                }
                aAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Writes each manage-list item's position plus 1000 as its sort and updates rows one at a
     * time; three items get 1000, 1001 and 1002. If an update throws, the loop stops and rows
     * already written keep their new values.
     */
    private void sortComponent() {
        try {
            componmentDao = getHelper().getComponentDao();
            // 排序字段更新保存
            Component compoment;
            for (int i = 0; i < mData.size(); i++) {
                compoment = mData.get(i);
                compoment.setSort(i + 1000);
                componmentDao.update(compoment);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
}

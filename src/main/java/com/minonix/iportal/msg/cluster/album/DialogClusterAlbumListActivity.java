/*
 * Shows the albums of one group, keyed by the boxId extra, in a pull-to-refresh list that is
 * filled from the local album table. On start and on refresh it asks the server when the network
 * is up, or else reads the table directly. Server albums go to a background task that replaces
 * this group's rows, and the list then rereads them. The activity and its adapter share one data
 * list, so clearing or refilling it changes what the adapter shows. The type extra decides whether
 * a tap opens the album or returns its id to the caller, and managers or masters get an add
 * button.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @des 相册列表
 *
 */
public class DialogClusterAlbumListActivity extends SudyActivity implements XListView.IXListViewListener {

    /**
     * The same list instance is handed to the adapter, so it must be changed in place (clear,
     * addAll) and never reassigned.
     */
    private List<GroupAlbum> data = new ArrayList<GroupAlbum>();
    /**
     * Set lazily by the background task and by localQueryAlbums before use, and not in onCreate;
     * insertDB relies on the task assigning it first.
     */
    private Dao<GroupAlbum, String> albumDao;

    private String boxId;
    private String type = "0"; // 1 点击后选择相册并返回

    private GroupAlbumAdapter adapter;

    private GifMovieView emptyView; // 空白提示

    private XListView listView;
    private long ownerId;// 当前登录用户ID

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };

    /**
     * Opens the album creation screen for this group; request code 5014 is matched in
     * onActivityResult to reload the list.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(DialogClusterAlbumListActivity.this, DialogClusterAlbumAddActivity.class);
            intent.putExtra("boxId", boxId);
            intent.putExtra("albumId", "0"); // 临时的id
            startActivityForResult(intent, 5014);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_group_album_list);

        Intent intent = getIntent();
        boxId = intent.getStringExtra("boxId");
        // Replaces the default "0" with whatever the caller passed, so the tap behaviour depends
        // entirely on this extra.
        type = intent.getStringExtra("type");

        ownerId = SeuMobileUtil.getLoginUserId(this);

        initActionBar();

        listView = (XListView) findViewById(R.id.group_album_listview);
        // The adapter keeps a reference to data rather than its own list, so later changes here
        // are what it displays.
        adapter = new GroupAlbumAdapter(getApplicationContext(), data);
        listView.setAdapter(adapter);
        // Only pull-down refresh is enabled; onLoadMore is therefore not expected to be called.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Type "0" browses into the tapped album, while type "1" acts as a picker that
                // hands the album id back to the caller.
                if (type.equals("0")) {
                    Intent intent = new Intent(DialogClusterAlbumListActivity.this, DialogClusterAlbumActivity.class);
                    intent.putExtra("boxId", boxId);
                    // The clicked position is one higher than the matching index in data, so one
                    // is subtracted before lookup.
                    intent.putExtra("albumId", data.get(position - 1).getAlbumId());
                    startActivity(intent);

                    // Clearing the new flag and saving it means the tip badge is hidden the next
                    // time the list is read from the table, for example in onResume.
                    GroupAlbum ga = data.get(position - 1);
                    ga.setHasNew(0);

                    try {
                        DBHelper.getInstance(activity).getGroupAlbumDao().createOrUpdate(ga);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                } else if (type.equals("1")) {
                    Intent intent1 = new Intent();
                    intent1.putExtra("albumId", data.get(position - 1).getAlbumId());
                    // The caller reads the chosen album from the "albumId" extra of this result.
                    setResult(Activity.RESULT_OK, intent1);
                    finish();
                }

            }

        });

        // Starts with a loading animation; localQueryAlbums swaps it for the no-data image when
        // the table has no rows for this group.
        emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);
        initData();
    }

    private void initData() {
        PreferenceUtil.getInstance(this).queryCacheUserLong("DIALOG_GROUP_ALBUM_LIST");

        // With no network the cached rows are shown immediately and no request is sent.
        if (NetWorkHelper.isNetworkAvailable(activity)) {
            httpQueryAlbums();
        } else {
            localQueryAlbums();
        }

    }

    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);

        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(R.drawable.app_bg, null);
        builder.centerTextViewOptions("相册", 0);

        // The add button is only built for users that ClusterUtil reports as manager or master of
        // this group; others see no right-hand action.
        if (ClusterUtil.checkClusterManagerOrMaster(this, boxId)) {
            builder.rightViewOptions(R.drawable.app_bg, rightListener);
            builder.rightImageViewOptions(R.drawable.add);
        }

        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
        SeuActionBarView actionBarView = new SeuActionBarView(this, null);
        actionBarView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_app));
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    private void exitActivity() {
        this.finish();
    }

    @SuppressWarnings("deprecation")
    private void httpQueryAlbums() {
        RequestParams params = new RequestParams();
        params.put("boxId", boxId);
        // Each handled outcome of this request ends in localQueryAlbums, directly or after the
        // insert task, which is what resets isRefreshing and stops the refresh spinner.
        SeuHttpClient.getClient().post(Urls.GROUP_QUERY_ALBUM_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request still shows whatever albums were cached earlier.
                localQueryAlbums();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Stores the time of the last successful response under the key that onRefresh
                // resets to 0.
                PreferenceUtil.getInstance(DialogClusterAlbumListActivity.this)
                        .saveCacheUser("DIALOG_GROUP_ALBUM_LIST", System.currentTimeMillis());
                if (response != null) {
                    try {
                        // Only result "1" counts as success; any other value logs the server's
                        // reason and falls back to the cache.
                        if (response.getString("result").equals("1")) {
                            JSONArray array = response.getJSONArray("data");
                            List<GroupAlbum> albums = new ArrayList<GroupAlbum>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                GroupAlbum album = ReflectUtil.fromJsonString(object.toString(), GroupAlbum.class);

                                // The cover picture is flattened into a JSON string for storage,
                                // with "{}" standing in when the album has no cover.
                                String content = "{}";
                                if (album.getCoverPicture() != null) {
                                    content = ReflectUtil.toJsonString(album.getCoverPicture());
                                }
                                album.setPicContent(content);
                                // The server items are tagged with the current boxId so the table
                                // query and the delete in the task can select this group's rows.
                                album.setBoxId(boxId);
                                albums.add(album);
                            }
                            // Writing happens off the main thread; the list is only refreshed from
                            // the table once the task completes.
                            InsertDBTask task = new InsertDBTask();
                            task.execute(albums);
                        } else {
                            localQueryAlbums();
                            String reason = response.getString("reason");
                            SeuLogUtil.error(TAG, reason);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                        localQueryAlbums();
                    }
                } else {
                    localQueryAlbums();
                }
                super.onSuccess(statusCode, headers, response);
            }
        });

    }

    /**
     * Runs every upsert inside a single ORMLite batch call instead of one call per album; expects
     * albumDao to be set already.
     */
    private void insertDB(final List<GroupAlbum> albums) throws Exception {
        albumDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (GroupAlbum album : albums) {
                    albumDao.createOrUpdate(album);
                }
                return null;
            }
        });
    }

    /**
     * Replaces this group's stored albums with the fresh server list and then reloads the screen
     * from the table.
     */
    class InsertDBTask extends AsyncTask<Object, Integer, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object... params) {
            // The single parameter is the album list built in onSuccess.
            List<GroupAlbum> albums = (List<GroupAlbum>) params[0];
            try {
                albumDao = DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao();
                // Rows for this group are deleted first so albums removed on the server do not
                // linger; other groups' rows are left alone.
                albumDao.executeRaw("delete from t_m_groupalbum where boxId = ?", boxId);
                insertDB(albums);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so touching data and the adapter here is allowed.
            localQueryAlbums();
            super.onPostExecute(result);
        }

    }

    /**
     * Reloads this group's albums from the table, newest createTime first, and is the single place
     * that resets the refresh state.
     */
    private void localQueryAlbums() {
        data.clear();

        try {
            albumDao = DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao();
            // If the query throws, data stays empty and the screen falls through to the no-data
            // image.
            data.addAll(albumDao.queryBuilder().orderBy("createTime", false).where().eq("boxId", boxId).query());
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        // For example, a group with zero stored albums shows the no_data image instead of the
        // loading animation.
        if (data.size() == 0) {
            emptyView.setMovieResource(R.drawable.no_data);
        }

        adapter.notifyDataSetChanged();
        // Clearing the flag here lets the next pull-down start a new request.
        isRefreshing = false;
        listView.stopRefresh();
    }

    @Override
    public void onResume() {
        ImageLoader.getInstance().resume();
        super.onResume();
        // Rereads the table on every resume so changes made in the album screens, such as a
        // cleared new flag, show up on return.
        localQueryAlbums();
    }

    @Override
    public void onPause() {
        ImageLoader.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the add screen triggers a reload; a cancelled one leaves
        // the list as it is.
        if (requestCode == 5014 && resultCode == Activity.RESULT_OK) {
            localQueryAlbums();
        }
    }

    /**
     * Binds each stored album to a row with cover, name, picture count and a new-content tip.
     */
    class GroupAlbumAdapter extends BaseAdapter {
        private List<GroupAlbum> data = new ArrayList<GroupAlbum>();
        private LayoutInflater mInflater;
        private Context context;
        private DisplayImageOptions options;

        public GroupAlbumAdapter(Context context, List<GroupAlbum> data) {
            this.data = data;
            this.context = context;
            mInflater = LayoutInflater.from(context);
            // Both loading and failed covers show the default album background, and loaded covers
            // are cached in memory and on disk.
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_album_bg)
                    .showImageOnFail(R.drawable.icon_album_bg).cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new SimpleBitmapDisplayer()).build();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position itself as the id; the click handler reads albums from data instead
            // of using this id.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            GroupAlbum file = data.get(position);
            // Rows are inflated once and then reused, with the ViewHolder saving the findViewById
            // lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_dialog_group_album_list, null);
                holder = new ViewHolder();

                holder.iconView = (ImageView) convertView.findViewById(R.id.item_group_album_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_group_album_name);
                holder.countView = (TextView) convertView.findViewById(R.id.item_group_album_count);

                holder.tipView = (TextView) convertView.findViewById(R.id.item_group_album_has);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(file.getSubject());
            // The count gets the unit "张" appended, so 12 pictures shows as "12张".
            holder.countView.setText(file.getCount() + "张");

            // Any nonzero hasNew value shows the tip; 0 hides it, which must be set explicitly
            // because reused rows keep the previous visibility.
            if (file.getHasNew() == 0) {
                holder.tipView.setVisibility(View.GONE);
            } else {
                holder.tipView.setVisibility(View.VISIBLE);
            }

            // The album loads its own cover into the icon view using the shared display options.
            file.showImage(holder.iconView, context, options);

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView tipView; // 是否有新内容
            TextView countView; // 相册图片数量
            ImageView iconView;
        }

    }

    /**
     * Guards against starting a second request while one is still in progress.
     */
    private boolean isRefreshing = false;

    @Override
    public void onRefresh() {
        // A pull-down made while a refresh is still running is ignored until localQueryAlbums
        // clears the flag.
        if (!isRefreshing) {
            isRefreshing = true;

            // The list is emptied right away so stale albums are not shown while the request runs.
            data.clear();
            adapter.notifyDataSetChanged();
            // Resetting the saved time to 0 marks the cache as outdated before reloading.
            PreferenceUtil.getInstance(this).saveCacheUser("DIALOG_GROUP_ALBUM_LIST", 0L);
            initData();
        }

    }

    /**
     * Left empty because pull-up loading is turned off in onCreate.
     */
    @Override
    public void onLoadMore() {

    }

}

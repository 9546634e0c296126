/*
 * Shows the signed-in user's saved articles as a paged list, using a local ORMLite table as the
 * page source and the server as the feed that fills it. Each page starts with MyReadMyFavorTask
 * reading the local table below the lastPubTime cursor. When it returns less than a page and the
 * server may still have more, getFavorDataFromNet fetches the next batch, and
 * MyInsertMyFavorDBTask stores it and then starts another read, so rows reach the screen only
 * through the local table. Pull-to-refresh resets the cursor and flags, and makes the insert step
 * wipe the user's stored rows first. Edit mode reveals delete icons, and a confirmed delete
 * removes the favorite on the server, then from the list and the local table.
 */
package com.minonix.iportal.my.favorite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.ListViewSwipeGesture;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteActivity extends SudyActivity implements XListView.IXListViewListener {

    private XListView listView;
    /**
     * Created in initData and dismissed by render when a load ends.
     */
    private ProgressDialog progressDialog;

    /**
     * Rows shown on screen, newest first, each page appended below the previous one. The adapter
     * holds this same list object, so changes here appear after notifyDataSetChanged.
     */
    private List<MyFavorite> favorites = new ArrayList<MyFavorite>();

    /**
     * Opened lazily by getHelper and closed in onDestroy.
     */
    private DBHelper dbHelper = null;
    /**
     * Fetched from the helper in initData and again inside the read, insert and delete tasks.
     */
    private Dao<MyFavorite, Long> myFavDao = null;
    private MyFavoriteAdapter adapter;
    /**
     * True while the current load came from pull-to-refresh. The insert task then deletes the
     * user's stored rows first, and render records the refresh time. onLoadMore sets it back to
     * false.
     */
    private boolean isRefresh = false;
    /**
     * Paging cursor: the read task only loads rows with favTime strictly below this value. It
     * starts at the current time, moves to the oldest favTime of each full page, and is reset to
     * now on refresh.
     */
    private Long lastPubTime = System.currentTimeMillis();
    /**
     * Formatted time of the last pull-to-refresh; render saves it to preferences and shows it on
     * the list.
     */
    private String lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
    /**
     * Becomes false once the server returns fewer rows than a page. From then on the read task
     * stops asking the network and onLoadMore starts nothing. Refresh sets it true again.
     */
    private boolean hasMoreOnNet = true;
    /**
     * Id of the logged-in user, parsed in onCreate. It filters local reads and the refresh wipe,
     * and is stamped on rows received from the server. Stays 0 when no login record is stored.
     */
    private long userId = 0;
    private SeuActionBarView barView;
    private GifMovieView emptyView;
    /**
     * Edit mode flag: when true, each row shows a delete icon and the right action-bar button
     * reads 完成 instead of 编辑.
     */
    private boolean isShow = false;

    /**
     * Creates the shared helper on first use. onDestroy closes it and nulls the field, so a later
     * call here would get a fresh instance.
     */
    private DBHelper getHelper()
    {
        if (dbHelper == null)
        {
            dbHelper = DBHelper.getInstance(MyFavoriteActivity.this);
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfavorite);

        // initData starts the first local read; any exception from it is only logged.
        try
        {
            initData();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        // The stored login record is a JSON object; its userId value is taken as a string and
        // parsed to a long. A missing or empty record leaves userId at 0.
        String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
        if (null != userJson && userJson.length() > 0)
        {
            try
            {
                userId = Long.parseLong(new JSONObject(userJson).get("userId").toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }

	    // The adapter wraps the activity's own favorites list, not a copy.
	    adapter = new MyFavoriteAdapter(MyFavoriteActivity.this, favorites);
        listView = (XListView) findViewById(R.id.listView_myfavorite);
        listView.setAdapter(adapter);
        // Load-more starts enabled; the read task and render switch it off once less than a page
        // remains.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        initActionBar();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                // Item positions count one leading list row before the first favorite, so position
                // 1 opens favorites[0]. Position 0 and positions past the end are ignored.
                if (arg2 >= 1 && arg2 - 1 < favorites.size())
                {
	                MyFavorite myFavor = favorites.get(arg2 - 1);
	                Intent intent = new Intent(MyFavoriteActivity.this, ArticleDetailNoExtraActivity.class);
	                intent.putExtra("articleId", myFavor.getArticleId());
                	intent.putExtra("siteId", myFavor.getSiteId());
                	intent.putExtra("articleUrl", myFavor.getArticleUrl());
                	intent.putExtra("articleTitle", myFavor.getArticleTitle());
                	// Both comment extras are fixed at -1 for every article opened from this list.
                	intent.putExtra("commentNeedConfirm", -1);
                	intent.putExtra("commentState", -1);
                	startActivity(intent);
                }
            }
        });

        // The empty view starts with the loading animation; it switches to the no-data image when
        // a read or a delete leaves nothing to show.
        emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.iportal_loading);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (dbHelper != null)
        {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Builds the bar with a back button on the left, the title in the centre and the edit toggle
     * on the right, then installs it with the matching background.
     */
    private void initActionBar()
    {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("我的收藏", 0);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        builder.rightTextViewOptions("编辑", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
        barView = new SeuActionBarView(this, null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
    }

    private View.OnClickListener backListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

    /**
     * Toggles edit mode and relabels the button; notifyDataSetChanged makes getView redraw each
     * row so the delete icons appear or disappear.
     */
    private View.OnClickListener rightListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            isShow = !isShow;
            if (isShow)
            {
                barView.updateRightTextView(true, "完成");
            }
            else
            {
                barView.updateRightTextView(true, "编辑");
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Clears the list, obtains the DAO and shows the progress dialog before the first read. The
     * dialog is dismissed by render when that read ends.
     */
    private void initData() throws Exception
    {
        favorites.clear();
        myFavDao = getHelper().getMyFavoriteDao();

        progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog);

        new MyReadMyFavorTask().execute();
    }
    
    /**
     * 得到网络收藏数据
     */
    private void getFavorDataFromNet(final long _lastPubTime)
    {
        // Requests one page of favorites older than _lastPubTime. The reply never changes the list
        // directly: rows are saved locally and then read back by MyReadMyFavorTask.
        RequestParams params = new RequestParams();
        params.put("lastFavTime", _lastPubTime + "");
        params.put("pageSize", SettingManager.PageSize + "");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Get_MyFavorite_URL, params, new SudyJsonHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                // A failed request still ends the load, so the progress dialog, the pull
                // indicators and the refresh guard are cleared.
                isRefreshing = false;
                render();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {

                if (response != null)
                {
                    try
                    {
                        if (response.getString("result").equals("1"))
                        {

                            JSONArray data = response.getJSONArray("data");

                            List<MyFavorite> myFavs = new ArrayList<MyFavorite>();
                            // A short page means the server has nothing older, so later reads stop
                            // at the local table. With a page size of 10, a reply of 7 rows sets
                            // hasMoreOnNet to false.
                            if (data.length() < SettingManager.PageSize)
                            {
                                hasMoreOnNet = false;
                            }
                            for (int i = 0; i < data.length(); i++)
                            {
                                MyFavorite myFav = new MyFavorite();
                                JSONObject object = data.getJSONObject(i);
                                // Every field arrives as a string and is parsed here. The server
                                // id becomes the row id, so a row fetched twice is updated by
                                // createOrUpdate rather than duplicated.
                                myFav.setId(Long.parseLong(object.getString("id")));
                                myFav.setFavTime(Long.parseLong(object.getString("favTime")));
                                myFav.setArticleTitle(object.getString("articleTitle").toString().trim());
                                myFav.setArticleId(Long.parseLong(object.getString("articleId")));
                                myFav.setArticleUrl(object.getString("articleUrl").toString());
                                myFav.setSiteId(Long.parseLong(object.getString("siteId")));
                                // Rows are tagged with the current user so reads filtered by
                                // userId find them.
                                myFav.setUserId(userId);
                                // from is optional; rows without it show no source line in the
                                // list.
                                if (object.has("from"))
                                {
                                    myFav.setFrom(object.getString("from"));
                                }
                                myFavs.add(myFav);
                            }
                            // Saving runs off the main thread; the insert task then starts the
                            // next read, which puts the rows on screen.
                            new MyInsertMyFavorDBTask().execute(myFavs);
                        }
                        else
                        {
                            // A result other than 1 is logged with the server's reason, and the
                            // load ends without new rows.
                            SeuLogUtil.error(TAG, response.getString("reason"));
                            render();
                        }
                    }
                    catch (JSONException e)
                    {
                        SeuLogUtil.error(e);
                        render();
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish()
            {
                super.onFinish();
            }
        });
    }

    /**
     * Stores one page of server favorites and then triggers a fresh local read. The list arrives
     * as the first element of params.
     */
    class MyInsertMyFavorDBTask extends AsyncTask<Object, Integer, List<MyFavorite>>
    {

        @Override
        protected List<MyFavorite> doInBackground(Object... params)
        {
            List<MyFavorite> myFavs = (List<MyFavorite>) params[0];
            try
            {
                // On refresh the user's stored rows go before the new page is stored, so the table
                // then holds only what the server returns from this point on.
                if (isRefresh)
                {
                    // 刷新则先清空当前用户在DB 中的数据
                    myFavDao.executeRaw("delete from t_m_favorite where userId=?", userId + "");
                }
                myFavDao = getHelper().getMyFavoriteDao();
                insertMyFavorDB(myFavs);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // The list is returned even if saving failed, and onPostExecute reads again in either
            // case.
            return myFavs;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<MyFavorite> result)
        {
            // Reading again with the unchanged lastPubTime picks up the rows just stored.
            new MyReadMyFavorTask().execute();
            super.onPostExecute(result);
        }

    }

    /**
     * Loads the next page from the local table and decides whether the network must fill it.
     */
    class MyReadMyFavorTask extends AsyncTask<Object, Integer, List<MyFavorite>>
    {
        @Override
        protected List<MyFavorite> doInBackground(Object... params)
        {
            List<MyFavorite> myFavs = new ArrayList<MyFavorite>();
            try
            {
                myFavDao = getHelper().getMyFavoriteDao();
                QueryBuilder<MyFavorite, Long> builder = myFavDao.queryBuilder();
                // Up to one page, newest first, strictly older than lastPubTime and belonging to
                // the current user.
                builder.limit(Long.valueOf(SettingManager.PageSize));
                builder.orderBy("favTime", false);
                builder.where().lt("favTime", lastPubTime).and().eq("userId", userId);
                myFavs = builder.query();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // On error the empty list is returned, which onPostExecute treats like an empty table.
            return myFavs;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<MyFavorite> myFavs)
        {
            // Cursor for a network call: the oldest favTime in this page, else the oldest row
            // already shown, else now. For example, if the shown list ends at favTime 1500 and
            // this read found nothing, the server is asked for rows before 1500.
            long _lastPubTime = System.currentTimeMillis();
            if (myFavs.size() > 0)
            {
	            _lastPubTime = myFavs.get(myFavs.size()-1).getFavTime();
            }
            else if(favorites.size() > 0)
            {
            	_lastPubTime = favorites.get(favorites.size() - 1).getFavTime();
            }

            // 查询到的缓存数据不足一页，则从网络获取
            if (myFavs.size() < SettingManager.PageSize)
            {
                if (hasMoreOnNet) // 若数据库不足以提供一页数据，且网络中仍有更多数据，从网络获取
                {
	                // The partial page is not added here. After the reply is stored, the read
	                // repeats with the same cursor and returns these rows together with the new
	                // ones.
	                getFavorDataFromNet(_lastPubTime);
                }
                else // 数据库和网络中均无剩余数据
                {
                    // 空数据
                    if (myFavs.size() == 0)
                    {
                        emptyView.setMovieResource(R.drawable.no_data);
                    }
                    // 未获取到更多数据时，直接将DB查询结果添加进列表中，并隐藏"加载更多"，调用逻辑统一
                    favorites.addAll(myFavs);
                    listView.setPullLoadEnable(false);
                }
            }
            else
            {
                // 空数据
                if (myFavs.size() == 0)
                {
                    emptyView.setMovieResource(R.drawable.no_data);
                }
                // Only a full page advances the cursor, so the next load-more continues below its
                // oldest row.
                lastPubTime = _lastPubTime;
                favorites.addAll(myFavs);
                listView.setPullLoadEnable(true);
            }
            // render runs after every read, including the branch that went to the network, so the
            // progress dialog closes while that fetch continues in the background.
            render();
            super.onPostExecute(myFavs);
        }

    }

    /**
     * Ends a load: records the refresh time after a pull-to-refresh, redraws the list, updates
     * load-more and the edit button, and clears the loading indicators and the isRefreshing guard.
     */
    private void render()
    {
        if (isRefresh)
        {
            lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
            PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SettingManager.FavoriteArticleKey, lastRefershTime);
            listView.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
        }
        adapter.notifyDataSetChanged();

        // 不足一页时关闭"加载更多"
        if (adapter.getCount() < SettingManager.PageSize)
        {
            listView.setPullLoadEnable(false);
        }
        // An empty list hides the edit button; otherwise its label follows edit mode.
        if (adapter.getCount() == 0)
        {
            barView.updateRightTextView(false, "");
        }
        else
        {
            if (isShow)
            {
                barView.updateRightTextView(true, "完成");
            }
            else
            {
                barView.updateRightTextView(true, "编辑");
            }
        }
        progressDialog.dismiss();
        listView.stopLoadMore();
        listView.stopRefresh();
        isRefreshing = false;

    }

    /**
     * Starts over from the newest favorites: clears the list, restores hasMoreOnNet, resets the
     * cursor to now and goes straight to the network. The insert task then wipes and refills the
     * user's local rows.
     */
    @Override
    public void onRefresh()
    {
    	// 防止反复刷新
		if(!isRefreshing)
		{
	        isRefresh = true;
			isRefreshing = true;
			favorites.clear();
			adapter.notifyDataSetChanged();
			hasMoreOnNet = true;
			try
			{
				lastPubTime = System.currentTimeMillis();
				getFavorDataFromNet(lastPubTime);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}		
    }

    @Override
    public void onLoadMore()
    {
        // Load-more is never a refresh, so the insert step keeps the stored rows. Once the server
        // is exhausted no read is started.
        isRefresh = false;
        try
        {
            if (hasMoreOnNet)
            {
                new MyReadMyFavorTask().execute();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }
    
    /**
     * favorites数据库中的数据批量insert
     * 
     * @param myFavs
     * @throws Exception
     */
    private void insertMyFavorDB(final List<MyFavorite> myFavs) throws Exception
    {
        // callBatchTasks runs all the writes as one batch. createOrUpdate inserts a new id and
        // overwrites an existing one, so repeated pages do not create duplicates.
        myFavDao.callBatchTasks(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                for (MyFavorite myFav : myFavs)
                {
                    myFavDao.createOrUpdate(myFav);
                }
                return null;
            }
        });
    }

    /**
     * Deletes a favorite on the server first and changes local state only after it reports
     * success. pos is the adapter position of the row. A failed request or a result other than 1
     * leaves the list and the table unchanged.
     */
    private void deleteFavor(final long favId, final int pos)
    {
	    RequestParams params = new RequestParams();
	    params.put("id", favId + "");
	    params.setNeedLogin(true);
	    SeuHttpClient.getClient().post(Urls.Delete_MyFavorite_URL, params, new SudyJsonHttpResponseHandler()
	    {
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
		    {
			    super.onFailure(statusCode, headers, throwable, errorResponse);
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
		    {

			    if (response != null)
			    {
				    try
				    {
					    if (response.getString("result").equals("1"))
					    {
						    toast("删除收藏成功");
						    // pos indexes the shared list, so removing it here also removes the
						    // row from the adapter.
						    favorites.remove(pos);
						    adapter.notifyDataSetChanged();
						    // Same empty and edit-button rules as render, plus the no-data image
						    // when the last row goes.
						    if (adapter.getCount() == 0)
						    {
						    	emptyView.setMovieResource(R.drawable.no_data);
							    barView.updateRightTextView(false, "");
						    }
						    else
						    {
						    	if (isShow)
						    	{
					                barView.updateRightTextView(true, "完成");
						    	}
						    	else
						    	{
							    	barView.updateRightTextView(true, "编辑");
						    	}
						    }

						    // Only the id is needed for the local delete, so a bare object carries
						    // it.
						    MyFavorite myfav = new MyFavorite();
						    myfav.setId(favId);
						    new MyDeleteMyFavorDBTask().execute(myfav);

					    }
					    else
					    {
						    SeuLogUtil.error(getApplicationContext().getPackageName(), response.getString("reason"));
					    }
				    }
				    catch (JSONException e)
				    {
					    SeuLogUtil.error(e);
				    }
			    }

			    super.onSuccess(statusCode, headers, response);
		    }

		    @Override
		    public void onFinish()
		    {
			    super.onFinish();
		    }
	    });
    }

    /**
     * Removes one row from the local table by id in the background; the returned object is not
     * used.
     */
    class MyDeleteMyFavorDBTask extends AsyncTask<Object, Integer, MyFavorite>
    {
        @Override
        protected MyFavorite doInBackground(Object... params)
        {
            MyFavorite myFav = (MyFavorite) params[0];
            try
            {
	            myFavDao = getHelper().getMyFavoriteDao();
	            myFavDao.executeRaw("delete from t_m_favorite where id=?", myFav.getId() + "");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return myFav;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(MyFavorite result)
        {
            super.onPostExecute(result);
        }

    }

    /**
     * Shifts the position by one before indexing favorites, like the item click handler.
     */
    ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks()
    {
        @Override
        public void textViewClick(int position)
        {

            toast(favorites.get(position - 1).getArticleTitle() + "delete");
        }
    };

    /**
     * Reads straight from the list it is given, which is the activity's favorites, so counts and
     * rows follow that list.
     */
    class MyFavoriteAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private List<MyFavorite> favorites;
        private Context mCtx;

        public MyFavoriteAdapter(Context mCtx, List<MyFavorite> favorites)
        {
            this.mCtx = mCtx;
            inflater = LayoutInflater.from(mCtx);
            this.favorites = favorites;

        }

        @Override
        public int getCount()
        {
            return favorites.size();
        }

        @Override
        public Object getItem(int position)
        {
            return favorites.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The favorite's own id, not its position, is the item id.
            return favorites.get(position).getId();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final MyFavoriteHolder holder;
            MyFavorite fav = favorites.get(position);

            // New rows inflate the layout and cache their child views in a holder. Recycled rows
            // reuse the holder from the tag, which is set again at the end.
            if (convertView == null)
            {
	            holder = new MyFavoriteHolder();
	            convertView = inflater.inflate(R.layout.item_myfavorite, null);
	            holder.titleView = (TextView) convertView.findViewById(R.id.content_title_mf);
	            holder.fromView = (TextView) convertView.findViewById(R.id.from_mf);
	            holder.timeView = (TextView) convertView.findViewById(R.id.time_mf);
	            holder.deleteView = (ImageView) convertView.findViewById(R.id.item_delete_myfavor);
            }
            else
            {
                holder = (MyFavoriteHolder) convertView.getTag();
            }

            holder.titleView.setText(fav.getArticleTitle());
            if (fav.getFrom() == null || fav.getFrom().length() == 0)
            {
                holder.fromView.setVisibility(View.GONE);
            }
            else
            {
                holder.fromView.setText("来自  " + fav.getFrom());
                holder.fromView.setVisibility(View.VISIBLE);
            }
            holder.timeView.setText("收藏于 " + DateUtil.convertLongToDateStringDd(fav.getFavTime()));

            // The delete listener captures this row's position. The dialog checks it against the
            // current list size before deleting, since the list can shrink while the dialog is
            // open.
            if (isShow)
            {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View arg0)
                    {
                        AlertDialog dialog = (new AlertDialog.Builder(mCtx)).create();
                        dialog.setTitle("提示");
                        dialog.setMessage("确认删除？");
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (favorites != null && favorites.size() > 0 && position < favorites.size())
                                {
                                    deleteFavor(favorites.get(position).getId(), position);
                                }
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            }
            else
            {
                holder.deleteView.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
            return convertView;
        }

        /**
         * Cached child views of one row.
         */
        class MyFavoriteHolder
        {
            TextView titleView;
            TextView fromView;
            TextView timeView;
            ImageView deleteView;
            LinearLayout deleteLayout;
        }
    }

    /**
     * Guard against overlapping pull-to-refresh runs: set in onRefresh, cleared by render and by a
     * failed network request.
     */
    private boolean isRefreshing = false;
}

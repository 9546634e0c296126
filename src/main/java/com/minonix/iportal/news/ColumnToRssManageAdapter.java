/*
 * Lists RssOption columns, each with an add button and, for columns that can be dropped, a delete
 * button. Add posts the column to the subscription endpoint and, on a "1" result, saves the
 * NavigationRss rows the server returns. Delete asks for confirmation, posts to the cancel
 * endpoint and, on a "1" result, clears local rows in a background task. Both paths then remove
 * the option from the shared list, refresh the view, set RssColumnEditActivity.needRefresh and
 * post a ColumnToRssEvent once the list is empty. The list passed to the constructor is kept by
 * reference, so these removals also change the caller's list.
 */
package com.minonix.iportal.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ColumnToRssEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnToRssManageAdapter extends BaseAdapter {

	private List<RssOption> columnToRsses= new ArrayList<RssOption>();
	private Context mCtx;
	private LayoutInflater inflater;
	private DBHelper dbHelper;
	/**
	 * Both DAOs are fetched lazily inside the network callbacks and the background task, not in
	 * the constructor.
	 */
	private Dao<RssOption, String> rssOptionDao=null;
	private Dao<NavigationRss, Long> navRssDao;
	/**
	 * Blocks a second add request while one is in flight; it is cleared in onSuccess and
	 * onFailure, whichever comes back.
	 */
	private boolean repeatClick=false;
	
	public ColumnToRssManageAdapter(Context ctx,List<RssOption> columnToRsses){
		this.columnToRsses = columnToRsses;
		this.mCtx = ctx;
		inflater = LayoutInflater.from(ctx);
	}
	
	/**
	 * Creates the helper on first use from the stored context and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	@Override
	public int getCount() {
		return columnToRsses.size();
	}

	@Override
	public Object getItem(int position) {
		return columnToRsses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the option's cid, not its position, so they stay stable as rows are
		// removed.
		return this.columnToRsses.get(position).getCid();
	}

	/**
	 * On an empty list the removal is skipped, but notifyDataSetChanged still runs.
	 */
	public void remove(int index) {
		if (this.columnToRsses != null && this.columnToRsses.size() > 0) {
			this.columnToRsses.remove(index);
		}
		this.notifyDataSetChanged();
	}

	public void remove(Object obj) {
		if (this.columnToRsses != null && this.columnToRsses.size() > 0) {
			this.columnToRsses.remove(obj);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * The index must lie between 0 and the list size, or List.add throws.
	 */
	public void insert(RssOption obj, int index) {
		if (this.columnToRsses != null ) {
			this.columnToRsses.add(index, obj);
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RssColumnHolder holder;
		View view;
		// A new row inflates the layout and looks up its three views once; recycled rows reuse the
		// holder stored in the tag.
		if (convertView == null) {
			holder = new RssColumnHolder();
			view = inflater.inflate(R.layout.item_column_to_rss_manage, null);
			holder.nameView = (TextView) view.findViewById(R.id.column_to_rss_name_text);
			holder.deleteView = (TextView) view.findViewById(R.id.column_to_rss_delete);
			holder.addView = (TextView) view.findViewById(R.id.column_to_rss_add);
			
		} else {
			view = convertView;
			holder = (RssColumnHolder) view.getTag();
		}
		
		final RssOption item = columnToRsses.get(position);
		holder.nameView.setText(item.getColumnName());
		
		// Rows with columnType 0 hide delete and get no delete listener, so only optional columns
		// can be unsubscribed.
		if(item.getColumnType()==0){
			holder.deleteView.setVisibility(View.GONE);                // 必选栏目，不允许删除。
		}else{
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String msg="您正在退订，确认继续？";
					
					AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
					dialog.setTitle("提示");
					dialog.setMessage(msg);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "退订", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RssColumnEditActivity.needRefresh = true;
							// Runs only after the user confirms; cancel just dismisses the dialog.
							deleteHistorySubscription(item);
						}
					});
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
					
					
				}
			});
		}
		
		// Every row gets an add listener, including rows whose delete is hidden.
		holder.addView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RssColumnEditActivity.needRefresh = true;
				// While an add request is pending, further taps on any row set the refresh flag
				// but send nothing.
				if(!repeatClick){
					repeatClick=true;
					userSubscription(item);
				}
			}
		});
		
		view.setTag(holder);
	
		return view;
	}
	
	private void userSubscription(final RssOption option){	
		
		// Sends a one-element JSON array, for example siteId 3 and columnId 12 become
		// [{"siteId":3,"columnId":12}].
		JSONArray array=new JSONArray();
		JSONObject obj=new JSONObject();
		try {
			obj.put("siteId", option.getSiteId());
			obj.put("columnId", option.getColumnId());
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		array.put(obj);
		String columnIds=array.toString();
		
		String url = Urls.AddNavigationRss_URL;
		RequestParams params = new RequestParams();
		params.put("columnIds", columnIds);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			   if (response != null) {
					try {
						if(response.getString("result").equals("1")){
							 try {
									// If a DAO lookup throws, navRssDao may remain null and the
									// later createOrUpdate calls would fail.
									rssOptionDao = getHelper().getRssOptionDao();
									navRssDao = getHelper().getNavRssDao();
								} catch (SQLException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
							 
							 JSONArray data=response.getJSONArray("data");
								List<NavigationRss> rsss = new ArrayList<NavigationRss>();
								for(int i=0;i<data.length();i++){
									NavigationRss navRss=new NavigationRss();
									JSONObject object = data.getJSONObject(i);
									// Null or empty objects in data are skipped; type and sort
									// arrive as strings and are parsed to int.
									if(object!=null&&object.length()!=0){
										navRss.setId(object.getLong("id"));
										navRss.setName(object.getString("name"));
										navRss.setQueryType(Integer.parseInt(object.getString("type").toString()));
										navRss.setColumnId(object.getLong("columnId"));
										navRss.setSiteId(object.getLong("siteId"));
										navRss.setSort(Integer.parseInt(object.getString("sort").toString()));
										rsss.add(navRss);
									}
								}
								
								for (NavigationRss rss : rsss) {
									try {
										// A failing row is logged and the loop continues with the
										// rest.
										navRssDao.createOrUpdate(rss);
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								} 
							// A JSONException raised while parsing data skips this removal, yet
							// repeatClick is still reset below.
							columnToRsses.remove(option);
							notifyDataSetChanged();
							if(columnToRsses.size()==0){
								BusProvider.getInstance().post(new ColumnToRssEvent());
							}
							ToastUtil.show("添加成功");
						}else{
							SeuLogUtil.error("RssColumnSelectActivity", response.getString("reason"));
						}
					 }catch (JSONException e) {
						 SeuLogUtil.error(e);
					}
				 }
				super.onSuccess(statusCode, headers, response);
				// Reset after handling even when response is null, so a later tap can retry.
				repeatClick =false;
			}
			@Override
			public void onFinish(){
				super.onFinish();
			}	
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				repeatClick =false;
			}
		});
	}
	
	/**
	 * Builds the same one-element columnIds payload as userSubscription but posts to the cancel
	 * endpoint; no repeat-click guard applies here.
	 */
	private void deleteHistorySubscription(final RssOption option){	
		JSONArray array=new JSONArray();
		JSONObject obj=new JSONObject();
		try {
			obj.put("siteId", option.getSiteId());
			obj.put("columnId", option.getColumnId());
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		array.put(obj);
		String columnIds=array.toString();
		
		String url = Urls.Cancel_UserSubscription_ByColumn;
		RequestParams params = new RequestParams();
		params.put("columnIds", columnIds);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			   if (response != null) {
					try {
						if(response.getString("result").equals("1")){
							// The database delete runs asynchronously, while the list row is
							// removed at once without waiting for it.
							new MyDeleteHistoryDBTask().execute(option);
							columnToRsses.remove(option);
							notifyDataSetChanged();
							if(columnToRsses.size()==0){
								BusProvider.getInstance().post(new ColumnToRssEvent());
							}
						}else{
							SeuLogUtil.error(mCtx.toString() ,response.getString("reason"));
						}
					 }catch (JSONException e) {
						 SeuLogUtil.error(e);
					}
				 } 
				super.onSuccess(statusCode, headers, response);
			}
			@Override
			public void onFinish(){
				super.onFinish();
			}	
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}
	
	
	/**
	 * Removes a cancelled column from local storage off the UI thread, first its NavigationRss
	 * rows matching columnId and siteId, then the RssOption itself.
	 */
	class MyDeleteHistoryDBTask extends AsyncTask<Object, Integer, RssOption> {

		@Override
		protected RssOption doInBackground(Object... params) {
			RssOption option = (RssOption) params[0];
			try {
				navRssDao = getHelper().getNavRssDao();
				rssOptionDao = getHelper().getRssOptionDao();
				// Both ids are bound as strings through the raw SQL placeholders.
				navRssDao.executeRaw("delete from t_m_navigationrss  where columnId=? and siteId=? ",option.getColumnId()+"",option.getSiteId()+"");
				rssOptionDao.delete(option);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// The result is always null, and onPostExecute does nothing with it.
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(RssOption result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Caches the row's three TextViews so getView can skip findViewById when it rebinds a recycled
	 * row.
	 */
	class RssColumnHolder {
		public TextView nameView;
		public TextView deleteView;
		public TextView addView;
	}

}

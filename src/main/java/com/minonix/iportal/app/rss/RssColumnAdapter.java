/*
 * Backs a list of the user's RSS navigation columns, showing each name and, while the static
 * RssMainFragment.isShow flag is set, an unsubscribe icon. Tapping that icon on a non-system entry
 * asks for confirmation, then posts the column's siteId and columnId to the server. When the
 * server reports success, a background task deletes the local navigation record and clears the
 * column's isRss flag, while the adapter drops the row from the list and refreshes. The list
 * passed to the constructor is held by reference, so removals also change the caller's list.
 */
package com.minonix.iportal.app.rss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RSS订阅栏目管理适配器 
 */
public class RssColumnAdapter  extends BaseAdapter{
	private Context mCtx;
	private LayoutInflater inflater;
	private List<NavigationRss> columns = new ArrayList<NavigationRss>();	
	
	private Dao<Column, Long> columnDao;
	private Dao<NavigationRss, Long> navRssDao;
	private DBHelper dbHelper;
	/**
	 * Creates the shared helper on first use, which normally happens inside the background delete
	 * task.
	 */
	private DBHelper getHelper(){
		if(dbHelper == null)
			dbHelper = DBHelper.getInstance(mCtx);
		return dbHelper;
	}
	
	public RssColumnAdapter(Context mCtx, List<NavigationRss> columns) {
		this.mCtx = mCtx;
		inflater = LayoutInflater.from(mCtx);
		this.columns = columns;
	}

	@Override
	public int getCount() {
		return columns.size();
	}

	@Override
	public Object getItem(int position) {
		return columns.get(position);
	}

	@Override
	public long getItemId(int position) {
		return columns.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NavigationRss c = columns.get(position);
		final ColumnHolder holder;
		View view;
		// Only a freshly inflated row looks up its child views; a recycled row reuses the holder
		// stored by setTag further down.
		if (convertView == null) {
			holder = new ColumnHolder();
			view = inflater.inflate(R.layout.item_rss_manage, null);
			holder.textView = (TextView) view.findViewById(R.id.rss_manage_item_title);
			holder.deleteView = (ImageView) view.findViewById(R.id.rss_manage_item_delete);
		} else {
			view = convertView;
			holder = (ColumnHolder) view.getTag();
		}
		
		// The icon's listener is set again on every bind because recycled rows may previously have
		// shown a different kind of subscription.
		if(RssMainFragment.isShow){
			holder.deleteView.setVisibility(View.VISIBLE);
			if(c.getQueryType() == 1){		//系统订阅无法退订
				holder.deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ToastUtil.show("系统订阅无法退订");
					}
				});
			}else{
				holder.deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
						dialog.setTitle("提示");
						dialog.setMessage("您正在退订这个栏目，确认继续？");
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								userSubscription(position);				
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
		}else{
			holder.deleteView.setVisibility(View.GONE);
		}
		String title;
		// Names longer than seven characters are cut: a ten-character name shows its first seven
		// plus "...", while a null name passes through unchanged.
		if(c.getName() != null && c.getName().length() >7 ){
			title = c.getName().substring(0, 7) + "...";
		}else{
			title = c.getName();
		}
		
		holder.textView.setText(title);
		// Storing the holder on every bind lets the convertView branch read it back when this row
		// is reused.
		view.setTag(holder);
		return view;
	}
	
	class ColumnHolder {
		TextView textView;	//栏目名称
		ImageView deleteView;	//退订动作
		ImageView imageView;	//栏目图标
	}
	
	/**
	 * [{'siteId':2,'columnId':3}, {'siteId':2,'columnId':2}]
	 * 用户RSS退订，提交网络请求，如果成功则调用删除数据库中的记录 
	 */
	private void userSubscription (final int position){
		String url = Urls.DeleteNavigationRss_URL;
		NavigationRss c = columns.get(position);
		RequestParams params = new RequestParams();
		String columnIds = "[{\'siteId\':"+c.getSiteId()+",\'columnId\':"+c.getColumnId()+"}]";
		params.put("columnIds", columnIds);
		params.setNeedLogin(true);
		
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(response != null){
					try {
						// Only a result of "1" changes the list; any other value logs the server's
						// reason, and a missing key throws JSONException, which is logged.
						if(response.getString("result").equals("1")){ 
							// The entry is read before it is removed, so the task receives the
							// object that is leaving the list.
							new MyDeleteDBTask().execute(columns.get(position));	//退订成功，将数据库对于的栏目名删除
							columns.remove(position);
		 					notifyDataSetChanged();
						}else{
							SeuLogUtil.error(mCtx.toString(), response.getString("reason"));	
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});		
	}
	
	/**
	 * Runs the local cleanup off the UI thread and returns the same entry it was given.
	 */
	class MyDeleteDBTask extends AsyncTask<Object, Integer, NavigationRss>{
		@Override
		protected NavigationRss doInBackground(Object... params) {
			NavigationRss rssColumn = (NavigationRss)params[0];
			try {
				columnDao = getHelper().getColumnDao();
				navRssDao = getHelper().getNavRssDao();
				// Removes the navigation record by its own id, passed as a string bind argument.
				navRssDao.executeRaw("delete from t_m_navigationrss where id=? ", rssColumn.getId()+"");
				// Matches the column table's id against the entry's columnId and siteId, so the
				// column stays in the table but is no longer marked as subscribed.
				columnDao.executeRaw("update t_m_column set isRss = 0 where id=? and siteId=? ", rssColumn.getColumnId()+"",rssColumn.getSiteId()+"");
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return rssColumn;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(NavigationRss result) {
			super.onPostExecute(result);
		}
	}
}

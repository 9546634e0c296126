/*
 * Shows a site's columns as list rows, each with a title, a marker for child columns, a button
 * that opens RssArticleManageActivity, and an icon that toggles the column's RSS subscription.
 * Tapping the icon calls userSubscription, which posts the add or delete request. When the server
 * answers with result "1", the in-memory Column's rss flag is flipped, the list is redrawn, and
 * MyAddDBTask or MyDeleteDBTask mirrors the change into the local tables off the UI thread. The
 * DAO fields are assigned only inside those tasks, so insertChildDB depends on MyAddDBTask having
 * set navRssDao first.
 */
package com.minonix.iportal.app.rss;

import android.app.Activity;
import android.content.Intent;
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
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航Rss管理
 * 
 * 
 * 
 */
public class RssColumnManageAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this with the caller's list reference, so the setRss calls below
	 * change the same Column objects the caller holds.
	 */
	private List<Column> columns = new ArrayList<Column>();
	private ArrayList<Column> horColumns = new ArrayList<Column>();
	private long currentColumnId = 0;
	/**
	 * Sent in every request and used in every SQL WHERE clause, so only this site's rows are
	 * touched.
	 */
	private long siteId = 0;
	private Activity mCtx;
	private LayoutInflater inflater;
	private String siteName = "";

	/**
	 * Created lazily by getHelper; the two DAOs are filled in only by the background tasks.
	 */
	private DBHelper dbHelper;
	private Dao<Column, Long> columnDao;
	private Dao<NavigationRss, Long> navRssDao;

	/**
	 * Reached from the tasks' background threads; the helper is fetched once and reused
	 * afterwards.
	 */
	private DBHelper getHelper() {
		if (null == dbHelper) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	public RssColumnManageAdapter(Activity mCtx, List<Column> columns,
			long siteId, String siteName, long currentColumnId,
			ArrayList<Column> horColumns) {
		super();
		this.mCtx = mCtx;
		this.inflater = LayoutInflater.from(mCtx);
		this.columns = columns;
		this.horColumns = horColumns;
		this.currentColumnId = currentColumnId;
		this.siteId = siteId;
		this.siteName = siteName;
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
		// The row id is the column's database id, so ids are stable across reorderings.
		long columnid = columns.get(position).getId();
		return columnid;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Column item = columns.get(position);
		ColumnHolder holder = null;
		View view = convertView;
		// A new row is inflated and its child views are looked up once; a recycled row reuses the
		// holder that setTag stored at the end of the previous bind.
		if (null == convertView) {
			holder = new ColumnHolder();
			view = inflater.inflate(R.layout.item_nav_column_rss, null);
			holder.titleView = (TextView) view
					.findViewById(R.id.name_column_nav_popwindow);
			holder.hasChildView = (ImageView) view
					.findViewById(R.id.hasChild_column_nav_popwindow);
			holder.lookView = (TextView) view
					.findViewById(R.id.look_column_nav_popwindow);
			holder.addRssView = (ImageView) view
					.findViewById(R.id.add_column_nav_popwindow);

		} else {
			holder = (ColumnHolder) view.getTag();
		}

		holder.titleView.setText(item.getColumnName());
		if (item.isHasChild()) {
			holder.hasChildView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the title's position the same whether or not the
			// marker shows.
			holder.hasChildView.setVisibility(View.INVISIBLE);
		}
		// Listeners are set on every bind because a recycled row still carries the listeners of
		// the position it showed before.
		holder.lookView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, RssArticleManageActivity.class);
				intent.putExtra("siteId", siteId);
				intent.putExtra("siteName", siteName);
				// The column is read from the list when the click happens, not when the row is
				// bound.
				intent.putExtra("currentColumnId", columns.get(position)
						.getId());
				intent.putExtra("currentColumnName", columns.get(position)
						.getColumnName());
				mCtx.startActivity(intent);

			}
		});
		// The icon shows the current state, and tapping it requests the opposite state: a
		// subscribed column sends isAdd false.
		if (item.isRss() == true) {

			holder.addRssView.setImageDrawable(mCtx.getResources().getDrawable(
					R.drawable.rss_right));
			// Columns with type 0 only show a toast and send no request, in either state.
			if (item.getColumnType() == 0) {
				holder.addRssView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ToastUtil.show("noclick");
					}
				});
			} else {
				holder.addRssView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						userSubscription(false, position);
					}
				});
			}
		} else {
			holder.addRssView.setImageDrawable(mCtx.getResources().getDrawable(
					R.drawable.rss_add));
			if (item.getColumnType() == 0) {
				holder.addRssView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ToastUtil.show("noclick");
					}
				});
			} else {
				holder.addRssView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						userSubscription(true, position);
					}
				});

			}
		}

		view.setTag(holder);
		return view;
	}

	/**
	 * 用户增加和取消订阅
	 * 
	 * @param isAdd
	 * @param position
	 */
	private void userSubscription(final boolean isAdd, final int position) {
		// The endpoint depends only on isAdd; both requests carry the same body.
		String url = "";
		if (isAdd == true)
			url = Urls.AddNavigationRss_URL;
		else
			url = Urls.DeleteNavigationRss_URL;
		RequestParams params = new RequestParams();
		// Builds a one-element array, e.g. siteId 3 and column id 17 give
		// [{'siteId':3,'columnId':17}].
		String json = "[{'siteId':" + siteId + ",'columnId':"
				+ columns.get(position).getId() + "}]";
		params.put("columnIds", json);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// Any result other than "1" leaves the local state unchanged and
								// logs the server's reason under the activity title.
								if (response.getString("result").equals("1")) {
									if (isAdd == false) {
										// The in-memory flag changes before the database task
										// runs, so the notifyDataSetChanged below shows the new
										// icon at once.
										columns.get(position).setRss(false);
										new MyDeleteDBTask().execute(columns
												.get(position));
									} else {
										columns.get(position).setRss(true);
										long id = 0;
										// The server returns comma-separated ids, possibly with a
										// leading comma; e.g. ",42,43" becomes "42,43", and 42 is
										// used as the local row id.
										String idData = response
												.getString("data");// 后台返回的id。
										if (idData != null
												&& idData.length() > 0) {
											if (idData.startsWith(","))
												idData = idData.substring(1,
														idData.length());
											// A data value of just "," is empty after stripping,
											// so no local row is inserted, although the flag has
											// already been set to true.
											if (idData != null
													&& idData.length() > 0) {
												id = Long.parseLong(idData.split(
														",")[0].toString());
												new MyAddDBTask().execute(
														columns.get(position),
														id);
											}
										}
									}
									// Rebinds every visible row so the toggled icon and its
									// listener match the new flag.
									notifyDataSetChanged();
								} else {
									SeuLogUtil.error(mCtx.getTitle()
											.toString(), response
											.getString("reason"));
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
	 * 插入RSS
	 * 
	 * @param rssColumn
	 * @throws Exception
	 */
	private void insertChildDB(final NavigationRss rssColumn) throws Exception {
		// Wraps the single create in a batch task on navRssDao; the caller must have assigned that
		// DAO beforehand, as MyAddDBTask does.
		navRssDao.callBatchTasks(new Callable<Void>()

		{
			public Void call() throws Exception {
				navRssDao.create(rssColumn);
				return null;
			}
		});
	}

	/**
	 * Caches a row's four child views so a recycled row skips findViewById.
	 */
	class ColumnHolder {
		TextView titleView;
		ImageView hasChildView;
		TextView lookView;
		ImageView addRssView;
	}

	/**
	 * 删除RSS
	 * 
	 */
	class MyDeleteDBTask extends AsyncTask<Object, Integer, Column> {
		@Override
		protected Column doInBackground(Object... params) {
			// params[0] must be a Column. The task removes the column's navigation rows and clears
			// its isRss flag for this site. Failures are only logged, and the column is returned
			// either way.
			Column column = (Column) params[0];
			try {
				columnDao = getHelper().getColumnDao();
				navRssDao = getHelper().getNavRssDao();
				navRssDao
						.executeRaw(
								"delete from t_m_navigationrss where columnId=? and siteId=? ",
								column.getId() + "", siteId+"");
				columnDao
						.executeRaw(
								"update t_m_column set isRss = 0 where id=? and siteId=? ",
								column.getId() + "", siteId+"");
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return column;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Column result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * 增加RSS
	 * 
	 */
	class MyAddDBTask extends AsyncTask<Object, Integer, Column> {
		@Override
		protected Column doInBackground(Object... params) {
			Column column = (Column) params[0];
			// params[1] is the id parsed from the server reply, passed as a boxed Long and read
			// back through toString.
			long rssId = Long.parseLong(params[1].toString());
			try {
				columnDao = getHelper().getColumnDao();
				navRssDao = getHelper().getNavRssDao();

				// The column flag is set before the navigation row is inserted; if the insert
				// fails, the flag stays set.
				columnDao
						.executeRaw(
								"update t_m_column set isRss = 1 where id=? and siteId=? ",
								column.getId() + "", siteId+"");

				// The new navigation row takes the server's id as its key and is stored with query
				// type 2.
				NavigationRss rssColumn = new NavigationRss();
				rssColumn.setColumnId(column.getId());
				rssColumn.setId(rssId);
				rssColumn.setName(column.getColumnName());
				rssColumn.setQueryType(2);
				rssColumn.setSiteId(siteId);
				insertChildDB(rssColumn);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return column;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Column result) {

			super.onPostExecute(result);
		}
	}
}

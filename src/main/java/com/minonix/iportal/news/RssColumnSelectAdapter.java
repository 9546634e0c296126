/*
 * Backs a list that mixes NavigationRss subscriptions and RssOption choices. Row controls follow
 * the static RssColumnSelectActivity.state. Each NavigationRss row gets a delete listener: for
 * queryType 1 it only shows a toast, and otherwise it opens a confirmation dialog that calls
 * userSubscription and sets RssColumnSelectActivity.wheatherClick. The request sends the entry's
 * site and column ids as an array string, and on result "1" the entry leaves the list while a
 * background task deletes its database row and clears its column's isRss flag.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.RssOption;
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

public class RssColumnSelectAdapter extends BaseAdapter {

	private Context mCtx;
	/**
	 * The constructor replaces this with the caller's list reference, so edits made here change
	 * that list.
	 */
	private List<Object> objs = new ArrayList<Object>();
	private LayoutInflater inflater;
	private DBHelper dbHelper;

	private Dao<Column, Long> columnDao;
	private Dao<NavigationRss, Long> navRssDao;

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	public RssColumnSelectAdapter(Context ctx, List<Object> objs) {
		this.objs = objs;
		this.mCtx = ctx;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return objs.size();
	}

	@Override
	public Object getItem(int position) {
		return objs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every RssOption row reports id 0, so ids are unique only among NavigationRss rows.
		return objs.get(position) instanceof NavigationRss ? ((NavigationRss) objs.get(position))
				.getId() : 0;
	}

	public void remove(int index) {
		// An empty list is skipped; an out-of-range index on a non-empty list still throws, and
		// the refresh always runs.
		if (objs != null && objs.size() > 0) {
			objs.remove(index);
		}
		notifyDataSetChanged();
	}

	public void remove(Object obj) {
		if (objs != null && objs.size() > 0) {
			objs.remove(obj);
		}
		notifyDataSetChanged();
	}

	public void insert(Object obj, int index) {

		// Valid indexes run from 0 to size inclusive.
		if (objs != null) {
			objs.add(index, obj);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RssColumnHolder holder;
		View rowView = convertView;

		if (rowView == null) {
			holder = new RssColumnHolder();
			rowView = inflater.inflate(R.layout.item_rss_column_select, null);
			holder.selectView = (ImageView) rowView
					.findViewById(R.id.rss_select_img);
			holder.dragView = (ImageView) rowView
					.findViewById(R.id.rss_drag_img);
			holder.nameView = (TextView) rowView
					.findViewById(R.id.rss_name_text);
			holder.deleteView = (ImageView) rowView
					.findViewById(R.id.rss_delete_img);
		} else {
			holder = (RssColumnHolder) rowView.getTag();
		}

		// Binding depends on the element type, and any element that is not a NavigationRss is cast
		// to RssOption.
		if (objs.get(position) instanceof NavigationRss) {
			final NavigationRss item = (NavigationRss) objs.get(position);

			holder.nameView.setText(item.getName());
			// For queryType 1 the listener only shows a toast, so no unsubscribe request can start
			// from these rows.
			if (item.getQueryType() == 1) {
				holder.deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ToastUtil.show("\u7cfb\u7edf\u8ba2\u9605\u65e0\u6cd5\u9000\u8ba2");
					}
				});
			} else {
				holder.deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final AlertDialog dialog = new AlertDialog.Builder(mCtx)
								.create();
						dialog.setTitle("\u63d0\u793a");
						dialog.setMessage("\u60a8\u6b63\u5728\u9000\u8ba2\u8fd9\u4e2a\u680f\u76ee\uff0c\u786e\u8ba4\u7ee7\u7eed\uff1f");

						dialog.setButton(DialogInterface.BUTTON_POSITIVE, "\u786e\u5b9a",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										// This uses the position captured when the row was bound,
										// not a fresh lookup.
										userSubscription(position);
										if (RssColumnSelectActivity.wheatherClick == false)
											RssColumnSelectActivity.wheatherClick = true;
									}
								});

						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "\u53d6\u6d88",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										dialog.dismiss();
									}
								});

						dialog.show();
					}
				});
			}
		} else {
			// RssOption rows bind only their name; their delete listener is whatever the recycled
			// row last held.
			final RssOption item = (RssOption) objs.get(position);
			holder.nameView.setText(item.getColumnName());
		}

		// State 0 hides select, drag and delete; state 1 shows only select; state 2 shows select
		// and drag. Any other value leaves visibility as the recycled row had it.
		if (RssColumnSelectActivity.state == 0) {
			holder.selectView.setVisibility(View.GONE);
			holder.dragView.setVisibility(View.GONE);
			holder.deleteView.setVisibility(View.GONE);
		} else if (RssColumnSelectActivity.state == 1) {
			holder.selectView.setVisibility(View.VISIBLE);
			holder.dragView.setVisibility(View.GONE);
			holder.deleteView.setVisibility(View.GONE);
			// In state 1, only RssOption rows have their check image set from isSelected.
			if (objs.get(position) instanceof RssOption) {
				RssOption item = (RssOption) objs.get(position);
				if (item.isSelected()) {
					holder.selectView.setImageResource(R.drawable.selecte_y);
				} else {
					holder.selectView.setImageResource(R.drawable.selecte_b);
				}
			}
		} else if (RssColumnSelectActivity.state == 2) {
			holder.selectView.setVisibility(View.VISIBLE);
			holder.dragView.setVisibility(View.VISIBLE);
			holder.deleteView.setVisibility(View.GONE);
			// In state 2, only NavigationRss rows have their check image set from isSelected.
			if (objs.get(position) instanceof NavigationRss) {
				NavigationRss item = (NavigationRss) objs.get(position);
				if (item.isSelected()) {
					holder.selectView.setImageResource(R.drawable.selecte_y);
				} else {
					holder.selectView.setImageResource(R.drawable.selecte_b);
				}
			}
		}

		rowView.setTag(holder);

		return rowView;
	}

	class RssColumnHolder {
		public ImageView selectView;
		public ImageView dragView;
		public ImageView deleteView;
		public TextView nameView;
	}

	private void userSubscription(int position) {
		String url = Urls.DeleteNavigationRss_URL;

		RequestParams params = new RequestParams();
		// The target object is captured before the request, so the later removal is by identity
		// even if positions shift meanwhile.
		final Object target = objs.get(position);
		if (objs.get(position) instanceof NavigationRss) {
			NavigationRss c = (NavigationRss) objs.get(position);
			// For siteId 3 and columnId 12, this builds "[{'siteId':3,'columnId':12}]", using
			// single quotes.
			String columnIds = "[{'siteId':" + c.getSiteId() + ",'columnId':"
					+ c.getColumnId() + "}]";
			params.put("columnIds", columnIds);
		}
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
								if (response.getString("result").equals("1")) {
									MyDeleteDBTask deleteDbTask = new MyDeleteDBTask();
									// The list shrinks and redraws immediately, while the database
									// work runs afterwards on the background thread.
									deleteDbTask.execute(target);
									objs.remove(target);
									notifyDataSetChanged();
								} else {
									// A result other than "1" only logs the server's reason, and
									// the row stays.
									SeuLogUtil.error(mCtx.toString(),response.getString("reason"));
								} 
							} catch (JSONException ex) {
								SeuLogUtil.error(ex);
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
	 * Removes the navigation entry from the local database and clears the
	 * subscription flag of its column.
	 */
	class MyDeleteDBTask extends AsyncTask<Object, Integer, NavigationRss> {

		@Override
		protected NavigationRss doInBackground(Object... params) {
			// The single parameter is cast to NavigationRss.
			NavigationRss rssColumn = (NavigationRss) params[0];

			try {
				columnDao = getHelper().getColumnDao();
				navRssDao = getHelper().getNavRssDao();

				String deleteSql = "delete from t_m_navigationrss where id=? ";

				// The id is bound as a string; if this throws, the isRss update below does not
				// run.
				navRssDao.executeRaw(deleteSql, rssColumn.getId() + "");

				String updateSql = "update t_m_column set isRss = 0 where id=? and siteId=? ";

				// The column row is matched by the entry's columnId and siteId.
				columnDao.executeRaw(updateSql, rssColumn.getColumnId() + "",
						rssColumn.getSiteId() + "");

			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);

			}

			// The entry is returned even after a logged failure.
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

/*
 * Backs a list of the user's navigation subscriptions, where each row shows a name and a delete
 * icon. Tapping delete opens a confirmation dialog. Confirming sets
 * RssColumnEditActivity.needRefresh and posts the entry's id to the delete endpoint, with login
 * required. Only when the server answers result "1" does the entry leave the in-memory list. At
 * that point a background task deletes its database row and clears its column's isRss flag, and a
 * cached value keyed by site and column id is reset to 0.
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
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RssColumnManageAdapter extends BaseAdapter {

	private Context mCtx;
	/**
	 * The constructor stores the caller's list reference itself, so removals and insertions made
	 * here change that same list.
	 */
	private List<NavigationRss> rssColumns = new ArrayList<NavigationRss>();
	private LayoutInflater inflater;
	private DBHelper dbHelper;

	/**
	 * Both DAOs are filled only by MyDeleteDBTask, on its background thread, just before use.
	 */
	private Dao<Column, Long> columnDao;
	private Dao<NavigationRss, Long> navRssDao;

	/**
	 * Lazily fetches the shared helper on first use, so nothing touches the database until a
	 * delete actually runs.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	public RssColumnManageAdapter(Context ctx, List<NavigationRss> rssColumns) {
		this.rssColumns = rssColumns;
		this.mCtx = ctx;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return rssColumns.size();
	}

	@Override
	public Object getItem(int position) {
		return rssColumns.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the entity ids, so they follow the entry rather than its position when the
		// list changes.
		return rssColumns.get(position).getId();
	}

	// Removal and insertion helpers that refresh the list
	public void remove(int index) {
		// The size check only skips an empty list; an index outside 0..size-1 on a non-empty list
		// still throws IndexOutOfBoundsException, and the refresh runs either way.
		if (rssColumns != null && rssColumns.size() > 0) {
			rssColumns.remove(index);
		}
		notifyDataSetChanged();
	}

	public void remove(NavigationRss obj) {
		if (rssColumns != null && rssColumns.size() > 0) {
			// Removal goes by equals(), so an entry not in the list leaves it unchanged.
			rssColumns.remove(obj);
		}
		notifyDataSetChanged();
	}

	public void insert(NavigationRss obj, int index) {

		if (rssColumns != null) {
			// Valid indexes run from 0 to size, where size appends at the end.
			rssColumns.add(index, obj);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RssColumnHolder holder;
		View rowView = convertView;

		if (rowView == null) {
			holder = new RssColumnHolder();
			rowView = inflater.inflate(R.layout.item_rss_column_manage, null);
			holder.dragView = (ImageView) rowView
					.findViewById(R.id.rss_column_drag_img);
			holder.nameView = (TextView) rowView
					.findViewById(R.id.rss_column_name_text);
			holder.deleteView = (ImageView) rowView
					.findViewById(R.id.rss_column_delete_img);
		} else {
			holder = (RssColumnHolder) rowView.getTag();
		}

		// The entry itself is captured for the dialog callbacks, because its position may change
		// before the user confirms.
		final NavigationRss item = rssColumns.get(position);

		holder.nameView.setText(item.getName());
		holder.deleteView.setImageResource(R.drawable.rss_delete);
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tip = "\u60a8\u6b63\u5728\u5220\u9664\u8fd9\u4e2a\u5bfc\u822a\uff0c\u786e\u8ba4\u7ee7\u7eed\uff1f";
				// When only one entry remains, a different prompt text is shown.
				if (rssColumns.size() == 1)
					tip = "\u5df2\u662f\u6700\u540e\u4e00\u4e2a\u5bfc\u822a\uff0c\u786e\u5b9a\u5220\u9664\uff1f";
				final AlertDialog dialog = new AlertDialog.Builder(mCtx)
						.create();
				dialog.setTitle("\u63d0\u793a");
				dialog.setMessage(tip);

				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "\u786e\u5b9a",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								RssColumnEditActivity.needRefresh = true;
								// The position is looked up again at confirm time; if the entry
								// has already gone, indexOf gives -1, which the range check in
								// userSubscription rejects without sending a request.
								userSubscription(rssColumns.indexOf(item));
							}
						});

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								dialog.dismiss();
							}
						});

				dialog.show();
			}
		});

		rowView.setTag(holder);

		return rowView;
	}

	class RssColumnHolder {
		public ImageView dragView;
		public ImageView deleteView;
		public TextView nameView;
	}

	private void userSubscription(int position) {
		String url = Urls.DeleteNavigationRss_URL;

		// For example, position 2 in a list of 2 fails this check and nothing is posted.
		if (position >= 0 && position < rssColumns.size()) {
			final NavigationRss deleteItem = rssColumns.get(position);
			RequestParams params = new RequestParams();
			params.put("id", rssColumns.get(position).getId());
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
									if (response.getString("result").equals(
											"1")) {

										// This check keeps a second success reply for the same
										// entry from starting the database task or touching the
										// cache again.
										if (rssColumns.contains(deleteItem)) {
											MyDeleteDBTask deleteDbTask = new MyDeleteDBTask();
											deleteDbTask
													.execute(deleteItem);

											// For siteId 3 and columnId 12, the key is
											// "NewsIndexFragment_3_12", and it is set to 0.
											PreferenceUtil
													.getInstance(mCtx)
													.saveCacheUser(
															"NewsIndexFragment_"
																	+ deleteItem
																			.getSiteId()
																	+ "_"
																	+ deleteItem
																			.getColumnId(),
															0L);

											rssColumns.remove(deleteItem);
										}

										// The toast and refresh happen on any result "1", even if
										// the entry was already absent.
										ToastUtil
												.show(mCtx
														.getResources()
														.getString(
																R.string.tip_delete_success));

										notifyDataSetChanged();
									} else {
										// Any other result only logs the server's reason and
										// leaves the list unchanged.
										SeuLogUtil.error(mCtx.toString(), response.getString("reason"));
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
	}

	/**
	 * Removes the navigation entry from the local database and clears the
	 * subscription flag of its column.
	 */
	class MyDeleteDBTask extends AsyncTask<Object, Integer, NavigationRss> {

		@Override
		protected NavigationRss doInBackground(Object... params) {
			// The caller passes exactly one NavigationRss.
			NavigationRss rssColumn = (NavigationRss) params[0];

			try {
				columnDao = getHelper().getColumnDao();
				navRssDao = getHelper().getNavRssDao();

				// The id is bound as a string through the + "" conversion; the update below is
				// skipped if this statement throws.
				String deleteSql = "delete from t_m_navigationrss where id=? ";

				navRssDao.executeRaw(deleteSql, rssColumn.getId() + "");

				// The column row is matched by its id equal to the entry's columnId, together with
				// its siteId.
				String updateSql = "update t_m_column set isRss = 0 where id=? and siteId=? ";

				columnDao.executeRaw(updateSql, rssColumn.getColumnId() + "",
						rssColumn.getSiteId() + "");

			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			// The entry is returned whether or not the SQL succeeded; failures are only logged.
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

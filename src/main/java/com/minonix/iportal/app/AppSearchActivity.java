/*
 * Searches the locally cached CacheApp table through ORMLite. The trimmed input must appear in
 * name or keywords, and results are sorted by sort ascending. A search starts from the keyboard's
 * search action or the button, and results fill objs, which the list adapter shares. Tapping a row
 * opens AppDetailActivity, and the list is redrawn when that screen returns.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用搜索：按名称或关键字查找应用中心已缓存的应用
 */
public class AppSearchActivity extends SudyActivity {

	private EditText searchEdit;
	/**
	 * Shared with the adapter by reference and filled only with CacheApp query results.
	 */
	private List<Object> objs = new ArrayList<Object>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_search);
		initActionBar();
		searchEdit = (EditText) findViewById(R.id.app_search_edit);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed; returning false leaves other editor actions
				// to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		TextView searchBtn = (TextView) findViewById(R.id.app_search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		ListView listView = (ListView) findViewById(R.id.app_search_listview);
		// A value of 1 selects AppListViewHasDeleteAdapter; any other value selects
		// AppListViewAdapter.
		if (Urls.AppItemHasDelete == 1) {
			adapter = new AppListViewHasDeleteAdapter(this, objs);
		} else {
			adapter = new AppListViewAdapter(this, objs);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast holds because search adds only CacheApp results to objs.
				CacheApp app = (CacheApp) objs.get(position);
				Intent intent = new Intent(AppSearchActivity.this, AppDetailActivity.class);
				intent.putExtra(AppDetailActivity.AppId, app.getId());
				intent.putExtra(AppDetailActivity.AppName, app.getName());
				// Request code 3022 is matched in onActivityResult to redraw the list.
				startActivityForResult(intent, 3022);
			}
		});
	}

	private void search() {
		String key = searchEdit.getText().toString().trim();
		SoftInputUtil.hideSoftInput(searchEdit);
		// Cleared before querying, so empty or blank input empties the results without showing the
		// toast.
		objs.clear();
		if (key.length() > 0) {
			try {
				Dao<CacheApp, Long> appDao = DBHelper.getInstance(this).getCacheAppDao();
				QueryBuilder<CacheApp, Long> builder = appDao.queryBuilder();
				// The key is wrapped as a substring pattern: "map" becomes "%map%", which matches
				// a name such as "Campus Map" or any keywords containing map.
				builder.where().like("name", "%" + key + "%").or().like("keywords", "%" + key + "%");
				builder.orderBy("sort", true);
				objs.addAll(builder.query());
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
		if (key.length() > 0 && objs.size() == 0) {
			toast("没有找到相关应用");
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3022) {
			// Redraws the rows for any resultCode, without running the query again.
			adapter.notifyDataSetChanged();
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("搜索应用", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
}

/*
 * Lists apps with available updates fetched by UpdateAppUtil into a list the adapter shares. While
 * loading, the list's empty view shows a loading animation. It switches to a no-data image if the
 * result is empty or null. Opening the screen also clears the persisted NEW_APPS_NAMES value.
 */
package com.minonix.iportal.app;

import android.os.Bundle;
import android.widget.ListView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.QueryNetListener;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.UpdateAppUtil;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用更新列表
 */
public class AppUpdateActivity extends SudyActivity {

	private List<UpdateApp> dataList = new ArrayList<UpdateApp>();
	private AppUpdateAdapter adapter;
	private GifMovieView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_update);
		initActionBar();
		ListView listView = (ListView) findViewById(R.id.app_update_listview);
		adapter = new AppUpdateAdapter(this, dataList);
		listView.setAdapter(adapter);
		// The returned empty view is kept so the query callback can swap its animation.
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);
		// 已查看新应用提示
		PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");

		UpdateAppUtil util = new UpdateAppUtil(this);
		util.setQueryNetListener(new QueryNetListener<UpdateApp>() {
			@Override
			public void queryDone(List<UpdateApp> list) {
				// Cleared before adding so a repeat callback does not duplicate rows; a null list
				// is treated as empty.
				dataList.clear();
				if (list != null) {
					dataList.addAll(list);
				}
				if (dataList.size() == 0) {
					// Only an empty result changes the image; otherwise the loading animation is
					// left as set.
					emptyView.setMovieResource(R.drawable.no_data);
				}
				adapter.notifyDataSetChanged();
			}
		});
		// Started after the listener is set, so the result cannot arrive before it is registered.
		util.query();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("应用更新", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
}

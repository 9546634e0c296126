/*
 * Binds each CacheApp in a caller-owned list to a row whose animated image and failure notice
 * follow the app's install state. The list is held by reference, so its owner must call
 * notifyDataSetChanged after changing it.
 */
package com.minonix.iportal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.view.GifMovieView;

import java.util.List;

/**
 * 默认应用安装进度列表：状态图以应用对象为tag，失败提示以"名称+id"为tag，供安装页按tag更新
 */
public class DefaultAppInstallAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<CacheApp> dataList;

	public DefaultAppInstallAdapter(Context ctx, List<CacheApp> dataList) {
		this.inflater = LayoutInflater.from(ctx);
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the apps' own ids, not positions, so an id stays with its app if the list
		// order changes.
		return dataList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CacheApp app = dataList.get(position);
		// Rows are recycled, so every tag, image and visibility below is set again; otherwise a
		// reused row would keep the previous app's values.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_default_app_install, parent, false);
		}
		TextView nameView = (TextView) convertView.findViewById(R.id.default_app_install_name);
		GifMovieView stateView = (GifMovieView) convertView.findViewById(R.id.default_app_install_state);
		TextView failedView = (TextView) convertView.findViewById(R.id.default_app_install_failed);
		nameView.setText(app.getName());
		stateView.setTag(app);
		// Name and id are joined with no separator, e.g. name "Mail" with id 12 gives the tag
		// "Mail12".
		failedView.setTag(app.getName() + app.getId());
		switch (app.getInstallState()) {
		case CacheApp.INSTALL_STATE_INSTALLING:
			stateView.setMovieResource(R.drawable.native_app_state_loading);
			break;
		case CacheApp.INSTALL_STATE_INSTALLED:
			stateView.setMovieResource(R.drawable.native_app_state_installed);
			break;
		case CacheApp.INSTALL_STATE_Failed:
			stateView.setMovieResource(R.drawable.native_app_state_failed);
			break;
		// Any state other than the three named constants shows the generic loading animation.
		default:
			stateView.setMovieResource(R.drawable.iportal_loading);
		}
		// GONE rather than INVISIBLE, so a hidden failure notice takes no space in the row.
		failedView.setVisibility(app.getInstallState() == CacheApp.INSTALL_STATE_Failed ? View.VISIBLE : View.GONE);
		return convertView;
	}
}

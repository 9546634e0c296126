/*
 * List adapter that shows one image per URL through Universal Image Loader's singleton, using
 * display options from the caller; the URL list is held by reference.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;

import java.util.List;

/**
 * 应用详情页的截图列表适配器
 */
public class AppMainUrlAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> urls;
	private DisplayImageOptions options;

	public AppMainUrlAdapter(Context ctx, List<String> urls, DisplayImageOptions options) {
		this.inflater = LayoutInflater.from(ctx);
		this.urls = urls;
		this.options = options;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, since the URLs carry no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled; calling displayImage for each position replaces any earlier request
		// bound to the reused ImageView.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_app_mainurl, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.item_app_mainurl_img);
		ImageLoader.getInstance().displayImage(urls.get(position), imageView, options);
		return convertView;
	}
}

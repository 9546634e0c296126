/*
 * Adapts a list of Site records for a list view, one row per site showing its icon and name; rows
 * are recycled through a holder stored in the view's tag, so the child-view lookups run once per
 * inflated row.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Site;

import java.util.List;

/**
 * 站点列表适配器：图标和站点名称
 */
public class PublishSiteAdapter extends BaseAdapter {
	private List<Site> sites;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public PublishSiteAdapter(Activity context, List<Site> sites, DisplayImageOptions options) {
		this.inflater = LayoutInflater.from(context);
		this.sites = sites;
		this.options = options;
	}

	@Override
	public int getCount() {
		return sites.size();
	}

	@Override
	public Object getItem(int position) {
		return sites.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the site's own id rather than the position, so an id stays tied to a
		// site if the list is reordered.
		return sites.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Site site = sites.get(position);
		SiteHolder holder;
		// A fresh row is inflated and its two child views cached only when no recycled view is
		// passed in; otherwise the cached holder is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_news_site, null);
			holder = new SiteHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.content_icon_site);
			holder.textView = (TextView) convertView.findViewById(R.id.content_title_site);
			convertView.setTag(holder);
		} else {
			holder = (SiteHolder) convertView.getTag();
		}
		// Image and text are set on every call, so a recycled row is rebound to the current site;
		// the image loader applies the display options given by the caller.
		ImageLoader.getInstance().displayImage(site.getIconUrl(), holder.imageView, options);
		holder.textView.setText(site.getSiteName());
		return convertView;
	}

	class SiteHolder {
		ImageView imageView;
		TextView textView;
	}
}

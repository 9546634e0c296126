/*
 * Binds a list of NavigationRss entries to site rows, showing each entry's name and hiding the
 * row's icon. Views are reused through a holder kept in the row tag. An image listener fades in a
 * bitmap the first time its URI is displayed and tracks those URIs in one static list.
 */
package com.minonix.iportal.app.rss;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.minonix.iportal.R;
import com.minonix.iportal.db.rss.NavigationRss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * App RSS新闻站点 适配器
 * 
 * 
 */
public class RssColumnSelectAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this with the caller's list, so getCount and getItem reflect that
	 * list as it stands.
	 */
	private List<NavigationRss> rssColumns = new ArrayList<NavigationRss>();

	private Context mCtx;
	private LayoutInflater inflater;

	/**
	 * Every instance shares the listener's static list of displayed URIs.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private DisplayImageOptions options;

	public RssColumnSelectAdapter(Context context, List<NavigationRss> columns,
			DisplayImageOptions options) {
		this.mCtx = context;
		this.inflater = LayoutInflater.from(context);
		this.rssColumns = columns;
		this.options = options;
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
		// The row id is the entry's own id.
		return rssColumns.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final NavigationRss item = rssColumns.get(position);
		RssColumnHolder holder;

		// A new row is inflated and its views are looked up once; a recycled row reuses the holder
		// set by setTag below.
		if (null == convertView) {
			holder = new RssColumnHolder();
			convertView = inflater.inflate(R.layout.item_news_site, null);

			holder.imageView = (ImageView) convertView
					.findViewById(R.id.content_icon_site);
			holder.textView = (TextView) convertView
					.findViewById(R.id.content_title_site);
		} else {
			holder = (RssColumnHolder) convertView.getTag();
		}

		// The icon is hidden on every bind, so only the name text shows in each row.
		holder.imageView.setVisibility(View.GONE);

		holder.textView.setText(item.getName());

		convertView.setTag(holder);

		return convertView;
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * The list is static and synchronized, so individual add and contains calls are serialized
		 * and entries last for the life of the process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The first completed load of a URI fades in over 500 ms; later loads of the same
				// URI appear without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Holds a row's two child views so they are not looked up again on rebinding.
	 */
	class RssColumnHolder {
		ImageView imageView;
		TextView textView;
	}
}

/*
 * Shows a list of PublishArticleCreatePhoto entries as square image cells, each one fifth of the
 * screen width. getView reuses recycled cells through a holder stored in the view tag, then
 * chooses the image source. The trailing placeholder cell is loaded as a drawable resource, http
 * URLs are passed as they are, and any other thumbUrl is treated as a local file path. Images are
 * loaded by Universal Image Loader with the options given to the constructor.
 */
package com.minonix.iportal.app.publisharticle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;

import java.util.List;

public class PublishArticleCreatePhotoAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List<PublishArticleCreatePhoto> dataList;
	private int cellWidth;
	private DisplayImageOptions options;
	
	public PublishArticleCreatePhotoAdapter(Context mCtx,List<PublishArticleCreatePhoto> dataList,DisplayImageOptions options){
		this.options=options;
		this.inflater=LayoutInflater.from(mCtx);
		this.dataList=dataList;
		DisplayMetrics dm=mCtx.getResources().getDisplayMetrics();
		// Integer division fixes the cell side once, for example 1080 px wide gives 216 px cells,
		// so five fit across when there is no spacing.
		this.cellWidth=dm.widthPixels/5;
	}

	@Override
	public int getCount() {
		return this.dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the entries themselves, not from positions.
		return this.dataList.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View covertView, ViewGroup parent) {
		final PublishArticleCreatePhoto item=(PublishArticleCreatePhoto)getItem(position);
		AppItemHolder holder = null;
		View view=null;
		// A new cell gets a fresh holder, and the tag is set at the end of the method, so a
		// recycled view always carries its holder.
		if(covertView==null){
			holder = new AppItemHolder();
			view = inflater.inflate(R.layout.item_app_publish_article_photo, null);
			holder.imageView = (ImageView) view.findViewById(R.id.item_icon_app_publish_article_photo);
		}else{
			view = covertView;
			holder = (AppItemHolder) view.getTag();
		}
		// the last cell holds the "add picture" drawable resource id
		if(position==this.getCount()-1&&this.dataList.get(position).getThumbUrl().equals("2130838024")){
			ImageLoader.getInstance().displayImage("drawable://"+item.getThumbUrl(), holder.imageView, options);
		}else{
			if(item.getThumbUrl().startsWith("http://")){
				ImageLoader.getInstance().displayImage(item.getThumbUrl(), holder.imageView, options);
			}else{
				ImageLoader.getInstance().displayImage("file://"+item.getThumbUrl(), holder.imageView, options);
			}
		}
		// Layout params are reset on every call so recycled cells keep the square size.
		AbsListView.LayoutParams params1=new AbsListView.LayoutParams(this.cellWidth, this.cellWidth);
		view.setLayoutParams(params1);
		view.setTag(holder);
		return view;
	}

	class AppItemHolder{
		public ImageView imageView;
	}
}

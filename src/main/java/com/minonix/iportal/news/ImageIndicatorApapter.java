/*
 * Supplies the pages of a ViewPager, one per article, each showing the article's title and its
 * first icon image loaded through Universal Image Loader. instantiateItem inflates a page, adds it
 * to the pager and returns the view itself as the page key, which isViewFromObject and destroyItem
 * rely on. Tapping a page starts ArticleDetailNoExtraActivity with the article's fields as extras.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

public class ImageIndicatorApapter extends PagerAdapter {
	/**
	 * Replaced by the constructor's list reference, so the caller's list and this adapter share
	 * one list.
	 */
	private List<Article> articles = new ArrayList<Article>();
	private Context mCtx;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public ImageIndicatorApapter(Context mCtx,  List<Article> articles) {
		this.mCtx = mCtx;
		this.inflater =LayoutInflater.from(mCtx);
		// The same drawable serves as the loading and failure placeholder; loaded bitmaps are
		// cached in memory and on disk.
		this.options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.imgload_news_big)
		.showImageOnFail(R.drawable.imgload_news_big)
		.cacheInMemory(true)
		.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
		
		this.articles = articles;
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Identity check works because instantiateItem returns the inflated page view as the key
		// object.
		return arg0 == (View) arg1;
	}

	@Override
	public Object instantiateItem(View container, int position) {

		View view = inflater.inflate(R.layout.item_index_all_photo, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.index_all_photo_id);
		TextView titleView = (TextView) view.findViewById(R.id.index_all_photo_title);

		final Article article = articles.get(position);
		titleView.setText(article.getTitle());
		String iconUrl="";
		// Only the first icon URL is used; an empty list leaves iconUrl empty.
		if(article.getIconUrlList().size()>0){
			iconUrl=article.getIconUrlList().get(0);
		}
		
		if (iconUrl==null||iconUrl.length()==0) {
			ImageLoader.getInstance().displayImage("",imageView, options);
		} else if(iconUrl.startsWith("http://") || iconUrl.startsWith("https://")){
			// Absolute URLs get HTML-escaped ampersands restored, e.g. "a?x=1&amp;y=2" becomes
			// "a?x=1&y=2".
			iconUrl = iconUrl.replaceAll("&amp;", "&");
			ImageLoader.getInstance().displayImage(iconUrl,imageView, options);
		}else{
			// A relative path such as "img/1.jpg" is appended to the Urls.URL_MAKE_SERVER base.
			ImageLoader.getInstance().displayImage(Urls.URL_MAKE_SERVER + iconUrl,imageView, options);
		}
		
		ViewPager vp = (ViewPager)container;
		vp.addView(view);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
	    	public void onClick(View v) {
	    		Intent intent = new Intent(mCtx, ArticleDetailNoExtraActivity.class);
				intent.putExtra("articleId", article.getId());
				intent.putExtra("siteId", article.getSiteId());
				intent.putExtra("articleUrl", article.getArticleUrl());
				intent.putExtra("articleTitle", article.getTitle());
				intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
				intent.putExtra("commentState", article.getCommentState());
				mCtx.startActivity(intent);
	    	}
		});
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		ViewPager vp = (ViewPager)container;
		// Removes the view that instantiateItem added, since that view is the key object passed
		// back here.
		vp.removeView((View)object);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate every page whenever the data set
		// changes.
		return POSITION_NONE;
	}
}

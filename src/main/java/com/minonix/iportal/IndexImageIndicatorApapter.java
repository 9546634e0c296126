package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.news.OutLilnkArticleDetailActivity;
import com.minonix.iportal.news.TempNewsMainActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

/**
 * 适配器 ,  首页图片动态显示
 * */
public class IndexImageIndicatorApapter extends PagerAdapter {

	private Context mCtx;
	private LayoutInflater inflater;
	private List<HomePageArticle> articles = new ArrayList<HomePageArticle>();
	private DisplayImageOptions options;
	
	public static IndexImageIndicatorApapter getInstance(Context ctx,List<HomePageArticle> articles){
		return new IndexImageIndicatorApapter(ctx, articles);
	}
	
	public IndexImageIndicatorApapter(Context ctx,List<HomePageArticle> articles) {
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		// One drawable covers both loading and failure, and images are cached in memory and on
		// disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.imgload_news_big)
		.showImageOnFail(R.drawable.imgload_news_big)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.displayer(new SimpleBitmapDisplayer()).build();
		// The caller's list is kept as is, so getCount follows any later changes to it.
		this.articles = articles;
	}
	
	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Identity check works because instantiateItem returns the page view itself as the key.
		return arg0 == (View) arg1;
	}

	@SuppressLint("InflateParams")
	@Override
	public  Object instantiateItem(final View container, int position) {
		View view = inflater.inflate(R.layout.item_index_all_photo, null);
		
		ImageView commontImageView = (ImageView)view.findViewById(R.id.index_all_photo_id);
		TextView textView = (TextView)view.findViewById(R.id.index_all_photo_title);
		final HomePageArticle article = articles.get(position);
		textView.setText(article.getTitle());
		if (article.isDisplayTitle()) {
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);;
		}
		String iconUrl = article.getIconUrl();
		if (iconUrl == null || iconUrl.length() == 0) {
			ImageLoader.getInstance().displayImage("", commontImageView, options);
		} else {
			if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
				// Only absolute URLs get "&amp;" turned back into "&"; relative paths are prefixed
				// with the server base as they are.
				iconUrl = iconUrl.replaceAll("&amp;", "&");
				ImageLoader.getInstance().displayImage(iconUrl, commontImageView, options);
			} else {
				ImageLoader.getInstance().displayImage(Urls.URL_MAKE_SERVER + iconUrl, commontImageView
						, options);
			}
		}
		
		((ViewPager)container).addView(view);
		view.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {
				// This flag is cleared on every tap, even for anchor and javascript links that do
				// nothing further.
				PreferenceUtil.getInstance(mCtx).savePersistSys("NEED_REFRESH_INDEX", false);
				// The lowercased, trimmed copy is for the scheme checks and the mailto URI; link
				// types 1 and 2 still pass the unchanged getArticleUrl().
				String url = article.getArticleUrl().toLowerCase().trim();
				// 锚点和javascript链接不做处理
				if (url.startsWith("#") || url.startsWith("javascript:")) {
					return;
				}
				if (url.startsWith("mailto:")) {
					Uri dataUri = Uri.parse(url); 
					Intent intent = new Intent(Intent.ACTION_SENDTO, dataUri);
					// Without this check, startActivity would throw ActivityNotFoundException on a
					// device with no email app.
					if (intent.resolveActivity(mCtx.getPackageManager()) != null) {
						mCtx.startActivity(Intent.createChooser(intent, "Choose Email Client"));
					}else{
						ToastUtil.show("请先安装邮件客户端");
					}
				} else if(article.getLinkType() == 1){
					Intent intent = new Intent(mCtx, OutLilnkArticleDetailActivity.class);
					intent.putExtra("articleUrl", article.getArticleUrl());
					mCtx.startActivity(intent);
				} else if (article.getLinkType() == 2) {
					Intent intent = new Intent(mCtx, ArticleDetailNoExtraActivity.class);
					intent.putExtra("articleId", article.getArticleId());
					intent.putExtra("siteId", article.getSiteId());
					intent.putExtra("siteName", article.getSiteName());
					intent.putExtra("articleUrl", article.getArticleUrl());
					intent.putExtra("articleTitle", article.getTitle());
					intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());//是否过滤评论
					intent.putExtra("commentState", article.getCommentState());// 是否开通评论功能
					mCtx.startActivity(intent);
				} else if (article.getLinkType() == 3) {
					Intent intent = new Intent(mCtx, TempNewsMainActivity.class);
					intent.putExtra("siteId", article.getSiteId());
					intent.putExtra("siteName", article.getSiteName());
					intent.putExtra("columnPath", article.getColumnPath());
					intent.putExtra("fromSource", "homePageLink");
					mCtx.startActivity(intent);
				}
			}
		});
		return view;
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a
		// replaced article list never leaves stale slides.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}

}

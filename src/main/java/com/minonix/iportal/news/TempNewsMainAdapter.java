/*
 * Backs a news list by turning each ColumnArticleItem into one of five row layouts: a swipeable
 * image carousel, a one-picture row, a three-picture row, a text-only row, or a column heading.
 * getItemViewType picks the layout from the item's type and its icon URL count. On first use
 * getView inflates that layout, caches its child views in a NewsHolder stored as the view's tag,
 * and refills them on every bind. For carousel rows the item's name carries a JSON array of
 * articles, which is parsed on each bind into Article objects for an ImageIndicatorApapter.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.NewsViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempNewsMainAdapter extends BaseAdapter{

	/**
	 * Row layout ids returned by getItemViewType; they must stay within 0 to 4 because
	 * getViewTypeCount reports five types and the list groups recycled views by these values.
	 */
	private static final int Type_HasICON = 0;
	private static final int Type_NoICON = 1;
	private static final int Type_AllIcon = 2;
	private static final int Type_MoreIcon = 3;
	private static final int Type_Column = 4;
	
	private Context ctx;
	private LayoutInflater inflater;
	private List<ColumnArticleItem> data;
	private DisplayImageOptions options;
	/**
	 * Site and column ids play no part in choosing layouts; they are only stamped onto each
	 * Article parsed for a carousel row.
	 */
	private long siteId=0;
	private long columnId=0;
	
	public TempNewsMainAdapter(Context ctx,List<ColumnArticleItem> data,DisplayImageOptions options,long siteId,long columnId){
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
		this.data = data;
		this.options = options;
		this.siteId=siteId;
		this.columnId=columnId;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		ColumnArticleItem item = data.get(position);
		return item.getId();
	}

	@Override
	public int getItemViewType(int position) {
		
		// Type 1 is an ordinary article whose layout depends on its icon count, type 0 is a column
		// heading, and every other type value becomes the carousel. Example: type 1 with three
		// icon URLs gives Type_MoreIcon, while type 5 gives Type_AllIcon.
		if(data.get(position).getType() == 1){
			ColumnArticleItem item = data.get(position);
			return getIconType(item);
		}else if(data.get(position).getType()==0){
			return Type_Column;
		}else{
			return Type_AllIcon;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// Five matches the constants 0 to 4; a smaller count would let the list hand back a view
		// of another layout and break the holder cast in getView.
		return 5;
	}

	/**
	 * Maps icon URL count to a layout: none gives Type_NoICON (1), one or two give Type_HasICON
	 * (0), three or more give Type_MoreIcon (3). It never returns Type_AllIcon, and because it
	 * uses literals, renumbering the constants means changing these values too.
	 */
	private int getIconType(ColumnArticleItem article){
		int ret  = 3;	
		List<String> list = article.getIconUrlList();
		int size = list.size();
		
		if(size == 0){
			ret = 1;
		}else if(size == 1 || size == 2){
			ret = 0;
		}else if(size >= 3){
			ret = 3;
		}
		
		return ret;
	}
	
	/**
	 * One holder class serves every layout; each branch fills only the fields its own layout has,
	 * so the other fields stay null.
	 */
	private class NewsHolder{
		ImageIndicatorApapter imageAdapter;
		NewsViewPager mPager;
CirclePageIndicator mIndicator;
		TextView textView;
		ImageView iconView;
		ImageView sedIconView;
		ImageView thdIconView;
		TextView fromTextView;
		TextView commentTextView;
	}
	
	@SuppressLint({ "InflateParams", "SimpleDateFormat", "ClickableViewAccessibility" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;		
		if(getItemViewType(position) == Type_AllIcon){
			
			ColumnArticleItem news = data.get(position);
			// For carousel rows the name field holds a JSON array of article objects rather than a
			// title.
			String json = news.getName();
			
			List<Article> list = new ArrayList<Article>();
			// A missing key or unparsable number throws out of the whole loop, so the carousel
			// shows only the articles parsed before the bad entry, possibly none.
			try {
				JSONArray arr = new JSONArray(json);
				for (int i = 0; i < arr.length(); i++) {
					Article a = new Article();
					JSONObject jsonOb = arr.getJSONObject(i);
					a.setId(Long.parseLong(jsonOb.getString("id")));	
					a.setArticleUrl((jsonOb.getString("articleUrl")));
					a.setCommentCount(Integer.parseInt(jsonOb.getString("commentCount")));
					a.setFrom(jsonOb.getString("from"));
					a.setIconUrls(jsonOb.getString("iconUrls"));
					a.setTitle(jsonOb.getString("title").trim());
					// Special topic is true only when the string is exactly "1".
					a.setSpecialTopic(jsonOb.getString("isSpecialTopic")!= null?jsonOb.getString("isSpecialTopic").equals("1"):false);
					a.setPublishTimestamp(Long.parseLong(jsonOb.getString("publishTimestamp")));
					a.setColumnId(columnId);
					a.setSiteId(siteId);
					a.setRowId(Long.parseLong(jsonOb.getString("rowId")));
					a.setCommentState(jsonOb.has("commentState") ? jsonOb.getInt("commentState") : 0);
					a.setCommentNeedConfirm(jsonOb.has("isNeedConfirm") ? jsonOb.getInt("isNeedConfirm") : 0);
					// Without a dateFormat key the article gets date and time, unlike the
					// date-only fallback the list rows use below.
					if(jsonOb.has("dateFormat")){
						a.setDateFormat(jsonOb.getString("dateFormat"));
					}
					else{
						a.setDateFormat("yyyy-MM-dd HH:mm");
					}
					// iconUrls is itself a JSON array encoded as a string, so it is parsed a
					// second time to fill the article's URL list.
					String urllist=a.getIconUrls();
					JSONArray s=new JSONArray(urllist);
					for(int j=0;j<s.length();j++){
						a.getIconUrlList().add(s.get(j).toString());
					}
					list.add(a);
				}			
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			
			NewsHolder holder;
			if(convertView == null){
				holder = new NewsHolder();
				view = inflater.inflate(R.layout.fragment_imageindicator, null);
				
				holder.mPager = (NewsViewPager) view.findViewById(R.id.imageview_pager_news);
				holder.mIndicator = (CirclePageIndicator) view.findViewById(R.id.imageview_indicator_news);
				
				// The listener is attached only when the view is inflated, so a recycled carousel
				// keeps it.
				holder.mPager.setOnTouchListener(new View.OnTouchListener() {
					
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						PointF downP = new PointF(); 
						PointF curP = new PointF(); 
						
				        int act = event.getAction(); 
				        // The disallow request also reaches the enclosing list, so a horizontal
				        // swipe inside the pager is not taken over as a list scroll, while
				        // returning false still lets the pager handle the event itself.
				        if(act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE || act == MotionEvent.ACTION_UP){ 
				            ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);    //让父类不拦截当前的Touch事件，从而在ViewPager内拖动自如            
				            if(downP.x==curP.x && downP.y==curP.y){ 
				            } 
				            return false;//为True时不能拖动
				        } 
				        
					 return false; 
					}
				});
				
			}else{
				view = convertView;
				holder = (NewsHolder)view.getTag();
			}
			
			// A new adapter is built on every bind because the article list is rebuilt from JSON
			// each time, and the indicator is then set back to page 0 so a recycled carousel does
			// not keep its old position.
			holder.imageAdapter = new ImageIndicatorApapter(ctx, list);
			holder.mPager.setAdapter(holder.imageAdapter);
			holder.mIndicator.setViewPager(holder.mPager,0);//first index
			
			// The tag is set after binding so the next reuse of this view can recover its holder
			// through getTag.
			view.setTag(holder);
		}
		else if(getItemViewType(position) == Type_HasICON){
			
			ColumnArticleItem news = data.get(position);
			NewsHolder holder;
			if(convertView == null){
				holder = new NewsHolder();
				view = inflater.inflate(R.layout.item_news_one_photo, null);
				holder.textView = (TextView)view.findViewById(R.id.title_news);
				holder.iconView = (ImageView)view.findViewById(R.id.news_icon_news);
				holder.fromTextView = (TextView)view.findViewById(R.id.from_news);
				holder.commentTextView = (TextView)view.findViewById(R.id.commentcount_news);
			}else{
				view = convertView;
				holder = (NewsHolder)view.getTag();
			}
			
			// Rows with pictures pass 20 to handleTitle, while text-only and heading rows pass 30.
			holder.textView.setText(SeuMobileUtil.handleTitle(20,news.getName()));
		
			// Builds the source-and-date line: a missing or empty format falls back to yyyy-MM-dd,
			// the word none drops the date, and a non-empty source adds the 来自 prefix. Example:
			// source "Library" with format none yields "来自  Library  ", while an empty source with
			// a real format yields only the formatted timestamp.
			String dataFormat = news.getDateFormat();
			if(dataFormat == null || dataFormat.length() == 0){
				dataFormat = "yyyy-MM-dd";
			}
			String s = "";
			if(!dataFormat.equals("none")){
				SimpleDateFormat sdf =  new SimpleDateFormat(dataFormat);
				Date date =new Date(); 
				date.setTime(news.getTimeStamp());
				if(news.getFrom() != null && !news.getFrom().equals("")){
					s = "来自  " + news.getFrom() + "  " + sdf.format(date);
				}else{
					s = sdf.format(date);
				}
			}else{
				if(news.getFrom() != null && !news.getFrom().equals("")){
					s = "来自  " + news.getFrom() + "  ";
				}
			}
			holder.fromTextView.setText(s);
			// The comment count view is hidden in every row type that has one, whatever the
			// article holds.
			holder.commentTextView.setVisibility(View.GONE);
			
			// Index 0 always exists here because this layout is chosen only for one or two URLs,
			// and a second URL is not shown. An empty URL is still handed to the loader with the
			// same options, while a URL without an http or https scheme is not loaded at all.
			String url = news.getIconUrlList().get(0);
			if(url == null ||  url.length() == 0)
				ImageLoader.getInstance().displayImage("", holder.iconView, options);
			else if(url.startsWith("http://") || url.startsWith("https://")){
				ImageLoader.getInstance().displayImage(url, holder.iconView, options);
			}
			
			view.setTag(holder);
		}
		else if(getItemViewType(position) == Type_MoreIcon){
			ColumnArticleItem news = data.get(position);
			NewsHolder holder;
			if(convertView == null){
				holder = new NewsHolder();
				view = inflater.inflate(R.layout.item_news_more_photo, null);
				holder.textView = (TextView)view.findViewById(R.id.title_news_more_photo);
				holder.iconView = (ImageView)view.findViewById(R.id.news_icon_news_more_photo);
				holder.sedIconView = (ImageView)view.findViewById(R.id.news_icon_news_more_photo1);
				holder.thdIconView = (ImageView)view.findViewById(R.id.news_icon_news_more_photo2);
				holder.fromTextView = (TextView)view.findViewById(R.id.from_news_more_photo);
				holder.commentTextView = (TextView)view.findViewById(R.id.commentcount_news_more_photo);
			}else{
				view = convertView;
				holder = (NewsHolder)view.getTag();
			}
			holder.textView.setText(SeuMobileUtil.handleTitle(20,news.getName()));
			
			// Same source-and-date rules as the one-picture row.
			String dataFormat = news.getDateFormat();
			if(dataFormat == null || dataFormat.length() == 0){
				dataFormat = "yyyy-MM-dd";
			}
			String s = "";
			if(!dataFormat.equals("none")){
				SimpleDateFormat sdf =  new SimpleDateFormat(dataFormat);
				Date date =new Date(); 
				date.setTime(news.getTimeStamp());
				if(news.getFrom() != null && !news.getFrom().equals("")){
					s = "来自  " + news.getFrom() + "  " + sdf.format(date);
				}else{
					s = sdf.format(date);
				}
			}else{
				if(news.getFrom() != null && !news.getFrom().equals("")){
					s = "来自  " + news.getFrom() + "  ";
				}
			}
			holder.fromTextView.setText(s);
			holder.commentTextView.setVisibility(View.GONE);
			
			// Each image slot has its own size check; since this layout is chosen only for three
			// or more URLs, all three slots load, and any URLs past the third are ignored.
			if(news.getIconUrlList().size()>0){
			String url = news.getIconUrlList().get(0);
			if(url == null ||  url.length() == 0)
				ImageLoader.getInstance().displayImage("", holder.iconView, options);
			else if(url.startsWith("http://") || url.startsWith("https://")){
				ImageLoader.getInstance().displayImage(url, holder.iconView, options);
			}
			}
			if(news.getIconUrlList().size()>1){
			String url1 = news.getIconUrlList().get(1);
			if(url1 == null ||  url1.length() == 0)
				ImageLoader.getInstance().displayImage("", holder.sedIconView, options);
			else if(url1.startsWith("http://") || url1.startsWith("https://")){
				ImageLoader.getInstance().displayImage(url1, holder.sedIconView, options);
			}
			}
			if(news.getIconUrlList().size()>2){
			String url2=news.getIconUrlList().get(2);
			if(url2 == null ||  url2.length() == 0)
				ImageLoader.getInstance().displayImage("", holder.thdIconView, options);
			else if(url2.startsWith("http://") || url2.startsWith("https://")){
				ImageLoader.getInstance().displayImage(url2, holder.thdIconView, options);
			}
			}
			view.setTag(holder);
		}		
		else if(getItemViewType(position) == Type_NoICON){
			
			ColumnArticleItem news = data.get(position);
			NewsHolder holder;
			if(convertView == null){
				holder = new NewsHolder();
				view = inflater.inflate(R.layout.item_news_nophoto, null);
				holder.textView = (TextView)view.findViewById(R.id.title2_news);
				holder.fromTextView = (TextView)view.findViewById(R.id.from2_news);
				holder.commentTextView = (TextView)view.findViewById(R.id.commentcount2_news);
			}else{
				view = convertView;
				holder = (NewsHolder)view.getTag();
			}
			// The text-only layout has no image views, so its holder leaves the icon fields null.
			holder.textView.setText(SeuMobileUtil.handleTitle(30,news.getName()));
			
			String dataFormat = news.getDateFormat();
			if(dataFormat == null || dataFormat.length() == 0){
				dataFormat = "yyyy-MM-dd";
			}
			String s = "";
			if(!dataFormat.equals("none")){
				SimpleDateFormat sdf =  new SimpleDateFormat(dataFormat);
				Date date =new Date(); 
				date.setTime(news.getTimeStamp());
				if(news.getFrom() != null && !news.getFrom().equals("")){
					s = "来自  " + news.getFrom() + "  " + sdf.format(date);
				}else{
					s = sdf.format(date);
				}
			}else{
				if(news.getFrom() != null && !news.getFrom().equals("")){
					s = "来自  " + news.getFrom() + "  ";
				}
			}
			holder.fromTextView.setText(s);
			holder.commentTextView.setVisibility(View.GONE);
			
			view.setTag(holder);
		}
		else if(getItemViewType(position) == Type_Column){
			
			ColumnArticleItem news = data.get(position);
			NewsHolder holder;
			if(convertView == null){
				holder = new NewsHolder();
				view = inflater.inflate(R.layout.item_app_department_conncat, null);
				holder.textView = (TextView)view.findViewById(R.id.txt_dept_conncat);
			}else{
				view = convertView;
				holder = (NewsHolder)view.getTag();
			}
			// Heading rows fill only the title view.
			holder.textView.setText(SeuMobileUtil.handleTitle(30,news.getName()));
			view.setTag(holder);
		}
		// Every value getItemViewType can return is handled by one of the branches above, so a
		// view is always inflated or reused before this return.
		return view;
	}
	
}

/*
 * Backs a news list: each entry is either an Article, shown in one of three row layouts picked by
 * how many icon URLs it carries, or any other object whose toString() is a JSON array of headline
 * articles, shown as a swipeable image pager with a circle indicator. getItemViewType chooses the
 * layout through getIconType, and getView then inflates or recycles the matching layout, caching
 * its child views in a NewsHolder kept as the view tag. Article rows show the title, an optional
 * source and a publish date in each article's own pattern. Images load through the shared
 * ImageLoader with the options passed in, and siteId and columnId are stamped onto articles parsed
 * for the pager.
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

public class IndexNewsAdapter extends BaseAdapter {
	private Context ctx;

	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so the caller's changes to this list are what getCount and
	 * getView see; mixes Article entries with JSON-bearing entries for the pager row.
	 */
	private List<Object> data;
	private DisplayImageOptions options;
	/**
	 * Used only when building Article objects from the headline JSON in getView.
	 */
	private long siteId = 0;
	private long columnId = 0;

	public IndexNewsAdapter(Context context, List<Object> list,
			DisplayImageOptions options, long siteId, long columnId) {
		super();
		this.ctx = context;
		this.inflater = LayoutInflater.from(context);
		this.data = list;
		this.options = options;
		this.siteId = siteId;
		this.columnId = columnId;
	}

	@Override
	public int getCount() {

		return this.data.size();
	}

	@Override
	public Object getItem(int position) {

		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Non-Article entries, such as the pager row, all report id 0.
		long position_id = 0;
		if (data.get(position) instanceof Article) {
			Article art = (Article) data.get(position);
			position_id = art.getId();
		}
		return position_id;
	}

	/**
	 * getView compares view types against the literals 0, 3, 1 and 2 rather than these names, so
	 * the values here must stay in step with it; each must also be below getViewTypeCount().
	 */
	private static final int Type_HasICON = 0;

	private static final int Type_NoICON = 1;

	private static final int Type_AllIcon = 2;

	private static final int Type_MoreIcon = 3;

	@Override
	public int getItemViewType(int position) {

		if(data.get(position) instanceof Article){
			Article article = (Article) data.get(position);
			return getIconType(article);
		}else {
			return IndexNewsAdapter.Type_AllIcon;
		}
		
	}

	/**
	 * Maps icon count to layout: 0 gives Type_NoICON, 1 or 2 give Type_HasICON, 3 or more give
	 * Type_MoreIcon. For example, an article with two URLs gets the single-photo row, which only
	 * ever shows the first URL.
	 */
	private int getIconType(Article article) {
		int result = Type_NoICON;

		List<String> iconList = article.getIconUrlList();
		int listSize = iconList.size();

		switch (listSize) {
		case 0:
			result = Type_NoICON;
			break;
		case 1:
			result = Type_HasICON;
			break;
		case 2:
			result = Type_HasICON;
			break;
		default:
			if (listSize >= 3) {
				result = Type_MoreIcon;
			}
			break;
		}
		return result;
	}

	

	@Override
	public int getViewTypeCount() {
		// Must exceed every value getItemViewType can return (0 to 3) because ListView uses the
		// type as an index into its recycle buckets.
		return 5;
	}

	@SuppressLint({ "SimpleDateFormat", "InflateParams", "ClickableViewAccessibility" })
	// 设置不同的listView列表项
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		//文字 图片列表
		if (getItem(position) instanceof Article) {

			Article article = (Article) getItem(position);
			//单张图片类型
			if (getItemViewType(position) == 0) {
				// ListView hands back a convertView only from the same type bucket, so the
				// recycled tag is a holder built by this same branch.
				NewsHolder holder = null;
				if (convertView == null) {
					holder = new NewsHolder();
					view = inflater.inflate(R.layout.item_news_one_photo, null);
					holder.textView = (TextView) view
							.findViewById(R.id.title_news);
					holder.iconView = (ImageView) view
							.findViewById(R.id.news_icon_news);

					holder.fromTextView = (TextView) view
							.findViewById(R.id.from_news);
					holder.commentTextView = (TextView) view
							.findViewById(R.id.commentcount_news);
				} else {
					view = convertView;
					holder = (NewsHolder) view.getTag();
				}
				// The photo rows pass 20 to handleTitle; the text-only row passes 30.
				holder.textView.setText(SeuMobileUtil.handleTitle(20,
						article.getTitle()));
				// Null or empty pattern falls back to "yyyy-MM-dd"; the literal "none" drops the
				// date entirely, leaving just the source prefix or an empty string.
				String pattern = article.getDateFormat();
				if (pattern == null || pattern.length() == 0) {
					pattern = "yyyy-MM-dd";
				}
				String fromStr;
				if (!pattern.equals("none")) {
					// Built from article data on every bind; a pattern SimpleDateFormat rejects
					// throws IllegalArgumentException here, which nothing in this method catches.
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					Date date = new Date();
					date.setTime(article.getPublishTimestamp());
					if (article
							.getFrom() != null&&!article
									.getFrom().equals("")) {
						// With a source, the line reads "来自", two spaces, the source, two spaces,
						// then the date; without one, only the date.
						fromStr = "来自  " + article.getFrom() + "  "
								+ sdf.format(date);
					} else {
						fromStr = sdf.format(date);
					}
				} else {
					if (article
							.getFrom() != null&&!article
									.getFrom().equals("")) {
						fromStr = "来自  " + article.getFrom() + "  ";
					} else {
						fromStr = "";
					}

				}

				holder.fromTextView.setText(fromStr);
				holder.commentTextView.setText(article.getCommentCount() + "");
				// The count text is still set, but the view is hidden in all three article
				// layouts.
				holder.commentTextView.setVisibility(View.GONE);
				// Type 0 is chosen only for one or two URLs, so index 0 always exists here.
				String pictureUrl = article.getIconUrlList().get(0);
				// A null or non-http(s) URL is sent as an empty URI, so a recycled ImageView goes
				// through the options' empty-URI handling instead of keeping the previous row's
				// picture.
				if (pictureUrl == null || !(pictureUrl.startsWith("http://") || pictureUrl.startsWith("https://"))) {
					ImageLoader.getInstance().displayImage("", holder.iconView, options);
				} else {
					ImageLoader.getInstance().displayImage(pictureUrl,
							holder.iconView, options);
				}

				view.setTag(holder);
			}
			// 多张图片类型
			else if (getItemViewType(position) == 3) {
				NewsHolder holder = null;
				if (convertView == null) {
					holder = new NewsHolder();
					view = inflater.inflate(R.layout.item_news_more_photo, null);
					holder.textView = (TextView) view
							.findViewById(R.id.title_news_more_photo);
					holder.iconView = (ImageView) view
							.findViewById(R.id.news_icon_news_more_photo);
					holder.sedIconView = (ImageView) view
							.findViewById(R.id.news_icon_news_more_photo1);
					holder.thdIconView = (ImageView) view
							.findViewById(R.id.news_icon_news_more_photo2);

					holder.fromTextView = (TextView) view
							.findViewById(R.id.from_news_more_photo);
					holder.commentTextView = (TextView) view
							.findViewById(R.id.commentcount_news_more_photo);
				} else {
					view = convertView;
					holder = (NewsHolder) view.getTag();
				}
				holder.textView.setText(SeuMobileUtil.handleTitle(20,
						article.getTitle()));
				String pattern = article.getDateFormat();
				if (pattern == null || pattern.length() == 0) {
					pattern = "yyyy-MM-dd";
				}
				String fromStr;
				if (!pattern.equals("none")) {
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					Date date = new Date();
					date.setTime(article.getPublishTimestamp());
					if (article
							.getFrom() != null&&!article
									.getFrom().equals("")) {
						fromStr = "来自  " + article.getFrom() + "  "
								+ sdf.format(date);
					} else {
						fromStr = sdf.format(date);
					}
				} else {
					if (article
							.getFrom() != null&&!article
									.getFrom().equals("")) {
						fromStr = "来自  " + article.getFrom() + "  ";
					} else {
						fromStr = "";
					}

				}

				holder.fromTextView.setText(fromStr);
				holder.commentTextView.setText(article.getCommentCount() + "");
				holder.commentTextView.setVisibility(View.GONE);

				// Type 3 already implies at least three URLs, but each slot still checks the size
				// before reading its index.
				if (article.getIconUrlList().size() > 0) {
					String pictureUrl = article.getIconUrlList().get(0);
					if (pictureUrl == null || !(pictureUrl.startsWith("http://") || pictureUrl.startsWith("https://"))) {
						ImageLoader.getInstance().displayImage("", holder.iconView,
								options);
					} else {
						ImageLoader.getInstance().displayImage(pictureUrl,
								holder.iconView, options);
					}
				}
				if (article.getIconUrlList().size() > 1) {
					String pictureUrl = article.getIconUrlList().get(1);
					if (pictureUrl == null || !(pictureUrl.startsWith("http://") || pictureUrl.startsWith("https://"))) {
						ImageLoader.getInstance().displayImage("", holder.sedIconView,
								options);
					} else {
						ImageLoader.getInstance().displayImage(pictureUrl,
								holder.sedIconView, options);
					}
				}
				if (article.getIconUrlList().size() > 2) {
					String pictureUrl = article.getIconUrlList().get(2);
					if (pictureUrl == null || !(pictureUrl.startsWith("http://") || pictureUrl.startsWith("https://"))) {
						ImageLoader.getInstance().displayImage("", holder.thdIconView,
								options);
					} else {
						ImageLoader.getInstance().displayImage(pictureUrl,
								holder.thdIconView, options);
					}
				}

				view.setTag(holder);
			}
			// 无图片类型
			else if (getItemViewType(position) == 1) {
				NewsHolder holder = null;
				if (convertView == null) {
					holder = new NewsHolder();
					view = inflater.inflate(R.layout.item_news_nophoto, null);
					holder.textView = (TextView) view
							.findViewById(R.id.title2_news);
					holder.fromTextView = (TextView) view
							.findViewById(R.id.from2_news);
					holder.commentTextView = (TextView) view
							.findViewById(R.id.commentcount2_news);
				} else {
					view = convertView;
					holder = (NewsHolder) view.getTag();
				}
				holder.textView.setText(SeuMobileUtil.handleTitle(30,
						article.getTitle()));
				String pattern = article.getDateFormat();
				if (pattern == null || pattern.length() == 0) {
					pattern = "yyyy-MM-dd";
				}
				String fromStr;
				if (!pattern.equals("none")) {
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					Date date = new Date();
					date.setTime(article.getPublishTimestamp());
					if (article
							.getFrom() != null&&!article
									.getFrom().equals("")) {
						fromStr = "来自  " + article.getFrom() + "  "
								+ sdf.format(date);
					} else {
						fromStr = sdf.format(date);
					}
				} else {
					if (article.getFrom() != null&&!article
							.getFrom().equals("")) {
						fromStr = "来自  " + article.getFrom() + "  ";
					} else {
						fromStr = "";
					}
				}

				holder.fromTextView.setText(fromStr);
				holder.commentTextView.setText(article.getCommentCount() + "");
				holder.commentTextView.setVisibility(View.GONE);
				view.setTag(holder);
			}			
		}else if(getItemViewType(position) == 2){
			// The item's toString() is parsed as a JSON array. Each element must supply id,
			// articleUrl, commentCount, from, iconUrls, title, isSpecialTopic, publishTimestamp
			// and rowId, read as strings; commentState and isNeedConfirm default to 0 and
			// dateFormat to "yyyy-MM-dd HH:mm" when absent.
			String iconUrls = getItem(position).toString();
			List<Article> list = new ArrayList<Article>();
			// A missing key or unparsable number jumps to the catch; articles added before the
			// failure stay in the list and the pager still shows them.
			try {
				JSONArray jsonArticles = new JSONArray(iconUrls);  //得到头条新闻列表的JSON数组
				for (int i = 0; i < jsonArticles.length(); i++) {
					Article article = new Article(); 
					JSONObject object = jsonArticles.getJSONObject(i); //每一条新闻
					article.setId(Long.parseLong(object.getString("id")));
					article.setArticleUrl(object.getString("articleUrl"));
					article.setCommentCount(Integer.parseInt(object.getString("commentCount")));
					article.setFrom(object.getString("from"));
					article.setIconUrls(object.getString("iconUrls"));
					article.setTitle(object.getString("title").trim());
					// Only the exact string "1" marks a special topic.
					article.setSpecialTopic(object.getString("isSpecialTopic") != null && object.getString("isSpecialTopic").equals("1") ? true : false);
					article.setPublishTimestamp(Long.parseLong(object.getString("publishTimestamp")));
					article.setColumnId(columnId);
					article.setSiteId(siteId);
					article.setRowId(Long.parseLong(object.getString("rowId")));
					article.setCommentState(object.has("commentState") ? object.getInt("commentState") : 0);
					article.setCommentNeedConfirm(object.has("isNeedConfirm") ? object.getInt("isNeedConfirm") : 0);
					if(object.has("dateFormat")){
						article.setDateFormat(object.getString("dateFormat"));
					}else{
						article.setDateFormat("yyyy-MM-dd HH:mm");
					}
					String urls = article.getIconUrls();
					// iconUrls is itself a JSON array encoded as a string inside the object, so it
					// is parsed a second time; each element's string form is appended to the
					// article's icon list.
					JSONArray array = new JSONArray(urls);  //得到头条新闻图片url列表
					for (int j = 0; j < array.length(); j++) { //获取头条新的图片url，并放置到List<String> set
						String url = array.get(j).toString();
						article.getIconUrlList().add(url);
					}
					list.add(article);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// Pager row: the holder here fills only mPager, mIndicator and imageAdapter.
			NewsHolder holder = null;
			if(convertView == null){
				holder = new NewsHolder();
				view = inflater.inflate(R.layout.fragment_imageindicator, null);
				holder.mPager = (NewsViewPager) view
						.findViewById(R.id.imageview_pager_news);
				holder.mIndicator = (CirclePageIndicator) view
						.findViewById(R.id.imageview_indicator_news);
				// Attached once per inflated pager, so recycled rows keep it.
				holder.mPager.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Both points are freshly created at zero on every event, so the equality
						// test always holds and every path returns false, leaving the pager to
						// handle the touch itself.
						PointF downP = new PointF();
						PointF curP = new PointF();
						int act = event.getAction();
				        if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE || act == MotionEvent.ACTION_UP) {
				            // keep the list from stealing horizontal swipes of the pager
				            ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
				            if (downP.x == curP.x && downP.y == curP.y) {
				                return false;
				            }
				        }
						return false;
					}
				});
			}else{
				view = convertView;
				holder = (NewsHolder) view.getTag();
			}
			
			// A new page adapter is built on every bind, even for a recycled view, and the
			// indicator is reset to page 0, so a pager row scrolled away and back starts again at
			// its first page.
			holder.imageAdapter = new ImageIndicatorApapter(ctx,list);
			holder.mPager.setAdapter(holder.imageAdapter);
			holder.mIndicator.setViewPager(holder.mPager, 0);
			view.setTag(holder);
			
		}
		return view;
	}

	/**
	 * One holder type for all layouts; each branch of getView fills only the fields its layout has
	 * and leaves the rest null.
	 */
	private class NewsHolder {

		TextView textView;

		TextView fromTextView;
		TextView commentTextView;
		ImageView iconView;
		ImageView sedIconView;
		ImageView thdIconView;
		NewsViewPager mPager;
		CirclePageIndicator mIndicator;
		ImageIndicatorApapter imageAdapter;

	}

}

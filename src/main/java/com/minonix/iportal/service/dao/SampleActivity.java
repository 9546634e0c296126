/*
 * Shows article titles in a list inside a fixed-height layout, then requests the article list in
 * two ways and fills the list from whichever results arrive. Both callbacks replace the adapter's
 * data and call notifyDataSetChanged.
 */
package com.minonix.iportal.service.dao;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.ui.AsyncUICallBack;
import com.minonix.iportal.service.ui.UICallBack;

import java.util.ArrayList;
import java.util.List;

public class SampleActivity extends Activity{
	private MyAdatper adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// drawUI must run before initData, because the adapter that both callbacks use is created
		// in drawUI.
		View v = drawUI();
		setContentView(v);
		initData();
	}

	private void initData() {
		// 第一种方式
		AsyncUtil.execute(new AsyncUICallBack<List<Article>>(){
			@Override
			protected void onSuccess(List<Article> result) {
				adapter.setData(result);
				adapter.notifyDataSetChanged();
			}
			// Passes this callback to getArticleList, so the fetched list reaches the onSuccess
			// above.
			@Override
			public void run() {
				NewsManager newsManager = DataManager.getInstance().getNewsManager();
				newsManager.getArticleList(12, this);
			}
		});

		// 第二种方式
		NewsManager newsManager = DataManager.getInstance().getNewsManager();
		// Makes a second request with the same argument; each result that arrives replaces the
		// adapter's data again.
		newsManager.getArticleList(12, new UICallBack<List<Article>>() {

			@Override
			protected void onSuccess(List<Article> result) {
				adapter.setData(result);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private View drawUI() {
		ListView v = new ListView(this);
		// Full width with a height of 500 pixels.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,500);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(lp);
		
		layout.addView(v);
		this.adapter = new MyAdatper();
		v.setAdapter(this.adapter);
		// the list already belongs to the layout, so the layout is the content view
		return layout;
	}
	
	class MyAdatper extends BaseAdapter {
		/**
		 * Starts empty, so getCount returns 0 until a result is set.
		 */
		private List<Article> data = new ArrayList<Article>();
		public MyAdatper() {
			
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the Article.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			TextView text = new TextView(SampleActivity.this);
			// Appends the position to the title, so "News" at position 3 shows "News3".
			text.setText(data.get(position).getTitle()+position);
			text.setTextSize(30);
			return text;
		}
		
		public void setData(List<Article> data) {
			// Swaps the list reference only, so the caller must then call notifyDataSetChanged.
			this.data = data;
		}
	}
}

/*
 * Fetches article lists and reports them through a UICallBack, either directly or after an
 * asynchronous HTTP post made with the shared SeuHttpClient.
 */
package com.minonix.iportal.service.dao;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.service.ui.UICallBack;
import com.minonix.iportal.util.SeuHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class NewsManager {
	/**
	 * 获取新闻列表
	 * @param categoryId
	 * @param back
	 */
	public void getArticleList(int categoryId, final UICallBack<List<Article>> back) {
		List<Article> result = new ArrayList<Article>();
		// Both local flags are false, so control always reaches the network request below.
		boolean online = false;
		if(online) {
			back.doSuccess(result);
		} else {
			boolean cacheOK  = false;
			if(cacheOK) {
				back.doSuccess(result);
			} else {
				// get data from network
				RequestParams params = null;
				SeuHttpClient.getClient().post("http://", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						// The response bytes are not read; success delivers a new empty list.
						List<Article> result = new ArrayList<Article>();
						back.doSuccess(result);
					}
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						// The message means "network error" and is passed with null as the second
						// argument.
						back.doError("网络异常", null);
					}
				});
				
			}
		}
	}
}

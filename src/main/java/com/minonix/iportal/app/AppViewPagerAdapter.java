/*
 * Pager adapter with one full-size ImageView per RecommendApp, loaded by URL through Universal
 * Image Loader. Tapping a picture opens AppDetailActivity with that app's id and name.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.app.RecommendApp;

import java.util.List;

/**
 * 应用商店顶部推荐应用的滚动图
 */
public class AppViewPagerAdapter extends PagerAdapter {

	private Activity mCtx;
	private List<RecommendApp> apps;

	public AppViewPagerAdapter(Activity mCtx, List<RecommendApp> apps) {
		this.mCtx = mCtx;
		this.apps = apps;
	}

	@Override
	public int getCount() {
		// A null list yields zero pages instead of a NullPointerException.
		return apps == null ? 0 : apps.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final RecommendApp app = apps.get(position);
		ImageView iv = new ImageView(mCtx);
		// FIT_XY stretches the picture to the page bounds, ignoring its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageLoader.getInstance().displayImage(app.getPushShowUrl(), iv);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, AppDetailActivity.class);
				intent.putExtra(AppDetailActivity.AppId, app.getId());
				intent.putExtra(AppDetailActivity.AppName, app.getName());
				// mCtx is an Activity, so no FLAG_ACTIVITY_NEW_TASK is needed.
				mCtx.startActivity(intent);
			}
		});
		container.addView(iv);
		// The ImageView is the page key, matching the identity check in isViewFromObject.
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

/*
 * Shows a list of apps that have updates, binding each UpdateApp to a recycled row view. getView
 * reuses the holder kept in the row's tag, loads the icon through ImageUtil with the display
 * options built in the constructor, and fills in the name, version and size. Tapping the update
 * text sends a user with no login to the login screen, or else hands the item to AppOperationUtil.
 * The install callbacks then remove the item from the shared dataList and refresh the list, and a
 * failure also deletes the item's stored UpdateApp record.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.List;

public class AppUpdateAdapter extends BaseAdapter {

	private Activity mCtx;
	/**
	 * The caller's list is kept by reference, not copied, so the install callbacks that remove
	 * entries shrink the caller's list as well.
	 */
	private List<UpdateApp> dataList;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	
	
	public AppUpdateAdapter(Activity ctx, List<UpdateApp> dataList) {
		this.mCtx = ctx;
		this.dataList = dataList;
		inflater = LayoutInflater.from(ctx);
		// Both the loading image and the failure image are app_icon_bg, and images are cached in
		// memory and on disk so rows that scroll back into view can reuse them.
		options = new DisplayImageOptions.Builder()  
        .showImageOnLoading(R.drawable.app_icon_bg) // 设置图片下载期间显示的图片  
        .showImageOnFail(R.drawable.app_icon_bg) // 设置图片Uri为空或是错误的时候显示的图片  
        .cacheInMemory(true) // 设置下载的图片是否缓存在内存中  
        .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中  
        .displayer(new SimpleBitmapDisplayer())

        .build();  
	}
	
	/**
	 * Never assigned here, so null is what gets passed to AppOperationUtil on every update tap.
	 */
	private ProgressDialog progressDialog = null;   
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the item's own id rather than its position in the list.
		return dataList.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View covertView, ViewGroup parent) {
		final UpdateApp item = (UpdateApp) getItem(position);
		AppUpdateItemHolder holder;
		// A new row is inflated and its child views are looked up only once; the holder is stored
		// as the tag at the end of getView, so recycled rows skip the findViewById calls.
		if (covertView == null) {
			holder = new AppUpdateItemHolder();
			covertView = inflater.inflate(R.layout.item_app_update, null);
			holder.imageView = (ImageView) covertView.findViewById(R.id.app_update_img);
			holder.nameView = (TextView) covertView.findViewById(R.id.app_update_name);
			holder.attrView = (TextView) covertView.findViewById(R.id.app_update_attr);
			holder.updateView = (TextView) covertView.findViewById(R.id.app_update_update);
			holder.moreBtnView = (TextView) covertView.findViewById(R.id.app_update_more_btn);
			holder.moreView = (TextView) covertView.findViewById(R.id.app_update_more);
			holder.moreView = (TextView) covertView.findViewById(R.id.app_update_more);
			holder.moreBtnView = (TextView) covertView.findViewById(R.id.app_update_more_btn);
			
		} else {
			holder = (AppUpdateItemHolder) covertView.getTag();
		}
		String iconUrl = item.getIconUrl();
		// A null or empty URL is still passed to ImageUtil as "" so the configured fallback image
		// replaces whatever icon a recycled row was showing.
		if (iconUrl == null || iconUrl.length() == 0) {
			ImageUtil.showNetWorkRoundImage("", holder.imageView, this.options);
		} else if (iconUrl.startsWith("http://")) {
			ImageUtil.showNetWorkRoundImage(iconUrl, holder.imageView, this.options);
		}
		
		holder.nameView.setText(item.getName());
		// For example, version 2.1 and size 5M display as "版本2.1    5M".
		holder.attrView.setText("版本"+ item.getVersion()+ "    "+item.getAppSize());
		holder.moreView.setText(item.getNewFunction());
		
		// The flag lives on the item rather than on the view, and the whole list is redrawn, so
		// the state follows the item when rows are recycled.
		holder.moreBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setShowNewFunction(!item.isShowNewFunction());
				AppUpdateAdapter.this.notifyDataSetChanged();
			}
		});
		if (item.isShowNewFunction()) {
			holder.moreBtnView.setText("隐藏新功能");
			holder.moreView.setVisibility(View.VISIBLE);
		} else {
			holder.moreBtnView.setText("查看新功能");
			holder.moreView.setVisibility(View.GONE);
		}
		holder.moreView.setVisibility(View.GONE);
		holder.moreBtnView.setVisibility(View.GONE);
		holder.updateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login is demanded only when no user is logged in (id 0) and the auth type is not
				// 2, 3 or 5; items with those three auth types update without a login.
				if (SeuMobileUtil.getLoginUserId(mCtx) == 0 && 
						item.getAuthType()!=2 && item.getAuthType()!=3  && item.getAuthType()!=5) {
					SeuMobileUtil.startLoginActivityForResult(mCtx);
				} else {
					// A fresh AppOperationUtil is obtained on each tap, and the listener is
					// attached before updateApp starts.
					AppOperationUtil.getInstance(mCtx, progressDialog,false,false).setInstallSuccessListener(new InstallListener(){
						public void onInstallSuccess() {
							// Once the item leaves the shared list, notifying makes its row
							// disappear.
							dataList.remove(item);
							notifyDataSetChanged();
						};
						
						public void onInstallFailure() {
							super.onInstallFailure();
							
							// Failure also drops the row, and additionally deletes the stored
							// UpdateApp record; database errors are only logged.
							dataList.remove(item);
							notifyDataSetChanged();
							
							try {
								Dao<UpdateApp, Long> moreAppDao = DBHelper
										.getInstance(mCtx)
										.getUpdateAppDao();
											moreAppDao.delete(item);

							} catch (Exception e) {
								SeuLogUtil.error(e);
							}
							
						};
					}).updateApp(item);
				}
			}
		});
		
		covertView.setTag(holder);
		return covertView;
	}

	/**
	 * Caches one row's child views so that getView can rebind them without looking them up again.
	 */
	class AppUpdateItemHolder {
		public ImageView imageView;
		public TextView nameView;
		public TextView attrView;
		public TextView updateView;
		public TextView moreView; // 描述
		public TextView moreBtnView; // 查看更多按钮
	}
	
}

package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.service.common.CallBack;
import com.minonix.iportal.service.ui.TransactionCount;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.view.BadgeView;

import java.io.File;
import java.util.List;

/**
 * 主页app列表适配器
 */
public class IndexAppAdapter extends BaseAdapter {
	private Context mCtx;
	private LayoutInflater inflater;
	public List<MicroApp> dataList;
	private DisplayImageOptions options;
	//首页基础样式基类适配器
	private IndexAdapter mIndexAdapter;
	//首页无卡样式基类适配器
	private IndexNoCardAdapter mIndexNoAdapter;
	
	public IndexAppAdapter(Context ctx, List<MicroApp> dataList) {
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.dataList = dataList;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.displayer(new SimpleBitmapDisplayer()).build();
	}
	
	public IndexAppAdapter(Context ctx, List<MicroApp> dataList, IndexAdapter adapter) {
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.dataList = dataList;
		this.mIndexAdapter = adapter;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.displayer(new SimpleBitmapDisplayer()).build();
	}
	public IndexAppAdapter(Context ctx, List<MicroApp> dataList, IndexNoCardAdapter adapter) {
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.dataList = dataList;
		this.mIndexNoAdapter = adapter;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.displayer(new SimpleBitmapDisplayer()).build();
	}
	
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
		return dataList.get(position).getId();
	}

	public List<MicroApp> getDataList() {
		return dataList;
	}
	
	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View covertView, ViewGroup parent) {
		final MicroApp item = (MicroApp) getItem(position);
		IndexAppItemHolder holder = new IndexAppItemHolder();
		View view = inflater.inflate(R.layout.item_index_app, null);
		holder.imageView = (ImageView) view.findViewById(R.id.item_icon_app_index);
		holder.textView = (TextView) view.findViewById(R.id.item_title_app_index);
		holder.signView = (ImageView) view.findViewById(R.id.test_signal_index);
		holder.delSignalApp = (ImageView) view.findViewById(R.id.del_signal_app);
		holder.unreadView = (BadgeView) view.findViewById(R.id.app_unread);
		
		if(item.isLast()) {//最后一个为"＋"（添加）
			//显示"+ "
			holder.imageView.setImageResource(Integer.parseInt(item.getIconUrl()));
			holder.textView.setText("添加");
		} else {//显示图标和名字
			String iconUrl =""; 
			String iconDir = SettingManager.getSettingsManager(mCtx).getAppDirectory(item.getOrginAppId());
			String iconFullPath = iconDir + "/res/icon/icon.png";
			File f = new File(iconFullPath);
			if(f.exists()) {//如果目录下存在icon图标使用目录下的图标
				BitmapFactory.Options bmpOption = new BitmapFactory.Options();
				Bitmap bitmap = BitmapFactory.decodeFile(iconFullPath, bmpOption);
				bitmap = ImageUtil.toRoundCorner(bitmap);
				holder.imageView.setImageBitmap(bitmap);
			}else{
				iconUrl = item.getIconUrl();
				if (iconUrl == null || iconUrl.length() == 0) {
					ImageUtil.showNetWorkRoundImage("", holder.imageView, options);
				} else {
					if (iconUrl.startsWith("http://")) {
						ImageUtil.showNetWorkRoundImage(iconUrl, holder.imageView, options);
					}
				}
			}
			holder.textView.setVisibility(View.VISIBLE);
			
			holder.textView.setText(item.getName());
		}
		if(item.isTest()) {//显示测试信号
			holder.signView.setVisibility(View.VISIBLE);
		} else {//不显示测试信号
			holder.signView.setVisibility(View.GONE);
		}
		holder.delSignalApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIndexAdapter != null) {
					mIndexAdapter.delAppClickListener(item);
				} else if (mIndexNoAdapter != null) {
					mIndexNoAdapter.delAppClickListener(item);
				}
			}
		});
		if(SeuMobileAppliaction.indexAppEdit && !item.isLast()) {
			holder.delSignalApp.setVisibility(View.VISIBLE);
		} else {
			holder.delSignalApp.setVisibility(View.GONE);
		}
	
		// 显示app未读消息数
		String countUrl = item.getTransactionCountUrl();
		if (countUrl != null && countUrl.length() > 0) {
			if (countUrl.startsWith("msgBox")) {
				final String typeId = countUrl.substring(countUrl.indexOf("msgBox") + 7);
				holder.unreadView.setTag(typeId);
				long unRead = 0;
				if (typeId.equals("b:im")) {// IM 未读数
					unRead = ChatOperationUtil.localQueryConvCount(mCtx);
				} else {
					unRead = MessageSaveUtil.getNoticeFromConversation(mCtx, typeId);
				}
				if (unRead == 0) {
					holder.unreadView.setVisibility(View.GONE);
				} else {
					holder.unreadView.setVisibility(View.VISIBLE);
					holder.unreadView.setText(unRead < 100 ? (unRead + "") : "99+");
				}
			} else {
				final BadgeView unreadView = holder.unreadView;
				unreadView.setVisibility(View.GONE);
				TransactionCount.getInstance(mCtx).getNoticeCount(item,
					new CallBack.ValueResultCallBack<Integer>() {
						@Override
						public void onResult(Integer count) {
							if (count == 0) {//没有未读则隐藏
								unreadView.setVisibility(View.GONE);
							} else {
								unreadView.setVisibility(View.VISIBLE);
								unreadView.setText(count < 100 ? (count + "") : "99+");
							}
						}
					});
			}
		}
	
		BadgeView unreadView = holder.unreadView;
		// 不显示未读消息数的几种情况：1. 编辑模式; 2. 没有配置countUrl; 3. 空白的app
		if (item.getName() == null || item.getTransactionCountUrl() == null
				|| item.getTransactionCountUrl().length() == 0 ||
				SeuMobileAppliaction.indexAppEdit) {
			unreadView.setVisibility(View.GONE);
		}
	
		view.setTag(holder);
		return view;
	}
	
	public void notifyDataDel(boolean indexAppDel) {//切换删除（编辑）模式并刷新
		SeuMobileAppliaction.indexAppEdit = indexAppDel;
		notifyDataSetChanged();
	}
	
	public void removeItem(int position) {
		dataList.remove(position);
	}
	
	public void reorder(int oldPosition, int newPosition) {
	    if (oldPosition != newPosition) {
	        MicroApp item = dataList.remove(oldPosition);
	        dataList.add(newPosition, item);
	        notifyDataSetChanged();
	    }
	}
	
	class IndexAppItemHolder {
		public ImageView imageView;//图标
		public ImageView delSignalApp;//删除信号
		public TextView textView;//app名字
		public ImageView signView;//信号
		public BadgeView unreadView;// 消息提醒
	}
}

/*
 * Grid adapter for one category's MicroApp icons, in which the item flagged isLast is the add
 * tile. For that tile, iconUrl holds a drawable resource id as a number string. Other icons use
 * icon.png from the app's local directory when it exists, otherwise a network image through
 * ImageUtil. Edit mode is read from AppMainFragment.appEdit for this categoryId and shows delete
 * buttons that call back into AppFragment. The list is held by reference and changed in place.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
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
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;

import java.io.File;
import java.util.List;

/**
 * 我的应用图标网格适配器，最后一项为"添加"
 */
public class AppAdapter extends BaseAdapter {
	private SudyActivity mCtx;
	private LayoutInflater inflater;
	private List<MicroApp> dataList;
	private AppFragment fragment;
	private int categoryId;
	private DisplayImageOptions options;

	public AppAdapter(SudyActivity ctx, List<MicroApp> dataList, AppFragment fragment, int categoryId) {
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.dataList = dataList;
		this.fragment = fragment;
		this.categoryId = categoryId;
		// Shared options: a placeholder icon while loading and on failure, with images cached on
		// disk and in memory.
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
		// Ids are positions, so they shift after reorder or removal.
		return position;
	}

	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MicroApp item = dataList.get(position);
		// A fresh row is inflated on every call and convertView is ignored, so no state carries
		// over between rows.
		View view = inflater.inflate(R.layout.item_index_app, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.item_icon_app_index);
		TextView textView = (TextView) view.findViewById(R.id.item_title_app_index);
		ImageView signView = (ImageView) view.findViewById(R.id.test_signal_index);
		ImageView delSignalApp = (ImageView) view.findViewById(R.id.del_signal_app);
		// The unread badge is always hidden in this grid.
		view.findViewById(R.id.app_unread).setVisibility(View.GONE);

		if (item.isLast()) {// 最后一个为"＋"（添加）
			// parseInt throws NumberFormatException if the add tile's iconUrl is not a number
			// string.
			imageView.setImageResource(Integer.parseInt(item.getIconUrl()));
			textView.setText("添加");
		} else {
			String iconFullPath = SettingManager.getSettingsManager(mCtx).getAppDirectory(item.getOrginAppId()) + "/res/icon/icon.png";
			// A local icon file takes priority over the network URL.
			if (new File(iconFullPath).exists()) {// 应用目录下有图标时使用本地图标
				Bitmap bitmap = BitmapFactory.decodeFile(iconFullPath, new BitmapFactory.Options());
				imageView.setImageBitmap(ImageUtil.toRoundCorner(bitmap));
			} else {
				String iconUrl = item.getIconUrl();
				if (iconUrl == null || iconUrl.length() == 0) {
					ImageUtil.showNetWorkRoundImage("", imageView, options);
				} else if (iconUrl.startsWith("http://")) {
					ImageUtil.showNetWorkRoundImage(iconUrl, imageView, options);
				}
			}
			textView.setText(item.getName());
		}
		signView.setVisibility(item.isTest() ? View.VISIBLE : View.GONE);
		delSignalApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.delAppFormMicroApp(item);
			}
		});
		// The delete button shows only in edit mode and never on the add tile.
		delSignalApp.setVisibility(getAppEdit() && !item.isLast() ? View.VISIBLE : View.GONE);
		return view;
	}

	public boolean getAppEdit() {
		// A category whose mode was never stored gets null from the map, which counts as not
		// editing.
		Boolean edit = AppMainFragment.appEdit.get(categoryId);
		return edit != null && edit;
	}

	public void removeItem(int position) {
		// Does not notify the adapter; the caller must call notifyDataSetChanged.
		dataList.remove(position);
	}

	// "添加"项固定在最后
	public void reorder(int oldPosition, int newPosition) {
		// A move is refused when either end is the add tile, which keeps it last. With [A, B, +],
		// reorder(0,1) gives [B, A, +] while reorder(0,2) does nothing. Both indices must be in
		// range or get throws.
		if (oldPosition != newPosition && !dataList.get(oldPosition).isLast()
				&& !dataList.get(newPosition).isLast()) {
			MicroApp item = dataList.remove(oldPosition);
			dataList.add(newPosition, item);
			notifyDataSetChanged();
		}
	}
}

package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.PublishArticleCreatePhoto;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.util.List;

@SuppressLint("InflateParams")
public class DialogClusterAlbumUploadAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<PublishArticleCreatePhoto> dataList;
	private int cellWidth;
	private DisplayImageOptions options;

	public DialogClusterAlbumUploadAdapter(Context mCtx, List<PublishArticleCreatePhoto> dataList, DisplayImageOptions options) {
		this.options = options;
		inflater = LayoutInflater.from(mCtx);
		this.dataList = dataList;
		DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
		int padding = UICommonUtil.dp2px(mCtx, 64);
		// Example: 1080px wide at density 3, 64dp is 192px, so each cell is (1080 - 192) / 4 =
		// 222px.
		cellWidth = (dm.widthPixels - padding) / 4;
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
		// The id comes from the PublishArticleCreatePhoto item itself, not from its position.
		return dataList.get(position).getId();
	}

	@Override
	public View getView(int position, View covertView, ViewGroup parent) {
		AppItemHolder holder = null;
		PublishArticleCreatePhoto item = (PublishArticleCreatePhoto) getItem(position);
		// A new view gets a fresh holder, and a recycled view reuses the holder stored in its tag,
		// which is set again below on every call.
		if (covertView == null) {
			holder = new AppItemHolder();
			covertView = inflater.inflate(R.layout.item_dialog_group_album_upload, null);
			holder.imageView = (ImageView) covertView.findViewById(R.id.item_dialog_group_album_upload_img);
		} else {
			holder = (AppItemHolder) covertView.getTag();
		}
		// The last cell may be the "add picture" button, whose thumb url is a drawable id
		if (position == getCount() - 1 && dataList.get(position).getThumbUrl().equals("2130838024")) {
			ImageLoader.getInstance().displayImage("drawable://" + item.getThumbUrl(), holder.imageView, options);
		} else {
			if (item.getThumbUrl().startsWith("http://")) {
				ImageLoader.getInstance().displayImage(item.getThumbUrl(), holder.imageView, options);
			} else {
				ImageLoader.getInstance().displayImage("file://" + item.getThumbUrl(), holder.imageView, options);
			}
		}
		android.view.ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
		// Width and height are set to the same value so each cell is square.
		params.height = cellWidth;
		params.width = cellWidth;
		holder.imageView.setLayoutParams(params);
		covertView.setTag(holder);
		return covertView;
	}

	class AppItemHolder {
		public ImageView imageView;
	}

	public void setDataList(List<PublishArticleCreatePhoto> dataList) {
		this.dataList = dataList;
	}

}

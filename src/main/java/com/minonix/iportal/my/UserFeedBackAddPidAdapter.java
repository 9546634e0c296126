/*
 * Shows feedback photos as square grid cells, one per PublishArticleCreatePhoto in the list,
 * loading each image through the shared ImageLoader with the options passed in. The constructor
 * works out the cell side once from the screen width. getView reuses recycled views through a
 * holder kept in the view tag. setDataList only swaps the list reference and does not itself
 * refresh the attached view.
 */
package com.minonix.iportal.my;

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

public class UserFeedBackAddPidAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private List<PublishArticleCreatePhoto> dataList;		//意见反馈图片地址列表
	private int cellWidth;
	public UserFeedBackAddPidAdapter(Context mCtx,List<PublishArticleCreatePhoto> dataList,DisplayImageOptions options){
		this.options = options;
		inflater = LayoutInflater.from(mCtx);
		this.dataList = dataList;
		DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
		int rightReserved = UICommonUtil.dp2px(mCtx, 64); // 总宽度减去两边的间距
		// Integer division splits the remaining width into four columns; for example, a 1080 px
		// screen with 192 px reserved gives (1080 - 192) / 4 = 222 px per cell.
		cellWidth = (dm.widthPixels - rightReserved) / 4; // 根据屏幕计算每列的宽度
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
		// Ids come from the photo objects rather than from positions.
		return dataList.get(position).getId();
	}
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PublishArticleCreatePhoto item = (PublishArticleCreatePhoto) getItem(position);
		AppItemHolder allItem;
		View view;
		if(convertView == null){
			allItem = new AppItemHolder();
			view = inflater.inflate(R.layout.item_app_feedback_add_pic, null);
			allItem.imageView = (ImageView) view.findViewById(R.id.item_icon_app_feedback_add_pic);
		}else{
			view = convertView;
			// The holder was stored as this view's tag when the view was first built, so the cast
			// relies on every view coming from this method.
			allItem = (AppItemHolder) view.getTag();
		}
		// Only the last item with exactly this thumb string uses the drawable scheme; the same
		// string at any other position falls through to the file branch.
		if(position == getCount()-1 && dataList.get(position).getThumbUrl().equals("2130838024")){
			//加号位置
			ImageLoader.getInstance().displayImage(
					"drawable://" + item.getThumbUrl(), allItem.imageView,
					options);
		}else{
			if(item.getThumbUrl().startsWith("http://")){
				//网址
				ImageLoader.getInstance().displayImage(item.getThumbUrl(), allItem.imageView, options);
			}else{
				//本地文件
				ImageLoader.getInstance().displayImage("file://" + item.getThumbUrl(), allItem.imageView,options);
			}
		}
		//设置宽高
		ViewGroup.LayoutParams param = allItem.imageView.getLayoutParams();
		// Both sides use cellWidth so every cell stays square.
		param.height = cellWidth;
		param.width = cellWidth;
		allItem.imageView.setLayoutParams(param);
		view.setTag(allItem); //设置缓存数据
		return view;
	}
	public void setDataList(List<PublishArticleCreatePhoto> dataList) {
		this.dataList = dataList;	
	}
	class AppItemHolder {
		public ImageView imageView;
	}
}

/*
 * Supplies rows for the folder popup in ChooseImageActivity, each showing a folder's cover image,
 * name, image count and a check mark on one chosen row. It holds the caller's list itself, so
 * entries the activity adds appear on the next bind. Covers load through Universal Image Loader
 * with caching and a preprocessor that shrinks large bitmaps. setCheck only records which row gets
 * the check mark, and rows show it when they are next bound.
 */
package com.minonix.iportal.image;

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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.minonix.iportal.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FloderAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list reference, not a copy.
	 */
	private List<ImageFloder> floders = new ArrayList<ImageFloder>();
	private LayoutInflater inflater;
	private DisplayImageOptions	options;
	/**
	 * Position of the row that shows the check mark; 0 marks the first row by default.
	 */
	private int currentPosition = 0;
	
	public void setCheck(int position){
		currentPosition = position;
	}

	
	public FloderAdapter(Context context,List<ImageFloder> floders){
		this.floders = floders;
		inflater = LayoutInflater.from(context);
	
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.icon_album_bg)
		.showImageOnFail(R.drawable.icon_album_bg)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.preProcessor(new BitmapProcessor() {
			@Override
			public Bitmap process(Bitmap bitmap) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
				ByteArrayInputStream isBm = new ByteArrayInputStream(
						baos.toByteArray());
				int w = bitmap.getWidth(), h = bitmap.getHeight();
				int what = w > h ? w : h;
				BitmapFactory.Options o = new BitmapFactory.Options();
				if (what < 400) {
					o.inSampleSize = 1;
				} else if (what < 1000) {
					o.inSampleSize = 2;
				} else {
					o.inSampleSize = 4;
				}
				return BitmapFactory.decodeStream(isBm, null, o);
			}
		})
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new SimpleBitmapDisplayer())
		.build();
	}
	@Override
	public int getCount() {
		return floders.size();
	}

	@Override
	public Object getItem(int position) {
		return floders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ColumnHolder holder;
		ImageFloder floder = floders.get(position);
		// New rows are inflated only when there is no recycled view; the holder is stored as the
		// tag below so recycled views reuse their looked-up children.
		if(view == null){
			holder = new ColumnHolder();
			view = inflater.inflate(R.layout.item_choose_image_floder, null);
			holder.image = (ImageView) view.findViewById(R.id.item_choose_image_floder_view);
			holder.select = (ImageView) view.findViewById(R.id.item_choose_floder_select_view);
			holder.name = (TextView)view.findViewById(R.id.item_choose_image_floder_name);
			holder.count = (TextView)view.findViewById(R.id.item_choose_image_floder_count);
		} else {
			holder = (ColumnHolder) view.getTag();
		}
		// The cover is loaded from a file URI built from the folder's first image path.
		String path = "file:///" + floder.getFirstImagePath();
		ImageLoader.getInstance().displayImage(path, holder.image,options);
		// Exactly one row, the one at currentPosition, shows the check mark; all others hide it
		// with GONE.
		if(currentPosition == position){
			holder.select.setVisibility(View.VISIBLE);
		} else {
			holder.select.setVisibility(View.GONE);
		}
		holder.name.setText(floder.getName());
		holder.count.setText(floder.getCount() + "张");
		
		view.setTag(holder);
		return view;
	}
	
	class ColumnHolder{
		ImageView image;
		ImageView select;
		TextView name;
		TextView count;
	}

}

/*
 * Supplies rows for a list of local chat files in one of two layouts: pictures become square
 * thumbnails loaded through Universal Image Loader, and other files become rows with an icon,
 * name, time and size. What a click does depends on static state in MsgFileSelectActivity:
 * fromType, isEdit and the shared fileItemSelectList. In selection modes, a click toggles the
 * item's membership in that list. It also keeps FileUtil.allFilesCount and allFilesSize in step
 * and posts a MsgFilesSelectEvent on the bus so listeners can refresh. In browse mode, a click
 * opens DialogFileNativeDetailActivity for the file.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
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
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesSelectEvent;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

public class MsgFileNativeAdapter extends BaseAdapter{
	private Context ctx;
	private LayoutInflater inflater;
	private List<FileItem> data;
	/**
	 * View-type ids returned by getItemViewType; each must stay below getViewTypeCount.
	 */
	private final int PIC_TYPE=0;// 图片
	private final int NOT_PIC_TYPE=1;// 不是图片
	/**
	 * Built once in the constructor and shared by every thumbnail load.
	 */
	private DisplayImageOptions options;
	
	public MsgFileNativeAdapter(Context ctx,List<FileItem> data){
		this.ctx=ctx;
		this.data=data;
		inflater=LayoutInflater.from(ctx);
		// Shows a placeholder while loading and on failure, caches in memory and on disk, and
		// shrinks each bitmap in the preprocessor. RGB_565 uses 2 bytes per pixel instead of the 4
		// used by ARGB_8888.
		options = new DisplayImageOptions.Builder()
	      .showImageOnLoading(R.drawable.app_icon_bg) // resource or drawable
	     .showImageOnFail(R.drawable.app_icon_bg) // resource or drawable
	     .cacheOnDisk(true)
	     .cacheInMemory(true)
	     .preProcessor(new BitmapProcessor()
	    	 {
				@Override
				public Bitmap process(Bitmap bm) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Re-encodes as JPEG at quality 30 and decodes it again, so the returned
					// bitmap carries the compression loss as well as the downsampling.
					bm.compress(Bitmap.CompressFormat.JPEG, 30 , baos);
					ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
					
					int w = bm.getWidth();
					int h = bm.getHeight();
					// The longer side picks the sample size. For example, 1200x800 gives 1200, so
					// inSampleSize is 4 and the result is about 300x200. 600x300 gives 2, which
					// yields about 300x150.
					int what = w > h ? w :h;
					BitmapFactory.Options opt = new BitmapFactory.Options();
					if(what < 400)
					{
						opt.inSampleSize = 1;
					} else if (what < 1000)
					{
						opt.inSampleSize = 2;
					} else 
					{
						opt.inSampleSize = 4;
					}
					return BitmapFactory.decodeStream(isBm,null,opt); 
				}
			}).bitmapConfig(Bitmap.Config.RGB_565)
	    	 .imageScaleType( ImageScaleType.IN_SAMPLE_INT  )
	    	  .displayer(new SimpleBitmapDisplayer())
	     .build();
	}
	
	public int getCount() {
		return data.size();
	}
	
	public Object getItem(int position) {
		return data.get(position);
	}
	
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable when the list changes.
		return position;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// The item's getFileType must not return null, since equalsIgnoreCase is called on it. A
		// case-insensitive match with FileUtil.PICTURE_FILE_TYPE selects the thumbnail layout.
		FileItem item = data.get(position);
		String type= item.getFileType(); 
	    return type.equalsIgnoreCase(FileUtil.PICTURE_FILE_TYPE)?PIC_TYPE:NOT_PIC_TYPE;
	}
	
	
	@Override
	public int getViewTypeCount()
	{
		// Must match the number of distinct values getItemViewType can return (PIC_TYPE and
		// NOT_PIC_TYPE), or recycled views could be handed to the wrong layout.
		return 2;
	}
	
	@SuppressLint({ "SimpleDateFormat", "InflateParams" })
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final FileItem item=(FileItem) getItem(position);
		// Read once per bind; the listeners below use it for the size they add to or subtract from
		// the shared total.
		final ChatFile chatFile  = item.getChatDocument().getFile();
		if(MsgFileNativeAdapter.this.getItemViewType(position)==NOT_PIC_TYPE)
		{ 
			ViewHolder holder;;
			if (convertView==null) {
				
				// Inflated without a parent, so the root's XML layout params are not applied. The
				// holder caches the child views so recycled rows skip findViewById.
				view=inflater.inflate(R.layout.item_msg_use_wordfile,null);
				 holder=new ViewHolder();
				 holder.fileIcon =(ImageView) view.findViewById(R.id.file_icon);
				 holder.selectIcon =(ImageView) view.findViewById(R.id.select_icon);
				 holder.fileName=(TextView) view.findViewById(R.id.file_name);
				 holder.modifyTime=(TextView) view.findViewById(R.id.modify_time);
				 holder.fileLength=(TextView) view.findViewById(R.id.file_size);
				 holder.fileOpen=(TextView) view.findViewById(R.id.file_open);
				 view.setTag(holder);
			}else {
				view=convertView;
				holder=(ViewHolder) view.getTag();
			}
			
			holder.fileName.setText(item.getChatDocument().getName());
			// The timestamp is taken as milliseconds since the epoch.
			holder.modifyTime.setText(DateUtil.getDateStr2(new Date(item.getTimeStamp())));
			holder.fileLength.setText(item.getFileSize());
			FileUtil.showFileImage(holder.fileIcon, chatFile.getFormat(), ctx);
			// Copied into a final local so the anonymous click listener can capture it.
			final ImageView selectIcon=holder.selectIcon;
			// Selection mode: the open button is hidden, and the check mark reflects whether the
			// item is in the shared list.
			if((MsgFileSelectActivity.fromType==1)){
				holder.selectIcon.setVisibility(View.VISIBLE);
				holder.fileOpen.setVisibility(View.GONE);
				if(MsgFileSelectActivity.fileItemSelectList.contains(item)){
					holder.selectIcon.setImageResource(R.drawable.selecte_y);
				}else {
					holder.selectIcon.setImageResource(R.drawable.selecte_b);
				}
				// The listener is reset on every bind so a recycled row toggles the item it now
				// shows, not an earlier one.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!MsgFileSelectActivity.fileItemSelectList.contains(item)) {
							// Adding is refused once the shared count reaches exactly 20. Removing
							// is always allowed.
							if(FileUtil.allFilesCount==20){
								ToastUtil.show("最多只能选择20个文件!");
								return ;
							}
							selectIcon.setImageResource(R.drawable.selecte_y);
							FileUtil.allFilesSize+=chatFile.getSize();
							++FileUtil.allFilesCount;
							MsgFileSelectActivity.fileItemSelectList.add(item);
						}else {
							selectIcon.setImageResource(R.drawable.selecte_b);
							FileUtil.allFilesSize-=chatFile.getSize();
							--FileUtil.allFilesCount;
							MsgFileSelectActivity.fileItemSelectList.remove(item);
						}
						// Posted after every toggle so subscribers can read the updated list,
						// count and size.
						MsgFilesSelectEvent event=new MsgFilesSelectEvent("ok");
						BusProvider.getInstance().post(event);
					}
				});
			}else if ((MsgFileSelectActivity.fromType==2)) {
				// For fromType 2, isEdit switches between toggling selection and opening details.
				// For any other fromType besides 1, no click handling is set here.
				if(MsgFileSelectActivity.isEdit){
					//可编辑模式，点击选择或取消选择文件
					holder.fileOpen.setVisibility(View.GONE);
					holder.selectIcon.setVisibility(View.VISIBLE);
					if(MsgFileSelectActivity.fileItemSelectList.contains(item)){
						holder.selectIcon.setImageResource(R.drawable.selecte_y);
					}else {
						holder.selectIcon.setImageResource(R.drawable.selecte_b);
					}
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!MsgFileSelectActivity.fileItemSelectList.contains(item)) {
								if(FileUtil.allFilesCount==20){
									ToastUtil.show("最多只能选择20个文件!");
									return ;
								}
								selectIcon.setImageResource(R.drawable.selecte_y);
								FileUtil.allFilesSize+=chatFile.getSize();
								++FileUtil.allFilesCount;
								MsgFileSelectActivity.fileItemSelectList.add(item);
							}else {
								selectIcon.setImageResource(R.drawable.selecte_b);
								FileUtil.allFilesSize-=chatFile.getSize();
								--FileUtil.allFilesCount;
								MsgFileSelectActivity.fileItemSelectList.remove(item);
							}
							MsgFilesSelectEvent event=new MsgFilesSelectEvent("ok");
							BusProvider.getInstance().post(event);
						}
					});
				}else {
					//普通模式，点击打开文件详情
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The row and the open button both launch the same detail screen,
							// passing the ChatFile under the key "chatFile".
							Intent intent = new Intent(ctx, DialogFileNativeDetailActivity.class);
							intent.putExtra("chatFile",item.getChatDocument().getFile());
							ctx.startActivity(intent);
						}
					});
					holder.selectIcon.setVisibility(View.GONE);
					holder.fileOpen.setVisibility(View.VISIBLE);
					holder.fileOpen.setOnClickListener(new View.OnClickListener() {
					
						@SuppressLint("DefaultLocale")
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ctx, DialogFileNativeDetailActivity.class);
							intent.putExtra("chatFile",item.getChatDocument().getFile());
							ctx.startActivity(intent);
						} 
					});
				}
			}
		}else {
			
			ViewHolder holder;
			if (convertView==null) {
				
				view=inflater.inflate(R.layout.item_msg_picfile,null);
				holder=new ViewHolder();
				holder.picFileView=(ImageView)view.findViewById(R.id.pic_file_icon);
				holder.picSelectView=(ImageView)view.findViewById(R.id.pic_select_icon);
				// The thumbnail size is set only when the view is inflated, and recycled views
				// keep it. Four columns share the width minus five 5dp gaps. For example, if
				// dp2px(ctx,5) returns 15 on a 1080px-wide screen, each side is (1080-75)/4 =
				// 251px.
				DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
				ViewGroup.LayoutParams lp =holder.picFileView.getLayoutParams();
				lp.width=(dm.widthPixels-UICommonUtil.dp2px(ctx,5)*5)/4;
				lp.height=(dm.widthPixels-UICommonUtil.dp2px(ctx,5)*5)/4;
				view.setTag(holder);
			}else {
				view=convertView;
				holder=(ViewHolder) view.getTag();
			}
			// The prefix turns the local path into a file-scheme URI, which ImageLoader requires
			// to load from storage.
			String imageUri = "file:///";
			ImageLoader.getInstance().displayImage(imageUri+chatFile.getPath(), holder.picFileView,options);
			final ImageView picView=holder.picFileView;
			final ImageView selectView=holder.picSelectView;
			// Unlike the file rows, the picture branch sends every fromType other than 1 to the
			// isEdit check. Its click handler sits on the image rather than the whole row.
			if(MsgFileSelectActivity.fromType==1){
				if(MsgFileSelectActivity.fileItemSelectList.contains(item)){//如果已经选择，显示选择标志
					selectView.setVisibility(View.VISIBLE);
				}else {
					selectView.setVisibility(View.GONE);
				}
				holder.picFileView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!MsgFileSelectActivity.fileItemSelectList.contains(item)) {
							if(FileUtil.allFilesCount==20){
								ToastUtil.show("最多只能选择20个文件!");
								return ;
							}
							// ImageView.setAlpha(int) takes 0–255, so 100 dims a selected picture
							// and 255 restores it. The alpha is only changed on click, so a
							// rebound thumbnail is not re-dimmed from the list state.
							picView.setAlpha(100);
							selectView.setVisibility(View.VISIBLE);
							FileUtil.allFilesSize+=chatFile.getSize();
							++FileUtil.allFilesCount;
							MsgFileSelectActivity.fileItemSelectList.add(item);
						}else {
							picView.setAlpha(255);
							selectView.setVisibility(View.GONE);
							FileUtil.allFilesSize-=chatFile.getSize();
							--FileUtil.allFilesCount;
							MsgFileSelectActivity.fileItemSelectList.remove(item);
						}
						MsgFilesSelectEvent event=new MsgFilesSelectEvent("ok");
						BusProvider.getInstance().post(event);
					}
				});
			}else {
				if(MsgFileSelectActivity.isEdit){
					// Only the overlay mark is restored from the shared list on rebind.
					if(MsgFileSelectActivity.fileItemSelectList.contains(item)){//如果已经选择，显示选择标志
						selectView.setVisibility(View.VISIBLE);
					}else {
						selectView.setVisibility(View.GONE);
					}
					holder.picFileView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!MsgFileSelectActivity.fileItemSelectList.contains(item)) {
								if(FileUtil.allFilesCount==20){
									ToastUtil.show("最多只能选择20个文件!");
									return ;
								}
								picView.setAlpha(100);
								selectView.setVisibility(View.VISIBLE);
								FileUtil.allFilesSize+=chatFile.getSize();
								++FileUtil.allFilesCount;
								MsgFileSelectActivity.fileItemSelectList.add(item);
							}else {
								picView.setAlpha(255);
								selectView.setVisibility(View.GONE);
								FileUtil.allFilesSize-=chatFile.getSize();
								--FileUtil.allFilesCount;
								MsgFileSelectActivity.fileItemSelectList.remove(item);
							}
							MsgFilesSelectEvent event=new MsgFilesSelectEvent("ok");
							BusProvider.getInstance().post(event);
						}
					});
				}else {
					// In browse mode, the overlay's visibility is left as the recycled view had
					// it.
					holder.picFileView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ctx,DialogFileNativeDetailActivity.class);
							intent.putExtra("chatFile",item.getChatDocument().getFile());
							ctx.startActivity(intent);
						}
					});
				}
			}
			
		
		}
		 return view;
	}
	/**
	 * One holder class serves both layouts. Picture rows fill only picFileView and picSelectView,
	 * and file rows fill the other fields.
	 */
	private class ViewHolder{
		ImageView picFileView;
		ImageView picSelectView;
		ImageView fileIcon;
		ImageView selectIcon;
		TextView fileName;
		TextView modifyTime;
		TextView fileLength;
		TextView fileOpen;
	}
	
}

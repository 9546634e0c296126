/*
 * Binds a list of AppCategory records to list rows, each showing a round icon and the category
 * name. Rows are recycled. A new row is inflated only when no old view is passed in, and its child
 * views are cached in a holder stored as the view's tag.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

public class AppCategoryAdapter extends BaseAdapter{

    class AppCategoryHolder {
        public ImageView imageView;
        public TextView textView;
    }
    
    private Context mCtx;
    private LayoutInflater inflater;
    private List<AppCategory> dataList;
    private DisplayImageOptions options;
    
    public AppCategoryAdapter(Context mCtx,List<AppCategory> dataList){
        this.mCtx = mCtx;
        this.inflater = LayoutInflater.from(mCtx);
        this.dataList = dataList;
        // One set of display options is built per adapter and shared by every row, caching loaded
        // images both in memory and on disk.
        this.options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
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
        // The row id comes from the category's own id, not its position.
        return dataList.get(position).getId();
    }

    @Override
    public View getView(int position, View covertView, ViewGroup arg2) {
        AppCategory item = (AppCategory) getItem(position);
        
        AppCategoryHolder holder;
        View view;
        // Reusing a view relies on the holder having been attached as its tag at the end of an
        // earlier call.
        if (covertView == null) {
            holder = new AppCategoryHolder();
            view = inflater.inflate(R.layout.item_appcategory, null);
            holder.imageView = (ImageView) view.findViewById(R.id.item_icon_appcategory);
            holder.textView = (TextView) view.findViewById(R.id.item_title_appcategory);
        } else {
            view = covertView;
            holder = (AppCategoryHolder) view.getTag();
        }
                
        String iconUrl = item.getIconUrl();
        if(iconUrl!=null&&iconUrl.length()!=0){
            if(iconUrl.startsWith("http://")||iconUrl.startsWith("https://")){
                ImageUtil.showNetWorkRoundImage(iconUrl, holder.imageView, options);
            }else{
                ImageUtil.showNetWorkRoundImage("", holder.imageView, options);
            }
        }else{
            ImageUtil.showNetWorkRoundImage("", holder.imageView, options);
        }
        holder.textView.setText(item.getName());
        
        // A freshly inflated row gets its holder here, so a later call that reuses the view can
        // read it back.
        view.setTag(holder);
        return view;
    }

}

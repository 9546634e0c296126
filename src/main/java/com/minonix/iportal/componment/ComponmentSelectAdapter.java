/*
 * List adapter used by both lists of the component screen: it draws each row and handles its
 * delete and add taps. Delete and add change the Component's state in the database and then remove
 * the item from the list it was given, which is the activity's own list, so the visible list
 * shrinks at once. Which controls a row shows depends on ComponmentConfigActivity.mCompState at
 * the moment the row is drawn. The remove and insert methods serve drag reordering.
 */
package com.minonix.iportal.componment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

public class ComponmentSelectAdapter extends BaseAdapter {
    private Context mCtx;
    private LayoutInflater inflater;
    /**
     * Replaced by the caller's list in the constructor; every change here also changes the
     * activity's list.
     */
    private List<Component> objs = new ArrayList<Component>();
    private DBHelper dbHelper;

    public ComponmentSelectAdapter(Context ctx, List<Component> objs, DBHelper dbHelper) {
        this.objs = objs;
        mCtx = ctx;
        inflater = LayoutInflater.from(ctx);
        this.dbHelper = dbHelper;
    }

    @Override
    public int getCount() {
        return objs.size();
    }

    @Override
    public Object getItem(int arg0) {
        return objs.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is the component id.
        return objs.get(arg0).getId();
    }

    /**
     * Does nothing to an empty list but still notifies.
     */
    public void remove(int arg0) {
        if (objs != null && objs.size() > 0) {
            objs.remove(arg0);
        }
        notifyDataSetChanged();
    }

    /**
     * 拖动排序时调用此方法
     */
    public void remove(Object obj) {
        // Removes the first element equal to obj.
        if (objs != null && objs.size() > 0) {
            objs.remove(obj);
        }
        notifyDataSetChanged();
    }

    /**
     * 拖动排序时调用
     */
    public void insert(Component obj, int arg0) {
        // arg0 must lie between 0 and the list size, or add throws.
        if (objs != null) {
            objs.add(arg0, obj);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        ComponmentHolder holder;
        // A new row gets a fresh holder, which is stored with setTag at the end; recycled rows
        // read it back.
        if (convertView == null) {
            holder = new ComponmentHolder();
            convertView = inflater.inflate(R.layout.item_rss_column_select, null);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.comp_delete_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.comp_name_text);
            holder.addView = (TextView) convertView.findViewById(R.id.comp_add_text);
            holder.dragView = (ImageView) convertView.findViewById(R.id.comp_drag_img);
            holder.appNameView = (TextView) convertView.findViewById(R.id.app_name_text);
        } else {
            holder = (ComponmentHolder) convertView.getTag();
        }

        final Component item = objs.get(position);
        holder.nameView.setText(item.getName());
        holder.appNameView.setText(
                item.getAppName() == null || item.getAppName().equals("") ? "系统" : item.getAppName());

        // A gray icon marks rows that can't be deleted: id 3 always, and id 1 as well when
        // NeedWifiWidget is not 1; the tap handler below applies the same rule.
        if (Urls.NeedWifiWidget == 1) {
            if (item.getId() ==  3) {
                holder.deleteView.setImageResource(R.drawable.rss_delete_gray);
            } else {
                holder.deleteView.setImageResource(R.drawable.rss_delete);
            }
        } else {
            if (item.getId() == 1 || item.getId() ==  3) {
                holder.deleteView.setImageResource(R.drawable.rss_delete_gray);
            } else {
                holder.deleteView.setImageResource(R.drawable.rss_delete);
            }
        }
        // Set on every bind because the listener captures this row's item.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (Urls.NeedWifiWidget == 1) {
                    if (item.getId() == 3) {
                        return;
                    }
                } else {
                    if (item.getId() == 1 || item.getId() == 3) {
                        return;
                    }
                }

                AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
                dialog.setTitle("提示");
                dialog.setMessage("您正在删除这个部件，确认继续？");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Deleting sets state 0, so the component moves to the add list; it
                            // leaves the current list only if the update succeeds.
                            item.setState(0);
                            dbHelper.getComponentDao().update(item);
                            objs.remove(item);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });
        holder.addView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // Takes the highest sort in the whole table, whatever the state: if that is
                    // 1002 the added item gets 1003 and appears last in manage mode; an empty
                    // table gives 1. Id 1 gets -1 instead, so it sorts first.
                    int maxSort = 0;
                    Component comp = dbHelper.getComponentDao().queryBuilder().orderBy("sort", false).queryForFirst();
                    if (comp != null) {
                        maxSort = comp.getSort();
                    }
                    if (item.getId() == 1) {
                        item.setState(1);
                        item.setSort(-1);
                    } else {
                        item.setState(1);
                        item.setSort(maxSort + 1);
                    }

                    dbHelper.getComponentDao().update(item);
                    // Drops the added item from the add list; it appears in the manage list when
                    // that list is reloaded.
                    objs.remove(item);
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }

            }
        });

        // Manage mode shows drag and delete; add mode shows the add button and app name. Any other
        // value leaves the recycled row's visibility as it was.
        if (ComponmentConfigActivity.mCompState == 1) {
            holder.addView.setVisibility(View.GONE);
            holder.dragView.setVisibility(View.VISIBLE);
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.appNameView.setVisibility(View.GONE);
        } else if (ComponmentConfigActivity.mCompState == 0) {
            holder.appNameView.setVisibility(View.VISIBLE);
            holder.addView.setVisibility(View.VISIBLE);
            holder.dragView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
        }

        // Stored on every bind so a recycled row can later read its holder back.
        convertView.setTag(holder);
        return convertView;
    }

    class ComponmentHolder {
        public ImageView deleteView;
        public TextView nameView;
        public TextView addView;
        public ImageView dragView;
        public TextView appNameView;
    }
}

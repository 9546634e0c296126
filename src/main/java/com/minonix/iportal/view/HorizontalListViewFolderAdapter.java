/*
 * Adapts a list of Folder objects to rows of the same title layout, setting only each folder's
 * name. Rows are recycled, keeping their views in a FolderViewHolder stored as the row's tag.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Folder;

import java.util.List;

public class HorizontalListViewFolderAdapter extends BaseAdapter {

	private List<Folder> list;

	private Context cmt;

	private LayoutInflater mInflater;

	public HorizontalListViewFolderAdapter(Context con, List<Folder> _list) {
		this.list = _list;
		this.cmt = con;
		this.mInflater = LayoutInflater.from(con);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the folder's own id, so it stays tied to the folder rather than to its
		// position.
		return list.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		FolderViewHolder vh = new FolderViewHolder();
		View v = convertView;
		final Folder folder = list.get(position);
		if (v == null) {

			// Inflated with a null parent, so the root layout params from the XML are not applied;
			// when convertView is non-null it is reused instead.
			v = mInflater.inflate(R.layout.item_app_publish_article_title, null);

			vh.im = (ImageView) v.findViewById(R.id.title_image);
			vh.title = (TextView) v.findViewById(R.id.title_text);
		} else {
			vh = (FolderViewHolder) v.getTag();
		}
		vh.title.setText(folder.getName());
		// Storing the holder on every call keeps the tag set for rows inflated above.
		v.setTag(vh);
		return v;
	}

}

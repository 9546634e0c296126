/*
 * Package-private holder for a list item's title TextView and ImageView.
 */
package com.minonix.iportal.view;

import android.widget.ImageView;
import android.widget.TextView;

class FolderViewHolder {
	public TextView title;
	public ImageView im;
}

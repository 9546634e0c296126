/*
 * Inflates a single-name tip row into this LinearLayout and lets callers set the name or read its
 * view; unlike the edit row, it has no click handling and no delete icon.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

public class GroupMessageReceiverTipLayout extends LinearLayout {

	private Context mCtx;

	private TextView nameText;

	public GroupMessageReceiverTipLayout(Context context) {
		super(context);
		init(context);
	}

	public GroupMessageReceiverTipLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mCtx = context;
		LayoutInflater inflater = (LayoutInflater) mCtx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the row's views become children of this layout, so findViewById
		// on the returned view finds the name text.
		View view = inflater.inflate(R.layout.item_group_message_delete_tip,
				this, true);
		nameText = (TextView) view.findViewById(R.id.receiver_name);
	}

	public void setNameText(String name) {
		nameText.setText(name);
	}

	/**
	 * @return the nameText
	 */
	public TextView getNameText() {
		return nameText;
	}
}

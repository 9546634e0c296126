/*
 * Inflates a receiver row into this LinearLayout, shows a name in it and reports taps to a
 * listener so the owner can remove that receiver. Callers set the name with setNameText, register
 * a GroupMessageReceiverDeleteListener and show or hide the delete icon with setViewVisibility. A
 * tap is passed on only once a listener has been registered.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

public class GroupMessageReceiverEditLayout extends LinearLayout {

	private Context mCtx;

	private TextView nameText;

	private ImageView deleteImage;

	private GroupMessageReceiverDeleteListener listener;

	public GroupMessageReceiverEditLayout(Context context) {
		super(context);
		init(context);
	}

	public GroupMessageReceiverEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mCtx = context;
		LayoutInflater inflater = (LayoutInflater) mCtx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this layout itself, so the click listener below
		// covers the whole row, not only the delete icon.
		View view = inflater.inflate(
				R.layout.item_group_message_delete_receiver, this, true);
		nameText = (TextView) view.findViewById(R.id.receiver_name);
		deleteImage = (ImageView) view.findViewById(R.id.receiver_delete);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Taps that arrive before setGroupMessageReceiverDeleteListener is called are
				// dropped.
				if (listener != null) {
					listener.onDelete();
				}
			}
		});
	}

	public void setNameText(String name) {
		nameText.setText(name);
	}

	public void setGroupMessageReceiverDeleteListener(
			GroupMessageReceiverDeleteListener groupMessageReceiverDeleteListener) {
		this.listener = groupMessageReceiverDeleteListener;
	}

	public interface GroupMessageReceiverDeleteListener {
		public void onDelete();
	}

	/**
	 * @return the nameText
	 */
	public TextView getNameText() {
		return nameText;
	}

	/**
	 * @param nameText
	 *            the nameText to set
	 */
	public void setNameText(TextView nameText) {
		// After this call, setNameText(String) writes into the passed view instead of the inflated
		// one.
		this.nameText = nameText;
	}

	public void setViewVisibility(boolean flag) {
		if (flag) {
			deleteImage.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE also frees the icon's space in the row.
			deleteImage.setVisibility(View.GONE);
		}
	}

}

/*
 * Shows a chat's shared position either as a thumbnail card with name and address or, when no
 * embedded thumbnail exists, as one underlined line led by a position icon; hasThumb picks the
 * branch inside setChatData. For the card, ImageTask decodes the embedded base64 image to a JPEG
 * file off the UI thread, and the image loader then shows that file in the icon view.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ItemDialogPositionLayout extends LinearLayout {
	
	/**
	 * Empty until setChatData; ImageTask reads this field when it runs, not when it is started.
	 */
	private Chat chatData = new Chat();
	
	private FrameLayout hasThumbView;
	private ImageView positionView;
	private TextView nameView;
	private TextView addressView;
	private TextView noThumbView;

	public ItemDialogPositionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View modelView = inflater.inflate(
				R.layout.item_dialog_model_position, this, true);

		hasThumbView = (FrameLayout) modelView
				.findViewById(R.id.msg_dialog_detail_position_has_thumb);
		positionView = (ImageView) modelView
				.findViewById(R.id.msg_dialog_detail_position_icon);
		nameView = (TextView) modelView
				.findViewById(R.id.msg_dialog_detail_position_name);
		addressView = (TextView) modelView
				.findViewById(R.id.msg_dialog_detail_position_address);
		noThumbView = (TextView) modelView
				.findViewById(R.id.msg_dialog_detail_position_no_thumb);
		
	}

	public Chat getChatData() {
		return chatData;
	}

	/**
	 * Exactly one of the two views is visible after each call, so a reused view switches cleanly
	 * between branches.
	 */
	public void setChatData(Chat chatData) {
		this.chatData = chatData;
		
		if (hasThumb()) {
			hasThumbView.setVisibility(View.VISIBLE);
			noThumbView.setVisibility(View.GONE);
			
			nameView.setText(chatData.getChatPosition().getName());
			addressView.setText(chatData.getChatPosition().getAddress());
			
			new ImageTask().execute();
		}
		else {
			hasThumbView.setVisibility(View.GONE);
			noThumbView.setVisibility(View.VISIBLE);
			
			// For example, name Park and address Main St give " :Park , Main St", whose first
			// character the span below covers.
			String content = " :" + chatData.getChatPosition().getName() + " , " + chatData.getChatPosition().getAddress();
			SpannableStringBuilder ssb = new SpannableStringBuilder(content);
			Bitmap bt = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_position_no_pic);
			// the leading character is replaced by the position icon
			ssb.setSpan(new ImageSpan(this.getContext(), bt), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			noThumbView.setText(ssb);
			// setFlags replaces all paint flags with underline, so antialiasing has to be switched
			// back on after it.
			noThumbView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			noThumbView.getPaint().setAntiAlias(true);
		}
	}
	
	/**
	 * True only when a thumb exists and its embedded string is non-empty; a thumb with null or
	 * empty data falls to the icon line.
	 */
	private boolean hasThumb() {
		return chatData.getChatPosition().getThumb()!=null
			&& chatData.getChatPosition().getThumb().getEmbed()!=null
			&& chatData.getChatPosition().getThumb().getEmbed().length()>0;
	}
	
	// decodes the embedded base64 thumbnail to a cached jpg file once, then displays it
	class ImageTask extends AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... arg0) {

			// Named by chat id, so a chat's file is written once and reused by later calls without
			// decoding again.
			String path = SettingManager.DIALOG_IMAGE_PATH + "/" + chatData.getId() + ".jpg";

			File f = new File(path);

			if (!f.exists()) {

				try {
					Bitmap bt = ImageUtil.base64ToBitmap(chatData.getChatPosition().getThumb().getEmbed(), "", "");

					File file = new File(path);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}

					FileOutputStream out = new FileOutputStream(file);
					try {
						bt.compress(Bitmap.CompressFormat.JPEG, 20, out);
						out.flush();
					} finally {
						out.close();
					}
				} catch (IOException e) {
					// On an I/O failure the error is logged and the path is still returned, so
					// display is attempted anyway.
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}

			return path;
		}

		@Override
		protected void onPostExecute(String path) {

			// Runs on the UI thread; the file URI prefix lets the image loader read the cached
			// file from disk.
			ImageLoader.getInstance().displayImage("file:///" + path, positionView);

			super.onPostExecute(path);
		}
	}
}

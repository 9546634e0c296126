/*
 * Holds public, mutable references to the views of one dialog row, with no logic of its own, so
 * every field stays null until outside code assigns it.
 */
package com.minonix.iportal.msg.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.view.ItemDialogFileLayout;
import com.minonix.iportal.view.ItemDialogLinkLayout;
import com.minonix.iportal.view.ItemDialogNewsLayout;
import com.minonix.iportal.view.ItemDialogPositionLayout;
import com.minonix.iportal.view.ItemDialogSoundLayout;
import com.minonix.iportal.view.ItemDialogVideoLayout;

class PersonViewHolder {
	/**
	 * The first group covers the parts shared by every row: time header, avatar images, name,
	 * send-failure marker, progress bar and refusal tip.
	 */
	public LinearLayout timeLayout, stateLayout;
	public ImageView headView, footView, sendFail,
			dialogImageView;
	public TextView timeView, nameView, dialogTextView;
	public LinearLayout layout, contentLayout, imageLayout;
	public View blankView;
	public ProgressBar progressBar;
	public TextView refusedTipTextView;

	/**
	 * The second group has one layout per rich content kind, so one holder can serve whichever
	 * kind a row shows.
	 */
	public ItemDialogNewsLayout itemNewsLayout;
	public ItemDialogVideoLayout itemVideoLayout;
	public ItemDialogLinkLayout itemLinkLayout;
	public ItemDialogFileLayout itemFileLayout;
	public ItemDialogSoundLayout itemSoundLayout;
	public ItemDialogPositionLayout itemPositionLayout;
	public ItemDialogMixLayout itemMixLayout;

}

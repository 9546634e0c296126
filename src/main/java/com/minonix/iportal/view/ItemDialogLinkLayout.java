/*
 * Displays a link message in one of two modes. When the link has a thumbnail source, a card shows
 * the title, the href as a summary, and the thumbnail loaded through Universal Image Loader.
 * Otherwise the card is hidden and a single underlined text line shows the title, or the href if
 * there is no title.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatLink;

public class ItemDialogLinkLayout extends LinearLayout {

	private Chat chatData = new Chat();
	private TextView linkTitleView;
	private ImageView linkIconView;
	private TextView linkSummaryView;
	private LinearLayout msgLinkLayout;
	private TextView msgLinkContent;
	private DisplayImageOptions photoOptions;

	public ItemDialogLinkLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_dialog_model_link, this,
				true);
		linkTitleView = (TextView) view
				.findViewById(R.id.msg_dialog_detail_link_title);
		linkIconView = (ImageView) view
				.findViewById(R.id.msg_dialog_detail_link_icon);
		linkSummaryView = (TextView) view
				.findViewById(R.id.msg_dialog_detail_link_summary);
		// These are found through this layout itself. Because inflate attached the tree to it, the
		// lookup reaches the same children.
		msgLinkLayout = (LinearLayout) findViewById(R.id.msg_link_layout);
		msgLinkContent = (TextView) findViewById(R.id.msg_link_content);
	}

	public Chat getChatData() {
		return chatData;
	}

	public void setChatData(Chat chatData) {
		photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();

		this.chatData = chatData;
		ChatLink linkContent = chatData.getChatLink();
		// Card mode requires both a thumb object and a non-null source.
		if (linkContent.getThumb() != null && linkContent.getThumb().getSrc() != null) {
			// Both visibilities are set in each branch, so a reused view switches cleanly between
			// card and text modes.
			msgLinkContent.setVisibility(View.GONE);
			msgLinkLayout.setVisibility(View.VISIBLE);

			String title = "";
			if (linkContent.getTitle() != null
					&& linkContent.getTitle().length() > 0) {
				title = linkContent.getTitle();
			} else {
				// A null or empty title falls back to the href, so the summary line below then
				// repeats it.
				title = linkContent.getHref();
			}
			linkTitleView.setText(title);
			linkSummaryView.setText(linkContent.getHref());
			// No loading listener is passed, so the result is only shown in the icon view.
			ImageLoader.getInstance().displayImage(
					linkContent.getThumb().getSrc(), linkIconView,
					photoOptions, null);
		} else {
			msgLinkLayout.setVisibility(View.GONE);
			msgLinkContent.setVisibility(View.VISIBLE);
			if (linkContent.getTitle() != null
					&& linkContent.getTitle().length() > 0) {
				msgLinkContent.setText(linkContent.getTitle());
			} else {
				msgLinkContent.setText(linkContent.getHref());
			}
			// setFlags sets the paint's flag set to the underline flag alone, giving the plain
			// link its underline.
			msgLinkContent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		}
	}
}

/*
 * Binds a contact's phone, email and messaging entries to list rows and makes phone and email rows
 * clickable. getView reuses rows through a ViewHolder stored in the row's tag, then picks one of
 * three branches from the item's type and whether its content is blank. Phone rows format the
 * number and start CallMsgPopupWindow with extras built from the item. Email rows open a mail
 * chooser, and all other rows get a hidden arrow and no click action.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 联系人详情中的电话、邮箱、即时通讯列表
 */
public class ContactSomeOneAdapter extends BaseAdapter {

	/**
	 * Kept for inflating rows and for starting activities from click listeners.
	 */
	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<ContactSomeOneItem> list;

	/**
	 * The list is stored as given, so the caller owns it and must call notifyDataSetChanged after
	 * changing it.
	 */
	public ContactSomeOneAdapter(Context ctx, ArrayList<ContactSomeOneItem> list) {
		super();
		this.ctx = ctx;
		this.list = list;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids are not stable across list changes.
		return arg0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		final ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);
		ViewHolder holder = null;
		View currentView = null;
		// A null recycled view means inflate a new row and cache its three child views in a
		// holder; otherwise reuse the holder from the tag.
		if (arg1 == null) {
			// Inflating with a null parent is why InflateParams is suppressed.
			currentView = inflater.inflate(R.layout.item_contact_some_one, null);
			holder = new ViewHolder();
			holder.contentView = (TextView) currentView.findViewById(R.id.contact_someone_content);
			holder.nameView = (TextView) currentView.findViewById(R.id.contact_someone_name);
			holder.arrowView = (ImageView) currentView.findViewById(R.id.contact_someone_arrow);
			currentView.setTag(holder);
		} else {
			currentView = arg1;
			holder = (ViewHolder) currentView.getTag();
		}
		holder.nameView.setText(item.getName());
		holder.contentView.setText(item.getContent());
		// Null, empty or whitespace-only content counts as no content, so such rows never get an
		// arrow or a click action.
		boolean hasContent = item.getContent() != null && !"".equals(item.getContent().trim());
		if ("联系方式".equals(item.getType()) && hasContent) {
			// Replaces the raw text set above with the formatted number.
			holder.contentView.setText(SeuUtil.getMobileStyle(item.getContent()));
			holder.arrowView.setVisibility(View.VISIBLE);
			currentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a phone row on a tablet does nothing.
					if (SeuUtil.isTablet(ctx)) {
						return;
					}
					String phoneNum = item.getContent();
					Intent intent = new Intent(ctx, CallMsgPopupWindow.class);
					// Splitting on ASCII comma, pipe or full-width comma: "123,456" gives two
					// parts and sets true, while "123," gives one part because trailing empty
					// strings are dropped.
					intent.putExtra("isManyNumber", Pattern.compile("(\\,)|(\\|)|(\\，)").split(phoneNum).length > 1);
					// Extra entries are matched by the name "手机", base entries by an id of
					// "mobilePhone" in any case; a match sends "callMsg", anything else sends
					// "call".
					boolean isMobile = item.isExtra() ? "手机".equals(item.getName()) : "mobilePhone".equalsIgnoreCase(item.getId());
					intent.putExtra("type", isMobile ? "callMsg" : "call");
					intent.putExtra("phoneNum", phoneNum.trim());
					ctx.startActivity(intent);
				}
			});
		} else if ("邮箱".equals(item.getType()) && hasContent) {
			holder.arrowView.setVisibility(View.VISIBLE);
			currentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + item.getContent().trim()));
					// Starting the chooser only after a mail app resolves avoids an
					// ActivityNotFoundException; otherwise a toast is shown.
					if (intent.resolveActivity(ctx.getPackageManager()) != null) {
						ctx.startActivity(Intent.createChooser(intent, "Choose Email Client"));
					} else {
						ToastUtil.show("请先安装邮件客户端");
					}
				}
			});
		} else {
			// The arrow and listener are reset here because a recycled row may still carry the
			// previous item's click action.
			holder.arrowView.setVisibility(View.INVISIBLE);
			currentView.setOnClickListener(null);
		}
		return currentView;
	}

	private class ViewHolder {
		TextView contentView;
		TextView nameView;
		ImageView arrowView;
	}

}

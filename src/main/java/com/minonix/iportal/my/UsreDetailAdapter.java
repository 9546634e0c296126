/*
 * Binds a list of contact entries to rows that show a label, a value and a visibility state, and
 * makes non-editable phone and email rows open a call/message popup or a mail chooser. getView
 * reuses a recycled row through the ViewHolder stored in its tag, then sets the text, the
 * permission icon, the arrow and the click behaviour for that entry. Each of these is set again on
 * every bind, so a recycled row keeps nothing from its previous entry. The adapter reads the
 * caller's list directly, so the count and the items follow whatever that list holds when the view
 * asks.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.CallMsgPopupWindow;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class UsreDetailAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<ContactSomeOneItem> list;

	public UsreDetailAdapter(Context ctx, ArrayList<ContactSomeOneItem> list) {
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
		return arg0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View arg1, ViewGroup arg2) {
		ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);
		ViewHolder holder = null;
		View currentView = null;
		if (arg1 == null) {
			// Inflated without a parent, which is why the lint warning is suppressed; layout
			// params for the label are set by hand just below.
			currentView = inflater.inflate(R.layout.item_my_userdetail_phone, null);
			holder = new ViewHolder();
			holder.contentView = (TextView) currentView.findViewById(R.id.phone_content_text);
			holder.nameView = (TextView) currentView.findViewById(R.id.phone_name_text);
			holder.iconView = (ImageView) currentView.findViewById(R.id.phone_edit_icon_img);
			holder.arrowView = (ImageView) currentView.findViewById(R.id.cotact_arrow);
			holder.shareView = (TextView) currentView.findViewById(R.id.phone_share_text);

			// The cast applies to textSize+1 before multiplying, so a 14.0px text size gives 15*4
			// = 60px, a fixed width of about four characters that keeps the values aligned.
			holder.nameView.setLayoutParams(new LinearLayout.LayoutParams((int) (holder.nameView.getTextSize() + 1) * 4,
					LinearLayout.LayoutParams.WRAP_CONTENT));

		} else {
			currentView = arg1;
			holder = (ViewHolder) currentView.getTag();
		}
		
		holder.contentView.setText(item.getContent());
		holder.nameView.setText(item.getName());
		holder.iconView.setVisibility(View.VISIBLE);

		// A null or empty permission list counts the same as a single "p" entry: not public, with
		// the closed icon. A single "a" entry counts as public and hides the icon. Anything else,
		// such as two entries, shows the partly open icon.
		if (item.getPermission() == null || item.getPermission().size() == 0) {
			holder.shareView.setText("(不公开)");
			holder.iconView.setImageResource(R.drawable.limit_totally_close);
		} else {
			if (item.getPermission().size() == 1
					&& "p".equals(item.getPermission().get(0).getId())) {
				holder.shareView.setText("(不公开)");
				holder.iconView.setImageResource(R.drawable.limit_totally_close);
			} else if (item.getPermission().size() == 1
					&& "a".equals(item.getPermission().get(0).getId())) {
				holder.shareView.setText("(公开)");
				holder.iconView.setVisibility(View.INVISIBLE);
			} else {
				holder.iconView.setImageResource(R.drawable.limit_some_open);
				holder.shareView.setText("(半公开)");
			}

		}

		if (item.getType().equals("联系方式")
				&& item.getContent() != null
				&& !"".equals(item.getContent())) {
			String content = SeuUtil.getMobileStyle(item.getContent());
			holder.contentView.setText(content);
		}
		if (item.isCanEdit()) {
			holder.arrowView.setVisibility(View.VISIBLE);
			// A recycled row may still carry a listener from an earlier binding, so editable rows
			// clear it here.
			currentView.setOnClickListener(null);
			currentView.setClickable(false);
		} else {

			if (item.getType().equals("联系方式")
					&& item.getContent() != null
					&& !"".equals(item.getContent())) {
				holder.arrowView.setVisibility(View.VISIBLE);
				
				
				
				currentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String phoneNum = item.getContent();
						Intent intent = new Intent(ctx,CallMsgPopupWindow.class);
						// On tablets the click does nothing.
						if(!SeuUtil.isTablet(ctx)){
							if (phoneNum != null && !"".equals(phoneNum.trim())) {
								
								String type = item.getName();
								boolean isManyNumber = false;
								// The pattern splits on an ASCII comma, a pipe or a full-width
								// comma, so "123,456" gives 2 parts and sets isManyNumber. Only
								// the count is used; the whole trimmed string is still sent as
								// phoneNum.
								Pattern p = Pattern.compile("(\\,)|(\\|)|(\\，)");
								String[] tmp = p.split(phoneNum);
								if(tmp.length > 1){
									isManyNumber = true;
								}
								intent.putExtra("isManyNumber", isManyNumber);
								boolean isMobile = false;
								// Extra entries are judged mobile by their display name, and the
								// others by an id matching "mobilePhone" in any case. Mobile
								// numbers get the "callMsg" popup type, and all others get "call".
								if(item.isExtra()){
									if (type != null && type.equals("手机")) {
										isMobile = true;
									}
								}else{
									String id = item.getId();
									if("mobilePhone".equalsIgnoreCase(id)){
										isMobile = true;
									}
								}
								
								
								if (isMobile) {
									intent.putExtra("type", "callMsg");
									intent.putExtra("phoneNum", phoneNum.trim());
									ctx.startActivity(intent);
								}else{
									intent.putExtra("type", "call");
									intent.putExtra("phoneNum", phoneNum.trim());
									ctx.startActivity(intent);
									
								}
								
							}							
						}
						
					}
				});
			} else {

				if(item.getType().equals("邮箱") && item.getContent() != null
						&& !"".equals(item.getContent())){
					holder.arrowView.setVisibility(View.VISIBLE);
					currentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Uri uri = Uri.parse("mailto:" + item.getContent().trim());
							Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

							// Without a handler for mailto, startActivity would throw, so the user
							// gets a toast instead.
							if (intent.resolveActivity(ctx.getPackageManager()) != null) {
								ctx.startActivity(Intent.createChooser(intent,
										"Choose Email Client"));
							} else {
								ToastUtil.show("请先安装邮件客户端");
							}

						}
					});
					
				}else{
					holder.arrowView.setVisibility(View.INVISIBLE);
					// A no-op listener makes the row clickable, so taps are absorbed and replace
					// any listener left from a recycled binding.
					currentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
						}
					});
				}

			}

		}
		// A newly inflated row gets its tag only here, which is what lets the recycled path above
		// read the holder back.
		currentView.setTag(holder);
		return currentView;
	}

	private class ViewHolder {
		TextView contentView;
		TextView nameView;
		ImageView iconView;
		ImageView arrowView;
		TextView shareView;
	}

}

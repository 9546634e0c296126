/*
 * Renders the conversation list rows. Each row shows either an unread count badge or a plain
 * unread marker, the friend's remark in place of the target name when one exists, a preview chosen
 * by comparing timestamps, and an avatar picked by the target address prefix. The adapter keeps
 * the caller's conversation list by reference, so changes the caller makes to it appear after
 * notifyDataSetChanged. Avatars for user targets come from the static ConversationFragment.map.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class ConversationAdapter extends BaseAdapter {
	private List<Conversation> cons = new ArrayList<Conversation>();
	private LayoutInflater inflater;
	private Context mCtx;
	private SmileyParser parser;
	private DisplayImageOptions options;
	private Dao<Friend, Long> friendDao;
	/**
	 * The conversations list is stored as given, not copied.
	 */
	public ConversationAdapter(Context context, List<Conversation> conversations,
			Map<Long, ShowHeadResult> headMap) {
		mCtx = context;
		inflater = LayoutInflater.from(mCtx);
		parser = new SmileyParser(mCtx);
		cons = conversations;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.nologon_my)
		.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
		.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
		.build();
	}

	@Override
	public int getCount() {
		return cons.size();
	}

	@Override
	public Object getItem(int position) {
		return cons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return cons.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Conversation con = cons.get(position);
		ConversationHolder holder;
		// Child views are looked up only when a row is inflated; recycled rows reuse the holder
		// kept in the tag. Because rows are recycled, each branch below must set every visibility
		// and listener, or a row would keep the previous conversation's state.
		if (convertView == null) {
			holder = new ConversationHolder();
			convertView = inflater.inflate(R.layout.item_msg, null);
			holder.userImage = (ImageView) convertView.findViewById(R.id.msg_icon_photo);
			holder.tipsNum = (BadgeView) convertView.findViewById(R.id.msg_icon_unread);
			holder.targetName = (TextView) convertView.findViewById(R.id.msg_title);
			holder.editImage = (ImageView) convertView.findViewById(R.id.edit_img);
			holder.msgContent = (TextView) convertView.findViewById(R.id.msg_content);
			holder.time = (TextView) convertView.findViewById(R.id.msg_time);
			holder.msgAt = (TextView) convertView.findViewById(R.id.msg_at_content);
			holder.unreadView = (TextView) convertView.findViewById(R.id.msg_icon_free_unread);
			convertView.setTag(holder);
		} else {
			holder = (ConversationHolder) convertView.getTag();
		}
		
		// When there are unread messages, checkTroubleFree decides between the plain marker and
		// the numeric badge. The badge caps its text, so 7 shows "7" and 150 shows "99+".
		if(con.getUnReadCount() > 0){
			if(ChatOperationUtil.checkTroubleFree(con)) {
				holder.unreadView.setVisibility(View.VISIBLE);
				holder.tipsNum.hide();
			} else {
				holder.tipsNum.setBadgePosition(5);
				holder.tipsNum.setText(con.getUnReadCount() > 99 ? "99+" : con.getUnReadCount()+"");
				holder.tipsNum.show();
				holder.unreadView.setVisibility(View.GONE);
			}
		}
		else{
			holder.tipsNum.hide();
			holder.unreadView.setVisibility(View.GONE);
		}
		// For "u:" targets, the Friend row is matched on the target's path and the owner's path,
		// and a non-empty remark replaces the conversation's target name. This database query runs
		// on every getView call.
		String targetName = con.getTargetName();
		try {
			friendDao = DBHelper.getInstance(mCtx).getFriendDao();
			if(con.getTargetId().startsWith("u:")) {
				List<Friend> rs = friendDao.queryBuilder().where()
						.eq("userId", new Address(con.getTargetId()).getPath())
						.and().eq("ownerId", new Address(con.getUserId()).getPath()).query();
				if(rs != null && rs.size() > 0 && rs.get(0).getRemark() != null && rs.get(0).getRemark().length() > 0) 
					targetName = rs.get(0).getRemark();
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		holder.targetName.setText(targetName);
		CharSequence content;
		
		// mist is the stored time minus the message time. For example, a stored time of 2000 and a
		// message time of 1500 give 500, so the stored content and its time are shown. A stored
		// time that is equal or earlier falls through to the conversation's own message. Group
		// boxes pass true to the parser, other conversations pass false.
		long lastTime = SeuMobileUtil.queryLastTime(mCtx,con.getTargetId());
		long time = con.getMsgTimeStamp();
		long mist =  mistMing(lastTime,time);
		String result = SeuMobileUtil.queryLastContent(mCtx,con.getTargetId());
		if (result != null && mist > 0 && result.length() > 0) {
			content = parser.replace(result,true);
			holder.time.setText(DateUtil.getDateStr3(lastTime));
		} else if(con.getIsGroupBox() == 1){
			content = parser.replace(con.getMsgContent(),true);
			holder.time.setText(DateUtil.getDateStr3(con.getMsgTimeStamp()));
		}else{
			content = parser.replace(con.getMsgContent(),false);
			holder.time.setText(DateUtil.getDateStr3(con.getMsgTimeStamp()));
		}
		holder.msgContent.setText(content);
		
		// Box addresses "b:0" and "b:1" use fixed drawable URIs, and other "b:" boxes load their
		// icon from the message box URL using the box id. Each of these gets an empty click
		// listener so a recycled view drops the user-profile listener it may carry.
		if(new Address(con.getTargetId()).toString().equals("b:0")){
			String uri = "drawable://2130837958";
			ImageUtil.showNetWorkRoundImage(uri, holder.userImage, options);
			holder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}else if(new Address(con.getTargetId()).toString().equals("b:1")){
			String uri = "drawable://2130837778";
			ImageUtil.showNetWorkRoundImage(uri, holder.userImage, options);
			holder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}else if(new Address(con.getTargetId()).toString().startsWith("b:")){//维护后台图标
			String url = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" +new Address(con.getTargetId()).getPath().toString();
			ImageUtil.showNetWorkRoundImage(url, holder.userImage, options);
			holder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

		}else{//点击头像查看好友或者查看自己
			// Clicking the avatar opens the user's own profile when the target equals the
			// conversation's user, and otherwise the contact detail page for the target's numeric
			// id.
			holder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(con.getUserId().equals(con.getTargetId())){
						Intent intent = new Intent(mCtx, UserDetailActivity.class);
						mCtx.startActivity(intent);
					}else{
						Intent intent = new Intent(mCtx, ContactSomeOneDetailActivity.class);
						intent.putExtra("fromType", "user");
						intent.putExtra("haveSearchIcon", false);
						intent.putExtra("fromActivity", "MainActivity");
						intent.putExtra("userName", con.getTargetName());
						intent.putExtra("user", Long.parseLong(new Address(con.getTargetId()).getPath()));
						mCtx.startActivity(intent);
		
					}
				}
			});
			// This branch requires the target path to parse as a long. The same id keys the avatar
			// lookup in ConversationFragment.map.
			long userId = Long.parseLong(new Address(con.getTargetId()).getPath());
			ShowHeadUtil.getInstance(mCtx).showListHead(
					ConversationFragment.map.get(userId), holder.userImage, userId);
		}
		// The edit icon depends only on whether stored content exists, not on which preview won
		// the time comparison.
		if(result != null && result.length() > 0){
			holder.editImage.setVisibility(View.VISIBLE);
		}else{
			holder.editImage.setVisibility(View.GONE);
		}
		if(con.getAtMessageId() != null && con.getAtMessageId().length() > 0){
			holder.msgAt.setVisibility(View.VISIBLE);
		}else{
			holder.msgAt.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches one row's child views so getView can skip repeated findViewById calls.
	 */
	class ConversationHolder {
		ImageView editImage;
		ImageView userImage;
		BadgeView tipsNum;
		TextView targetName;
		TextView time;
		TextView msgContent;
		TextView msgAt;
		TextView unreadView;
	}
	/**
	 * A positive result means the first timestamp is later than the second.
	 */
	public static long mistMing(long bigTime, long smallTime) {
		return bigTime - smallTime;
	}
}

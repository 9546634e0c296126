/*
 * Backs a list of conversations in which each row shows the target name and a round avatar.
 * getView reuses recycled rows through a holder kept in the view tag, then picks the avatar source
 * from the target address string. Two exact addresses get bundled drawables, other "b:" addresses
 * load an icon from the message box URL, and the rest are treated as user ids whose head comes
 * from ConversationFragment's static map.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.ConversationFragment;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DialogRefSelectConvAdapter extends BaseAdapter {
	
	private Context mCtx;
	private LayoutInflater inflater;
	private DisplayImageOptions options;//图片
	private List<Conversation> cons = new ArrayList<Conversation>();//会话列表
	
	public DialogRefSelectConvAdapter(Context _mCtx , List<Conversation> _cons , Map<Long , ShowHeadResult> _map){
		mCtx = _mCtx;
		inflater = LayoutInflater.from(mCtx);
		cons = _cons;
		// Shared by every row: the same placeholder appears while loading and on failure, and
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.nologon_my)
			.showImageOnFail(R.drawable.nologon_my)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new SimpleBitmapDisplayer())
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
		// The row id is the conversation's own id, so it stays with the conversation and not with
		// its position.
		return cons.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Conversation con = cons.get(position);
		ConversationHolder holder;
		View view;
		// A null convertView means no row is free for reuse, so one is inflated and its views are
		// looked up once.
		if(convertView == null){
			holder = new ConversationHolder();
			view = inflater.inflate(R.layout.item_msg_cluster, null);
			holder.userImage = (ImageView) view.findViewById(R.id.cluster_img);
			holder.targetName = (TextView)view.findViewById(R.id.cluster_name);
		} else {
			view = convertView;
			holder = (ConversationHolder)view.getTag();
		}
		
		final String targetName = con.getTargetName();
		holder.targetName.setText(targetName);
		// The exact matches must come before the "b:" prefix test, or they would fall into the URL
		// branch.
		if (new Address(con .getTargetId()).toString().equals("b:0")) {
			ImageUtil.showNetWorkRoundImage("drawable://2130837958", holder.userImage, options);
		}else if (new Address(con.getTargetId()).toString().equals("b:1")) {
			ImageUtil.showNetWorkRoundImage("drawable://2130837778", holder.userImage, options);
		}else if (new Address(con.getTargetId()).toString().startsWith("b:")) {
			String url = Urls.GET_MESSAGE_BOX_URL+"?type=icon&boxId="+new Address(con.getTargetId()).getPath().toString();
			ImageUtil.showNetWorkRoundImage(url, holder.userImage, options);
		} else {
			// The address path must parse as a long here, or a NumberFormatException is thrown.
			long userId =  Long.parseLong( new Address(con.getTargetId()).getPath() );
			ShowHeadUtil.getInstance(mCtx).showListHead(ConversationFragment.map.get(userId),
					holder.userImage, userId);
		}
	
		// Set on every call so a recycled row always carries its holder.
		view.setTag(holder);
		return view;
	}

	class ConversationHolder {
		ImageView userImage;
		TextView targetName;
	}
}

/*
 * Binds a list of Chat records to group-chat rows in a ListView and wires each row's click,
 * long-press and resend actions. getView picks one of three layouts from getItemViewType, recycles
 * a GroupViewHolder stored in the view's tag, then calls showByContentType and openChat for
 * ordinary rows. The long-press and failure dialogs copy text, delete messages through
 * deleteMsgFromLocal or deleteMsgFromNet, forward, or resend through sendMsg. The chat list passed
 * in is shared: deletions remove entries from it directly and call notifyDataSetChanged. Changes
 * are announced to other components by posting MsgAdapterEvent on the BusProvider bus.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgAdapterEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ItemDialogFileLayout;
import com.minonix.iportal.view.ItemDialogLinkLayout;
import com.minonix.iportal.view.ItemDialogNewsLayout;
import com.minonix.iportal.view.ItemDialogPositionLayout;
import com.minonix.iportal.view.ItemDialogSoundLayout;
import com.minonix.iportal.view.ItemDialogVideoLayout;
import com.minonix.iportal.view.MyURLSpan;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers the Long-keyed HashMap in the map field, which lint would otherwise flag
 * as a candidate for a sparse array.
 */
@SuppressLint("UseSparseArrays")
public class DialogClusterChatAdapter extends BaseAdapter {
	/**
	 * Only the file-message click uses this, to start the file detail screen for a result, so
	 * setFragment must be called before such a row can be tapped.
	 */
	private SherlockFragment fragment;
	private SherlockFragmentActivity ctx;
	/**
	 * This is the caller's list, not a copy; deleteMsgFromLocal removes entries from it, so the
	 * owner sees the same removals.
	 */
	private List<Chat> chatList;
	private LayoutInflater mInflater;
	/**
	 * Maps a speaker's numeric user id (the path of a "u:" address) to the head-image data passed
	 * to ShowHeadUtil.showListHead; the constructor replaces this initial empty map with the
	 * caller's map.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	/**
	 * Used for round head images; a fixed drawable is shown while loading and when loading fails.
	 */
	private DisplayImageOptions options;
	/**
	 * Used for photo messages; it has no placeholder, so the image view stays blank until the
	 * photo loads.
	 */
	private DisplayImageOptions photoOptions;
	/**
	 * Turns smiley codes in text content into displayable text; see showByContentType.
	 */
	private SmileyParser parser;

	/**
	 * The fragment is not passed here; it is set separately through setFragment.
	 */
	public DialogClusterChatAdapter(SherlockFragmentActivity _ctx,
			List<Chat> _list, Map<Long, ShowHeadResult> _map) {
		ctx = _ctx;
		chatList = _list;
		map = _map;
		parser = new SmileyParser(_ctx);
		mInflater = LayoutInflater.from(ctx);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		photoOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	public void setFragment(SherlockFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 0 is a system friend-verify "agree" notice, type 1 is a news or mix message drawn
	 * without a bubble, and type 2 is every other message. For example, a news item whose bubble
	 * value is 0 fails the first test of the else-if and gets type 1, while a mix item with no
	 * decoration passes it and gets type 2.
	 */
	public int getItemViewType(int position) {
		Chat chat = (Chat) getItem(position);
		int type = 1;
		if (chat.getMessageType() == Chat.MESSAGETYPE_SYSTEM
				&& chat.getImSysSubtype().equals("im_friendVerify")
				&& chat.getImFriendVerifyCommand().equals("agree")) {
			// 对方已同意加您为好友
			type = 0;
		} else if ((chat.getContentType() != Chat.CONTENT_TYPE_IM_NEWS || chat.getChatNews()
				.getBubble() != 0)
				&& (chat.getContentType() != Chat.CONTENT_TYPE_IM_MIX
						|| chat.getChatMix() == null
						|| chat.getChatMix().getDecoration() == null || chat
						.getChatMix().getDecoration().isBubble())) {
			// 除无气泡的新闻和混合消息外，都按普通消息显示
			type = 2;
		} else {
			type = 1;
		}

		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three values getItemViewType returns, so ListView hands back a
		// convertView of the same layout and the cast holder has the fields that branch uses.
		return 3;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		GroupViewHolder holder = null;
		final Chat item = (Chat) getItem(position);
		// Created per bind so the listener holds the item of this row, not the item a recycled
		// view showed before.
		MsgOnLongClickListener onlongLis = new MsgOnLongClickListener(item);

		if (getItemViewType(position) == 0) {
			// System
			if (convertView != null) {
				v = convertView;
				holder = (GroupViewHolder) v.getTag();
			} else {
				holder = new GroupViewHolder();
				v = mInflater.inflate(R.layout.item_dialog_text, parent, false);
				holder.timeLayout = (LinearLayout) v
						.findViewById(R.id.msg_system_time_layout);
				holder.timeView = (TextView) v
						.findViewById(R.id.msg_system_time);
				holder.refusedTipTextView = (TextView) v
						.findViewById(R.id.msg_system_accept);

			}
			// System rows never show the time header; this branch sets no other content.
			holder.timeLayout.setVisibility(View.GONE);

		} else if (getItemViewType(position) == 1) {
			// Complex
			if (convertView != null) {
				v = convertView;
				holder = (GroupViewHolder) v.getTag();
			} else {
				holder = new GroupViewHolder();
				v = mInflater
						.inflate(R.layout.item_dialog_complex, parent, false);
				holder.timeLayout = (LinearLayout) v
						.findViewById(R.id.msg_complex_time_layout);
				holder.timeView = (TextView) v
						.findViewById(R.id.msg_complex_time);
				holder.itemNewsLayout = (ItemDialogNewsLayout) v
						.findViewById(R.id.msg_complex_news_layout);
				holder.itemMixLayout = (ItemDialogMixLayout) v
						.findViewById(R.id.msg_complex_mix_layout);
			}

			// Complex rows always show the time text; their visibility is left as inflated.
			Date date = new Date();
			date.setTime(item.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(date));

			if (item.getContentType() == Chat.CONTENT_TYPE_IM_NEWS) {
				holder.itemNewsLayout.setVisibility(View.VISIBLE);
				holder.itemMixLayout.setVisibility(View.GONE);
				// 复杂消息有新闻
				holder.itemNewsLayout.setChatData(item, false);
			} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX) {
				holder.itemNewsLayout.setVisibility(View.GONE);
				holder.itemMixLayout.setVisibility(View.VISIBLE);
				// 复杂消息有混合
				holder.itemMixLayout.setMixText(item.getChatMix());
			}
		} else {
			if (convertView != null) {
				v = convertView;
				holder = (GroupViewHolder) v.getTag();

			} else {
				holder = new GroupViewHolder();
				v = mInflater.inflate(R.layout.item_dialog_normal, parent,
						false);
				holder.timeLayout = (LinearLayout) v
						.findViewById(R.id.msg_dialog_time_layout);
				holder.timeView = (TextView) v.findViewById(R.id.msg_dialog_time);
				holder.headView = (ImageView) v.findViewById(R.id.msg_dialog_other);
				holder.dialogTextView = (TextView) v.findViewById(R.id.msg_dialog_detail_text);
				holder.dialogImageView = (ImageView) v.findViewById(R.id.msg_dialog_detail_img);
				holder.imageLayout = (LinearLayout) v.findViewById(R.id.msg_dialog_content_img_layout);
				holder.itemSoundLayout = (ItemDialogSoundLayout) v.findViewById(R.id.msg_dialog_sound_layout);
				holder.itemFileLayout = (ItemDialogFileLayout) v.findViewById(R.id.msg_dialog_file_layout);
				holder.itemNewsLayout = (ItemDialogNewsLayout) v.findViewById(R.id.msg_dialog_news_layout);
				holder.itemMixLayout = (ItemDialogMixLayout) v.findViewById(R.id.msg_dialog_mix_layout);
				holder.itemPositionLayout = (ItemDialogPositionLayout) v.findViewById(R.id.msg_dialog_position_layout);
				holder.itemLinkLayout = (ItemDialogLinkLayout) v.findViewById(R.id.msg_dialog_link_layout);
				holder.itemVideoLayout = (ItemDialogVideoLayout) v.findViewById(R.id.msg_dialog_video_layout);
				holder.footView = (ImageView) v.findViewById(R.id.msg_dialog_my);
				holder.layout = (LinearLayout) v.findViewById(R.id.msg_dialog_detail_layout);
				holder.stateLayout = (LinearLayout) v.findViewById(R.id.chat_state_layout);
				holder.blankView = v.findViewById(R.id.chat_blank_view);
				holder.contentLayout = (LinearLayout) v.findViewById(R.id.dialog_content_view);

				// Only the normal layout fills the status, name and fail views, so code reading
				// these fields must stay inside the type 2 branch.
				holder.progressBar = (ProgressBar) v.findViewById(R.id.chat_progress_bar);
				holder.sendFail = (ImageView) v.findViewById(R.id.chat_send_fail);
				holder.refusedTipTextView = (TextView) v.findViewById(R.id.msg_refused_tip);
				holder.nameView = (TextView) v.findViewById(R.id.msg_dialog_detail_other_name);

			}

			Date date = new Date();
			date.setTime(item.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(date));

			// The first row always shows its time; later rows hide it when
			// DateUtil.isInFifteenMinutes returns true for the previous row's timestamp and this
			// one, so a run of close messages shares one header.
			if (position == 0) {
				holder.timeLayout.setVisibility(View.VISIBLE);
			} else {
				long currentTime = item.getTimeStamp();
				Chat item_before_time = (Chat) getItem(position - 1);
				long beforeTime = item_before_time.getTimeStamp();
				if (DateUtil.isInFifteenMinutes(beforeTime, currentTime)) {
					holder.timeLayout.setVisibility(View.GONE);

				} else {
					holder.timeLayout.setVisibility(View.VISIBLE);
				}
			}

			// Outgoing messages are drawn right-aligned with the user's own head image and a
			// send-status area; incoming ones are left-aligned with the speaker's name and head.
			if (item.getInOut() == Chat.OUT) {

				holder.nameView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.GONE);
				// 自己
				holder.footView.setVisibility(View.VISIBLE);
				holder.stateLayout.setVisibility(View.VISIBLE);
				holder.blankView.setVisibility(View.GONE);
				// A mix message with a non-empty bubble colour picks a drawable by name from the
				// SeuUtil.SUDY_TAG package, for example colour "blue" gives "my_dialog_bg_blue".
				// If no drawable has that name, getIdentifier returns 0, and setBackgroundResource
				// with 0 leaves the layout without a background.
				if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX
						&& item.getChatMix() != null
						&& item.getChatMix().getDecoration() != null
						&& item.getChatMix().getDecoration().getBubbleColor() != null
						&& item.getChatMix().getDecoration().getBubbleColor()
								.length() > 0) {
					int sid = ctx
							.getResources()
							.getIdentifier(
									"my_dialog_bg_"
											+ item.getChatMix()
													.getDecoration()
													.getBubbleColor(),
									"drawable", SeuUtil.SUDY_TAG);
					holder.contentLayout.setBackgroundResource(sid);
				} else {
					holder.contentLayout
							.setBackgroundResource(R.drawable.my_dialog_bg);
				}
				// Set on every bind because the view may have been recycled from another row.
				holder.footView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 跳转到我的详细资料
						SoftInputUtil.hideSoftInput(v);
						Intent intent = new Intent(ctx,
								UserDetailActivity.class);
						ctx.startActivity(intent);

					}
				});

				// The own head image comes from the current user, not from the chat item.
				User user = SeuMobileUtil.getCurrentUser();

				ShowHeadUtil.getInstance(ctx).showContactListHead(user,
						holder.footView);

				holder.layout.setGravity(Gravity.RIGHT);
				// Status 1 shows a spinner and status 3 shows a fail icon that opens the FailClick
				// dialog. Statuses 6 and 7 show a refusal text from resources, and any other
				// status, including 2, shows none of the three.
				if (item.getDeliverStatus() == 1) {
					// 正在发送
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.sendFail.setVisibility(View.GONE);
				} else if (item.getDeliverStatus() == 3) {
					// 失败
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.VISIBLE);
					holder.sendFail.setOnClickListener(new FailClick(item));
				} else if (item.getDeliverStatus() == 6) {
					// 失败无权限
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
					holder.refusedTipTextView.setVisibility(View.VISIBLE);
					holder.refusedTipTextView.setText(ctx.getResources()
							.getString(R.string.msg_unrecive));
				} else if (item.getDeliverStatus() == 7) {
					// 群不存在
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
					holder.refusedTipTextView.setVisibility(View.VISIBLE);
					holder.refusedTipTextView.setText(ctx.getResources()
							.getString(R.string.msg_unrecive_not_found));
				} else {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
				}

			} else {
                // Incoming rows always hide the refusal text, spinner and fail icon, so a recycled
                // outgoing row's status does not carry over.
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(item.getImSpeakerName());
                holder.refusedTipTextView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.VISIBLE);
				holder.footView.setVisibility(View.GONE);
				holder.stateLayout.setVisibility(View.GONE);

				holder.blankView.setVisibility(View.VISIBLE);
				if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX
						&& item.getChatMix() != null
						&& item.getChatMix().getDecoration() != null
						&& item.getChatMix().getDecoration().getBubbleColor() != null
						&& item.getChatMix().getDecoration().getBubbleColor()
								.length() > 0) {
					int sid = ctx
							.getResources()
							.getIdentifier(
									"other_dialog_bg_"
											+ item.getChatMix()
													.getDecoration()
													.getBubbleColor(),
									"drawable", SeuUtil.SUDY_TAG);
					holder.contentLayout.setBackgroundResource(sid);
				} else {
					holder.contentLayout
							.setBackgroundResource(R.drawable.other_dialog_bg);
				}

				// The speaker id is parsed as an Address; protocol "u" marks a person, whose path
				// must be a numeric user id because it is passed to Long.parseLong.
				Address add = new Address(item.getImSpeakerId());
				if (add.getProtocol().equals("u")) {
					holder.headView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The speaker can be the current account when its id equals getMyId,
							// so that case opens the own profile, not the contact detail screen.
							if (item.getMyId().equals(item.getImSpeakerId())) {
								// 如果是自己，跳转到我的详细资料
								SoftInputUtil.hideSoftInput(v);
								Intent intent = new Intent(ctx,
										UserDetailActivity.class);
								ctx.startActivity(intent);
							} else {
								// 跳转到当前发言人的详情界面
								SoftInputUtil.hideSoftInput(v);
								Intent intent = new Intent(ctx,
										ContactSomeOneDetailActivity.class);
								intent.putExtra("fromType", "user");
								intent.putExtra("fromActivity",
										"DialogNewActivity");
								intent.putExtra("haveSearchIcon", false);
								// 传名称和用户id到详情界面
								intent.putExtra("userName",
										item.getImSpeakerName());
								Address address = new Address(
										item.getImSpeakerId());
								// The contact screen receives the numeric user id parsed from the
								// address path, not the raw "u:" string.
								intent.putExtra("user",
										Long.parseLong(address.getPath()));
								ctx.startActivity(intent);
							}
						}
					});
					// 显示发言人头像
					long myId = Long.parseLong(new Address(item
							.getImSpeakerId()).getPath());
					ShowHeadUtil.getInstance(ctx).showListHead(
							map.get(myId), holder.headView, myId);
				} else {
					// The speaker "b:0" gets a fixed local drawable; other non-user speakers are
					// treated as message boxes, whose icon is fetched by box id.
					if (item.getImSpeakerId().equals("b:0")) {
						ImageUtil.showNetWorkRoundImage("drawable://2130837958",
								holder.headView, options);
					} else {
						// 表示是消息盒子过来
						Address msgBoxAdd = new Address(item.getImSpeakerId());
						// The box id is the path part of the speaker address, appended as a query
						// parameter with the type fixed to icon.
						String url = Urls.GET_MESSAGE_BOX_URL
								+ "?type=icon&boxId=" + msgBoxAdd.getPath();

						/**
						 * 消息盒子头像
						 */
						ImageUtil.showNetWorkRoundImage(url, holder.headView,
								options);

					}

				}

				holder.layout.setGravity(Gravity.LEFT);
				holder.progressBar.setVisibility(View.GONE);
				holder.sendFail.setVisibility(View.GONE);
			}

			// Content is bound after the sender side so that the long-press listener and visible
			// content view match this item; openChat then replaces the click listener.
			showByContentType(item, holder, onlongLis);
			openChat(item, holder);

		}
		// System rows never set itemMixLayout, so the field stays null for holders created in that
		// branch.
		if (holder.itemMixLayout != null) {
			holder.itemMixLayout.setMsgId(item.getId());
		}

		// Storing the holder lets a later getView for the same view type reuse it without
		// findViewById.
		v.setTag(holder);

		return v;
	}

	/**
	 * 根据不同的内容类型显示不同的样式
	 * 
	 * @param item
	 * @param holder
	 * @param onlongLis
	 */
	@SuppressWarnings("deprecation")
	private void showByContentType(final Chat item, GroupViewHolder holder,
			View.OnLongClickListener onlongLis) {
		// Every branch sets all eight content views, exactly one visible, because a recycled
		// holder may still show the previous row's content type.
		if (item.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
			// 图片聊天显示内容
			holder.dialogTextView.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.VISIBLE);

			// Long-press on the bubble opens the copy, delete and forward menu; the click action
			// is set separately in openChat.
			holder.contentLayout.setOnLongClickListener(onlongLis);
			item.getChatPhoto().showImage(holder.dialogImageView, ctx,
					photoOptions, item.getId());

		} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
			// 语音聊天显示内容
			holder.itemSoundLayout.setChatData(item);
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.VISIBLE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);

		} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {
			// 文件聊天显示内容
			holder.itemFileLayout.setChatData(item);
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.VISIBLE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);

			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_NEWS) {
			// 新闻聊天显示内容
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);

			// 新闻聊天有气泡
			holder.itemNewsLayout.setChatData(item, true);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX) {
			// 混合聊天显示内容
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.VISIBLE);
			// 混合聊天显示内容
			holder.itemMixLayout.setMixText(item.getChatMix());
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_POSITION) {
			// 位置聊天显示内容
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setChatData(item);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_LINK) {
			// 链接聊天显示内容
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.VISIBLE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setChatData(item);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
			// 视频聊天显示内容
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.VISIBLE);
			// Each rich content type is rendered by its own layout from the whole Chat item.
			holder.itemVideoLayout.setChatData(item);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else {
			// 其他都算普通内容
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.dialogTextView.setVisibility(View.VISIBLE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);

			// Plain content is anything not matched above; getContent must not be null, since its
			// length is read.
			String content = item.getContent();
			// Both branches pad the parsed text with four spaces when it is one character or
			// shorter, for example "a" becomes "    a"; the parser is run up to three times to
			// build it.
			if (content.length() > 1) {
				// 文字聊天显示内容（消息内容 字数大于1）
				holder.dialogTextView.setText(parser.replace(content, true)
						.length() > 1 ? parser.replace(content, true) : "    "
						+ parser.replace(content, true));
				holder.contentLayout.setOnLongClickListener(onlongLis);

				if (holder.dialogTextView.getText() instanceof Spannable) {
					// hasLink is true only when the item has a link URL that is not empty and not
					// the literal text "null"; it is passed to each MyURLSpan.
					boolean hasLink = false;
					if (item.getImLinkUrl() != null
							&& !item.getImLinkUrl().equals("")
							&& !item.getImLinkUrl().equals("null")) {
						hasLink = true;
					}
					Spannable sp = (Spannable) holder.dialogTextView.getText();
					int end = holder.dialogTextView.getText().length();

					URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

					// The builder is a copy of the same text, so span start and end read from sp
					// are valid positions in it.
					SpannableStringBuilder style = new SpannableStringBuilder(
							holder.dialogTextView.getText());

					// 用自定义的链接替换原有的链接
					for (URLSpan url : urls) {

						// Each URLSpan is replaced over the same range, so link clicks are handled
						// by MyURLSpan.
						style.removeSpan(url);
						MyURLSpan myURLSpan = new MyURLSpan(ctx, url.getURL(),
								hasLink);
						style.setSpan(myURLSpan, sp.getSpanStart(url),
								sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					holder.dialogTextView.setText(style);
					// A movement method is needed for spans in a TextView to receive clicks; the
					// long-press listener is also set on the text itself, so a long-press on the
					// text opens the same menu.
					holder.dialogTextView
							.setMovementMethod(LinkMovementClickMethod
									.getInstance_2());
					holder.dialogTextView.setOnLongClickListener(onlongLis);

				}

			} else {
				holder.dialogTextView
						.setText(parser.replace(content, true).length() > 1 ? parser
								.replace(content, true) : "    "
								+ parser.replace(content, true));
				holder.contentLayout.setOnLongClickListener(onlongLis);
			}

		}
		// Set for every content type, so a long-press on a voice row, which has no bubble
		// long-click from its branch, still opens the menu.
		holder.itemSoundLayout.setOnLongClickListener(onlongLis);
	}

	/**
	 * 聊天跳转打开新页面
	 * 
	 * @param item
	 * @param holder
	 */
	private void openChat(final Chat item, GroupViewHolder holder) {
		// Cleared first so a recycled row keeps no click action from its previous item when none
		// of the branches below sets one.
		holder.contentLayout.setOnClickListener(null);
		// App messages with a usable link open it in HtmlAppActivity; those without a link open
		// through ChatOperationUtil only when sent by a message box other than "b:0". Person
		// messages ("u:") get an action by content type.
		if (item.getMessageType() == Chat.MESSAGETYPE_EXTURL) {
			// 应用消息跳转页面(验证链接是否为空)
			if ((item.getImLinkUrl() != null && !item.getImLinkUrl().equals(""))
					&& !item.getImLinkUrl().equals("null")) {
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final User user = SeuMobileUtil.getCurrentUser();
						// Receiver data is appended to the link as query text, with an empty value
						// when no user is signed in; recvBoxId is always empty here.
						String url = "iportal.im.imid="
								+ item.getId()
								+ "&iportal.im.recvUid="
								+ (user == null ? "" : user.getId())
								+ "&iportal.im.recvUxid="
								+ (user == null ? "" : user.getUxid())
								+ "&iportal.im.recvBoxId="
								+ "&ucp_sendMsgId="
								+ item.getImAttrbutes("ucp_sendMsgId");
						String linkUrl = item.getImLinkUrl();
						// The joiner depends on whether the link already has a query, for example
						// "page" becomes "page?iportal.im.imid=..." while "page?a=1" becomes
						// "page?a=1&iportal.im.imid=...".
						if (linkUrl.indexOf("?") != -1) {
							linkUrl += "&" + url;
						} else {
							linkUrl += "?" + url;
						}
						Intent intent = new Intent(ctx, HtmlAppActivity.class);
						intent.putExtra("appUrl", linkUrl);
						ctx.startActivity(intent);
					}
				});
				// 消息盒子发来的应用消息
			} else if (item.getImSpeakerId().startsWith("b:")
					&& !item.getImSpeakerId().equals("b:0")) {
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatOperationUtil.openAppMsg(ctx, item);
					}
				});
			}
		} else if (item.getImSpeakerId().startsWith("u:")) {
			// 人发的消息
			if (item.getContentType() != Chat.CONTENT_TYPE_PHOTO
					&& item.getContentType() != Chat.CONTENT_TYPE_IM_PHOTO) {
				// 文件消息点击
				if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {
					// 点击跳转到文件显示界面
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The keyboard is hidden only when a view in the activity has focus,
							// since the window token comes from that view.
							if (ctx.getCurrentFocus() != null) {
								InputMethodManager imm = (InputMethodManager) ctx
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(ctx.getCurrentFocus()
										.getWindowToken(), 0);
							}
							// 点击跳转页面
							Intent intent = new Intent(ctx,
									DialogFileDetailActivity.class);
							intent.putExtra("chatId", item.getId());
							intent.putExtra("doc", item.getChatDocument());
							// Started from the fragment with request code 3031, so the result is
							// delivered to the fragment's onActivityResult; fragment must have
							// been set.
							fragment.startActivityForResult(intent, 3031);
						}
					});
					// 位置消息点击
				} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_POSITION) {
					// 点击跳转到地图页面
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (ctx.getCurrentFocus() != null) {
								InputMethodManager imm = (InputMethodManager) ctx
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(ctx.getCurrentFocus()
										.getWindowToken(), 0);
							}
							// 点击跳转页面
							Intent intent = new Intent(ctx,
									DialogMapDetailActivity.class);
							// The map screen receives only the chat id, not the position data.
							intent.putExtra("chatId", item.getId());
							ctx.startActivity(intent);
						}
					});
					// 链接消息点击
				} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_LINK) {
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (ctx.getCurrentFocus() != null) {
								InputMethodManager imm = (InputMethodManager) ctx
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(ctx.getCurrentFocus()
										.getWindowToken(), 0);
							}
							Intent intent = new Intent(ctx, HtmlAppActivity.class);
							intent.putExtra("appUrl", item.getChatLink().getHref());
							// The screen name falls back to the link address when the title is
							// null or empty.
							String name = item.getChatLink().getTitle();
							if (name == null || name.length() == 0) {
								name = item.getChatLink().getHref();
							}
							intent.putExtra("appName", name);
							ctx.startActivity(intent);
						}
					});
				} else {
					// 不能点击的消息
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {
						// An empty listener still makes the bubble clickable, so a tap does
						// nothing.
						public void onClick(View v) {
						}
					});
				}
			} else {
				// 图片消息点击，显示聊天框中的大图
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						SoftInputUtil.hideSoftInput(v);
						Intent intent = new Intent(ctx,
								DialogPictureActivity.class);
						intent.putExtra("chatId", item.getId());
						intent.putExtra("type", "0");
						// Unlike the file screen, the picture viewer is started from the activity,
						// with request code 3004 and type "0".
						ctx.startActivityForResult(intent, 3004);
					}
				});
			}

		}
	};

	/**
	 * 从本地消息数据库删除该消息
	 * 
	 * @param item
	 */
	private void deleteMsgFromLocal(Chat item) {
		// 删除此消息
		String chatId = item.getId();
		// Both DAOs come from the shared DBHelper instance; the deletion is a raw SQL statement on
		// the chat table.
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
			Dao<Conversation, Long> conDao = DBHelper.getInstance(ctx)
					.getConversationDao();
			chatDao.executeRaw("delete from t_m_chat where id=?", chatId);
			// The index is read before removal so it can be compared with the new size to tell
			// whether the last message was removed.
			int location = chatList.indexOf(item);
			chatList.remove(item);
			// The bus event carries the timestamp of the message that is now last, or the current
			// time when the list is empty.
			if (chatList.size() > 0) {
				Chat temp = chatList.get(chatList.size() - 1);
				BusProvider.getInstance().post(
						new MsgAdapterEvent(temp.getTimeStamp()));
				// After removal, location equals the new size only when the removed item was last;
				// for example, deleting index 4 of 5 leaves size 4. Only then is the conversation
				// row's summary text and timestamp rewritten from the new last message.
				if (location == chatList.size()) {
					// 删除的是最后一条，更新下会话表
					String content = ChatOperationUtil.getContentFromChat(ctx,
							temp);
					conDao.executeRaw(
							"update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?",
							content, temp.getTimeStamp() + "",
							temp.getChatterId());
				}
			} else {
				BusProvider.getInstance().post(
						new MsgAdapterEvent(System.currentTimeMillis()));
			}
			// Runs only when no SQLException was thrown; on failure the list and the screen are
			// left unchanged.
			notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 删除消息（将删除状态返回到服务器）
	 * 
	 * @param item
	 */
	private void deleteMsgFromNet(final Chat item) {
		// 删除此消息
		String chatId = item.getId();
		// An id of "-1" is deleted locally without a request to the server.
		if (chatId.equals("-1")) {
			deleteMsgFromLocal(item);
		} else {
			// The server is told which owner and message to delete; the local copy is removed only
			// after a success reply.
			RequestParams params = new RequestParams();
			params.put("ownerId", item.getMyId());
			params.put("messageId", chatId);
			SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params,
					new SudyJsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							// A reply whose "result" is "1" removes the message locally; any other
							// result leaves it in place and logs the "reason" field.
							if (response != null) {
								try {
									if (response.getString("result").equals(
											"1")) {
										deleteMsgFromLocal(item);
									} else {
										SeuLogUtil
												.error(toString(),
														response.getString("reason"));
									}
								} catch (JSONException e) {
									SeuLogUtil.error(e);
								}
							}
							// The base handler still runs after the result is handled.
							super.onSuccess(statusCode, headers, response);
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}
					});
		}
	}

	/**
	 * 长按消息 显示处理操作
	 * 
	 */
	class MsgOnLongClickListener implements View.OnLongClickListener {
		/**
		 * Each listener is bound to one item when getView creates it, so the dialog acts on the
		 * row that was pressed.
		 */
		private Chat item;

		public MsgOnLongClickListener(Chat item) {
			this.item = item;
		}

		@Override
		public boolean onLongClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("操作");

			String[] ops;
			// Forwarding is offered only for status 2; other statuses get copy and delete only.
			if (item.getDeliverStatus() == 2) {
				ops = new String[] { "复制消息内容", "删除消息", "转发" };
			} else {
				ops = new String[] { "复制消息内容", "删除消息" };
			}

			// setSingleChoiceItems with 0 preselected runs the action on the first tap of any
			// entry, then dismisses the dialog.
			builder.setSingleChoiceItems(ops, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, final int which) {
							if (which == 0) {
								ClipboardManager clip = (ClipboardManager) ctx
										.getSystemService(Context.CLIPBOARD_SERVICE);
								// Media, file, news, mix, position, link and video messages cannot
								// be copied; each shows a toast and sets an empty clipboard.
								if (item.getContentType() == Chat.CONTENT_TYPE_PHOTO
										|| item.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
									ToastUtil.show("图片不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_SOUND
										|| item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
									ToastUtil.show("语音不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {
									ToastUtil.show("文件不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_NEWS) {
									ToastUtil.show("新闻不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX) {
									ToastUtil.show("不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_POSITION) {
									ToastUtil.show("位置不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_LINK) {
									ToastUtil.show("链接不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
									ToastUtil.show("视频不能复制到剪贴板");
									clip.setText("");
								} else {
									// Text copy replaces each @-mention tag with a space, for
									// example "hi <at uid=1 uxid=2 name=x/>" becomes "hi  ".
									String content = item.getContent();
									// 去掉@联系人标签
									content = content.replaceAll(
											"<at.*?uid.*?uxid.*?name.*?/>", " ");
									clip.setText(content);
								}

							} else if (which == 1) {
								// Statuses 1, 3, 6 and 7 are deleted locally only; status 2 and
								// every other status go through the server first.
								if (item.getDeliverStatus() == 3) {
									// 发送失败直接删本地
									deleteMsgFromLocal(item);
								} else if (item.getDeliverStatus() == 1) {
									// 上传中
									deleteMsgFromLocal(item);
								} else if (item.getDeliverStatus() == 2) {
									deleteMsgFromNet(item);
								} else if (item.getDeliverStatus() == 6
										|| item.getDeliverStatus() == 7) {
									// 无权限或群不存在
									deleteMsgFromLocal(item);
								} else {
									// 其他非失败状态
									deleteMsgFromNet(item);
								}
							} else if (which == 2) {
								// Mix messages are refused before the dialog is dismissed, because
								// the return skips the dismiss call below.
								if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX) {
									// 混合消息不能转发
									ToastUtil.show("不能转发");
									return;
								} else {
									// 点击转发，设置跳转到转发界面
									Chat ref = ChatOperationUtil.refChat(ctx,
											item.getContent(),
											item.getContentType());
									// Resource ids of the source are rewritten to "ref:" + source
									// id + ":" + id, for example source "42" with resource "abc"
									// gives "ref:42:abc"; ids already starting with "ref" are kept
									// so repeated forwards are not wrapped twice.
									String resid = ChatOperationUtil
											.getResId(item);
									String thumb = ChatOperationUtil
											.getThumbResId(item);
									if (resid.length() > 0
											&& !resid.startsWith("ref")) {
										ChatOperationUtil.setResId(ref, "ref:"
												+ item.getId() + ":" + resid);
									}
									// The thumbnail id may be null or empty, in which case no
									// thumbnail reference is set on the forwarded chat.
									if (thumb != null && thumb.length() > 0
											&& !thumb.startsWith("ref")) {
										ChatOperationUtil.setThumbResId(ref,
												"ref:" + item.getId() + ":"
														+ thumb);
									}
									// 判断一下来源
									if (item.getDeliverStatus() == 2) {
										// The forwarded copy gets status 2 when the source had it,
										// otherwise status 1.
										ref.setDeliverStatus(2);
									} else {
										ref.setDeliverStatus(1);
									}
									Intent i = new Intent(ctx,
											DialogRefSelectConvActivity.class);
									i.putExtra("refChat", ref);
									ctx.startActivity(i);
								}
							}
							dialog.dismiss();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
			// Returning true consumes the long-press, so the view's click action does not also
			// fire.
			return true;
		}
	}

	/**
	 * 重发消息
	 * 
	 * @param item
	 * @param filePath
	 */
	private void sendMsg(final Chat item, String filePath) {

		// 检测文件是否存在
		if (filePath != null && filePath.length() > 0) {
			// The check applies only when a path is given; an empty path, as for text, skips it.
			File f = new File(filePath);
			if (!f.exists()) {
				ToastUtil.show("获取文件失败");
				return;
			}
		}

		// Status 1 makes the next getView show the spinner in place of the fail icon.
		item.setDeliverStatus(1);
		notifyDataSetChanged();
		// The actual resend is done by whichever component receives this event, with the item and
		// its file path.
		BusProvider.getInstance().post(new MsgAdapterEvent(item,filePath));
	}

	/**
	 * 发送失败时的操作
	 * 
	 */
	class FailClick implements View.OnClickListener {
		private Chat item;

		public FailClick(Chat item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			// 点击显示对话框 进行操作
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("操作");

			String[] ops;
			// Three fixed entries: resend, copy and delete; which == 0, 1 and 2 below map to them
			// in that order.
			ops = new String[] { "重新发送", "复制消息内容", "删除消息" };
			builder.setSingleChoiceItems(ops, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								// 重新发送
								// 如果是图片、语音和文件则判断文件是否存在
								if (item.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
									// Photo resends check the path of the thumbnail, sound resends
									// check the audio path, and file resends check the document's
									// file path.
									sendMsg(item, item.getChatPhoto()
											.getThumb().getPath());
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
									sendMsg(item, item.getChatSound()
											.getAudio().getPath());
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {
									// The file size is converted with SeuUtil.changeBtoKb and
									// passed to the network check, which decides whether the
									// resend goes ahead.
									long fileSize = item.getChatDocument()
											.getFile().getSize();
									String size = SeuUtil
											.changeBtoKb(fileSize);
									// 先检查网络状态再发送文件
									SeuMobileUtil.checkNet(ctx,
											new SeuMobileUtil.CheckNetListener() {

												// The resend runs only when the network check
												// completes; checkFail does nothing, so the item
												// keeps its failed status.
												@Override
												public void checkDone() {
													sendMsg(item, item
															.getChatDocument()
															.getFile()
															.getPath());
												}

												@Override
												public void checkFail() {
												}
											}, size);
								} else {
									// All other content types are resent with an empty path, which
									// skips the file check.
									sendMsg(item, "");
								}

							} else if (which == 1) {
								// 复制消息内容
								ClipboardManager clip = (ClipboardManager) ctx
										.getSystemService(Context.CLIPBOARD_SERVICE);
								// The copy rules are the same as in the long-press menu.
								if (item.getContentType() == Chat.CONTENT_TYPE_PHOTO
										|| item.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
									ToastUtil.show("图片不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_SOUND
										|| item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
									ToastUtil.show("语音不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {
									ToastUtil.show("文件不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_NEWS) {
									ToastUtil.show("新闻不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX) {
									ToastUtil.show("不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_POSITION) {
									ToastUtil.show("位置不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_LINK) {
									ToastUtil.show("链接不能复制到剪贴板");
									clip.setText("");
								} else if (item.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
									ToastUtil.show("视频不能复制到剪贴板");
									clip.setText("");
								} else {
									String content = item.getContent();
									// 去掉@联系人标签
									content = content.replaceAll(
											"<at.*?uid.*?uxid.*?name.*?/>", " ");
									clip.setText(content);
								}

							} else if (which == 2) {
								// Failed messages are deleted locally only, without a server
								// request.
								deleteMsgFromLocal(item);
							}
							dialog.dismiss();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}
}

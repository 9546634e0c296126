/*
 * Turns a list of Chat records into the rows of a chat screen. Each row has one of four layouts: a
 * system notice, a complex news or mixed item without a bubble, an app component card with a
 * read/unread marker, or a normal left or right bubble. getItemViewType picks the layout, and
 * getView, showByContentType and openChat fill the row and wire its clicks. The long-press and
 * failed-send dialogs act on the chat itself: they delete it from the database and the shared
 * list, resend it, forward it or copy it. Marking a chat read updates it locally and also sends a
 * read command over XMPP.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.broadcast.Command;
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
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuMobileUtil.CheckNetListener;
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
 * The lint suppression covers the Long-keyed HashMap used for avatar results, which lint would
 * otherwise flag in favour of a sparse array.
 */
@SuppressLint("UseSparseArrays")
public class DialogPersonAdapter extends BaseAdapter
{

    /**
     * Held as the activity rather than a plain Context, so it can start activities for result and
     * read the current focus; results come back to this activity.
     */
    private SherlockFragmentActivity ctx;
    /**
     * The caller's list, held by reference. Deletions here remove entries from it directly, and
     * getCount and getItem read it on every call.
     */
    private List<Chat> chatList;
    /**
     * Turns raw message text into displayable text with smileys for the plain-text rows.
     */
    private SmileyParser parser;
    private LayoutInflater mInflater;
    /**
     * Avatar options. nologon_my shows while loading and when loading fails.
     */
    private DisplayImageOptions options;// 图片选项
    /**
     * Options for chat photos: same caching, but no placeholder image.
     */
    private DisplayImageOptions photoOptions;// 聊天图片选项
    /**
     * Avatar lookup results keyed by numeric user id. The constructor replaces this initial map
     * with the caller's map, so lookups see whatever the caller puts in it; a missing id yields
     * null, which is passed on to ShowHeadUtil.
     */
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

    public DialogPersonAdapter(SherlockFragmentActivity _ctx, List<Chat> _list, Map<Long, ShowHeadResult> map)
    {
        this.ctx = _ctx;
        this.chatList = _list;
        this.map = map;
        parser = new SmileyParser(_ctx);
        mInflater = LayoutInflater.from(ctx);
        // Caches in memory and on disk so a row scrolled back into view does not reload its avatar
        // from the network.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nologon_my)
                .showImageOnFail(R.drawable.nologon_my)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
        // Photo bubbles cache the same way, but show nothing until the image arrives.
        photoOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public int getCount()
    {
        // Each chat is exactly one row, so an empty list gives an empty ListView.
        return chatList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return chatList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, not the chat id, so an id points to a different chat after a
        // deletion shifts the list.
        return position;
    }

    // 用来标示当前的项的类型
    @Override
    public int getItemViewType(int position)
    {
        // Chooses one of four layouts: 0 for an accepted friend-verify system message, 1 for
        // bubble-less news or decorated mix, 3 for app-style mix, 2 for everything else. The
        // branches are tested in order, so an earlier match wins.
        int flag = 1;
        Chat chat = (Chat) getItem(position);
        // Only a system message whose subtype is im_friendVerify and whose command is agree gets
        // the system layout.
        if (chat.getMessageType() == Chat.MESSAGETYPE_SYSTEM && chat.getImSysSubtype().equals("im_friendVerify")
                && chat.getImFriendVerifyCommand().equals("agree"))
        {
            flag = 0;
        }
        else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_NEWS && chat.getChatNews().getBubble() == 0)
        {
            // News whose bubble value is 0 goes to the complex layout; news with any other bubble
            // value falls through to the normal bubble layout.
            flag = 1;
        }
        else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_MIX && chat.getImUnReadStyle().equals("app"))
        {
            // This check comes before the decoration check, so an app-style mix becomes a
            // component card even when its decoration says no bubble.
            flag = 3;
        }
        else if (chat.getContentType() == Chat.CONTENT_TYPE_IM_MIX && chat.getChatMix() != null && chat.getChatMix().getDecoration() != null
                && !chat.getChatMix().getDecoration().isBubble())
        {
            // A mix whose decoration says no bubble uses the complex layout. A mix with no
            // decoration at all falls to type 2.
            flag = 1;
        }
        else
        {
            // Text, photo, sound, file, position, link, video and bubbled news or mix all share
            // the normal layout; showByContentType then decides which inner view shows.
            flag = 2;
        }
        return flag;
    }

    // 使用多少个不同的集合来标示Item视图
    @Override
    public int getViewTypeCount()
    {
        // Must stay above the largest type getItemViewType returns (3); otherwise the ListView's
        // recycler cannot hold that type.
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new long-press listener is made for every bind, so it always refers to the chat now
        // shown in the row.
        final Chat item = (Chat) getItem(position);
        MsgOnLongClickListener onlongLis = new MsgOnLongClickListener(item);
        PersonViewHolder holder;
        // The ListView hands back only a convertView of the same view type, so the tag cast in
        // each branch finds a holder built for that layout.
        if (getItemViewType(position) == 0)//系统消息
        {
            if (convertView != null)
            {
                // The holder was stored as the tag by the final setTag of an earlier bind.
                holder = (PersonViewHolder) convertView.getTag();
            }
            else
            {
                holder = new PersonViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_text, parent, false);

                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_system_time_layout);
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_system_time);
                holder.refusedTipTextView = (TextView) convertView.findViewById(R.id.msg_system_accept);
            }
            // The system layout never shows a time header, and nothing else in its holder is
            // filled here.
            holder.timeLayout.setVisibility(View.GONE);

        }
        else if (getItemViewType(position) == 1)//综合消息
        {
            if (convertView != null)
            {
                holder = (PersonViewHolder) convertView.getTag();
            }
            else
            {
                holder = new PersonViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_complex, parent, false);

                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_complex_time_layout);
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_complex_time);
                holder.itemNewsLayout = (ItemDialogNewsLayout) convertView.findViewById(R.id.msg_complex_news_layout);
                holder.itemMixLayout = (ItemDialogMixLayout) convertView.findViewById(R.id.msg_complex_mix_layout);

            }
            // The time text is always set, even when the header is hidden.
            Date date = new Date();

            date.setTime(item.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));
            // Both inner layouts are toggled each time because a recycled row may have shown the
            // other kind before.
            if (item.getContentType() == Chat.CONTENT_TYPE_IM_NEWS)//新闻
            {
                holder.itemNewsLayout.setVisibility(View.VISIBLE);
                holder.itemMixLayout.setVisibility(View.GONE);
                // false is passed here; the bubbled news rows in showByContentType pass true.
                holder.itemNewsLayout.setChatData(item, false);
            }
            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX)//图文混排
            {
                holder.itemNewsLayout.setVisibility(View.GONE);
                holder.itemMixLayout.setVisibility(View.VISIBLE);
                holder.itemMixLayout.setMixText(item.getChatMix());
            }
        }
        else if (getItemViewType(position) == 3)//应用组件
        {
            // Component cards reuse their holder the same way as the other layouts.
            if (convertView != null)
            {
                holder = (PersonViewHolder) convertView.getTag();
            }
            else
            {
                holder = new PersonViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_msg_component, parent, false);
                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_compon_time_layout);
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_compon_time);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.msg_compon_layout);// 聊天详情内容布局
                holder.headView = (ImageView) convertView.findViewById(R.id.msg_compon_bg);
                holder.itemMixLayout = (ItemDialogMixLayout) convertView.findViewById(R.id.msg_compon_content);
                holder.footView = (ImageView) convertView.findViewById(R.id.msg_compon_unread);
            }

            Date date = new Date();

            date.setTime(item.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));
            // The first row has no earlier message to compare with, so its time header is always
            // shown.
            if (position == 0)
            {
                holder.timeLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // position is at least 1 here, so the previous chat exists.
                long currentTime = item.getTimeStamp();
                long lastTime = ((Chat) getItem(position - 1)).getTimeStamp();
                // Only chatters whose id starts with "b:" have the header shown or hidden here.
                if (item.getChatterId().startsWith("b:"))
                {
                    // With Urls.NanWaiTeacher equal to 1, the header shows whenever
                    // DateUtil.isInMinutes says the two stamps are not within 10 minutes;
                    // otherwise the isInOneDay test decides.
                    if (Urls.NanWaiTeacher == 1)
                    {
                        if (!DateUtil.isInMinutes(lastTime, currentTime, 10))
                        {
                            holder.timeLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.timeLayout.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (!DateUtil.isInOneDay(lastTime, currentTime))
                        {
                            holder.timeLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.timeLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // A dealt (read) card hides the unread marker and uses the read color on its header
            // strip; an undealt card shows both unread cues.
            if (item.isDeal())
            {
                holder.footView.setVisibility(View.GONE);
                holder.headView.setBackgroundColor(ctx.getResources().getColor(R.color.dialog_msg_com_read));
            }
            else
            {
                holder.footView.setVisibility(View.VISIBLE);
                holder.headView.setBackgroundColor(ctx.getResources().getColor(R.color.dialog_msg_com_unread));
            }
            holder.itemMixLayout.setVisibility(View.VISIBLE);
            holder.itemMixLayout.setMixText(item.getChatMix());
            // needDeal is true here, so clicking a card also marks it read through
            // dealChatFromNet.
            holder.contentLayout.setOnLongClickListener(onlongLis);
            openChat(item, holder, true);//文字内容点击监听
        }
        else
        {
            if (convertView != null)
            {
                holder = (PersonViewHolder) convertView.getTag();
            }
            else
            {
                // The normal layout holds every kind of content view; showByContentType shows
                // exactly one of them per bind.
                holder = new PersonViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_normal, parent, false);
                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_time_layout);// 时间布局
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_dialog_time);// 聊天时间
                holder.headView = (ImageView) convertView.findViewById(R.id.msg_dialog_other);// 头像
                holder.dialogTextView = (TextView) convertView
                        .findViewById(R.id.msg_dialog_detail_text);// 文字内容
                holder.dialogImageView = (ImageView) convertView
                        .findViewById(R.id.msg_dialog_detail_img);// 图片内容
                holder.imageLayout = (LinearLayout) convertView
                        .findViewById(R.id.msg_dialog_content_img_layout);
                holder.itemSoundLayout = (ItemDialogSoundLayout) convertView
                        .findViewById(R.id.msg_dialog_sound_layout);
                holder.itemFileLayout = (ItemDialogFileLayout) convertView
                        .findViewById(R.id.msg_dialog_file_layout);
                holder.itemNewsLayout = (ItemDialogNewsLayout) convertView
                        .findViewById(R.id.msg_dialog_news_layout);
                holder.itemMixLayout = (ItemDialogMixLayout) convertView
                        .findViewById(R.id.msg_dialog_mix_layout);
                holder.itemPositionLayout = (ItemDialogPositionLayout) convertView
                        .findViewById(R.id.msg_dialog_position_layout);
                holder.itemLinkLayout = (ItemDialogLinkLayout) convertView
                        .findViewById(R.id.msg_dialog_link_layout);
                holder.itemVideoLayout = (ItemDialogVideoLayout) convertView
                        .findViewById(R.id.msg_dialog_video_layout);
                holder.footView = (ImageView) convertView.findViewById(R.id.msg_dialog_my);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_detail_layout);
                holder.stateLayout = (LinearLayout) convertView.findViewById(R.id.chat_state_layout);
                holder.blankView = convertView.findViewById(R.id.chat_blank_view);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.dialog_content_view);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.chat_progress_bar);
                holder.sendFail = (ImageView) convertView.findViewById(R.id.chat_send_fail);
                holder.refusedTipTextView = (TextView) convertView.findViewById(R.id.msg_refused_tip);
                holder.nameView = (TextView)convertView.findViewById(R.id.msg_dialog_detail_other_name);
            }
            Date date = new Date();
            date.setTime(item.getTimeStamp());
            // The time text is always filled; only the header's visibility depends on the gap
            // rules below.
            holder.timeView.setText(DateUtil.getDateStr2(date));
            if (position == 0)
            {
                holder.timeLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                long currentTime = item.getTimeStamp();
                long lastTime = ((Chat) getItem(position - 1)).getTimeStamp();
                // For "u:" chatters, the header is hidden when isInFifteenMinutes holds between
                // this message and the one before it.
                if (item.getChatterId().startsWith("u:"))
                {
                    if (DateUtil.isInFifteenMinutes(lastTime, currentTime))
                    {
                        holder.timeLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.timeLayout.setVisibility(View.VISIBLE);
                    }
                }
                else if (item.getChatterId().startsWith("b:"))
                {
                    // The same 10-minute window as on component cards; otherwise a same-day test
                    // (isInSameDay) is used here.
                    if (Urls.NanWaiTeacher == 1)
                    {
                        if (!DateUtil.isInMinutes(lastTime, currentTime, 10))
                        {
                            holder.timeLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.timeLayout.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (!DateUtil.isInSameDay(lastTime, currentTime))
                        {
                            holder.timeLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.timeLayout.setVisibility(View.GONE);
                        }
                    }
                }

            }
            // Outgoing: own avatar on the right, delivery-state area shown, spacer hidden.
            // Incoming rows mirror this below.
            if (item.getInOut() == Chat.OUT)
            {
            	holder.nameView.setVisibility(View.GONE);
                holder.headView.setVisibility(View.GONE);
                holder.footView.setVisibility(View.VISIBLE);
                holder.stateLayout.setVisibility(View.VISIBLE);
                holder.blankView.setVisibility(View.GONE);

                // A non-empty bubble color on a mix decoration selects a colored bubble drawable
                // by name.
                if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX && item.getChatMix() != null
                        && item.getChatMix().getDecoration() != null
                        && item.getChatMix().getDecoration().getBubbleColor() != null
                        && item.getChatMix().getDecoration().getBubbleColor().length() > 0)
                {
                    // The drawable is looked up by the name my_dialog_bg_ plus the color, in the
                    // package SeuUtil.SUDY_TAG. For example, color "red" looks up
                    // my_dialog_bg_red. getIdentifier returns 0 when no drawable has that name.
                    int sid = ctx.getResources().getIdentifier("my_dialog_bg_" + item.getChatMix().getDecoration().getBubbleColor(), "drawable", SeuUtil.SUDY_TAG);
                    holder.contentLayout.setBackgroundResource(sid);
                }
                else
                {
                    holder.contentLayout.setBackgroundResource(R.drawable.my_dialog_bg);
                }

                // Tapping your own avatar hides the keyboard and opens your own user detail
                // screen.
                holder.footView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        SoftInputUtil.hideSoftInput(v);
                        Intent intent = new Intent(ctx, UserDetailActivity.class);
                        ctx.startActivity(intent);

                    }

                });
                User user = SeuMobileUtil.getCurrentUser();
                // The avatar comes from the current user, not from the chat.
                ShowHeadUtil.getInstance(ctx).showContactListHead(user, holder.footView);
                // Right gravity places outgoing bubbles against the right edge.
                holder.layout.setGravity(Gravity.RIGHT);
                // Delivery status 1 shows the progress spinner. sendMsg sets this status before a
                // resend.
                if (item.getDeliverStatus() == 1)
                {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.sendFail.setVisibility(View.GONE);

                }
                else if (item.getDeliverStatus() == 3)
                {
                    // Status 3 shows the failure icon. Tapping it opens the FailClick dialog for
                    // this chat.
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.VISIBLE);
                    holder.sendFail.setOnClickListener(new FailClick(item));

                }
                else if (item.getDeliverStatus() == 6)
                {
                    // Statuses 6 and 7 hide the spinner and the fail icon and show a tip text,
                    // each with its own string resource.
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                    holder.refusedTipTextView.setVisibility(View.VISIBLE);
                    holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive));

                }
                else if (item.getDeliverStatus() == 7)
                {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                    holder.refusedTipTextView.setVisibility(View.VISIBLE);

                    holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive_not_found));

                }
                else
                {
                    // Every other status hides all three indicators, so a recycled row does not
                    // keep an earlier row's state.
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                }

            }
            else
            {
            	// The sender name is written into the view, but the view stays hidden.
            	holder.nameView.setVisibility(View.GONE);
            	holder.nameView.setText(item.getChatterName());
                holder.refusedTipTextView.setVisibility(View.GONE);
                holder.headView.setVisibility(View.VISIBLE);
                holder.footView.setVisibility(View.GONE);
                holder.stateLayout.setVisibility(View.GONE);
                holder.blankView.setVisibility(View.VISIBLE);

                if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX && item.getChatMix() != null
                        && item.getChatMix().getDecoration() != null
                        && item.getChatMix().getDecoration().getBubbleColor() != null
                        && item.getChatMix().getDecoration().getBubbleColor().length() > 0)
                {
                    // Same name lookup as for outgoing bubbles, with the prefix other_dialog_bg_.
                    int sid = ctx.getResources().getIdentifier("other_dialog_bg_" + item.getChatMix().getDecoration().getBubbleColor(), "drawable", SeuUtil.SUDY_TAG);
                    holder.contentLayout.setBackgroundResource(sid);
                }
                else
                {
                    holder.contentLayout.setBackgroundResource(R.drawable.other_dialog_bg);
                }

                // The protocol part of the chatter id decides how the avatar is found and what a
                // tap on it does.
                Address address = new Address(item.getChatterId());
                if (address.getProtocol().equals("u"))
                {

                    holder.headView.setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // When the chatter id equals my own id, the tap opens my own detail
                            // screen instead of a contact screen.
                            if (item.getMyId().equals(item.getChatterId()))
                            {
                                SoftInputUtil.hideSoftInput(v);
                                Intent intent = new Intent(ctx,
                                        UserDetailActivity.class);
                                ctx.startActivity(intent);
                            }
                            else
                            {
                                SoftInputUtil.hideSoftInput(v);
                                Intent intent = new Intent(ctx,
                                        ContactSomeOneDetailActivity.class);
                                intent.putExtra("fromType", "user");
                                intent.putExtra("fromActivity",
                                        "DialogNewActivity");
                                intent.putExtra("haveSearchIcon", false);
                                intent.putExtra("userName",
                                        item.getChatterName());
                                // The contact screen receives the numeric user id parsed from the
                                // address path. A non-numeric path would make parseLong throw.
                                intent.putExtra("user", Long
                                        .parseLong(new Address(item
                                                .getChatterId()).getPath()));
                                ctx.startActivity(intent);
                            }

                        }
                    });
                    // The same parsed id is the key into the shared avatar map.
                    long userId = Long.parseLong(new Address(item.getChatterId()).getPath());
                    ShowHeadUtil.getInstance(ctx).showListHead(map.get(userId), holder.headView, userId);
                }
                else if (item.getChatterId().equals("b:0"))
                {

                    ImageUtil.showNetWorkRoundImage("drawable://" + R.drawable.schoolinform_icon, holder.headView, options);
                }
                else
                {
                    // Any other box gets its icon from the message-box URL, with type=icon and the
                    // box id taken from the address path.
                    String imgUrl = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + address.getPath();
                    ImageUtil.showNetWorkRoundImage(imgUrl, holder.headView, options);
                }
                holder.layout.setGravity(Gravity.LEFT);
                // Incoming rows never show the send spinner or the fail icon.
                holder.progressBar.setVisibility(View.GONE);
                holder.sendFail.setVisibility(View.GONE);
            }

            // openChat runs after showByContentType, so its click listener on the content view is
            // added on top of the long-press listener set there.
            showByContentType(item, holder, onlongLis);
            openChat(item, holder, false);

        }
        // Holders built for the system layout never set itemMixLayout, so the null check keeps the
        // message id from being set on them.
        if(holder.itemMixLayout!=null){
        	holder.itemMixLayout.setMsgId(item.getId());
        }
        // Setting the tag on every bind is harmless for reused views, and it is required for newly
        // inflated ones.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Shows exactly one content view inside a normal bubble and fills it. Every branch hides the
     * other views, because a recycled row may have shown any of them.
     */
    private void showByContentType(Chat item, PersonViewHolder holder, OnLongClickListener onlongLis)
    {
        if (item.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO)
        {
            // 图片
            holder.dialogTextView.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);

            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);

            holder.contentLayout.setOnLongClickListener(onlongLis);

            
            // The photo is loaded with photoOptions and the chat id, so the image view shows no
            // placeholder while loading.
            item.getChatPhoto().showImage(holder.dialogImageView,ctx,photoOptions,item.getId());
        }
        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND)
        {// 语音
            // The sound view gets its data first. This branch adds no long-press to the content
            // layout; the sound view's own long-press is set at the end of the method.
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

        }
        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE)
        {// 文件
            // File chats get long-press on the content layout, like most other kinds.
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
        }
        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_NEWS)
        {// 新闻
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.VISIBLE);
            // true is passed here, in contrast with the complex layout, which passes false.
            holder.itemNewsLayout.setChatData(item, true);

            holder.contentLayout.setOnLongClickListener(onlongLis);

            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);

        }
        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX)
        {// 图文
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.VISIBLE);
            // The mix layout receives the parsed mix body; its message id is set later by getView.
            holder.itemMixLayout.setMixText(item.getChatMix());

            holder.contentLayout.setOnLongClickListener(onlongLis);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);

        }
        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_POSITION)
        { // 位置
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.VISIBLE);
            // The position view gets the whole chat to render.
            holder.itemPositionLayout.setChatData(item);
            holder.itemVideoLayout.setVisibility(View.GONE);

            holder.contentLayout.setOnLongClickListener(onlongLis);

        }
        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_LINK)
        { // 链接
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.VISIBLE);
            // The link view gets the whole chat to render.
            holder.itemLinkLayout.setChatData(item);
            holder.itemVideoLayout.setVisibility(View.GONE);

            holder.contentLayout.setOnLongClickListener(onlongLis);

        }
        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO)
        { // 视频
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.VISIBLE);
            // The video view gets the whole chat to render.
            holder.itemVideoLayout.setChatData(item);
            holder.contentLayout.setOnLongClickListener(onlongLis);

        }
        else
        {// 文字
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);

            holder.dialogTextView.setVisibility(View.VISIBLE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);

            // This branch is the fallback for every content type not matched above.
            String content = item.getContent();
            // Content longer than one character also gets link handling; content of one character
            // or less only gets the padding below.
            if (content.length() > 1)
            {// 汇总、系统提示、文字
                // When the parsed text is one character or shorter, four spaces are put in front
                // of it. For example, a one-character result becomes five characters, which widens
                // a tiny bubble. replace runs up to three times on the same content.
                holder.dialogTextView.setText((parser.replace(content, false).length() > 1 ? parser
                        .replace(content, false) : " " + " " + " "
                        + " " + parser.replace(content, false)));
                holder.contentLayout.setOnLongClickListener(onlongLis);
                // Only text that comes back from setText as a Spannable has URL spans to replace.
                if (holder.dialogTextView.getText() instanceof Spannable)
                {
                    boolean hasLink = false;
                    // hasLink is true only when the link URL is non-null, not empty, and not the
                    // literal string "null". It is passed to every replacement span.
                    if (item.getImLinkUrl()!=null&&!item.getImLinkUrl().equals("")&&!item.getImLinkUrl().equals("null")) {
                    	hasLink = true;
					}
                    
                    // 处理超链接
                    Spannable sp = (Spannable) holder.dialogTextView
                            .getText();
                    // Spans are read from the current text, and the copy in style is changed. The
                    // loop then uses sp's start and end offsets, which match the copy's positions.
                    int end = holder.dialogTextView.getText().length();
                    URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                    SpannableStringBuilder style = new SpannableStringBuilder(
                            holder.dialogTextView.getText());
                    for (URLSpan url : urls)
                    {
                        // Each plain URLSpan is removed and replaced by a MyURLSpan over the same
                        // range, so taps go to the app's own span handler.
                        style.removeSpan(url);
                        String hrefStr = url.getURL();
                         MyURLSpan myURLSpan = new MyURLSpan(ctx, hrefStr,hasLink);
                        style.setSpan(myURLSpan, sp.getSpanStart(url),
                    sp.getSpanEnd(url),
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    holder.dialogTextView.setText(style);
                    // Without a movement method, the spans in the TextView would not react to
                    // taps.
                    holder.dialogTextView.setMovementMethod(LinkMovementClickMethod
                            .getInstance_2());
                    // The text view gets the same long-press listener as its container, so
                    // pressing on the text also opens the dialog.
                    holder.dialogTextView.setOnLongClickListener(onlongLis);

                }

            }
            else
            {
                // Same padding rule for short content. No link handling is done on this path.
                holder.dialogTextView.setText((parser.replace(content, false).length() > 1 ? parser
                        .replace(content, false) : " " + " " + " "
                        + " " + parser.replace(content, false)));
                holder.contentLayout.setOnLongClickListener(onlongLis);
            }
        }
        // Runs for every content type, including the views that are hidden.
        holder.itemSoundLayout.setOnLongClickListener(onlongLis);
    }

    /**
     * Sets the click action of the row's content layout. Every path sets a listener, so a recycled
     * row never keeps the previous chat's action. needDeal is true only for component cards; when
     * it is false, the external-URL paths do not mark the chat read.
     */
    private void openChat(final Chat item, PersonViewHolder holder, final boolean needDeal)
    {
        // External-URL messages are matched before the chatter test, so even a "u:" chatter takes
        // this path.
        if (item.getMessageType() == Chat.MESSAGETYPE_EXTURL){
            // The same non-empty and not-"null" test as hasLink in showByContentType.
            if (item.getImLinkUrl() != null && !item.getImLinkUrl().equals("") && !item.getImLinkUrl().equals("null"))
            {
            	
                holder.contentLayout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	if (needDeal) {
							 dealChatFromNet(item);
						}
                        
                         User user = SeuMobileUtil.getCurrentUser();
                        // The receiver's id and uxid are empty strings when no user is logged in.
                        // recvBoxId is always sent with an empty value, and ucp_sendMsgId comes
                        // from the chat's attributes.
                        String str = "iportal.im.imid=" + item.getId() + "&iportal.im.recvUid=" + (user == null ? "" : user.getId()) + "&iportal.im.recvUxid=" + (user == null ? "" : user.getUxid()) + "&iportal.im.recvBoxId=" + "&ucp_sendMsgId=" + item.getImAttrbutes("ucp_sendMsgId");
                        String urlStr = item.getImLinkUrl();
                        // A URL that already has a query gets & plus the parameters; one without a
                        // query gets ? first.
                        if (urlStr.indexOf('?') != -1)
                        {
                            urlStr += ("&" + str);
                        }
                        else
                        {
                            urlStr += ("?" + str);
                        }
                        Intent intent = new Intent(ctx, HtmlAppActivity.class);
                        intent.putExtra("appUrl", urlStr);
                        ctx.startActivity(intent);

                    }

                });
            }
            else
            {
            	 // Box chats other than "b:0" open through ChatOperationUtil.openAppMsg after the
            	 // optional read marking.
            	 if (item.getChatterId().startsWith("b:") && !item.getChatterId().equals("b:0"))
                 {
                     holder.contentLayout.setOnClickListener(new OnClickListener()
                     {
                    	 @Override
                         public void onClick(View v)
                         {
                    		 if (needDeal) {
 								dealChatFromNet(item);
 							}

                    		 ChatOperationUtil.openAppMsg(ctx, item);
                         }
                     });

                 }
            	 else
            	 {
            	     // All other external-URL chats without a link can only be marked read on
            	     // click.
            	     holder.contentLayout.setOnClickListener(new OnClickListener()
            	     {
            	         @Override
            	         public void onClick(View v)
            	         {
            	             if (needDeal) {
            	                 dealChatFromNet(item);
            	             }
            	         }
            	     });
            	 }
            }
           
        }
        else if (item.getChatterId().startsWith("u:"))
        {
            // For "u:" chatters, each kind of content opens its own detail screen.
            if (item.getContentType() == Chat.CONTENT_TYPE_PHOTO || item.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO)//图片
            {
                holder.contentLayout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // 隐藏软键盘
                        SoftInputUtil.hideSoftInput(v);
                        Intent intent = new Intent(ctx, DialogPictureActivity.class);
                        intent.putExtra("chatId", item.getId());
                        intent.putExtra("type", "1");
                        // The result comes back to the hosting activity's onActivityResult under
                        // code 3004.
                        ctx.startActivityForResult(intent, 3004);

                    }
                });
            }
            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE)
            {//文件
                holder.contentLayout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The keyboard is hidden only when some view has focus; getCurrentFocus
                        // returns null otherwise.
                        if (ctx.getCurrentFocus() != null)
                        {
                            InputMethodManager inputMangager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMangager.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                        }
                        Intent intent = new Intent(ctx, DialogFileDetailActivity.class);
                        intent.putExtra("chatId", item.getId());
                        intent.putExtra("doc", item.getChatDocument());
                        // The document travels in the intent, and the result comes back under code
                        // 3031.
                        ctx.startActivityForResult(intent, 3031);
                    }
                });
            }
            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_POSITION)
            {//位置
                holder.contentLayout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (ctx.getCurrentFocus() != null)
                        {
                            InputMethodManager inputMangager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMangager.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                        }
                        Intent mapIntent = new Intent(ctx, DialogMapDetailActivity.class);
                        mapIntent.putExtra("chatId", item.getId());
                        ctx.startActivity(mapIntent);
                    }
                });
            }
            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_LINK)
            {//链接
                holder.contentLayout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (ctx.getCurrentFocus() != null)
                        {
                            InputMethodManager inputMangager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMangager.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                        }
                        Intent intent = new Intent(ctx, HtmlAppActivity.class);
                        intent.putExtra("appUrl", item.getChatLink().getHref());
                        String sub = item.getChatLink().getTitle();
                        // A link with no title shows its href as the screen name.
                        if (sub == null || sub.length() == 0)
                        {
                            sub = item.getChatLink().getHref();
                        }
                        intent.putExtra("appName", sub);
                        ctx.startActivity(intent);
                    }
                });
            }
            else
            {
                // An empty listener replaces whatever listener a recycled row had, so tapping
                // other "u:" content does nothing.
                holder.contentLayout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	
                    }
                });
            }
        }
        else
        {
            // Any other chatter can only be marked read, and only when needDeal is set.
            holder.contentLayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	if (needDeal) {
						 dealChatFromNet(item);
					}
                   
                }
            });
        }
    }

    /**
     * Removes one chat from the database and from the shared list. It posts the new latest
     * timestamp on the bus, and when the removed chat was the newest it rewrites the conversation
     * summary. A SQLException is logged; the list may already have changed by then.
     */
    private void deleteMsgFromLocal(Chat item)
    {
        String chatId = item.getId();
        try
        {
            Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
            Dao<Conversation, Long> conDao = DBHelper.getInstance(ctx).getConversationDao();

            // The row is deleted by id with raw SQL on the t_m_chat table.
            chatDao.executeRaw("delete from t_m_chat where id=?", chatId);
            // The index is read before removal; it is needed to tell whether the removed chat was
            // the last one.
            int index = chatList.indexOf(item);
            chatList.remove(item);
            if (chatList.size() > 0)
            {
                Chat chat = chatList.get(chatList.size() - 1);
                // Listeners learn the timestamp of the chat now at the end of the list.
                BusProvider.getInstance().post(new MsgAdapterEvent(chat.getTimeStamp()));
                // Example: with five chats, removing index 4 leaves size 4. Index equals size, so
                // the conversation's content and timestamp are rewritten from the new last chat.
                // Removing any other index leaves the conversation as it was.
                if (index == chatList.size())
                {
                    String content = ChatOperationUtil.getContentFromChat(ctx, chat);

                    conDao.executeRaw("update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?", content, chat.getTimeStamp() + "", chat.getChatterId());
                }

            }
            else
            {
                // With no chats left, the current time is posted as the timestamp.
                BusProvider.getInstance().post(new MsgAdapterEvent(System.currentTimeMillis()));
            }

            // Refreshes the ListView after the shared list has shrunk.
            notifyDataSetChanged();

        }
        catch (SQLException e)
        {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Deletes a chat on the server first. The local copy is removed only when the server replies
     * with result "1".
     */
    private void deleteMsgFromNet(final Chat item)
    {
        String chatId = item.getId();
        // An id of "-1" is deleted only locally; no request is sent.
        if (chatId.equals("-1"))
        {
            deleteMsgFromLocal(item);
        }
        else
        {
            RequestParams params = new RequestParams();
            params.put("ownerId", item.getMyId());
            params.put("messageId", chatId);
            // The owner is the chat's own myId, and the message is the chat id.
            SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    if (response != null)
                    {
                        try
                        {
                            // Any result other than "1" leaves the chat in place and logs the
                            // server's reason.
                            if (response.getString("result").equals("1"))
                            {
                                deleteMsgFromLocal(item);
                            }
                            else
                            {
                                SeuLogUtil.error(this.toString(), response.getString("reason"));
                            }
                        }
                        catch (JSONException e)
                        {
                            SeuLogUtil.error(e);
                        }


                    }
                    // The superclass handler runs after the local deletion, whatever the result.
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFinish()
                {
                    super.onFinish();
                }
            });
        }
    }

    /**
     * Prepares a resend. The chat is marked status 1, so the row shows the spinner, and the item
     * and file path are posted on the bus for the code that actually sends.
     */
    private void sendMsg(final Chat item, String filePath)
    {
        // A null or empty path skips the file check. This is how text resends get through.
        if (filePath != null && filePath.length() > 0)
        {
            File file = new File(filePath);
            if (!file.exists())
            {
                ToastUtil.show("获取文件失败");
                // A missing file stops the resend with a toast; the status is left unchanged.
                return;
            }
        }
        // 标记为发送中
        item.setDeliverStatus(1);
        notifyDataSetChanged();
        // The event carries the same Chat object whose status was just changed.
        BusProvider.getInstance().post(new MsgAdapterEvent(item, filePath));

    }

    /**
     * Opens the copy, delete and forward dialog for one chat. Forward is offered only when
     * delivery status is 2.
     */
    class MsgOnLongClickListener implements OnLongClickListener
    {
        private Chat item;

        public MsgOnLongClickListener(Chat item)
        {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v)
        {
            AlertDialog.Builder builder = new Builder(ctx);
            builder.setTitle("操作");

            String[] ops = null;
            if (item.getDeliverStatus() == 2)
            {
                ops = new String[]{"复制消息内容", "删除消息", "转发"};
            }
            else
            {
                ops = new String[]{"复制消息内容", "删除消息"};
            }

            // A single-choice list calls onClick as soon as an entry is tapped. which is the
            // entry's index in ops, so the order of the strings above fixes the meaning of 0, 1
            // and 2.
            builder.setSingleChoiceItems(ops, 0, new DialogInterface.OnClickListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == 0)
                    {
                        // This is the older android.text ClipboardManager; the suppression above
                        // covers its deprecation.
                        ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (item.getContentType() == Chat.CONTENT_TYPE_PHOTO || item.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO)
                        {
                            ToastUtil.show("图片不能复制到剪贴板");
                            // Kinds that are not text clear the clipboard instead of leaving older
                            // content in it.
                            clip.setText("");
                        }
                        else if (item.getContentType() == Chat.CONTENT_TYPE_SOUND || item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND)
                        {
                            ToastUtil.show("语音不能复制到剪贴板");
                            clip.setText("");
                        }
                        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE)
                        {
                            ToastUtil.show("文件不能复制到剪贴板");
                            clip.setText("");
                        }
                        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_NEWS)
                        {
                            ToastUtil.show("新闻不能复制到剪贴板");
                            clip.setText("");
                        }
                        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX){
                        	ToastUtil.show("不能复制到剪贴板");
                        	clip.setText("");
                        }
                        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_POSITION)
                        {
                            ToastUtil.show("位置不能复制到剪贴板");
                            clip.setText("");
                        }
                        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_LINK)
                        {
                            ToastUtil.show("链接不能复制到剪贴板");
                            clip.setText("");
                        }
                        else if (item.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO)
                        {
                            ToastUtil.show("视频不能复制到剪贴板");
                            clip.setText("");
                        }
                        else
                        {
                            // At-mention tags are replaced by a space. Example: "hi <at uid=1
                            // uxid=2 name=x/> there" becomes "hi   there".
                            String content = item.getContent().replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
                            clip.setText(content);
                        }

                    }
                    else if (which == 1)
                    {
                        // Statuses 1, 3, 6 and 7 are deleted only locally. Status 2 and any other
                        // value go through the server first.
                        if (item.getDeliverStatus() == 3)
                        {
                            deleteMsgFromLocal(item);
                        }
                        else if (item.getDeliverStatus() == 1)
                        {
                            deleteMsgFromLocal(item);
                        }
                        else if (item.getDeliverStatus() == 2)
                        {
                            deleteMsgFromNet(item);
                        }
                        else if (item.getDeliverStatus() == 6 || item.getDeliverStatus() == 7)
                        {
                            deleteMsgFromLocal(item);
                        }
                        else
                        {
                            deleteMsgFromNet(item);
                        }
                    }
                    else if (which == 2)
                    {// 转发
                    	// Mixed chats cannot be forwarded. The return leaves before dismiss.
                    	if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX) {
                    		ToastUtil.show("不能转发");
							return ;
						}
                        // The forwarded copy is rebuilt from the content string and the content
                        // type.
                        Chat refChat = ChatOperationUtil.refChat(ctx, item.getContent(), item.getContentType());
                        String resId = ChatOperationUtil.getResId(item);
                        String thumbId = ChatOperationUtil.getThumbResId(item);

                        // A resource id gets the prefix "ref:" plus the source chat id. Example:
                        // id 42 and resource abc give ref:42:abc. An id already starting with
                        // "ref" is kept, so forwarding a forward does not stack prefixes.
                        if (resId.length() > 0 && !resId.startsWith("ref"))
                        {
                            resId = "ref:" + item.getId() + ":" + resId;
                            ChatOperationUtil.setResId(refChat, resId);
                        }
                        // A thumbnail id may be null, so it is tested for null before the prefix
                        // rule.
                        if (thumbId != null && thumbId.length() > 0 && !thumbId.startsWith("ref"))
                        {
                            thumbId = "ref:" + item.getId() + ":" + thumbId;
                            ChatOperationUtil.setThumbResId(refChat, thumbId);
                        }
                        // The copy gets status 2 when the original has it, and status 1 otherwise.
                        if (item.getDeliverStatus() == 2)
                        {
                            refChat.setDeliverStatus(2);
                        }
                        else
                        {
                            refChat.setDeliverStatus(1);
                        }

                        Intent intent = new Intent(ctx, DialogRefSelectConvActivity.class);
                        // The copy is put in the intent as an extra for the conversation picker.
                        intent.putExtra("refChat", refChat);
                        ctx.startActivity(intent);

                    }
                    dialog.dismiss();
                }

            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
            // Returning true consumes the long press, so no click fires afterwards.
            return true;
        }
    }

    /**
     * Opens the resend, copy and delete dialog behind the failure icon of outgoing status-3 chats.
     */
    class FailClick implements OnClickListener
    {
        private Chat item;

        public FailClick(Chat item)
        {
            this.item = item;
        }

        @Override
        public void onClick(View v)
        {
            AlertDialog.Builder builder = new Builder(ctx);
            builder.setTitle("操作");

            String[] ops = {"重新发送", "复制消息内容", "删除消息"};
            builder.setSingleChoiceItems(ops, 0, new DialogInterface.OnClickListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case 0:

                            if (item.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO)
                            {// 图片
                                // A photo is resent from its thumb path. sendMsg first checks that
                                // the file exists.
                                sendMsg(item, item.getChatPhoto().getThumb().getPath());

                            }
                            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND)
                            {// 语音
                                // A sound is resent from its audio file path.
                                sendMsg(item, item.getChatSound().getAudio().getPath());
                            }
                            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE)
                            {// 文件
                                // The file size is turned into a readable size text, which
                                // checkNet receives together with the listener.
                                long nSize = item.getChatDocument().getFile().getSize();
                                final String strTip = SeuUtil.changeBtoKb(nSize);


                                // The resend happens only in checkDone; checkFail does nothing, so
                                // the chat stays in the failed state.
                                SeuMobileUtil.checkNet(ctx, new CheckNetListener()
                                {
                                    @Override
                                    public void checkDone()
                                    {
                                        sendMsg(item, item.getChatDocument().getFile().getPath());

                                    }

                                    @Override
                                    public void checkFail()
                                    {


                                    }
                                }, strTip);

                            }
                            else
                            {// 暂时只支持图片、语音和文件
                                // The empty path skips the file check in sendMsg.
                                sendMsg(item, "");
                            }

                            break;
                        case 1:

                            ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                            String msgType = null;
                            if (item.getContentType() == Chat.CONTENT_TYPE_PHOTO || item.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO)
                            {
                                msgType = "图片";
                                ToastUtil.show(msgType + "不能复制到剪贴板");
                                clip.setText("");
                            }
                            else if (item.getContentType() == Chat.CONTENT_TYPE_SOUND || item.getContentType() == Chat.CONTENT_TYPE_IM_SOUND)
                            {
                                msgType = "语音";
                                ToastUtil.show(msgType + "不能复制到剪贴板");
                                clip.setText("");
                            }
                            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_FILE)
                            {
                                msgType = "文件";
                                ToastUtil.show(msgType + "不能复制到剪贴板");
                                clip.setText("");
                            }
                            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_NEWS)
                            {
                                msgType = "新闻";
                                ToastUtil.show(msgType + "不能复制到剪贴板");
                                clip.setText("");
                            }
                            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_MIX){
                            	ToastUtil.show("不能复制到剪贴板");
                            	clip.setText("");
                            }
                            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_POSITION)
                            {
                                msgType = "位置";
                                ToastUtil.show(msgType + "不能复制到剪贴板");
                                clip.setText("");
                            }
                            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_LINK)
                            {
                                msgType = "链接";
                                ToastUtil.show(msgType + "不能复制到剪贴板");
                                clip.setText("");
                            }
                            else if (item.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO)
                            {
                                msgType = "视频";
                                ToastUtil.show(msgType + "不能复制到剪贴板");
                                clip.setText("");
                            }
                            else
                            {
                                // The same at-tag stripping as in the long-press dialog.
                                String content = item.getContent().replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
                                clip.setText(content);
                            }

                            break;
                        case 2:
                            // Failed chats are only ever deleted locally.
                            deleteMsgFromLocal(item);
                            break;
                        default:
                            break;
                    }
                    // Dismissed after every choice, including the file resend that is still
                    // waiting for checkNet.
                    dialog.dismiss();
                }

            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

    }
    
    /**
     * Only undealt chats are marked, so clicking again on a read chat sends nothing. A
     * setMessageRead command with the message id goes out over XMPP before the local update.
     */
    private void dealChatFromNet(Chat chat){
    	if (!chat.isDeal()) {
            Command cmd =new Command();
            cmd.setMethod("setMessageRead");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("messageId", chat.getId());
            cmd.setParams(map);
            // The null second argument is passed through to sendCommand.
            XMPPManager.getInstance().sendCommand(cmd,null);
			dealChatFromLocal(chat);
		}
    }
    /**
     * Saves the read flag in the database, refreshes the list, and updates the conversation
     * between myId and chatterId.
     */
    private void dealChatFromLocal (Chat chat){//处理数据库
    	
        try {//更新布尔字段
        	Dao<Chat,String> chatDao = DBHelper.getInstance(ctx).getChatDao();
        	// The flag is set on the in-memory chat before the update, so the list shows it as
        	// read even when the update throws.
        	chat.setDeal(true);
			chatDao.update(chat);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		notifyDataSetChanged();//更新view
		// Runs after the refresh whether or not the database update succeeded.
		MessageSaveUtil.updateCurrentConversation(chat.getMyId(), chat.getChatterId(), ctx);
	}

}

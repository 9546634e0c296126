/*
 * Stores received chat messages and keeps per-user conversation summaries in step: prepareEvent
 * writes the message as a Chat, then creates or updates the Conversation keyed by userId and
 * targetId, raises its unread count unless it is the conversation set as current, and may start a
 * notification. The read helpers return unread counts for lookups and the notification bar, and
 * updateCurrentConversation clears them. The current-conversation pair is shared static state
 * guarded by the class lock.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.MNotification.NewMessageNotice;

import org.apache.commons.lang.math.RandomUtils;

import java.util.List;

/**
 * 收到的消息入库、会话未读数的维护
 */
public class MessageSaveUtil {
	// 当前打开的会话，其消息不计未读也不通知
	private static String currentUserId = "";
	private static String currentTargetId = "";

	public static synchronized void setCurrentConversation(String userId, String targetId) {
		currentUserId = userId;
		currentTargetId = targetId;
	}

	private static synchronized boolean isCurrent(String userId, String targetId) {
		return currentUserId.equals(userId) && currentTargetId.equals(targetId);
	}

	/**
	 * 收到的消息转为Chat保存，并更新对应会话
	 */
	public static void prepareEvent(ReceiveChatMsgEvent event, Context context) {
		Message message = event.message;
		Chat chat = new Chat();
		chat.setId(message.getId());
		// Messages sent to a group box ("b:" prefix) are filed under the logged-in user, e.g.
		// "u:7", with the box as chatter; other messages are filed under their recipient with the
		// sender as chatter.
		if (message.getTo() != null && message.getTo().startsWith("b:")) {
			chat.setMyId("u:" + SeuMobileUtil.getLoginUserId(context));
			chat.setChatterId(message.getTo());
			chat.setChatterName(message.getToName());
		} else {
			chat.setMyId(message.getTo());
			chat.setChatterId(message.getFrom());
			chat.setChatterName(message.getFromName());
		}
		chat.setInOut(Chat.IN);
		chat.setDeliverStatus(4);
		chat.setMessageType(message.getMessageType());
		chat.setBusinessType(message.getBusinessType());
		chat.setBusinessTypeName(message.getBusinessTypeName());
		chat.setContentType(message.getContentType());
		chat.setContent(message.getContent());
		chat.setVersion(String.valueOf(message.getContentVersion()));
		chat.setAttributes(message.getAttributes() == null ? "{}" : message.getAttributes().toString());
		chat.setTimeStamp(message.getTimeStamp());
		chat.setDeal(false);
		chat.setUploadState(1);
		// Decided before any database write and reused below for both the unread count and the
		// notification.
		boolean current = isCurrent(chat.getMyId(), chat.getChatterId());
		Conversation conv = null;
		try {
			// Saved by message id, so a repeat delivery of the same id replaces the earlier row
			// instead of adding one.
			DBHelper.getInstance(context).getChatDao().createOrUpdate(chat);
			Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
			conv = dao.queryBuilder().where().eq("userId", chat.getMyId()).and().eq("targetId", chat.getChatterId())
					.queryForFirst();
			if (conv == null) {
				conv = new Conversation();
				// A new conversation gets a random id; later lookups find it by userId and
				// targetId, not by id.
				conv.setId(RandomUtils.nextLong());
				conv.setUserId(chat.getMyId());
				conv.setTargetId(chat.getChatterId());
			}
			String speakerId = chat.getImSpeakerId();
			boolean group = speakerId != null && speakerId.length() > 0;
			// A non-empty speaker id marks the conversation as a group, otherwise the stored flag
			// is kept; the name is only replaced when non-empty, so a blank name does not erase
			// it.
			conv.setIsGroupBox(group ? 1 : (conv.getIsGroupBox()));
			if (chat.getChatterName() != null && chat.getChatterName().length() > 0) {
				conv.setTargetName(chat.getChatterName());
			}
			String content = ChatOperationUtil.getContentFromChat(context, chat);
			conv.setMsgContent(group && chat.getImSpeakerName() != null ? chat.getImSpeakerName() + ": " + content : content);
			conv.setMsgTimeStamp(chat.getTimeStamp());
			conv.setTimeStamp(chat.getTimeStamp());
			conv.setLastMessageId(chat.getId());
			conv.setIsTroubleFree(chat.getImMute());
			if (!current) {
				conv.setUnReadCount(conv.getUnReadCount() + 1);
				String at = chat.getImAttrbutes("im_at", "");
				// Wrapping both sides in commas matches whole ids: with im_at "u:7,u:12", "u:7"
				// matches but "u:1" does not.
				if (("," + at + ",").contains("," + chat.getMyId() + ",")) {
					conv.setAtMessageId(chat.getId());
					conv.setAtMessageTime(String.valueOf(chat.getTimeStamp()));
				}
			}
			dao.createOrUpdate(conv);
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		event.chat = chat;
		event.conv = conv;
		// Conversations with im mute 1 and the open one are not notified.
		if (!current && chat.getImMute() != 1) {
			MNotification.getInstance().startNotification(context);
		}
	}

	/**
	 * 会话已读：未读数清零并去掉@标记
	 */
	public static void updateCurrentConversation(String userId, String targetId, Context context) {
		try {
			Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
			Conversation conv = dao.queryBuilder().where().eq("userId", userId).and().eq("targetId", targetId)
					.queryForFirst();
			// Nothing is posted when no conversation exists.
			if (conv != null) {
				conv.setUnReadCount(0);
				conv.setAtMessageId("");
				conv.setAtMessageTime("");
				dao.update(conv);
				BusProvider.getInstance().post(new HttpQueryConvsEvent());
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
	}

	public static int getUnreadCount(String userId, String targetId, Context context) {
		try {
			Conversation conv = DBHelper.getInstance(context).getConversationDao().queryBuilder().where()
					.eq("userId", userId).and().eq("targetId", targetId).queryForFirst();
			return conv == null ? 0 : conv.getUnReadCount();
		} catch (Exception e) {
			SeuLogUtil.error(e);
			return 0;
		}
	}

	/**
	 * 当前用户某个消息盒子的未读数
	 */
	public static int getNoticeFromConversation(Context context, String targetId) {
		return getUnreadCount("u:" + SeuMobileUtil.getLoginUserId(context), targetId, context);
	}

	/**
	 * 当前用户全部未读消息的统计，用于通知栏
	 */
	public static NewMessageNotice getFromConversation(Context context) {
		NewMessageNotice notice = new NewMessageNotice();
		try {
			// Only conversations with unread messages, newest first, so the first one supplies the
			// name and preview; e.g. unread counts 2, 1 and 5 give 8 messages across 3
			// conversations.
			List<Conversation> convs = DBHelper.getInstance(context).getConversationDao().queryBuilder()
					.orderBy("msgTimeStamp", false).where().eq("userId", "u:" + SeuMobileUtil.getLoginUserId(context))
					.and().gt("unReadCount", 0).query();
			int count = 0;
			for (Conversation conv : convs) {
				count += conv.getUnReadCount();
			}
			notice.setMsgCount(count);
			notice.setConversationCount(convs.size());
			if (convs.size() > 0) {
				Conversation last = convs.get(0);
				notice.setFromName(last.getTargetName());
				notice.setLastMessageContent(last.getMsgContent());
				notice.setLastMessageId(last.getLastMessageId());
				notice.setVoiceTip(last.getIsTroubleFree() == 1);
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		return notice;
	}
}

/*
 * Singleton that shows the new-message notification. startNotification schedules one Timer task
 * 500 ms later. That task reads message statistics, builds the title and content, and passes them
 * to notice. notice posts under one fixed ID, so each call replaces the previous notification, and
 * clearNotification removes it. isRunning is shared between the caller and the Timer thread to
 * keep only one task pending.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 通知类
 */
public class MNotification {
	// 通知ID
	private static final int NOTIFCAITON_ID = 52;
	// 单例
	private static final MNotification INSTANCE = new MNotification();

	public static MNotification getInstance() {
		return INSTANCE;
	}

	private long userId = 0;

	public static class NewMessageNotice {

		/**
		 * 总消息数量
		 */
		private int msgCount;

		private String lastMessageContent;

		private String lastMessageId;
		/**
		 * 会话数量
		 */
		private int conversationCount;

		public int getMsgCount() {
			return msgCount;
		}

		public void setMsgCount(int msgCount) {
			this.msgCount = msgCount;
		}

		public String getLastMessageContent() {
			return lastMessageContent;
		}

		public void setLastMessageContent(String lastMessageContent) {
			this.lastMessageContent = lastMessageContent;
		}

		public int getConversationCount() {
			return conversationCount;
		}

		public void setConversationCount(int conversationCount) {
			this.conversationCount = conversationCount;
		}

		private String fromName;

		public String getFromName() {
			return fromName;
		}

		public void setFromName(String fromName) {
			this.fromName = fromName;
		}

		private boolean voiceTip;

		public boolean isVoiceTip() {
			return voiceTip;
		}

		public void setVoiceTip(boolean voiceTip) {
			this.voiceTip = voiceTip;
		}

		public void setLastMessageId(String noticeMessageId) {
			this.lastMessageId = noticeMessageId;
		}

		public String getLastMessageId() {
			return lastMessageId;
		}
	}

	private Timer timer;
	/**
	 * Set while a scheduled task is pending and cleared in the task's finally block, so calls made
	 * during the 500 ms delay are ignored.
	 */
	private boolean isRunning;

	{
		timer = new Timer();
	}

	public void startNotification(final Context context) {
		// Returning here skips scheduling. Messages that arrive during the wait are picked up by
		// the pending task's statistics read.
		if (isRunning) {
			return;
		}
		isRunning = true;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				try {

					NewMessageNotice statistc = MessageSaveUtil.getFromConversation(context);
					int count = statistc.getMsgCount();
					// With no messages nothing is shown, and the finally block still clears
					// isRunning.
					if (count == 0) {
						return;
					}

					String format = context.getResources().getString(R.string.new_msg_notice_format1);
					String title = MessageFormat.format(format, statistc.getFromName(), count);
					// One conversation uses format1 with sender name and count. More than one uses
					// format2 with conversation count and message count, for example 3
					// conversations and 7 messages.
					if (statistc.getConversationCount() > 1) {
						format = context.getResources().getString(R.string.new_msg_notice_format2);
						title = MessageFormat.format(format, statistc.getConversationCount(), count);
					}

					String content = statistc.getLastMessageContent();
					// Content over 20 characters is cut to its first 20 plus "...", so a
					// 25-character message shows 23 characters.
					if (content != null && content.length() > 20) {
						content = new StringBuilder(String.valueOf(content.substring(0, 20))).append("...").toString();
					}

					// 会话有摘要时以摘要作为内容
					Chat chat = getChatById(statistc.getLastMessageId());
					// A non-empty chat summary replaces the truncated content completely.
					String summary = chat == null ? null : chat.getSummary();
					if (summary != null && summary.length() > 0) {
						content = summary;
					}

					// The same sender-prefixed content is passed as both the ticker text and the
					// message body.
					content = MessageFormat.format("{0}:{1}", statistc.getFromName(), content);

					String statusTitle = context.getResources().getString(R.string.new_msg_notice_title_format);
					statusTitle = MessageFormat.format(statusTitle, statistc.getFromName());
					notice(context, content, title, content, statistc.isVoiceTip());

				} finally {
					// Clearing in finally re-enables scheduling even when statistics, formatting
					// or notice throw.
					isRunning = false;
				}

			}

			private Chat getChatById(String lastMessageId) {
				Chat chat;
				try {
					// A null id is looked up as "-1". A database error is logged and treated as no
					// chat.
					lastMessageId = lastMessageId == null ? "-1" : lastMessageId;
					chat = DBHelper.getInstance(context).getChatDao().queryForId(lastMessageId);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
					chat = null;
				}
				return chat;
			}
		}, 500l);
	}

	/**
	 * 发送通知
	 * 
	 * @param statusBar
	 *            状态栏滚动
	 * @param voiceTip
	 *            为true时不发送通知
	 */
	public void notice(Context context, String statusBar, String title, String msg, boolean voiceTip) {
		do {
			// voiceTip为true时不发送通知
			if (voiceTip) {
				// When voiceTip is true, nothing is posted, the stored userId is left unchanged,
				// and no earlier notification is cleared.
				break;
			}
			userId = SeuMobileUtil.getLoginUserId(context);
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
			String statusTitle = context.getResources().getString(R.string.new_msg_notice_title_format);
			notification.tickerText = MessageFormat.format(statusTitle, statusBar);
			String msgVoiceConfig_ = PreferenceUtil.getInstance(context).queryPersistUserString("msgVoiceConfig");
			// A missing or empty setting counts as "0" (silent). A non-numeric stored value makes
			// parseInt throw NumberFormatException.
			if (msgVoiceConfig_ == null || msgVoiceConfig_.equals("")) {
				msgVoiceConfig_ = "0";
			}
			// 声音开关
			if (Integer.parseInt(msgVoiceConfig_) == 1) {
				notification.defaults = Notification.DEFAULT_SOUND;
				if (!voiceTip) {
					notification.defaults = Notification.DEFAULT_SOUND;
				} else {
					notification.defaults = 0;
				}
			} else {
				notification.defaults = 0; // 这里无声
			}

			// 点击后自动清除
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("showType", "1");
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.setLatestEventInfo(context, title, msg, pendingIntent);
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed ID 52 makes each new notice replace the previous one instead of stacking.
			notificationManager.notify(NOTIFCAITON_ID, notification);
		} while (false);
	}

	/**
	 * 清除通知
	 */
	public static void clearNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the same fixed ID that notice posts under.
		notificationManager.cancel(NOTIFCAITON_ID);
	}
}

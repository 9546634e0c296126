/*
 * Persists one chat message as an ORMLite row in table t_m_chat and lets it travel between
 * components as a Serializable object. Scalar columns hold routing and status codes drawn from the
 * constants here, while two text columns carry the payload. content holds the message body:
 * ChatPhoto, ChatSound and similar objects are decoded from it through ReflectUtil, and ChatMix
 * through Dom. attributes holds a JSON object of string extras, read and written by key through
 * getImAttrbutes and setImAttrbutes. The parsed ChatMix is kept in an in-memory map that
 * setContent empties, so it is rebuilt once content is replaced.
 */
package com.minonix.iportal.db.msg;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.ChatNews;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.xml.Dom;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "t_m_chat")
public class Chat implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final int MESSAGETYPE_SYSTEM = 0;
	public static final int MESSAGETYPE_NORMAL = 1;
	public static final int MESSAGETYPE_EXTURL = 3;
	public static final int IN = 0;// 接收
	public static final int OUT = 1;// 发送消息

	/**
	 * Codes kept in deliverStatus.
	 */
	public static final int SENDING = 1;
	public static final int SENT = 2;
	public static final int SEND_FAIL = 3;
	public static final int RECEIVED = 4;
	/**
	 * Codes stored in contentType. They decide which typed getter below can decode content,
	 * because those getters decode content without checking contentType themselves.
	 */
	public static final int CONTENT_TYPE_PLAIN_TEXT = 0;
	public static final int CONTENT_TYPE_PHOTO = 1;
	public static final int CONTENT_TYPE_LONG_TEXT = 2;
	public static final int CONTENT_TYPE_RICH_TEXT = 3;
	public static final int CONTENT_TYPE_SOUND = 4;

	public static final int CONTENT_TYPE_SYSTEM = 7;
	public final static int CONTENT_TYPE_IM_PHOTO = 10;
	public final static int CONTENT_TYPE_IM_SOUND = 11;
	public final static int CONTENT_TYPE_IM_FILE = 12;
	public final static int CONTENT_TYPE_IM_POSITION = 13;
	public final static int CONTENT_TYPE_IM_LINK = 14;
	public final static int CONTENT_TYPE_IM_VIDEO = 15;
	public final static int CONTENT_TYPE_IM_NEWS = 16;
	public static final int CONTENT_TYPE_IM_MIX = 20;
	public static final int UPLOAD_FAILURE = 0;
	public static final int UPLOAD_SUCCESS = 1;
	public static final int FAIL_SENDING = 5;
	public static final int FAIL_SENDING_REFUSED = 6;
	public static final int FAIL_NOT_FOUND = 7;

	public static final String IMSYSSUBTYPE_FRIENDVERIFY = "im_friendVerify";

	public static final String IMFRIENDVERIFYCOMMAND_APPLY = "apply";
	public static final String IMFRIENDVERIFYCOMMAND_AGREE = "agree";
	public static final String IMFRIENDVERIFYCOMMAND_DISAGREE = "disagree";

	/**
	 * These state strings are used with sys_myProp_friendVerify_status. getImFriendVerifyState
	 * falls back to "0" when that key is absent, which is the same text as
	 * IMFRIENDVERIFYSTATE_UNDO.
	 */
	public static final String IMFRIENDVERIFYSTATE_UNDO = "0";
	public static final String IMFRIENDVERIFYSTATE_AGREE = "1";
	public static final String IMFRIENDVERIFYSTATE_DISAGREE = "2";

	public static final String IMUNREADSTYLE = "app";

	/**
	 * getImReadtype falls back to IMREADTYPE_0 when im_readType is absent. These strings live in
	 * the attributes JSON, not in the int readType column.
	 */
	public static final String IMREADTYPE_0 = "0";
	public static final String IMREADTYPE_1 = "1";
	
	/**
	 * Primary key column of t_m_chat.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String chatterId;
	@DatabaseField
	private String chatterName;
	@DatabaseField
	private String myId;
	@DatabaseField
	private int messageType;// 0系统信息1常规信息
	@DatabaseField
	private int contentType;
	/**
	 * Body text whose format depends on contentType. The typed setters below overwrite it with
	 * JSON from ReflectUtil.toJsonString, while getChatMix hands it to Dom instead.
	 */
	@DatabaseField
	private String content;
	@DatabaseField
	private int inOut;
	@DatabaseField
	private long timeStamp = 0;
	@DatabaseField
	private String version;
	@DatabaseField
	private int deliverStatus;
	@DatabaseField
	private int businessType;
	@DatabaseField
	private String businessTypeName;
	@DatabaseField
	private boolean isDeal = false;
	@DatabaseField
	private String preMessageId;

	/**
	 * JSON object text holding string extras by key. Null or empty means there are no extras yet,
	 * and setImAttrbutes creates the object on the first write.
	 */
	@DatabaseField
	private String attributes;

	@DatabaseField
	private int uploadState;// 0 失败 1 成功 上传状态
	
	/**
	 * Separate from the im_readType attribute: getImReadtype and setImReadtype never read or write
	 * this column.
	 */
	@DatabaseField
	private int readType;
	
	/**
	 * Starts version as an empty string rather than null, so a new row stores an empty version
	 * unless a caller sets one.
	 */
	public Chat() {
		version = "";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChatterId() {
		return chatterId;
	}

	public void setChatterId(String chatterId) {
		this.chatterId = chatterId;
	}

	public String getChatterName() {
		return chatterName;
	}

	public void setChatterName(String chatterName) {
		this.chatterName = chatterName;
	}

	public String getMyId() {
		return myId;
	}

	public void setMyId(String myId) {
		this.myId = myId;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
		// Empties the parse cache so that a later getChatMix parses the new content instead of
		// returning the mix built from the old one.
		clear();
	}

	public int getInOut() {
		return inOut;
	}

	public void setInOut(int inOut) {
		this.inOut = inOut;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getDeliverStatus() {
		return deliverStatus;
	}

	public void setDeliverStatus(int deliverStatus) {
		this.deliverStatus = deliverStatus;
	}

	public int getBusinessType() {
		return businessType;
	}

	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	public String getBusinessTypeName() {
		return businessTypeName;
	}

	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	public boolean isDeal() {
		return isDeal;
	}

	public void setDeal(boolean isDeal) {
		this.isDeal = isDeal;
	}

	public String getPreMessageId() {
		return preMessageId;
	}

	public void setPreMessageId(String preMessageId) {
		this.preMessageId = preMessageId;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	/**
	 * @return the uploadState
	 */
	public int getUploadState() {
		return uploadState;
	}

	/**
	 * @param uploadState
	 *            the uploadState to set
	 */
	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	
	public String getImReadtype() {
		return getImAttrbutes("im_readType", IMREADTYPE_0);
	}

	
	public void setImReadtype(String readType) {
		setImAttrbutes("im_readType", readType);
	}

	public void setImUnReadStyle(String unReadStyle) {
		setImAttrbutes("im_unReadStyle", unReadStyle);
	}

	public String getImLinkUrl() {
		return getImAttrbutes("im_linkUrl", "");
	}

	public void setImLinkUrl(String linkUrl) {
		setImAttrbutes("im_linkUrl", linkUrl);
	}

	public String getImSysSubtype() {
		return getImAttrbutes("im_sys_subType");
	}

	public String getImFriendVerifyCommand() {
		return getImAttrbutes("im_friendVerify_command");
	}

	public String getImFriendVerifyState() {
		return getImAttrbutes("sys_myProp_friendVerify_status", "0");
	}

	public void setImFriendVerifyState(String state) {
		setImAttrbutes("sys_myProp_friendVerify_status", state);
	}

	public String getImFromUserId() {
		return getImAttrbutes("im_friendVerify_fromUserId");
	}

	public String getImFromUserName() {
		return getImAttrbutes("im_friendVerify_fromUserName");
	}

	public String getImMyReason() {
		return getImAttrbutes("im_friendVerify_myReason");
	}

	public String getImNoteName() {
		return getImAttrbutes("im_friendVerify_noteName");
	}

	public String getImCategoryId() {
		return getImAttrbutes("im_friendVerify_categoryId");
	}

	public String getImSpeakerId() {
		return getImAttrbutes("sys_groupMsg_speakerId");
	}

	public String getImSpeakerName() {
		return getImAttrbutes("sys_groupMsg_speakerName");
	}

	public void setImSpeakerId(String speakerId) {
		setImAttrbutes("sys_groupMsg_speakerId", speakerId);
	}

	public void setImSpeakerName(String speakerName) {
		setImAttrbutes("sys_groupMsg_speakerName", speakerName);
	}

	public void setImAt(String userIds) {
		setImAttrbutes("im_at", userIds);
	}

	public String getImUnReadStyle() {
		return getImAttrbutes("im_unReadStyle");
	}

	public int getImMute() {
		// A missing im_mute key yields 0. A stored value that is not a decimal integer, such as
		// "true", makes Integer.parseInt throw NumberFormatException out of this getter.
		String data = getImAttrbutes("im_mute", "0");
		return Integer.parseInt(data);
	}

	public String getImFileId() {
		return getImAttrbutes("sys_file_id", "");
	}

	public String getImFileResId() {
		return getImAttrbutes("sys_file_resid", "");
	}

	public String getSummary(){
		return getImAttrbutes("im_summary", "");
	}
	/**
	 * Shorthand that yields an empty string for a missing key, null attributes or attributes that
	 * fail to parse.
	 */
	public String getImAttrbutes(String key) {
		return getImAttrbutes(key, "");
	}

	/**
	 * Parses the whole attributes JSON again on every call. A present key is returned as the text
	 * of its value whatever its JSON type, so a stored number 1 comes back as "1" and a JSON null
	 * as "null". A missing key, null attributes, or text that fails to parse (an empty string
	 * included) yields ifNull, and the parse error is only logged.
	 */
	public String getImAttrbutes(String key, String ifNull) {
		String data = ifNull;
		if (attributes == null) {
			return data;
		}
		try {
			JSONObject obj = new JSONObject(attributes);
			if (obj.has(key)) {
				data = obj.get(key).toString();
			} else {
				data = ifNull;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return data;
	}

	/**
	 * Read-modify-write of the attributes JSON. It parses the current text, or starts an empty
	 * object when that text is null or empty, puts the value under key in place of any old one,
	 * and writes the whole object back. With Android's JSONObject a null value removes the key. If
	 * the existing text fails to parse, the error is logged and attributes stays as it was, so the
	 * new value is not stored.
	 */
	public void setImAttrbutes(String key, String value) {
		try {
			JSONObject obj;
			if (attributes != null && attributes.length() > 0) {
				obj = new JSONObject(attributes);
			} else {
				obj = new JSONObject();
			}

			obj.put(key, value);
			attributes = obj.toString();

		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Decodes content as JSON into a ChatPhoto. The other typed getters below follow the same
	 * pattern with their own class, so content must hold JSON written for that class.
	 */
	public ChatPhoto getChatPhoto() {
		return ReflectUtil.fromJsonString(content, ChatPhoto.class);
	}

	public void setChatPhoto(ChatPhoto chatPhoto) {
		content = ReflectUtil.toJsonString(chatPhoto);
	}

	public ChatLink getChatLink() {
		return ReflectUtil.fromJsonString(content, ChatLink.class);
	}

	public void setChatLink(Context ctx, String url) {
		// Builds the ChatLink from what HtmlUtil.grabLink returns for url and stores it as JSON in
		// content.
		HtmlUtil htmlUtil = new HtmlUtil(url);
		ChatLink chatLink = htmlUtil.grabLink();
		content = ReflectUtil.toJsonString(chatLink);
	}

	public void setChatLink(ChatLink chatLink) {
		content = ReflectUtil.toJsonString(chatLink);
	}

	public ChatSound getChatSound() {
		return ReflectUtil.fromJsonString(content, ChatSound.class);
	}

	public void setChatSound(ChatSound chatSound) {
		content = ReflectUtil.toJsonString(chatSound);
	}

	public ChatDocument getChatDocument() {
		return ReflectUtil.fromJsonString(content, ChatDocument.class);
	}

	public void setChatDocument(ChatDocument chatDocument) {
		content = ReflectUtil.toJsonString(chatDocument);
	}

	public ChatNews getChatNews() {
		return ReflectUtil.fromJsonString(content, ChatNews.class);
	}

	public void setChatNews(ChatNews chatNews) {
		content = ReflectUtil.toJsonString(chatNews);
	}

	/**
	 * Parses content with Dom.domParser once and then reuses the result from the cache. A null
	 * parse result is stored as well, but getCache then returns null, so the parse runs again on
	 * the next call.
	 */
	public ChatMix getChatMix() {

		// the parsed mix is cached until the content changes
		String key = "getChatMix";
		ChatMix mix = (ChatMix) getCache(key);

		if (mix == null) {
			Dom dom = new Dom();
			mix = dom.domParser(content);
			putCache(key, mix);
		}

		return mix;
	}

	public void setChatMix(ChatMix chatMix) {
	}

	public ChatPosition getChatPosition() {
		return ReflectUtil.fromJsonString(content, ChatPosition.class);
	}

	public void setChatPosition(ChatPosition chatPosition) {
		content = ReflectUtil.toJsonString(chatPosition);
	}

	public ChatVideo getChatVideo() {
		return ReflectUtil.fromJsonString(content, ChatVideo.class);
	}

	public void setChatVideo(ChatVideo chatVideo) {
		content = ReflectUtil.toJsonString(chatVideo);
	}

	/**
	 * Per-instance memo of parsed content, created lazily by putCache. It has no DatabaseField
	 * annotation, so ORMLite does not store it as a column.
	 */
	private Map<String, Object> caches;

	private void putCache(String name, Object value) {
		if (caches == null) {
			caches = new HashMap<String, Object>();
		}
		caches.put(name, value);
	}

	private Object getCache(String name) {
		return caches == null ? null : caches.get(name);
	}

	/**
	 * Called from setContent. It keeps the map object and drops only its entries.
	 */
	private void clear() {
		if (caches != null) {
			caches.clear();
		}
	}

	/**
	 * Two chats are equal when their ids match, regardless of any other field, so a reloaded row
	 * equals an edited copy of the same message.
	 */
	@Override
	public boolean equals(Object o) {
		return ((o instanceof Chat) && ((Chat) o).getId().equals(id));
	}

}

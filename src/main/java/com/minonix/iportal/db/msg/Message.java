/*
 * Models an instant message and converts it to and from the JSON body. fromJson builds a Message
 * from a JSON string and toJson writes the same keys back. xmppType and pushed are left out of the
 * JSON in both directions, so they must be set after parsing.
 */
package com.minonix.iportal.db.msg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 即时消息, 以json作为XMPP消息体收发
 */
public class Message {

	private String id;
	private String from;
	private String to;
	private String fromName;
	private String toName;
	private int messageType;
	private int businessType;
	private String businessTypeName;
	private int contentType;
	private String content;
	private long timeStamp;
	private int contentVersion;
	/**
	 * Starts empty, so messages parsed without attachments still have a usable list.
	 */
	private List<String> attachments = new ArrayList<String>();
	private JSONObject attributes = new JSONObject();
	// 以下不在消息体中: xmpptype 由XMPP地址带来, pushed 表示来自推送
	private int xmppType;
	private boolean pushed;

	/**
	 * Missing keys become defaults: "" for strings and 0 for numbers. For example {"id":"a1"}
	 * gives id "a1", from "", messageType 0, no attachments and an empty attributes object. Throws
	 * if the text is not a JSON object.
	 */
	public static Message fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		Message msg = new Message();
		msg.id = obj.optString("id");
		msg.from = obj.optString("from");
		msg.to = obj.optString("to");
		msg.fromName = obj.optString("fromName");
		msg.toName = obj.optString("toName");
		msg.messageType = obj.optInt("messageType");
		msg.businessType = obj.optInt("businessType");
		msg.businessTypeName = obj.optString("businessTypeName");
		msg.contentType = obj.optInt("contentType");
		msg.content = obj.optString("content");
		msg.timeStamp = obj.optLong("timeStamp");
		msg.contentVersion = obj.optInt("contentVersion");
		JSONArray array = obj.optJSONArray("attachments");
		// A missing or non-array "attachments" skips the loop.
		for (int i = 0; array != null && i < array.length(); i++) {
			msg.attachments.add(array.getString(i));
		}
		JSONObject attrs = obj.optJSONObject("attributes");
		// A missing attributes object keeps the fresh empty one, so the attributes are non-null
		// after parsing.
		if (attrs != null) {
			msg.attributes = attrs;
		}
		return msg;
	}

	public String toJson() {
		JSONObject obj = new JSONObject();
		try {
			// put with a null value removes the key, so unset string fields are left out and read
			// back as "" by fromJson.
			obj.put("id", id);
			obj.put("from", from);
			obj.put("to", to);
			obj.put("fromName", fromName);
			obj.put("toName", toName);
			obj.put("messageType", messageType);
			obj.put("businessType", businessType);
			obj.put("businessTypeName", businessTypeName);
			obj.put("contentType", contentType);
			obj.put("content", content);
			obj.put("timeStamp", timeStamp);
			obj.put("contentVersion", contentVersion);
			// The attachments are copied into a new array; the attributes object is embedded as
			// the same instance.
			obj.put("attachments", new JSONArray(attachments));
			obj.put("attributes", attributes);
		} catch (JSONException e) {
			// Rethrown unchecked so that callers need no try block.
			throw new RuntimeException(e);
		}
		return obj.toString();
	}

	public void addAttachment(String resId) {
		attachments.add(resId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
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
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getContentVersion() {
		return contentVersion;
	}

	public void setContentVersion(int contentVersion) {
		this.contentVersion = contentVersion;
	}

	public List<String> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<String> attachments) {
		this.attachments = attachments;
	}

	public JSONObject getAttributes() {
		return attributes;
	}

	public void setAttributes(JSONObject attributes) {
		this.attributes = attributes;
	}

	public int getXmppType() {
		return xmppType;
	}

	public void setXmppType(int xmppType) {
		this.xmppType = xmppType;
	}

	public boolean isPushed() {
		return pushed;
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}
}

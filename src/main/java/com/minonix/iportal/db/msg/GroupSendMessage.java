/*
 * Maps one group-send message to an ORMLite table and turns its address strings into readable
 * labels. getNamesFromAddress parses the recipients JSON array and passes each entry to the
 * two-argument getNameFromAddress. That method reads a "prefix:name[:r]" string, maps the prefix
 * to a Chinese label, strips parenthesised parts, and marks ":r" entries as cascading. The
 * no-argument overload applies the same parsing to sendAuthor, but only when its prefix is uc_o.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName="t_m_groupsendmessage")
public class GroupSendMessage implements Serializable {
	
	
	private static final long serialVersionUID = 1L;


	/**
	 * The id is the primary key, so storing a row with an existing id targets that same row.
	 */
	@DatabaseField(id=true)
	private String id;

	@DatabaseField
	private String content;

	@DatabaseField
	private String channels;
	
	/**
	 * Expected to hold JSON array text of address strings; getNamesFromAddress parses it on each
	 * call.
	 */
	@DatabaseField
	private String recipients;
	
	@DatabaseField
	private String sendAuthor;
	
	@DatabaseField
	private String fromUserId;

	@DatabaseField
	private String fromUserName;

	/**
	 * Zero means no timestamp was set.
	 */
	@DatabaseField
	private long timeStamp = 0;


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getChannels() {
		return channels;
	}

	public void setChannels(String channels) {
		this.channels = channels;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getSendAuthor() {
		return sendAuthor;
	}

	public void setSendAuthor(String sendAuthor) {
		this.sendAuthor = sendAuthor;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}
	
	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	
	/**
	 * 根据地址串获得用户名，多个地址时名称以逗号相连
	 * @return
	 */
	public String getNamesFromAddress(){
		String names = "";
		try {
			// An unparsable or null recipients value jumps to the catch block, so the method
			// returns an empty string.
			JSONArray rs = new JSONArray(recipients);
			for (int i = 0; i < rs.length(); i++) {
				String address = rs.get(i).toString();
				String name_temp = this.getNameFromAddress(address,true);
				names += name_temp + ",";
			}
			// Drops the trailing comma. For example, ["uc_g:dev:r","uc_c:x(1)"] gives
			// "组:dev(级联),联系人:x,", which becomes "组:dev(级联),联系人:x"; an empty array leaves "".
			if(names.length()>1){
				names = names.substring(0, names.length()-1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
		return names;
	}
	
	
	/**
	 * 根据地址获得用户名
	 * @return
	 */
	public String getNameFromAddress(String address,boolean isNeedCasecade){
		String name = "";
		int indexOf = address.indexOf(":");
		// An address with no colon produces an empty label.
		if(indexOf==-1){
			name = "";
		}else{
			String start = address.substring(0, indexOf);
			
			// Each known prefix adds its type label; an unknown prefix adds nothing, and parsing
			// continues with the name part.
			if(start.equals("uc_g")){
				name += "组:";
			}else if(start.equals("uc_c")){
				name += "联系人:";
			}else if(start.equals("uc_b")){
				name += "消息盒:";
			}else if(start.equals("uc_a")){
				name += "地址簿:";
			}
			
			String end;
			// For "uc_g:dev:r" the colon is at index 4, so end = substring(5, length-2) = "dev".
			if(address.endsWith(":r")){
				end = address.substring(indexOf+1, address.length()-2);
			}else{
				end = address.substring(indexOf+1, address.length());
			}
			
			//end特殊处理，当人名为空时，end结尾为null
			if(end.endsWith("null")){
				// replace removes every "null" substring in end, not only the trailing one.
				end = end.replace("null", "");
			}
			
			// The greedy pattern removes everything from the first "(" to the last ")". If that
			// leaves nothing, as with "(abc)", the unstripped text is kept instead.
			String temp = end.replaceAll("\\(.*\\)", "");
			if(temp.length()>0){
				name += temp;
			}else{
				name += end;
			}
			//如果是级联部门
			if(isNeedCasecade){
				if(address.endsWith(":r")){
					name += "(级联)";
				}
			}
		}
		return name;
	}
	
	
	/**
	 * 根据发件人地址获得用户名
	 * @return
	 */
	public String getNameFromAddress(){
		// The default label is returned when the first colon-separated field of sendAuthor is
		// anything other than uc_o.
		String name = "个人";
		
		String[] split = sendAuthor.split(":");
		if(split.length>0){
			String str = split[0];
			if(str!=null&&str.equals("uc_o")){
				// uc_o is not one of the mapped prefixes, so the label is just the name part, with
				// no type word and no cascade marker.
				name = this.getNameFromAddress(this.sendAuthor, false);
			}
		}
		
		return name;
		
	}
	
	
	
	

}

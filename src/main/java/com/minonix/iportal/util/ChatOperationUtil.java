package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.content.obj.ChatVideoObj;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ChatOperationUtil {
	
	/**设置附件信息**/
	public static void setResId(Chat chat, String resId){
		if(resId.length() != 0){
			int type = chat.getContentType();
			if(type == Chat.CONTENT_TYPE_IM_PHOTO) {
				ChatPhoto chatPhoto = chat.getChatPhoto();
				ChatPic pic = chatPhoto.getPic();
				if(pic == null)
					pic = new ChatPic();
				pic.setResId(resId);
				chatPhoto.setPic(pic);
				chat.setChatPhoto(chatPhoto);
			}else if(type == Chat.CONTENT_TYPE_IM_SOUND) {
				ChatSound chatSound = chat.getChatSound();
				ChatAudio audio = chatSound.getAudio();
				if(audio == null)
					audio = new ChatAudio();
				audio.setResId(resId);
				chatSound.setAudio(audio);
				chat.setChatSound(chatSound);
			}else if(type == Chat.CONTENT_TYPE_IM_FILE) {
				ChatDocument chatDoc = chat.getChatDocument();
				ChatFile file = chatDoc.getFile();
				if(file == null)
					file = new ChatFile();
				file.setResId(resId);
				chatDoc.setFile(file);
				chat.setChatDocument(chatDoc);
			}else if(type == Chat.CONTENT_TYPE_IM_VIDEO) {
				ChatVideo chatVideo = chat.getChatVideo();
				ChatVideoObj file = chatVideo.getVideo();
				if(file == null)
					file = new ChatVideoObj();
				file.setResId(resId);
				chatVideo.setVideo(file);
				chat.setChatVideo(chatVideo);
			}
			chat.setUploadState(1);
		}
	}
	/**获取附件信息**/
	public static String getResId(Chat chat){
		String resId = "";
		int type = chat.getContentType();
		if(type == Chat.CONTENT_TYPE_IM_PHOTO) {
			ChatPhoto chatPhoto = chat.getChatPhoto();
			ChatPic pic = chatPhoto.getPic();
			if(pic == null)
				pic = new ChatPic();
			resId = (pic.getResId()==null?"":pic.getResId());
		}else if(type == Chat.CONTENT_TYPE_IM_SOUND) {
			ChatSound chatSound = chat.getChatSound();
			ChatAudio audio = chatSound.getAudio();
			if(audio == null)
				audio = new ChatAudio();
			resId = (audio.getResId()==null?"":audio.getResId());
		}else if(type == Chat.CONTENT_TYPE_IM_FILE) {
			ChatDocument chatDoc = chat.getChatDocument();
			ChatFile file = chatDoc.getFile();
			if(file == null)
				file = new ChatFile();
			resId = (file.getResId()==null?"":file.getResId());
		}else if(type == Chat.CONTENT_TYPE_IM_VIDEO) {
			ChatVideo chatVideo = chat.getChatVideo();
			ChatVideoObj file = chatVideo.getVideo();
			if(file == null)
				file = new ChatVideoObj();
			resId = (file.getResId()==null?"":file.getResId());
		}
		return resId;
	}
	public static void setThumbResId(Chat chat, String resId){
		if(resId.length() != 0){
			int type = chat.getContentType();
			if(type == Chat.CONTENT_TYPE_IM_PHOTO) {
				ChatPhoto chatPhoto = chat.getChatPhoto();
				ChatThumb thumb = chatPhoto.getThumb();
				if(thumb == null)
					thumb = new ChatThumb();
				thumb.setResId(resId);
				chatPhoto.setThumb(thumb);
				chat.setChatPhoto(chatPhoto);
			}else if(type == Chat.CONTENT_TYPE_IM_SOUND) {
			}else if(type == Chat.CONTENT_TYPE_IM_FILE) {
				ChatDocument chatDoc = chat.getChatDocument();
				ChatThumb thumb = chatDoc.getThumb();
				if(thumb == null)
					thumb = new ChatThumb();
				thumb.setResId(resId);
				chatDoc.setThumb(thumb);
				chat.setChatDocument(chatDoc);
			}else if(type == Chat.CONTENT_TYPE_IM_VIDEO) {
				ChatVideo chatVideo = chat.getChatVideo();
				ChatThumb thumb = chatVideo.getThumb();
				if(thumb == null)
					thumb = new ChatThumb();
				thumb.setResId(resId);
				chatVideo.setThumb(thumb);
				chat.setChatVideo(chatVideo);
			}
			chat.setUploadState(1);
		}
	}
	public static String getThumbResId(Chat chat){
		int type = chat.getContentType();
		if(type == Chat.CONTENT_TYPE_IM_PHOTO) {
			ChatPhoto chatPhoto = chat.getChatPhoto();
			ChatThumb thumb = chatPhoto.getThumb();
			if(thumb == null)
				thumb = new ChatThumb();
			return (thumb.getResId()==null?"":thumb.getResId());
		}else if(type == Chat.CONTENT_TYPE_IM_SOUND) {
		}else if(type == Chat.CONTENT_TYPE_IM_FILE) {
			ChatDocument chatDoc = chat.getChatDocument();
			ChatThumb thumb = chatDoc.getThumb();
			if(thumb == null)
				thumb = new ChatThumb();
			return (thumb.getResId()==null?"":thumb.getResId());
		}else if(type == Chat.CONTENT_TYPE_IM_VIDEO) {
			ChatVideo chatVideo = chat.getChatVideo();
			ChatThumb thumb = chatVideo.getThumb();
			if(thumb == null)
				thumb = new ChatThumb();
			return (thumb.getResId()==null?"":thumb.getResId());
		}
		return "";
	}
	
	
	/**更新当前首页展示的会话**/
	public static void updateThisConversation(Context ctx, Chat chat){
		Conversation _con = null;
		Dao<Conversation, Long> conDao = null;
		try {
			conDao = DBHelper.getInstance(ctx).getConversationDao();
			QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
			builder.where().eq("userId", chat.getMyId()).and().eq("targetId",  chat.getChatterId());
			_con = conDao.queryForFirst(builder.prepare());
		} catch (SQLException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		
		if(_con == null) {
			_con = new Conversation();
			_con.setId(RandomUtils.nextLong());
			_con.setTargetId(chat.getChatterId());
			_con.setUserId(chat.getMyId());
			
			String speakerId = chat.getImSpeakerId();
			if ( speakerId != null && speakerId.length() != 0 ) {// 说明是群组
				_con.setIsGroupBox(1);
			} else {
				_con.setIsGroupBox(0);
			}
		}
		
		_con.setIsTroubleFree(chat.getImMute());
		
		_con.setTargetName(chat.getChatterName());
		_con.setUnReadCount(0);
		_con.setAtMessageId("");
		String content = getContentFromChat(ctx, chat);
		_con.setMsgContent(content);
		_con.setMsgTimeStamp(chat.getTimeStamp());
		_con.setTimeStamp(chat.getTimeStamp());
		try {
			conDao.createOrUpdate(_con);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	public static String getContentFromChat(Context ctx, Chat chat) {
		String content = "";
		if(chat.getContentType() == Chat.CONTENT_TYPE_PLAIN_TEXT) {
			content = chat.getContent();
			if(chat.getMessageType() == Chat.MESSAGETYPE_SYSTEM && chat.getImSysSubtype().equals("im_friendVerify")
					 && chat.getImFriendVerifyCommand().equals("agree")) {
				content = ctx.getResources().getString(R.string.tip_friend_already_system);
			}
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_PHOTO ) {
			content = ctx.getResources().getString(R.string.chat_content_type_photo);
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_SOUND ) {
			content = ctx.getResources().getString(R.string.chat_content_type_sound);
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_SYSTEM){
			content = ctx.getResources().getString(R.string.tip_friend_already_system);
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_IM_PHOTO) {
			content = ctx.getResources().getString(R.string.chat_content_type_photo);
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_IM_SOUND) {
			content = ctx.getResources().getString(R.string.chat_content_type_sound);
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_IM_FILE) {
			content = ctx.getResources().getString(R.string.chat_content_type_file);
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_IM_NEWS) {
			
			List<ChatArticle> rs = chat.getChatNews().getArticles();
			if(rs != null && rs.size() > 0)
				content = rs.get(0).getTitle();
			else
				content = ctx.getResources().getString(R.string.chat_content_type_news);
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_IM_MIX){
			if(chat.getChatMix() == null)
				content = "[公告]";
			else
				content = chat.getChatMix().getTextContent();
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_IM_POSITION) {
			content = "[位置]" + (chat.getChatPosition().getName().equals("位置分享")?"":chat.getChatPosition().getName());
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_IM_LINK){
			content = "[链接]" + ((chat.getChatLink().getTitle()==null || chat.getChatLink().getTitle().length() <= 0)?chat.getChatLink().getHref():chat.getChatLink().getTitle());
		}else if(chat.getContentType() == Chat.CONTENT_TYPE_IM_VIDEO) {
			content = "[视频]";
		}
		return content;
	}
	
	public static void openAppMsg(SherlockFragmentActivity ctx, Chat chat) {
		String chatterId = (new Address(chat.getChatterId())).getPath();
		String boxPackageName = PreferenceUtil.getInstance(ctx).queryPersistSysString("APP_PACKAGE_NAME_"+chatterId);
		
		if(boxPackageName!=null&&boxPackageName.length()>0) {
			openAppMsg(ctx,chat,boxPackageName);
		}else {

			RequestParams params = new RequestParams();
			SeuHttpClient.getClient().post(Urls.GET_MESSAGE_BOX_URL + "?boxId=" + chatterId, params, new SudyJsonHttpResponseHandler(){
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if(response != null){
						try {
							if(response.getString("result").equals("1")) {
								JSONObject attr = response.getJSONObject("data").getJSONObject("attributes");
								String appPackageName = "";
								if(attr.has("im_box_appName")) {
									appPackageName = attr.getString("im_box_appName");
									PreferenceUtil.getInstance(ctx).savePersistSys("APP_PACKAGE_NAME_"+chatterId, appPackageName);
									String cacheIds = PreferenceUtil.getInstance(ctx).queryPersistSysString("APP_PACKAGE_NAME_ID");
									if(cacheIds.length() == 0)
										cacheIds = ",";
									if(cacheIds.indexOf(","+ chatterId + ",") == - 1)
										cacheIds += chatterId + ",";
									PreferenceUtil.getInstance(ctx).savePersistSys("APP_PACKAGE_NAME_ID", cacheIds);
								}
								openAppMsg(ctx,chat,appPackageName);
							}else{
								SeuLogUtil.error(toString(), response.getString("reason"));
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}
	
	private static void openAppMsg(SherlockFragmentActivity ctx, Chat chat, String boxPackageName) {
		try {
			Dao<MessageComponent, Long> msgComponentDao = DBHelper.getInstance(ctx).getMsgComponentDao();
			Dao<MicroApp, Long> appDao = DBHelper.getInstance(ctx).getMicroAppDao();
			
			QueryBuilder<MessageComponent, Long> builder = msgComponentDao.queryBuilder();
			builder.where().eq("appPackageName", boxPackageName).and().eq("bizType", chat.getBusinessType());
			List<MessageComponent> msgComponents = builder.query();
			if(msgComponents!=null && msgComponents.size()>0) {
				MessageComponent msgComponent = msgComponents.get(0);
				
				QueryBuilder<MicroApp, Long> appBuilder = appDao.queryBuilder();
				MicroApp app = appBuilder.where().eq("packageName", boxPackageName).queryForFirst();
				if(app==null||app.getState()==0) {
					ToastUtil.show("相应应用未安装");
				}else {

					User user = SeuMobileUtil.getCurrentUser();
					Map<String, String> params = new HashMap<String, String>();
					params.put("iportal.im.imid", chat.getId());
					params.put("iportal.im.recvUid", ( user == null ? "" : (user.getId()+"") ));
					params.put("iportal.im.recvUxid", ( user == null ? "" : (user.getUxid()+"") ));
					params.put("iportal.im.recvBoxId", "");
					params.put("ucp_sendMsgId", chat.getImAttrbutes("ucp_sendMsgId"));
					
					app.setMainUrl(msgComponent.getEntrance());
					app.setHideActionbar(msgComponent.getHideActionbar());
					app.setOrientation(msgComponent.getOrientation());
					
					app.setChatParams(params);
					new AppOperationUtil(ctx).openAppMethod(app,ctx);
				}
				
			}else {
				ToastUtil.show("相应应用未安装");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	/**参考Chat的创建和存储**/
	public static Chat refChat(Context context, String content, int _type) {
		Chat chat = new Chat();
		chat.setId(RandomUtils.nextLong()+"");
		chat.setContentType(_type);
		chat.setInOut(Chat.OUT);
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setMessageType(Chat.MESSAGETYPE_NORMAL);
		chat.setVersion("1");
		chat.setContent(content);
		chat.setImReadtype("0");
		chat.setImLinkUrl("");
		chat.setUploadState(0);
		
		try {
			DBHelper.getInstance(context).getChatDao().createOrUpdate(chat);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return chat;
	}
	
	public static CharSequence getOtherMsgTip(Context context, Chat chat){
		CharSequence name,tip;
		SmileyParser parser = new SmileyParser(context);
		if(chat.getImSpeakerName().length() > 0){
			name = chat.getChatterName() +"-"+chat.getImSpeakerName();
			tip = getContentFromChat(context, chat);
			tip = parser.replace(tip, true);
		}else{
			name = chat.getChatterName();
			tip = getContentFromChat(context, chat);
			tip = parser.replace(tip, false);
		}
		
		SpannableStringBuilder builder = new SpannableStringBuilder(name);
		builder.append(" : ");
		builder.append(tip);
		return builder;
	}
	
	public static void startDialog(Context mCtx, Chat chat) {
		if ( chat.getImSpeakerName().length() > 0 ) {
			Intent intent = new Intent(mCtx, DialogClusterActivity.class);
			intent.putExtra("userId", chat.getMyId());
			intent.putExtra("targetId", chat.getChatterId());
			intent.putExtra("targetName", chat.getChatterName());
			mCtx.startActivity(intent);
		} else {
			Intent intent = new Intent(mCtx, DialogPersonActivity.class);
			intent.putExtra("userId", chat.getMyId());
			intent.putExtra("targetId", chat.getChatterId());
			intent.putExtra("targetName", chat.getChatterName());
			mCtx.startActivity(intent);
		}
	}
	
	/**解析文本信息中AT信息**/
	public static String getAtUserIds(String text) {
		String result = "";
		Pattern at = Pattern.compile("<at.*?uid.*?uxid.*?name.*?/>");
		Matcher atMatcher = at.matcher(text);
		
		while(atMatcher.find()){
			String _at = atMatcher.group();
			try {
				result += "u:"+getDom(_at)+",";
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		if(result.length() > 0)
			result = result.substring(0, result.length() - 1);
		return result;
	}
	private static String getDom(String text) throws Exception{
		ByteArrayInputStream input = new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8")));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder build = factory.newDocumentBuilder();
		Document doc = build.parse(input);
		return doc.getDocumentElement().getAttribute("uid");
	}
	
	
	public static List<Conversation> analysisConversations(Context mCtx, JSONArray data) {
		List<Conversation> convs = new ArrayList<Conversation>();
		try {
			for (int i = 0; i < data.length(); i++) {
				Conversation conv = new Conversation();
				JSONObject obj = data.getJSONObject(i);
				int unRead = Integer.parseInt(obj.getString("total").toString());
				conv.setUnReadCount(unRead);
				
				if(obj.has("isGroupBox")) {
					conv.setIsGroupBox(obj.getInt("isGroupBox"));
				}
				
				JSONObject subObj = obj.getJSONObject("lastMessage");
				JSONObject attr	= subObj.getJSONObject("attributes");
				
				if(obj.has("atMessage")) {
					JSONObject atMessage = obj.getJSONObject("atMessage");
					if(atMessage.has("im_at_msgId"))
						conv.setAtMessageId(atMessage.getString("im_at_msgId"));
					if(atMessage.has("im_at_time"))
						conv.setAtMessageTime(atMessage.getString("im_at_time"));
				}
				
				
				int inout = Integer.parseInt(subObj.getString("inout"));
				if(inout == 0){
					conv.setTargetId(subObj.getString("fromUserId"));
					conv.setTargetName(subObj.getString("fromName"));
				}else{
					conv.setTargetId(subObj.getString("toUserId"));
					if(subObj.has("toUserName"))
						conv.setTargetName(subObj.getString("toUserName"));
				}
				
				String content = "";
				int contentype = Integer.parseInt(subObj.getString("contentType"));
				if(contentype == Chat.CONTENT_TYPE_PLAIN_TEXT ){
					content = subObj.getString("content");
					Chat chat = new Chat();
					String attributes = subObj.getString("attributes");
					chat.setAttributes(attributes);
					if(chat.getMessageType() == Chat.MESSAGETYPE_SYSTEM && chat.getImSysSubtype().equals("im_friendVerify")
							 && chat.getImFriendVerifyCommand().equals("agree")) {
						content = mCtx.getResources().getString(R.string.tip_friend_already_system);
					}
				}
				else if(contentype == Chat.CONTENT_TYPE_PHOTO){
					content = mCtx.getResources().getString(R.string.chat_content_type_photo);
				}
				else if(contentype == Chat.CONTENT_TYPE_SOUND ){
					content = mCtx.getResources().getString(R.string.chat_content_type_sound);
				}
				else if(contentype == Chat.CONTENT_TYPE_SYSTEM){
					content = mCtx.getResources().getString(R.string.tip_friend_already_system);
				}else if(contentype == Chat.CONTENT_TYPE_IM_PHOTO) {
					content = mCtx.getResources().getString(R.string.chat_content_type_photo);
				}else if(contentype == Chat.CONTENT_TYPE_IM_SOUND) {
					content = mCtx.getResources().getString(R.string.chat_content_type_sound);
				}else if(contentype == Chat.CONTENT_TYPE_IM_FILE) {
					content = mCtx.getResources().getString(R.string.chat_content_type_file);
				}else if(contentype == Chat.CONTENT_TYPE_IM_NEWS) {
					content = subObj.getString("content");
					Chat chat = new Chat();
					chat.setContent(content);
					
					List<ChatArticle> rs = chat.getChatNews().getArticles();
					if(rs != null && rs.size() > 0)
						content = rs.get(0).getTitle();
					else
						content = mCtx.getResources().getString(R.string.chat_content_type_news);
				}else if(contentype == Chat.CONTENT_TYPE_IM_MIX){
					content = subObj.getString("content");
					Chat chat = new Chat();
					chat.setContent(content);
					
					if(chat.getChatMix() == null)
						content = "[公告]";
					else
						content = chat.getChatMix().getTextContent();
				}else if(contentype == Chat.CONTENT_TYPE_IM_POSITION) {
					content = subObj.getString("content");
					Chat chat = new Chat();
					chat.setContent(content);
					content = "[位置]" + (chat.getChatPosition().getName().equals("位置分享")?"":chat.getChatPosition().getName());
				}else if(contentype == Chat.CONTENT_TYPE_IM_LINK){
					content = subObj.getString("content");
					Chat chat = new Chat();
					chat.setContent(content);
					content = "[链接]" + ((chat.getChatLink().getTitle()==null || chat.getChatLink().getTitle().length() <= 0)?chat.getChatLink().getHref():chat.getChatLink().getTitle());
				}else if(contentype == Chat.CONTENT_TYPE_IM_VIDEO) {
					content = "[视频]";
				}
				
				String speakerName = "";
				if(attr.has("sys_groupMsg_speakerName")){
					speakerName = attr.getString("sys_groupMsg_speakerName");
				}
				
				if(speakerName.length() > 0){
					conv.setMsgContent(speakerName + ": "+ (content==null?"":content));
				}else{
					conv.setMsgContent(content==null?"":content);
				}
				
				if(attr.has("im_mute")) {
					conv.setIsTroubleFree(attr.getInt("im_mute"));
				}else {
					conv.setIsTroubleFree(0);
				}
				
				conv.setMsgTimeStamp(Long.parseLong(subObj.getString("timeStamp")));
				conv.setTimeStamp(Long.parseLong(subObj.getString("timeStamp")));
				conv.setLastMessageId(subObj.getString("messageId"));
				conv.setUserId("u:"+SeuMobileUtil.getLoginUserId(mCtx));
				conv.setId(RandomUtils.nextLong());
				convs.add(conv);
			}
			return convs;
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return convs;
	}
	
	public static boolean checkTroubleFree(Conversation conv) {
		return conv.getIsTroubleFree() == 1?true:false;
	}
	public static boolean checkTroubleFree(Chat chat) {
		return chat.getImMute() == 1?true:false;
	}
	
	/**
	 * 获得会话列表
	 * */
	public static void httpQueryCons(final Context mCtx, final String userId) {
		
		long lastRequestTime = PreferenceUtil.getInstance(mCtx).queryCacheUserLong("QUERY_SESSION_LIST");
		if(DateUtil.isInSeconds(lastRequestTime, System.currentTimeMillis(), 30)) {
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("ownerId", (new Address("u",userId + "")));
		SeuHttpClient.getClient().post(mCtx, Urls.QUERY_SESSION_LIST_URL, params,
				new SudyJsonHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						PreferenceUtil.getInstance(mCtx).saveCacheUser("QUERY_SESSION_LIST", System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray data = response.getJSONArray("data");
									List<Conversation> convs = new ArrayList<Conversation>();
									
									convs.addAll(ChatOperationUtil.analysisConversations(mCtx, data));
									/**开启线程存入DB**/
									new MyInsertConversationDBTask(mCtx).execute(convs);
									
								} else {
									SeuLogUtil.error(toString(), response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						PreferenceUtil.getInstance(mCtx).saveCacheUser("QUERY_SESSION_LIST", System.currentTimeMillis());
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}
	
	
	/**
	 * 本地计算总未读数，考虑状态
	 * */
	public static long localQueryConvCount(Context context){
		long count = 0;
		try {
			String userId = SeuMobileUtil.getLoginUserId(context)+"";
			QueryBuilder<Conversation, Long> builder = DBHelper.getInstance(context).getConversationDao().queryBuilder();
			builder.where().eq("userId", "u:"+userId);
			List<Conversation> rs = builder.query();
			for(int i = 0;i < rs.size();i++){
				Conversation conversation = rs.get(i);
				if(conversation.getUnReadCount() > 0 && !ChatOperationUtil.checkTroubleFree(conversation))
					count += conversation.getUnReadCount();
			}
			return count;
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return count;
	}
	
	
	public static void deleteMsgFromNet(final Context mCtx, final String msgId, String ownerId, final DeleteMsgListener listener) {
		RequestParams params = new RequestParams();
		params.put("ownerId", ownerId);
		params.put("messageId", msgId);
		SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					deleteMsgFromLocal(mCtx, msgId);
				}
				listener.onDone();
				super.onSuccess(statusCode, headers, response);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				listener.onDone();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	private static void deleteMsgFromLocal(Context mCtx, String msgId) {
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(mCtx).getChatDao();
			Dao<FileItem, String> itemDao = DBHelper.getInstance(mCtx).getFileItemDao();
			String[] ids = msgId.split(",");
			for(String id:ids) {
				if(id!=null&&id.length()>0) {
					chatDao.deleteById(id);
					itemDao.deleteById(id);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	/**音频参数*/
	public static final int SAMPLE_RATE = 16000;  // 16Khz  
	public static final int NUM_CHANNELS = 1;     // 单声道
	public static final int MODE = 1;
	public static final int BITRATE = 128;
	public static final int QUALITY = 2;
	
	
	public interface DeleteMsgListener{
		public void onDone();
	}
}

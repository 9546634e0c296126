/*
 * An ORMLite row for table t_m_albumpicture, keyed by photoId, whose picContent column holds JSON
 * for a GroupPicture. showImage parses that JSON on every call and stores the result in the
 * unpersisted picture field. It then picks an image URL: the thumbnail's server URL, or the full
 * picture's local file or server URL depending on state. The URL goes to the shared Universal
 * Image Loader instance. equals compares photoId alone.
 */
package com.minonix.iportal.db.msg.group;

import android.content.Context;
import android.widget.ImageView;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_albumpicture")
public class AlbumPicture implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Only STATE_NORMAL is tested in this class; in showImage, any other state value loads the
	 * full picture from its local path instead of the server.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_UPLOAD = 1;
	public static final int STATE_WAITING = 2;
	public static final int STATE_FAILURE = 3;
	/**
	 * Primary key for ORMLite and the only field equals looks at.
	 */
	@DatabaseField(id = true)
	private String photoId;
	@DatabaseField
	private String createrId;
	@DatabaseField
	private String createrName;
	@DatabaseField
	private String createTime;
	@DatabaseField
	private String boxId;
	@DatabaseField
	private int isCover;
	/**
	 * JSON text that showImage parses into a GroupPicture on each call.
	 */
	@DatabaseField
	private String picContent;
	@DatabaseField
	private String albumId;
	@DatabaseField
	private long subCreateTime;
	@DatabaseField
	private int state;
	@DatabaseField
	private String remark;

	/**
	 * Not a DatabaseField, so it is not stored. showImage overwrites it from picContent, replacing
	 * anything passed to setPicture.
	 */
	private GroupPicture picture;

	/**
	 * Not stored; kept only in memory and read or written only through its accessors.
	 */
	private boolean isFileSelect;


	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getIsCover() {
		return isCover;
	}

	public void setIsCover(int isCover) {
		this.isCover = isCover;
	}

	public String getPicContent() {
		return picContent;
	}

	public void setPicContent(String picContent) {
		this.picContent = picContent;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public long getSubCreateTime() {
		return subCreateTime;
	}

	public void setSubCreateTime(long subCreateTime) {
		this.subCreateTime = subCreateTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public GroupPicture getPicture() {
		return picture;
	}

	public void setPicture(GroupPicture picture) {
		this.picture = picture;
	}


	public boolean isFileSelect() {
		return isFileSelect;
	}

	public void setFileSelect(boolean isFileSelect) {
		this.isFileSelect = isFileSelect;
	}

	/**
	 * Passes isPic as false, so a thumbnail with a resId is preferred over the full picture.
	 */
	public void showImage(ImageView imageView, Context context,
			DisplayImageOptions photoOptions) {
		showImage(imageView, context,
				photoOptions, false);
	}
	public void showImage(ImageView imageView, Context context,
			DisplayImageOptions photoOptions,boolean isPic) {
		String iconUrl = "";
		// A null result sends the method down the placeholder branch below.
		picture = ReflectUtil.fromJsonString(picContent, GroupPicture.class);
		if(picture==null){
			// placeholder image resource
			iconUrl = "drawable://2130837858";
			ImageLoader.getInstance().displayImage(iconUrl, imageView,
					photoOptions, null);
		}else{
			ChatThumb thumb = picture.getThumb();
			// The thumbnail wins only when its resId is non-null and non-empty and isPic is false;
			// otherwise the full picture is tried.
			if(thumb!=null && thumb.getResId()!=null && !thumb.getResId().equals("") && !isPic){
				iconUrl = SeuUtil.analyzeThumbUrl(thumb.getResId(), photoId);
			}else{
				ChatPic pic = picture.getPic();
				if(pic!=null){
					if(state!=STATE_NORMAL){
						iconUrl = "file:///"+pic.getPath();
					}else if(pic.getResId()!=null && !pic.getResId().equals("")){
						iconUrl = SeuUtil.analyzeFileUrl(pic.getResId(),
								photoId);
					}
				}
			}
			// If pic is null, or the state is normal and pic has no resId, iconUrl is still the
			// empty string set at the top when it is passed on here.
			ImageLoader.getInstance().displayImage(iconUrl, imageView,
					photoOptions, null);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Null and objects of any other class compare unequal.
		if(obj==null || !(obj instanceof AlbumPicture)){
			return false;
		}
		AlbumPicture temp = (AlbumPicture) obj;
		// Calls equals on the other object's photoId, so if that photoId is null this throws
		// NullPointerException.
		if(temp.getPhotoId().equals(photoId)){
			return true;
		}
		return false;
	}

}

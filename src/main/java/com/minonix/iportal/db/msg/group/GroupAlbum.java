/*
 * An ORMLite row for table t_m_groupalbum, keyed by albumId, whose picContent column holds JSON
 * for the album's cover AlbumPicture. showImage parses that JSON into the unpersisted coverPicture
 * field and reads the cover's picture to choose an image URL. It prefers the thumbnail's server
 * URL, then the full picture's server URL, and otherwise shows a placeholder drawable. Unlike
 * AlbumPicture.showImage, it never parses the cover's own picContent and never checks the cover's
 * state. The cover therefore only has a picture if the parsed JSON filled that field directly.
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

@DatabaseTable(tableName = "t_m_groupalbum")
public class GroupAlbum implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key that ORMLite uses to identify the row.
	 */
	@DatabaseField(id = true)
	private String albumId;
	@DatabaseField
	private String subject;
	@DatabaseField
	private String remark;
	@DatabaseField
	private String createTime;
	@DatabaseField
	private String createrId;
	@DatabaseField
	private String createrName;
	/**
	 * JSON for one AlbumPicture, parsed again on each showImage call.
	 */
	@DatabaseField
	private String picContent;
	/**
	 * Stored as-is; nothing in this class reads or updates count or hasNew.
	 */
	@DatabaseField
	private int count;
	@DatabaseField
	private int hasNew;
	@DatabaseField
	private String boxId;

	/**
	 * Not a DatabaseField, so it is not stored; showImage replaces it on every call.
	 */
	private AlbumPicture coverPicture;

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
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

	public String getPicContent() {
		return picContent;
	}

	public void setPicContent(String picContent) {
		this.picContent = picContent;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getHasNew() {
		return hasNew;
	}

	public void setHasNew(int hasNew) {
		this.hasNew = hasNew;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}


	public AlbumPicture getCoverPicture() {
		return coverPicture;
	}

	public void setCoverPicture(AlbumPicture coverPicture) {
		this.coverPicture = coverPicture;
	}

	public void showImage(ImageView imageView, Context context,
			DisplayImageOptions photoOptions) {
		String iconUrl = "";
		coverPicture = ReflectUtil.fromJsonString(picContent, AlbumPicture.class);
		// The placeholder is used both when parsing yields null and when the parsed cover carries
		// no GroupPicture.
		if(coverPicture==null || coverPicture.getPicture()==null){
			// placeholder image resource
			iconUrl = "drawable://2130837858";
			ImageLoader.getInstance().displayImage(iconUrl, imageView,
					photoOptions, null);
		}else{
			ChatThumb thumb = coverPicture.getPicture().getThumb();
			// A thumbnail resId that is non-null and non-empty is resolved with the cover's
			// photoId, not this album's albumId.
			if(thumb!=null && thumb.getResId()!=null && !thumb.getResId().equals("")){
				iconUrl = SeuUtil.analyzeThumbUrl(thumb.getResId(), coverPicture.getPhotoId());
			}else{
				ChatPic pic = coverPicture.getPicture().getPic();
				// If neither resId is usable, iconUrl is still the empty string set at the top
				// when it is handed to the loader.
				if(pic!=null && pic.getResId()!=null && !pic.getResId().equals("")){
					iconUrl = SeuUtil.analyzeFileUrl(pic.getResId(), coverPicture.getPhotoId());
				}
			}
			ImageLoader.getInstance().displayImage(iconUrl, imageView,
					photoOptions, null);
		}
	}

}

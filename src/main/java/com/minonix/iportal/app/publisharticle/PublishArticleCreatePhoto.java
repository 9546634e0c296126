/*
 * Holds the URLs of one photo queued for upload. Nothing here derives one URL from another, so
 * each of the three must be set separately.
 */
package com.minonix.iportal.app.publisharticle;

/**
 * 待上传的图片: 缩略图, 压缩图, 原图
 */
public class PublishArticleCreatePhoto {

	private long id;
	private String thumbUrl;
	private String realUrl;
	private String oriUrl;

	public long getId() {
		return id;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getRealUrl() {
		return realUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}

	public String getOriUrl() {
		return oriUrl;
	}

	public void setOriUrl(String oriUrl) {
		this.oriUrl = oriUrl;
	}
}

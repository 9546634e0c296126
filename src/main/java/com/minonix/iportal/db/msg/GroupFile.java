/*
 * Holds one group file's metadata, its file object and an optional thumbnail, and binds that
 * thumbnail or a file-type icon to an ImageView.
 */
package com.minonix.iportal.db.msg;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.Serializable;

/**
 * 群文件实体
 *
 */
public class GroupFile implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	
	private String fileId;
	
	private String name;
	
	private String createrId;

	private String createrName;

	private String createTime;
	
	private ChatFile file;

	private ChatThumb thumb;

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	public ChatFile getFile() {
		return file;
	}

	public void setFile(ChatFile file) {
		this.file = file;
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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	
	
	/**
	 * 数据绑定到显示
	 * @param imageView
	 * @param context
	 * @param photoOptions
	 * @param accountId
	 */
	public void showImage(ImageView imageView,Context context,DisplayImageOptions photoOptions,String accountId){
		
		// With no thumbnail, the icon for the file format is shown if a file object exists;
		// otherwise the view is left untouched.
		if(getThumb()==null){
			if(getFile()!=null){
				ImageUtil.showFileImage(imageView, getFile().getFormat(), context, "");
			}
		}else{
			// Sources are tried in a fixed order, and the first non-empty one wins: embedded
			// base64 data, then a direct src URL, then a resource id. If none of these is set, the
			// file-format icon is shown.
			String embed = getThumb().getEmbed();
            if(embed!=null&&!embed.equals("")){
            	imageView.setImageBitmap(ImageUtil.base64ToBitmap(embed, "", ""));
            }else{
            	String src = getThumb().getSrc();
            	if(src!=null&&!src.equals("")){
    				ImageLoader.getInstance().displayImage(src, imageView, photoOptions, null);
    			}else{
    				String resid = getThumb().getResId();
    				if(resid!=null&&!resid.equals("")){
    					// The resource id is turned into a thumbnail URL through SeuUtil, scoped
    					// to accountId, before ImageLoader fetches it.
    					String url = SeuUtil.analyzeThumbUrl(resid, accountId);
    					ImageLoader.getInstance().displayImage(url, imageView, photoOptions, null);
    				}else{
    					ImageUtil.showFileImage(imageView, getFile().getFormat(), context, "");
    				}
    			}
            }
			
		}
		
		
		
		
		
	}
	
	
	
	

}

/*
 * Holds a chat photo's title, thumbnail and full picture, and showImage sizes an ImageView and
 * fills it. The view is first fitted into a 100dp square that keeps the thumbnail's aspect ratio.
 * The image then comes from the first usable source in a fixed chain: thumbnail embed, resId, src
 * and local path, then picture embed, resId and src. Nothing is drawn or resized when the
 * thumbnail is absent.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

public class ChatPhoto {
	
	private String title;
	private ChatThumb thumb;
	private ChatPic pic;
	
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public ChatThumb getThumb() {
		return thumb;
	}
	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}
	public ChatPic getPic() {
		return pic;
	}
	public void setPic(ChatPic pic) {
		this.pic = pic;
	}
	
	
	
	/**
	 * 数据绑定到显示
	 * @param imageView
	 * @param context
	 * @param photoOptions
	 * @param accountId
	 */
	public void showImage(ImageView imageView,Context context,DisplayImageOptions photoOptions,String accountId){
		
            if(getThumb()==null)return;
            
            int height = getThumb().getHeight();
            int width = getThumb().getWidth();
            
            if(height==0){
            	// A height of zero means the size is unknown, so the view becomes a plain 100dp
            	// square.
            	int outSize = UICommonUtil.dp2px(context, 100);
            	ViewGroup.LayoutParams params = imageView.getLayoutParams();
            	params.height = outSize;
            	params.width = outSize;
            }else{
            	int outSize = UICommonUtil.dp2px(context, 100);
            	
            	int outHeight = outSize;
            	int outWidth = outSize;
            	
            	// The longer side is set to outSize and the shorter side is scaled with integer
            	// math. For example, with outSize 300, width 300 and height 200, the result is
            	// outHeight 300*200/300 = 200 and outWidth 300.
            	if(height>width){
            		outHeight = outSize;
            		outWidth = outSize * width / height;
            	}else{
            		outHeight = outSize * height / width;
            		outWidth = outSize;
            	}
            	// The layout params object is changed in place, and no new params are assigned to
            	// the view.
            	ViewGroup.LayoutParams params = imageView.getLayoutParams();
            	params.height = outHeight;
            	params.width = outWidth;
            }
            
            
            
			String embed = getThumb().getEmbed();
            if(embed!=null&&!embed.equals("")){
            	imageView.setImageBitmap(ImageUtil.base64ToBitmap(embed, "", ""));
            }else{
            	
            	String resid = getThumb().getResId();
				// Unlike GroupFile and ChatVideo, a resource id is tried before src here.
				if(resid!=null&&!resid.equals("")){
					String url = SeuUtil.analyzeThumbUrl(resid, accountId);
					ImageLoader.getInstance().displayImage(url, imageView, photoOptions, null);
				}else{
					String src = getThumb().getSrc();
	            	if(src!=null&&!src.equals("")){
	    				ImageLoader.getInstance().displayImage(src, imageView, photoOptions, null);
	    			}else{
	    				String path = getThumb().getPath();
	    				if(path!=null&&path.length()>0){
	    					
	    					if(path.startsWith("/")){
	    						File file = new File(path);
	    						if(file.exists()){
	    							
	    						}else{
	    							return;
	    						}
	    						path = "file:///" + path;
	    					}
	    					
	    					ImageLoader.getInstance().displayImage(path, imageView, photoOptions, null);
	    				}else{
	    					
	    					// The full picture is used only after every thumbnail source is empty.
	    					// If all picture fields are empty too, the view is left unchanged.
	    					if(getPic()!=null){
	    						
	    						String embed2 = getPic().getEmbed();
	    			            if(embed2!=null&&!embed2.equals("")){
	    			            	imageView.setImageBitmap(ImageUtil.base64ToBitmap(embed2, "", ""));
	    			            }else{
	    			            	
	    			            	String resid2 = getPic().getResId();
	    							if(resid2!=null&&!resid2.equals("")){
	    								// The picture's resource id goes through analyzeFileUrl
	    								// rather than the thumbnail URL builder used for the
	    								// thumbnail.
	    								String url = SeuUtil.analyzeFileUrl(resid2, accountId);
	    								ImageLoader.getInstance().displayImage(url, imageView, photoOptions, null);
	    							}else{
	    								String src2 = getPic().getSrc();
	    				            	if(src2!=null&&!src2.equals("")){
	    				    				ImageLoader.getInstance().displayImage(src2, imageView, photoOptions, null);
	    				    			} 
	    			            	}
	    			            }
	    						
	    					}
	    					
	    				}
	    				
	    			}
				}
			}
            
		
		
		
		
	}

}

/*
 * Pairs one ChatThumb with one ChatPic. AlbumPicture and GroupAlbum parse this from JSON and try
 * the thumb's resId before the pic's.
 */
package com.minonix.iportal.db.msg.group;

import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

public class GroupPicture {
    private ChatThumb thumb;
    private ChatPic pic;
    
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
    
}

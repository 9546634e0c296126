/*
 * Holds the attributes of one audio item as a mutable bean with no logic: format, timeLength, src,
 * resId and path. Each field stays null or 0 until its setter runs, and nothing here checks or
 * links the values.
 */
package com.minonix.iportal.db.msg.content.obj;

public class ChatAudio {
    private String format;
    private int timeLength;
    private String src;
    private String resId;
    private String path;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getTimeLength() {
        return timeLength;
    }

    public void setTimeLength(int timeLength) {
        this.timeLength = timeLength;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}

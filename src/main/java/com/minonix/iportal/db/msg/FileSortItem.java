/*
 * Holds FileItem objects under one sortName in memory; nothing here is persisted.
 */
package com.minonix.iportal.db.msg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileSortItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<FileItem> fileList;
    private String sortName;
    public ArrayList<FileItem> getFileList() {
        return fileList;
    }
    /**
     * Stores the given list itself, not a copy, and casts it to ArrayList. A List of another kind
     * throws ClassCastException, while null is stored as is.
     */
    public void setFileList(List<FileItem> newData) {
        this.fileList = (ArrayList<FileItem>) newData;
    }
    public String getSortName() {
        return sortName;
    }
    public void setSortName(String sortName) {
        this.sortName = sortName;
    }
    
}

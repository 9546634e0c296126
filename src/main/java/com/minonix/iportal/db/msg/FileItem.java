/*
 * Maps a file entry to the ORMLite table t_m_file, adding file type, sortName, size and an isNet
 * flag to whatever Chat declares. ORMLite also reads annotated superclass fields when building the
 * table mapping.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_file")
public class FileItem extends Chat implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField
	private String fileType;

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	@DatabaseField
    private String  sortName;

	public String getSortName() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}
	
	/**
	 * Size is kept as text, so any arithmetic or numeric ordering needs a parse first.
	 */
	@DatabaseField
	private String fileSize;

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	
	@DatabaseField
	private boolean isNet;

	public boolean isNet() {
		return isNet;
	}

	public void setNet(boolean isNet) {
		this.isNet = isNet;
	}

}

/*
 * Persists, per chat message id, the local name of a downloaded file in the ORMLite table
 * t_m_file_state, and picks unused file paths for new downloads. Each static helper fetches the
 * DAO from DBHelper on every call. saveFileState writes a row, loadFileName reads the name back,
 * and downLoadState reports only whether a row exists. SQL errors are printed and logged, then
 * swallowed, so callers get default values instead of exceptions.
 */
package com.minonix.iportal.db.msg;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName="t_m_file_state")
public class FileState implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	
	
	/**
	 * The message id is the primary key, so each message has at most one stored file name.
	 */
	@DatabaseField(id=true)
	private String msgId;
	
	@DatabaseField
	private String fileName;
	
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	
	
	
	public static String loadFileName(Context context,String id){
		String name = "";
		try {
			Dao<FileState,String> fileStateDao = DBHelper.getInstance(context).getFileStateDao();
			// A missing row leaves the empty-string default, while a row whose name was never set
			// yields null.
			FileState fileState = fileStateDao.queryBuilder().where().eq("msgId", id).queryForFirst();
			if(fileState!=null){
				name = fileState.getFileName();
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return name;
	}
	
	public static boolean downLoadState(Context context,String id){
		boolean tag = false;
		try {
			Dao<FileState,String> fileStateDao = DBHelper.getInstance(context).getFileStateDao();
			FileState fileState = fileStateDao.queryBuilder().where().eq("msgId", id).queryForFirst();
			// A download counts as done when a row exists; a failed query also reports false.
			if(fileState!=null)tag = true;else tag = false;
			
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return tag;
	}
	
	
	public static void saveFileState(Context context,FileState fileState){
		try {
			
			Dao<FileState,String> fileStateDao = DBHelper.getInstance(context).getFileStateDao();
			
			// Inserts a new row, or overwrites the one with the same message id.
			fileStateDao.createOrUpdate(fileState);
			
			
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	
	
	
	
	/**
	 * Numbering starts at 1, and a path that does not exist yet comes back unchanged; missing
	 * parent directories are created as a side effect.
	 */
	public static String reNameFile(String filename){
		return reNameFile(filename,1);
	}
	
	
	
	
	// Appends "(i)" before the extension until a name that does not exist yet is found
	private static String reNameFile(String filename,int i){
		File file = new File(filename);
		File parent = file.getParentFile();
		if(!parent.exists()){
			parent.mkdirs();
		}
		if(!file.exists()){
			
		}else{
			StringBuilder sb = new StringBuilder();
			int dot = filename.lastIndexOf(".");
			// A dot at or before the last separator belongs to a directory name, so the suffix
			// goes at the very end of the name.
			if(dot <= filename.lastIndexOf(File.separatorChar)){
				dot = filename.length();
			}
			String str1 = filename.substring(0, dot);
			if(i!=1){
				// Strips the previous attempt's suffix so the numbers replace each other rather
				// than pile up: if b.txt and b(1).txt both exist, b.txt becomes b(1).txt, then
				// b(2).txt.
				if(str1.endsWith("("+(i-1)+")")){
					str1 = str1.substring(0, str1.lastIndexOf("("));
				}
			}
			sb.append(str1);
			sb.append("("+i+")");
			String str2 = filename.substring(dot, filename.length());
			
			sb.append(str2);
			filename = sb.toString();
			filename = reNameFile(filename,i+1);
		}
		return filename;
	}
	
}

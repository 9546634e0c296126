/*
 * Adds a linkUrl VARCHAR column to the t_m_navigationrss and t_m_column tables. It then moves
 * cached files from the /sdcard directory to the same relative path under
 * FileUtil.EXTERNALS_STORAGE. If either ALTER throws, the file move is skipped and the exception
 * is only logged.
 */
package com.minonix.mobile.init.patches;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

import java.io.File;

/**
 * 为资讯表增加 linkUrl 字段，并将 /sdcard 下的缓存文件移动到外部存储目录
 * */
@SuppressLint("SdCardPath")
public class Upgrade21_7 extends AbstractUpgrade implements IUpgrader {
	private static String PATH_MIX = "com.minonix.iportal";
	private static String path = "/sdcard" + "/" + PATH_MIX;
	private static String path2 = FileUtil.EXTERNALS_STORAGE + "/" + PATH_MIX;
	@Override
	protected void doUpdate(Context context) {
		try {
			Dao<Site, Long> siteDao = DBHelper.getInstance(context).getSiteDao();
			String sql = "alter table t_m_navigationrss add COLUMN linkUrl VARCHAR";
			siteDao.executeRaw(sql);
			
			String sql2 = "alter table t_m_column add COLUMN linkUrl VARCHAR";
			siteDao.executeRaw(sql2);
			Log.e("Upgrade21_7", "Upgrade21_7");

			loopFile(path);
			Log.e("Upgrade21_7", "缓存文件移动");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade21_7", "Upgrade21_7" + e.getMessage());
		}
	}
	
	/**
	 * Walks the tree depth-first: files are renamed to the mirrored path, and each subdirectory is
	 * emptied recursively and then deleted. For example, /sdcard/com.minonix.iportal/a/b.txt has
	 * the suffix /a/b.txt after PATH_MIX, so it moves to path2 + /a/b.txt.
	 */
	private static void loopFile(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists())
			return;
		
		File[] files = dir.listFiles();
		for (File f : files) {
			if (!f.isDirectory()) {
				String sourceStr = f.getAbsolutePath();
				int index = sourceStr.indexOf(PATH_MIX);
				// A file path without PATH_MIX ends the walk of the current directory at once, and
				// that directory's later entries are not moved.
				if(index==-1)
					return;
				String desStr = path2 + sourceStr.substring(index + PATH_MIX.length());
				
				// 重命名文件
				ZipUtil.renameFile(sourceStr, desStr);
			} else {
				loopFile(f.getAbsolutePath());
				f.delete();
			}
		}
	}
}

/*
 * Adds hasNew to the group album table and dateFormat to the article table, each only when probing
 * the table's column names shows it is absent. Because of this check, running the step again does
 * not fail on a duplicate column. Both checks run in order inside one try block, so an exception
 * in the first skips the second.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade21_5 extends AbstractUpgrade implements IUpgrader {

	@Override
	protected void doUpdate(Context context) {
		try {
			/**表结构和对象进行修改**/
			// 查询空结果集以取得列名，列不存在时才添加
			Dao<GroupAlbum,String> albumDao = DBHelper.getInstance(context).getGroupAlbumDao();
			GenericRawResults<String[]> rawResults = albumDao.queryRaw("select * from t_m_groupalbum where 1=2");
			boolean need = true ;
			String [] columns = rawResults.getColumnNames();
			for (String col : columns) {
		        // The match ignores case, so a column reported as "HASNEW" also counts as present.
		        if (col.equalsIgnoreCase("hasNew")){
		            need = false;
		            break;
		       }
		    }
			// need stays true only when the loop found no matching column name.
			if(need){
				albumDao.executeRaw("alter table t_m_groupalbum add COLUMN hasNew INTEGER");
				Log.e("Upgrade21_5", "Upgrade21_5albumDao");
			}
			Dao<Article,Long> articleDao = DBHelper.getInstance(context).getArticleDao();
			// The same empty-result probe, applied to the article table for dateFormat.
			GenericRawResults<String[]> rawResults2 = articleDao.queryRaw("select * from t_m_article where 1=2");
			boolean need2 = true ;
			String [] columns2 = rawResults2.getColumnNames();
			for (String col : columns2) {
		        if (col.equalsIgnoreCase("dateFormat")){
		        	need2 = false;
		            break;
		       }
		    }
			if(need2){
				articleDao.executeRaw("alter table t_m_article add COLUMN dateFormat VARCHAR");
				Log.e("Upgrade21_5", "Upgrade21_5articleDao");
			}
			Log.e("Upgrade21_5", "Upgrade21_5");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			Log.e("Upgrade21_5", "Upgrade21_5" + e.getMessage());
		}

	}

}

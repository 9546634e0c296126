/*
 * Reads app lists for a category from the local database through ORMLite DAOs taken from the
 * DBHelper singleton. The rank and reco queries join an app table with t_m_appcategory_app and
 * t_m_appcategory. They keep links of type 1 for t_m_rankapp and type 0 for t_m_recoapp, order by
 * the link's sort, and get rows back as raw string arrays. analysisApp maps those arrays by
 * position onto a CacheApp subclass. Type-2 links are instead resolved one app id at a time
 * through a separate DAO. Each public query catches SQLException, logs it and returns the list
 * built so far, which may be empty but is never null.
 */
package com.minonix.iportal.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBQueryUtil {

    /**
     * Paged variant: binds the category id, a fixed limit of 10 and index as the row offset, so
     * index is a row count rather than a page number; for example, index 20 returns rows 21 to 30
     * of the ac.sort ordering.
     */
    public static List<RankApp> queryRankApps(Context context, long appCategoryId, long index) {
        List<RankApp> rankapps = new ArrayList<RankApp>();
        try {
            Dao<RankApp, Long> raDao = DBHelper.getInstance(context).getRankAppDao();
            // The select list has 50 columns, and its order is the contract with analysisApp:
            // position 0 is id and position 49 is categoryIds, so adding or moving a column here
            // requires the same change there.
            String sqlString =
                    "select a.id, a.name, a.orginAppId, a.installMode, a.type, a.iconUrl, a.installUrl, a.mainUrl,"
                            + "a.externalUrl,a.pushShowUrl,a.publishTime,a.description,a.screenshots, a.downloadUrl,"
                            + "a.installCount,a.clickCount,a.appCategoryId,a.author,a.appSize,a.developer,a.compatibility,"
                            + "a.rankAmount,a.rankCount,a.version,a.newFunction,a.authType,a.isIndexApp,"
                            + "a.jsPermission,a.urlScope,a.proxyUrl, a.proxyEncoding,a.proxyMothod,"
                            + "a.proxyPassword,a.proxyUserName,a.preLoginUrl,a.isTest,a.testVersion,"
                            + "a.hideActionbar,a.urlExtra, a.packageName, a.permissions, a.isBuilding,"
                            + "a.forenotice, a.isRecommend, a.top,a.categoryTop, a.sort , a.certSHA1, a.transactionCountUrl, a.categoryIds  from t_m_rankapp a, t_m_appcategory_app ac, t_m_appcategory c where c.id=? "
                            + "and ac.type=1 and c.id=ac.appCategoryId AND ac.appId=a.id " + "ORDER BY ac.sort limit ? offset ?;";
            // Arguments fill the placeholders in order: c.id, then limit, then offset, all passed
            // as strings.
            GenericRawResults<String[]> grr = raDao.queryRaw(sqlString, appCategoryId + "", "10", index + "");
            for (String[] result : grr) {
                RankApp app = new RankApp();
                // The cast holds because analysisApp fills and returns the same object it is
                // given.
                app = (RankApp) analysisApp(result, app);
                rankapps.add(app);
            }
            return rankapps;
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return rankapps;
    }

    /**
     * Same paging as queryRankApps (10 rows from offset index), but it reads t_m_recoapp through
     * links of type 0.
     */
    public static List<RecoApp> queryRecoApps(Context context, long appCategoryId, long index) {
        List<RecoApp> rankapps = new ArrayList<RecoApp>();
        try {
            Dao<RecoApp, Long> raDao = DBHelper.getInstance(context).getRecoAppDao();
            String sqlString =
                    "select a.id, a.name, a.orginAppId, a.installMode, a.type, a.iconUrl, a.installUrl, a.mainUrl,"
                            + "a.externalUrl,a.pushShowUrl,a.publishTime,a.description,a.screenshots, a.downloadUrl,"
                            + "a.installCount,a.clickCount,a.appCategoryId,a.author,a.appSize,a.developer,a.compatibility,"
                            + "a.rankAmount,a.rankCount,a.version,a.newFunction,a.authType,a.isIndexApp,"
                            + "a.jsPermission,a.urlScope,a.proxyUrl, a.proxyEncoding,a.proxyMothod,"
                            + "a.proxyPassword,a.proxyUserName,a.preLoginUrl,a.isTest,a.testVersion,"
                            + "a.hideActionbar,a.urlExtra, a.packageName, a.permissions, a.isBuilding,"
                            + "a.forenotice, a.isRecommend, a.top,a.categoryTop, a.sort, a.certSHA1, a.transactionCountUrl, a.categoryIds  from t_m_recoapp a, t_m_appcategory_app ac, t_m_appcategory c where c.id=? "
                            + "and ac.type=0 and c.id=ac.appCategoryId AND ac.appId=a.id " + "ORDER BY ac.sort limit ? offset ?;";
            GenericRawResults<String[]> grr = raDao.queryRaw(sqlString, appCategoryId + "", "10", index + "");
            for (String[] result : grr) {
                RecoApp app = new RecoApp();
                app = (RecoApp) analysisApp(result, app);
                rankapps.add(app);
            }
            return rankapps;
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return rankapps;
    }

    // 查询关联类型为2的应用
    public static List<RecommendApp> queryReApps(Context context, long appCategoryId) {
        // Entries follow the ascending sort order of the links returned by queryAppCategoryApps.
        List<RecommendApp> rankapps = new ArrayList<RecommendApp>();
        try {
            List<AppCategoryApp> categoryApps = queryAppCategoryApps(context, appCategoryId);
            Dao<RecommendApp, Long> raDao = DBHelper.getInstance(context).getRappDao();
            for (AppCategoryApp appCategoryApp : categoryApps) {
                long appId = appCategoryApp.getAppId();
                // Runs one lookup per link; if no row has that id, ORMLite's queryForId gives
                // null, and that null is added to the list as it is.
                RecommendApp recommendApp = raDao.queryForId(appId);
                rankapps.add(recommendApp);
            }
            return rankapps;
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return rankapps;
    }

    //查询应用和应用分类的关联表
    private static List<AppCategoryApp> queryAppCategoryApps(Context context, long appCategoryId) throws SQLException {
        // Matches links whose appCategoryId equals the given id and whose type is 2, sorted by
        // sort ascending; SQLException is not caught here but passed on to queryReApps, which
        // catches it.
        Dao<AppCategoryApp, String> aDao = DBHelper.getInstance(context).getCategoryAppDao();
        QueryBuilder<AppCategoryApp, String> categoryApps = aDao.queryBuilder();
        categoryApps.orderBy("sort", true); // 按照sort排序
        categoryApps.where().eq("appCategoryId", appCategoryId).and().eq("type", 2);
        return categoryApps.query();
    }


    /**
     * 查询appCatid下的所有推荐应用
     */
    public static List<RecoApp> queryRecoApps(Context context, long appCategoryId, boolean isOrderTop) {
        // Unpaged: returns every reco app linked to the category with type 0, in one query.
        List<RecoApp> rankapps = new ArrayList<RecoApp>();
        try {
            Dao<RecoApp, Long> raDao = DBHelper.getInstance(context).getRecoAppDao();
            // With isOrderTop true the clause becomes "a.top desc, ac.sort", so rows with the
            // highest top value come first and the link sort breaks ties; with false only ac.sort
            // orders the rows.
            String sqlString =
                    "select a.id, a.name, a.orginAppId, a.installMode, a.type, a.iconUrl, a.installUrl, a.mainUrl,"
                            + "a.externalUrl,a.pushShowUrl,a.publishTime,a.description,a.screenshots, a.downloadUrl,"
                            + "a.installCount,a.clickCount,a.appCategoryId,a.author,a.appSize,a.developer,a.compatibility,a.rankAmount,"
                            + "a.rankCount,a.version,a.newFunction,a.authType,a.isIndexApp,a.jsPermission,a.urlScope,a.proxyUrl, a.proxyEncoding,"
                            + "a.proxyMothod,a.proxyPassword,a.proxyUserName,a.preLoginUrl,a.isTest,a.testVersion,a.hideActionbar,a.urlExtra,"
                            + " a.packageName, a.permissions, a.isBuilding,a.forenotice, a.isRecommend, a.top,a.categoryTop, a.sort, a.certSHA1, a.transactionCountUrl, a.categoryIds   from t_m_recoapp a, t_m_appcategory_app ac, t_m_appcategory c where c.id=? "
                            + "and ac.type=0 and c.id=ac.appCategoryId AND ac.appId=a.id "
                            + "ORDER BY " + (isOrderTop ? "a.top desc, " :" ") +
                            " ac.sort ;";
            // Only the category id is bound, because this query has no limit or offset
            // placeholders.
            GenericRawResults<String[]> grr = raDao.queryRaw(sqlString, appCategoryId + "");
            for (String[] result : grr) {
                RecoApp app = new RecoApp();
                app = (RecoApp) analysisApp(result, app);
                rankapps.add(app);
            }
            return rankapps;
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return rankapps;
    }

    /**
     * 查询appCatid下的所有排行应用
     */
    public static List<RankApp> queryRankApps(Context context, long appCategoryId, boolean isOrderTop) {
        // Rank-table counterpart of the unpaged reco query: links of type 1, all rows, with the
        // same optional a.top ordering.
        List<RankApp> rankapps = new ArrayList<RankApp>();
        try {
            Dao<RankApp, Long> raDao = DBHelper.getInstance(context).getRankAppDao();
            String sqlString =
                    "select a.id, a.name, a.orginAppId, a.installMode, a.type, a.iconUrl, a.installUrl, a.mainUrl,"
                            + "a.externalUrl,a.pushShowUrl,a.publishTime,a.description,a.screenshots, a.downloadUrl,a.installCount,"
                            + "a.clickCount,a.appCategoryId,a.author,a.appSize,a.developer,a.compatibility,a.rankAmount,"
                            + "a.rankCount,a.version,a.newFunction,a.authType,a.isIndexApp,a.jsPermission,"
                            + "a.urlScope,a.proxyUrl, a.proxyEncoding,a.proxyMothod,a.proxyPassword,a.proxyUserName,"
                            + "a.preLoginUrl,a.isTest,a.testVersion,a.hideActionbar,a.urlExtra, a.packageName,"
                            + " a.permissions, a.isBuilding,a.forenotice, a.isRecommend, a.top,a.categoryTop, a.sort, a.certSHA1, a.transactionCountUrl, a.categoryIds   from t_m_rankapp a, t_m_appcategory_app ac, t_m_appcategory c where c.id=? "
                            + "and ac.type=1 and c.id=ac.appCategoryId AND ac.appId=a.id "
                            + "ORDER BY " + (isOrderTop ? "a.top desc, " :" ") +
                            " ac.sort ;";
            GenericRawResults<String[]> grr = raDao.queryRaw(sqlString, appCategoryId + "");
            for (String[] result : grr) {
                RankApp app = new RankApp();
                app = (RankApp) analysisApp(result, app);
                rankapps.add(app);
            }
            return rankapps;
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return rankapps;
    }


    //convert string[] result to RankApp or RecoApp
    public static CacheApp analysisApp(String[] result, CacheApp app) {
        // Positions 0, 2, 10 and 16 are parsed as long; the other numeric positions use int
        // parsing, so a value beyond the int range fails there.
        app.setId(Long.parseLong(result[0]));
        app.setName(result[1]);
        app.setOrginAppId(Long.parseLong(result[2]));
        app.setInstallMode(result[3]);
        app.setType(Integer.parseInt(result[4]));
        app.setIconUrl(result[5]);
        app.setInstallUrl(result[6]);
        app.setMainUrl(result[7]);
        app.setExternalUrl(result[8]);
        app.setPushShowUrl(result[9]);
        // publishTime is kept as the raw long stored in the column, with no unit conversion.
        app.setPublishTime(Long.parseLong(result[10]));
        app.setDescription(result[11]);
        app.setScreenshots(result[12]);
        app.setDownloadUrl(result[13]);
        app.setInstallCount(Integer.parseInt(result[14]));
        app.setClickCount(Integer.parseInt(result[15]));
        app.setAppCategoryId(Long.parseLong(result[16]));
        app.setAuthor(result[17]);
        app.setAppSize(result[18]);
        app.setDeveloper(result[19]);
        app.setCompatibility(result[20]);
        app.setRankAmount(Integer.parseInt(result[21]));
        app.setRankCount(Integer.parseInt(result[22]));
        app.setVersion(result[23]);
        app.setNewFunction(result[24]);
        app.setAuthType(Integer.parseInt(result[25]));
        app.setIsIndexApp(Integer.parseInt(result[26]));
        app.setJsPermission(result[27]);
        app.setUrlScope(result[28]);
        app.setProxyUrl(result[29]);

        // Positions 30 to 34 hold the proxy and pre-login settings and are copied as strings
        // without checks.
        app.setProxyEncoding(result[30]);
        app.setProxyMothod(result[31]);
        app.setProxyPassword(result[32]);
        app.setProxyUserName(result[33]);
        app.setPreLoginUrl(result[34]);
        // Only the exact text "1" becomes true; "0", "true" or any other text becomes false. The
        // same rule applies to positions 41 and 43 to 45.
        app.setTest(result[35].equals("1") ? true : false);
        app.setTestVersion(result[36]);
        // hideActionbar stays an int rather than a boolean, so values other than 0 and 1 pass
        // through unchanged.
        app.setHideActionbar(Integer.parseInt(result[37]));
        app.setUrlExtra(result[38]);
        app.setPackageName(result[39]);
        app.setPermissions(result[40]);
        app.setBuilding(result[41].equals("1") ? true : false);
        app.setForenotice(result[42]);
        app.setRecommend(result[43].equals("1") ? true : false);
        app.setTop(result[44].equals("1") ? true : false);
        app.setCategoryTop(result[45].equals("1") ? true : false);
        // This is the app row's own sort column (a.sort), not the link's ac.sort used for ordering
        // the query.
        app.setSort(Integer.parseInt(result[46]));
        app.setCertSHA1(result[47]);
        app.setTransactionCountUrl(result[48]);
        // categoryIds is copied as the raw string from the column; it is not split or parsed here.
        app.setCategoryIds(result[49]);
        return app;
    }

}

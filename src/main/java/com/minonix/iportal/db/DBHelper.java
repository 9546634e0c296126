/*
 * Hands out one shared ORMLite SQLite helper for the app database, along with the DAOs that read
 * and write its entity tables. Callers get the helper from getInstance, which builds it on first
 * use and counts each caller. They then fetch DAOs from the getters, each of which creates its DAO
 * on the first request and keeps it in a field for later calls. The shared instance, the usage
 * counter and the cached DAO fields are the state that ties these together. Each getInstance call
 * must be matched by one close. Only the close that brings the count back to zero shuts the
 * connections, clears most of the cached DAO fields and forgets the instance, so the next
 * getInstance starts fresh.
 */
package com.minonix.iportal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.db.news.UserComment;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.CurrentUser;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.ErrorLog;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    public static final String DATABASE_NAME = "iportal.db";
    // any time you make changes to your database objects, you may have to increase the database version
    public static final int DATABASE_VERSION = 5;

    /**
     * Shared instance returned by getInstance. close sets it back to null once the last user
     * releases it, so a later getInstance builds a new helper.
     */
    private static DBHelper _dbHelper;

    // cached DAOs, created lazily by their getters
    private Dao<Department, Long> deptDao = null;
    /**
     * Each field caches the DAO for one entity. The second type argument is that entity's id type:
     * Long for most entities, and String for others such as Chat, FileItem and AlbumPicture.
     */
    private Dao<Site, Long> siteDao = null;
    private Dao<Column, Long> columnDao = null;
    private Dao<Article, Long> articleDao = null;
    private Dao<HomePageArticle, Long> hpDao = null;
    private Dao<User, Long> userDao = null;
    private Dao<Comment, Long> commentDao = null;
    private Dao<MyFavorite, Long> myFavoriteDao = null;
    private Dao<UserComment, Long> userComemntDao = null;
    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<RssOption, String> rssOptionDao = null;
    private Dao<NavigationRss, Long> navRssDao = null;
    private Dao<CurrentUser, Long> currentUserDao = null;
    private Dao<Folder, Long> folderDao = null;
    private Dao<FolderArticle, Long> folderArticleDao = null;
    private Dao<DepartmentUser, Long> deptUserDao = null;
    private Dao<Conversation, Long> conversationDao = null;
    private Dao<Chat, String> chatDao = null;
    private Dao<AppCategory, Long> appCategoryDao = null;
    private Dao<RecommendApp, Long> rappDao = null;
    private Dao<AppComment, Long> appCommentDao = null;
    private Dao<Component, Long> componentDao = null;
    private Dao<MessageComponent, Long> msgComponentDao = null;
    private Dao<UpdateApp, Long> updateAppDao = null;
    private Dao<Friend,  Long> friendDao = null;
    private Dao<Group, Long> groupDao = null;
    private Dao<GroupSendMessage, String> groupMsgDao = null;
    private Dao<CacheApp, Long> cacheAppDao = null;
    private Dao<ErrorLog, Long> errorDao = null;
    private Dao<RecoApp, Long> recoAppDao = null;
    private Dao<RankApp, Long> rankAppDao = null;
    private Dao<AppCategoryApp, String> acDao = null;
    private Dao<FileItem, String> fileItemDao = null;
    private Dao<Cluster, String> clusterDao = null;
    private Dao<ClusterMember, String> clusterMemberDao = null;
    private Dao<GroupAlbum, String> albumDao = null;
    private Dao<AlbumPicture, String> albumPicDao = null;
    private Dao<FileState, String> fileStateDao = null;

    /**
     * A helper made directly with this constructor is not the shared instance and does not touch
     * usageCounter. getInstance is the path that the counting in close expects.
     */
    public DBHelper(Context context) {
        // The raw ormlite_config resource supplies ORMLite's table configurations, so getDao can
        // build DAOs from that file instead of reading entity annotations by reflection.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * Number of getInstance calls not yet matched by close, shared by all callers. For example,
     * two callers each calling getInstance leave it at 2. The first close drops it to 1 and keeps
     * the connection open, and only the second close reaches 0 and shuts it.
     */
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two helpers.
     * The context is only used the first time; later calls get the existing helper whatever
     * context they pass. Every call, including the first, adds one to usageCounter.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (_dbHelper == null) {
        	_dbHelper = new DBHelper(context);
        }
        usageCounter.incrementAndGet();
        return _dbHelper;
    }

    /**
     * Called by SQLiteOpenHelper when the database file does not yet exist. The body runs nothing,
     * so no table is created at this point.
     */
    @Override
    public void onCreate(SQLiteDatabase sqlLiteDatabase, ConnectionSource connectDource) {
    }

    /**
     * Called when the stored version is lower than DATABASE_VERSION, for example 4 against 5. The
     * body runs no statement, so existing tables keep their old columns and only the stored
     * version number moves to 5.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Returns the Database Access Object (DAO) for the Department class. It will create it or just give the cached
     * value.
     */
    public Dao<Department, Long> getDeptDao() throws SQLException {
        // getDao fetches or builds the DAO through the base helper. If it throws SQLException, the
        // field stays null, so the next call tries again.
        if (deptDao == null) {
            deptDao = getDao(Department.class);
        }
        return deptDao;
    }

    public Dao<Site, Long> getSiteDao() throws SQLException {
        if (siteDao == null) {
            siteDao = getDao(Site.class);
        }
        return siteDao;
    }

    public Dao<Column, Long> getColumnDao() throws SQLException {
    	if (columnDao == null) {
    		columnDao = getDao(Column.class);
    	}
    	return columnDao;
    }

    public Dao<Article, Long> getArticleDao() throws SQLException {
    	if (articleDao == null) {
    		articleDao = getDao(Article.class);
    	}
    	return articleDao;
    }

    public Dao<HomePageArticle, Long> getHomePageArticleDao() throws SQLException {
    	if (hpDao == null) {
    		hpDao = getDao(HomePageArticle.class);
    	}
    	return hpDao;
    }

    public Dao<Comment, Long> getCommentDao() throws SQLException {
    	if (commentDao == null) {
    		commentDao = getDao(Comment.class);
    	}
    	return commentDao;
    }

    public Dao<MyFavorite, Long> getMyFavoriteDao() throws SQLException
    {
    	if (myFavoriteDao == null) {
    		myFavoriteDao = getDao(MyFavorite.class);
    	}
    	return myFavoriteDao;
    }

    public Dao<UserComment, Long> getUserComemntDao() throws SQLException
    {
    	if (userComemntDao == null) {
    		userComemntDao = getDao(UserComment.class);
    	}
    	return userComemntDao;
    }

    public Dao<MicroApp, Long> getMicroAppDao() throws SQLException
    {
    	if (microAppDao == null) {
    		microAppDao = getDao(MicroApp.class);
    	}
    	return microAppDao;
    }

    /**
     * Later calls return the cached object, so every caller holding the helper shares one UserDao
     * until the final close clears the field.
     */
    public Dao<User, Long> getUserDao() throws SQLException
    {
    	if (userDao == null) {
    		userDao = getDao(User.class);
    	}
    	return userDao;
    }

    public Dao<NavigationRss, Long> getNavRssDao() throws SQLException
    {
    	if (navRssDao == null) {
    		navRssDao = getDao(NavigationRss.class);
    	}
    	return navRssDao;
    }

    public Dao<CurrentUser, Long> getCurrentUserDao() throws SQLException
    {
    	if (currentUserDao == null) {
    		currentUserDao = getDao(CurrentUser.class);
    	}
    	return currentUserDao;
    }


    public Dao<Folder, Long> getFolderDao() throws SQLException
    {
    	if (folderDao == null) {
    		folderDao = getDao(Folder.class);
    	}
    	return folderDao;
    }

    public Dao<FolderArticle, Long> getFolderArticleDao() throws SQLException
    {
    	if (folderArticleDao == null) {
    		folderArticleDao = getDao(FolderArticle.class);
    	}
    	return folderArticleDao;
    }


    public Dao<DepartmentUser, Long> getDepartmentUserDao() throws SQLException
    {
    	if (deptUserDao == null) {
    		deptUserDao = getDao(DepartmentUser.class);
    	}
    	return deptUserDao;
    }


    public Dao<Conversation, Long> getConversationDao() throws SQLException
    {
    	if (conversationDao == null) {
    		conversationDao = getDao(Conversation.class);
    	}
    	return conversationDao;
    }


    /**
     * Chat rows are keyed by String, so id lookups such as queryForId on this DAO take a String
     * rather than a Long.
     */
    public Dao<Chat, String> getChatDao() throws SQLException
    {
    	if (chatDao == null) {
    		chatDao = getDao(Chat.class);
    	}
    	return chatDao;
    }


    public Dao<AppCategory, Long> getAppCategoryDao() throws SQLException
    {
    	if (appCategoryDao == null) {
    		appCategoryDao = getDao(AppCategory.class);
    	}
    	return appCategoryDao;
    }


    public Dao<RecommendApp, Long> getRappDao() throws SQLException
    {
    	if (rappDao == null) {
    		rappDao = getDao(RecommendApp.class);
    	}
    	return rappDao;
    }


    public Dao<AppComment, Long> getAppCommentDao() throws SQLException
    {
    	if (appCommentDao == null) {
    		appCommentDao = getDao(AppComment.class);
    	}
    	return appCommentDao;
    }



    public Dao<RssOption, String> getRssOptionDao() throws SQLException
    {
    	if (rssOptionDao == null) {
    		rssOptionDao = getDao(RssOption.class);
    	}
    	return rssOptionDao;
    }



    public Dao<Component, Long> getComponentDao() throws SQLException
    {
    	if (componentDao == null) {
    		componentDao = getDao(Component.class);
    	}
    	return componentDao;
    }


    public Dao<MessageComponent, Long> getMsgComponentDao() throws SQLException
    {
    	if (msgComponentDao == null) {
    		msgComponentDao = getDao(MessageComponent.class);
    	}
    	return msgComponentDao;
    }

    public Dao<UpdateApp, Long> getUpdateAppDao() throws SQLException
    {
    	if (updateAppDao == null) {
    		updateAppDao = getDao(UpdateApp.class);
    	}
    	return updateAppDao;
    }

    public Dao<Friend, Long> getFriendDao() throws SQLException {
    	if (friendDao == null) {
    		friendDao = getDao(Friend.class);
    	}
    	return friendDao;
    }

    public Dao<Group, Long> getGroupDao() throws SQLException {
    	if (groupDao == null) {
    		groupDao = getDao(Group.class);
    	}
    	return groupDao;
    }


    public Dao<GroupSendMessage, String> getGroupMsgDao() throws SQLException {
    	if (groupMsgDao == null ) {
    		groupMsgDao = getDao(GroupSendMessage.class);
    	}
    	return groupMsgDao;
    }


    public Dao<CacheApp, Long> getCacheAppDao() throws SQLException {
    	if (cacheAppDao == null) {
    		cacheAppDao = getDao(CacheApp.class);
    	}
    	return cacheAppDao;
    }


    public Dao<ErrorLog, Long> getErrorDao() throws SQLException {
    	if (errorDao == null) {
    		errorDao = getDao(ErrorLog.class);
    	}
    	return errorDao;
    }


    public Dao<RecoApp, Long> getRecoAppDao() throws SQLException {
    	if (recoAppDao == null) {
    		recoAppDao = getDao(RecoApp.class);
    	}
    	return recoAppDao;
    }


    public Dao<RankApp, Long> getRankAppDao() throws SQLException {
    	if (rankAppDao == null) {
    		rankAppDao = getDao(RankApp.class);
    	}
    	return rankAppDao;
    }


    /**
     * AppCategoryApp is also keyed by String, unlike AppCategory, whose DAO above uses Long ids.
     */
    public Dao<AppCategoryApp, String> getCategoryAppDao() throws SQLException {
    	if (acDao == null) {
    		acDao = getDao(AppCategoryApp.class);
    	}
    	return acDao;
    }


    public Dao<FileItem, String> getFileItemDao() throws SQLException {
    	if (fileItemDao == null) {
    		fileItemDao = getDao(FileItem.class);
    	}
    	return fileItemDao;
    }

    public Dao<Cluster, String> getClusterDao() throws SQLException {
    	if (clusterDao == null) {
    		clusterDao = getDao(Cluster.class);
    	}
    	return clusterDao;
    }

    public Dao<ClusterMember, String> getClusterMemberDao() throws SQLException {
    	if (clusterMemberDao == null) {
    		clusterMemberDao = getDao(ClusterMember.class);
    	}
    	return clusterMemberDao;
    }

    public Dao<GroupAlbum, String> getGroupAlbumDao() throws SQLException {
    	if (albumDao == null) {
    		albumDao = getDao(GroupAlbum.class);
    	}
    	return albumDao;
    }

    public Dao<AlbumPicture, String> getAlbumPictureDao() throws SQLException {
    	if (albumPicDao == null) {
    		albumPicDao = getDao(AlbumPicture.class);
    	}
    	return albumPicDao;
    }

    /**
     * Built on first request like the other getters. Its field is among those that close resets,
     * so after the final close a new DAO is created on the next request.
     */
    public Dao<FileState, String> getFileStateDao() throws SQLException {
    	if (fileStateDao == null) {
    		fileStateDao = getDao(FileState.class);
    	}
    	return fileStateDao;
    }

    /**
     * Releases one usage; when the last user closes, closes the database connections and clears the cached DAOs.
     */
    @Override
    public void close() {
    	// decrementAndGet makes the release atomic, so when several callers close at the same time
    	// only one of them sees 0 and runs the shutdown. Each caller should call close once for
    	// each getInstance it made.
    	if (usageCounter.decrementAndGet() == 0)
    	{
    		// super.close shuts the helper's connection source first. The null assignments that
    		// follow make the getters build new DAOs if this object is asked for them again.
    		super.close();
    		deptDao = null;
    		siteDao = null;
    		columnDao = null;
    		articleDao = null;
    		commentDao = null;
    		myFavoriteDao = null;
    		userComemntDao = null;
    		microAppDao = null;
    		userDao = null;
    		navRssDao = null;
    		currentUserDao = null;
    		folderDao = null;
    		folderArticleDao = null;
    		deptUserDao = null;
    		conversationDao = null;
    		chatDao = null;
    		appCategoryDao = null;
    		rappDao = null;
    		appCommentDao = null;
    		rssOptionDao = null;
    		componentDao = null;
    		msgComponentDao = null;
    		updateAppDao = null;
    		groupDao = null;
			friendDao = null;
			groupMsgDao = null;
			cacheAppDao = null;
			errorDao = null;
			acDao = null;
			fileItemDao = null;
			clusterDao = null;
			clusterMemberDao = null;
			recoAppDao = null;
			rankAppDao = null;
			albumDao = null;
			albumPicDao = null;
			fileStateDao = null;
    		// Forgetting the instance makes the next getInstance construct a new helper. Because
    		// the counter is back at 0, that call leaves it at 1.
    		_dbHelper = null;
    	}
    }
}

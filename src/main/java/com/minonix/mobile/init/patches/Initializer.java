/*
 * Rebuilds the local database and seeds default rows, and reads and stores a baseline version
 * string under the key Base_Line. doInit drops each table with raw SQL, recreates each from its
 * ORMLite entity class, then inserts fixed components and two system groups. The steps must run in
 * that order, because the inserts expect freshly created, empty tables. getOldVersion prefers the
 * persistent system store and falls back to a shared-preference value, which it copies over the
 * first time. saveVersion writes the same key that getOldVersion reads first. The DAO fields are
 * set by the steps that use them, all through the context given to the constructor.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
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
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.ErrorLog;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.AbstractInitializer;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * One instance serves both the version lookups and a full database reset, through the same stored
 * context.
 */
public class Initializer extends AbstractInitializer {
	/**
	 * Set in dropAllTable and used only there, as the handle that runs the raw DROP statements.
	 */
	private Dao<User, Long> userDao = null;
	/**
	 * Set in initComponent before callBatchTasks runs, because the anonymous callback reads this
	 * field.
	 */
	private Dao<Component, Long> componentDao = null;
	/**
	 * Set in initGroup and read inside its batch callback, in the same way as componentDao.
	 */
	private Dao<Group, Long> groupDao = null;
	private Context ctx;
	
	
	

	/**
	 * @return the ctx
	 */
	public Context getCtx() {
		return ctx;
	}

	/**
	 * The context is kept for the object's lifetime and used for every PreferenceUtil and DBHelper
	 * lookup.
	 */
	public Initializer(Context ctx) {
		this.ctx = ctx;
	}
	@Override
	public String getNewVersion() {
		// Returned as a constant; unlike getOldVersion, it neither reads nor writes stored state.
		return "21.9";
	}

	@Override
	public String getOldVersion() {
		// The persistent system store is checked first; an empty string here means no baseline has
		// been saved in it yet.
		String oldVer = PreferenceUtil.getInstance(ctx).queryPersistSysString("Base_Line");
		// Fallback value read from the PREFERENCE_SUDY shared-preference file, or an empty string
		// when the key is absent.
		String str = PreferenceUtil.getSharedPreferences(ctx, PreferenceUtil.PREFERENCE_SUDY).getString("Base_Line", "").toString();
		// For example, an empty persistent value and a shared value of "20.1" copy "20.1" into the
		// persistent store and return it, so later calls read it from there; if both are empty, an
		// empty string is saved and returned.
		if(oldVer.length()==0){
			PreferenceUtil.getInstance(ctx).savePersistSys("Base_Line", str);
		}else{
			// A non-empty persistent value wins, and the shared-preference value is ignored.
			str = oldVer;
		}
		return str;
	}

	@Override
	public void saveVersion(String version) {
		// This overwrites the key that getOldVersion checks first, so the next getOldVersion call
		// returns this value.
		PreferenceUtil.getInstance(ctx).savePersistSys("Base_Line", version);
	}

	/**
	 * 执行初始化动作
	 */
	@Override
	public void doInit() {
		// All four steps share one try block, so a failure skips the rest; the error is logged and
		// printed but not rethrown, and the caller gets no signal.
		try {
			// Each DROP uses IF EXISTS, so tables that never existed cause no error; this must
			// come first because the plain createTable calls that follow expect the tables to be
			// absent.
			dropAllTable();
			createAllTable();
			// Seeding runs only after the tables are recreated, so it starts on empty tables and
			// the fixed ids used by create cannot clash with old rows.
			initComponent();
			initGroup();
		} catch (Exception e) {
			SeuLogUtil.error(e);
			e.printStackTrace();
		}
	}
	/**
	 * 删除所有表
	 * @throws SQLException
	 */
	private void dropAllTable() throws SQLException{
		//获得用户表的Dao，用于执行原始SQL
		userDao = DBHelper.getInstance(ctx).getUserDao();
		//删除t_m_user表   
		userDao.executeRaw("drop table if exists t_m_user ");
		//删除t_m_appcategory表   
		userDao.executeRaw("drop table if exists t_m_appcategory ");
		//删除t_m_appcomment表   
		userDao.executeRaw("drop table if exists t_m_appcomment ");
		//删除t_m_cacheapp表   
		userDao.executeRaw("drop table if exists t_m_cacheapp ");
		//删除t_m_chat表   
		userDao.executeRaw("drop table if exists t_m_chat ");
		//删除t_m_department表   
		userDao.executeRaw("drop table if exists t_m_department ");
		//删除t_m_msgcomponent表   
		userDao.executeRaw("drop table if exists t_m_msgcomponent ");
		//删除t_m_microapp表   
		userDao.executeRaw("drop table if exists t_m_microapp ");
		//删除t_m_recommendapp表   
		userDao.executeRaw("drop table if exists t_m_recommendapp ");
		//删除t_m_updateapp表   
		userDao.executeRaw("drop table if exists t_m_updateapp ");
		//删除t_m_hparticle表   
		userDao.executeRaw("drop table if exists t_m_hparticle ");
		//删除t_m_component表   
		userDao.executeRaw("drop table if exists t_m_component ");
		//删除t_m_conversation表   
		userDao.executeRaw("drop table if exists t_m_conversation ");
		//删除t_m_article表   
		userDao.executeRaw("drop table if exists t_m_article ");
		//删除t_m_column表   
		userDao.executeRaw("drop table if exists t_m_column ");
		//删除t_m_comment表   
		userDao.executeRaw("drop table if exists t_m_comment ");
		//删除t_m_folder表   
		userDao.executeRaw("drop table if exists t_m_folder ");
		//删除t_m_folderarticle表   
		userDao.executeRaw("drop table if exists t_m_folderarticle ");
		//删除t_m_favorite表   
		userDao.executeRaw("drop table if exists t_m_favorite ");
		//删除t_m_rssoption表   
		userDao.executeRaw("drop table if exists t_m_rssoption ");
		//删除t_m_site表   
		userDao.executeRaw("drop table if exists t_m_site ");
		//删除t_m_user_comment表   
		userDao.executeRaw("drop table if exists t_m_user_comment ");
		//删除t_m_navigationrss表   
		userDao.executeRaw("drop table if exists t_m_navigationrss ");
		//删除t_m_dept_user表
		userDao.executeRaw("drop table if exists t_m_dept_user ");
		//删除t_m_friend表
		userDao.executeRaw("drop table if exists t_m_friend ");
		//删除t_m_group表
		userDao.executeRaw("drop table if exists t_m_group ");
		//删除t_m_groupsendmessage表 群发消息记录
		userDao.executeRaw("drop table if exists t_m_groupsendmessage ");
		//删除t_m_errorlog表 异常日志
		userDao.executeRaw("drop table if exists t_m_errorlog ");
		//删除t_m_recoapp表 推荐应用表
		userDao.executeRaw("drop table if exists t_m_recoapp ");
		//删除t_m_rankapp表 应用排行表
		userDao.executeRaw("drop table if exists t_m_rankapp ");
		//删除t_m_appcategory_app表 应用分类应用表
		userDao.executeRaw("drop table if exists t_m_appcategory_app ");
		//删除t_m_file 文件表
		userDao.executeRaw("drop table if exists t_m_file");
		//删除t_m_cluster 群聚合表
		userDao.executeRaw("drop table if exists t_m_cluster");
		//删除t_m_cluster_member 群聚合成员表
		userDao.executeRaw("drop table if exists t_m_cluster_member");
		//删除t_m_groupalbum 群相册表
		userDao.executeRaw("drop table if exists t_m_groupalbum");
		//删除t_m_albumpicture 相册图片表
		userDao.executeRaw("drop table if exists t_m_albumpicture");
		//删除t_m_file_state 文件状态表
		userDao.executeRaw("drop table if exists t_m_file_state");
	}
	
	/**
	 * 创建所有表
	 * @throws SQLException
	 */
	private void createAllTable() throws SQLException{
		// A table added here needs a matching drop in dropAllTable; otherwise a second doInit
		// finds the table already present, plain createTable throws, and the rest of the reset is
		// skipped.
		ConnectionSource connectionSource = DBHelper.getInstance(ctx).getConnectionSource();
		//创建部门表
		TableUtils.createTable(connectionSource,Department.class); 
		//创建新闻站点表
		TableUtils.createTable(connectionSource,Site.class);
		//创建新闻栏目表
		TableUtils.createTable(connectionSource,Column.class);
		//创建新闻文章表 
		TableUtils.createTable(connectionSource,Article.class);
		//创建首页头条表
		TableUtils.createTable(connectionSource,HomePageArticle.class);
		//创建用户表
		TableUtils.createTable(connectionSource,User.class);
		//创建评论表
		TableUtils.createTable(connectionSource,Comment.class);
		//创建收藏表
		TableUtils.createTable(connectionSource,MyFavorite.class);
		//创建用户评论表
		TableUtils.createTable(connectionSource,UserComment.class);
		//创建微应用表
		TableUtils.createTable(connectionSource,MicroApp.class);
		//创建导航资讯订阅表
		TableUtils.createTable(connectionSource,NavigationRss.class);
		//创建文件夹表
		TableUtils.createTable(connectionSource,Folder.class);
		//创建文件夹-文章表
		TableUtils.createTable(connectionSource,FolderArticle.class);
		//创建用户-部门表
		TableUtils.createTable(connectionSource,DepartmentUser.class);
		//创建会话表
		TableUtils.createTable(connectionSource,Conversation.class);
		//创建聊天表
		TableUtils.createTable(connectionSource,Chat.class);
		//创建应用分类表
		TableUtils.createTable(connectionSource,AppCategory.class);
		//创建应用推荐表
		TableUtils.createTable(connectionSource,RecommendApp.class);
		//创建应用评论表
		TableUtils.createTable(connectionSource,AppComment.class);
		//创建RssOption表
		TableUtils.createTable(connectionSource,RssOption.class);
		//创建Component表
		TableUtils.createTable(connectionSource,Component.class);
		//创建应用升级表
		TableUtils.createTable(connectionSource,UpdateApp.class);
		//创建好友表
		TableUtils.createTable(connectionSource,Friend.class);
		//创建群组表
		TableUtils.createTable(connectionSource,Group.class);
		//创建消息组件表
		TableUtils.createTable(connectionSource,MessageComponent.class);
		//创建群发消息表
		TableUtils.createTable(connectionSource,GroupSendMessage.class);
		//创建缓存应用表
		TableUtils.createTable(connectionSource,CacheApp.class);
		//创建异常日志表
		TableUtils.createTable(connectionSource,ErrorLog.class);
		//创建推荐应用表
		TableUtils.createTable(connectionSource,RecoApp.class);
		//创建应用排行表
		TableUtils.createTable(connectionSource,RankApp.class);
		//创建应用分类-应用表
		TableUtils.createTable(connectionSource,AppCategoryApp.class);
		//创建本地保存文件表
		TableUtils.createTable(connectionSource,FileItem.class);
		//创建群聚合表
		TableUtils.createTable(connectionSource,Cluster.class);
		//创建群聚合成员表
		TableUtils.createTable(connectionSource,ClusterMember.class);
		//创建群相册表
		TableUtils.createTable(connectionSource,GroupAlbum.class);
		//创建相册照片表
		TableUtils.createTable(connectionSource,AlbumPicture.class);
		//创建文件状态表
		TableUtils.createTable(connectionSource,FileState.class);
	}
	
	
	/**
	 * 初始化群组
	 * @throws Exception 
	 */
	private void initGroup() throws Exception{
		// The DAO is assigned before callBatchTasks because the anonymous callback reads the
		// field; both inserts then run as one ORMLite batch.
		groupDao = DBHelper.getInstance(ctx).getGroupDao();
		groupDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				Group  group =new Group();
				group.setBlackList(true);
				group.setSystem(true);
				group.setName("黑名单");
				// createOrUpdate with this fixed id means a rerun updates the existing row instead
				// of adding a second one.
				group.setId(-10L);
				group.setSort(10);
				groupDao.createOrUpdate(group);
				// The second system group, the default friends list; it differs from the blacklist
				// group only in its flag, name, id and sort.
				Group  group1 =new Group();
				group1.setBlackList(false);
				group1.setSystem(true);
				group1.setName("我的好友");
				group1.setId(-1L);
				group1.setSort(1);
				groupDao.createOrUpdate(group1);
				return null;
			}
		});
	}
	
	/**
	 * 初始化组件
	 * @throws Exception 
	 */
	private void initComponent() throws Exception{
		// Same pattern as initGroup: the field is set first because the anonymous callback reads
		// it.
		componentDao = DBHelper.getInstance(ctx).getComponentDao();
		componentDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {	 
				Component com = new Component();
				int index = Urls.IndexBarType;
				Component mobj = new Component();
				// Ids 1 and 3 are always created; id 2 is not created here, and id 4 only when the
				// flag below allows it.
				mobj.setId(1L);
				mobj.setName("首页大图");
				mobj.setType(1);
				mobj.setState(0);
				mobj.setMainUrl("");
				mobj.setSort(1);
				// Plain create, not createOrUpdate, relies on the table having just been recreated
				// empty, since inserting an id that already exists would fail.
				componentDao.create(mobj);
				
				// A fresh object for id 3, with each of its fields set again below.
				mobj = new Component();
				mobj.setId(3L);
				mobj.setName("应用导航");
				mobj.setType(1);
				mobj.setState(0);
				mobj.setMainUrl("");
				mobj.setSort(3);
				componentDao.create(mobj);
				
				// 复用上一个组件对象创建网络认证组件
				if( Urls.NeedWifiWidget == 1 ) {
					// Runs only when Urls.NeedWifiWidget equals 1 and reuses the id-3 object; id,
					// name, type, state, main URL and sort are all set again before create, so the
					// insert adds row 4 and leaves row 3 as it was.
					mobj.setId(4L);
					mobj.setName("校园网络认证");
					mobj.setType(1);
					mobj.setState(0);
					mobj.setMainUrl("");
					mobj.setSort(4);
					componentDao.create(mobj);
				}
				return null;
			}
		});
	}
}

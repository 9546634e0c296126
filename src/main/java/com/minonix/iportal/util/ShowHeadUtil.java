/*
 * Picks and displays a round avatar in an ImageView and returns the URI it chose. Entry points
 * take a User, a Friend, an id string or a cached ShowHeadResult, and they reduce that data to
 * activation, photo and sex flags. showListHead turns those flags into either the server icon URL
 * or a fixed drawable URI, and ImageUtil.showNetWorkRoundImage loads it with the shared options.
 * The detail methods look the id up in the local user table and then the friend table, and redraw
 * only when the fresh flags differ from the stored ones in a way that matters. The instance, the
 * options and the context are static and shared by all callers.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowHeadUtil {

	/**
	 * Single shared instance, created lazily by getInstance and never replaced.
	 */
	private static ShowHeadUtil util;
	/**
	 * Display settings used by every draw in this class: the same fixed drawable while loading and
	 * on failure, memory and disk caching, and plain bitmap display.
	 */
	private static DisplayImageOptions options;
	/**
	 * Context for opening DBHelper; only the constructor sets it, so it stays the one passed on
	 * the first getInstance call.
	 */
	private static Context mCtx;

	/**
	 * Returns the shared instance, creating it on the first call; later ctx arguments do not
	 * change the database context.
	 */
	public static ShowHeadUtil getInstance(Context ctx) {
		if (util == null) {
			util = new ShowHeadUtil(ctx);
		}

		// The options are rebuilt on every call, and the static value is what all later draws use.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				// 加载时的图片.
				.showImageOnFail(R.drawable.nologon_my) // 加载错误时的图片.
				.cacheInMemory(true) // 是否开启内存缓存.
				.cacheOnDisk(true)// 是否开启硬盘缓存
				.displayer(new SimpleBitmapDisplayer()) // 显示格式, 只有一种格式,
														// 圆形等格式要自己实现.
				.build();
		return util;
	}

	private ShowHeadUtil(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * 列表
	 * 
	 * @param user
	 * @param imageView
	 */
	public String showContactListHead(User user, ImageView imageView) {
		String headUrl;
		// A null user falls back, without any lookup, to the same fixed drawable that showListHead
		// uses for an inactive user whose sex is not "2".
		if (user == null) {
			headUrl = "drawable://2130838016";
			ImageUtil.showNetWorkRoundImage("drawable://2130838016", imageView, options);
		} else {
			// Copies the user's flags into a ShowHeadResult so the same rules as the cached path
			// apply; res is non-null, so showListHead always takes its flag-based branch.
			ShowHeadResult res = new ShowHeadResult();
			res.setUserId(user.getId());
			res.setActivated(user.isActivated());
			res.setHasPhoto(user.isHasPhoto());
			res.setSex(user.getSex());
			headUrl = showListHead(res, imageView, res.getUserId());

		}
		return headUrl;
	}

	/**
	 * 列表
	 * 
	 * @param friend
	 * @param imageView
	 */
	public String showFriendListHead(Friend friend, ImageView imageView) {
		String headUrl;
		// Same null fallback as showContactListHead, here for a Friend, whose id comes from
		// getUserId rather than getId.
		if (friend == null) {
			headUrl = "drawable://2130838016";
			ImageUtil.showNetWorkRoundImage(headUrl, imageView, options);
		} else {
			ShowHeadResult res = new ShowHeadResult();
			res.setUserId(friend.getUserId());
			res.setActivated(friend.isActivated());
			res.setHasPhoto(friend.isHasPhoto());
			res.setSex(friend.getSex());
			headUrl = showListHead(res, imageView, res.getUserId());
		}

		return headUrl;
	}

	/**
	 * 无头像信息时按userId显示默认头像
	 * 
	 * @param userId
	 * @param imageView
	 */
	public String showListHead(ShowHeadResult res, ImageView imageView,
			long userId) {
		String headUrl;
		// With flags present, the four-way rule decides. Without them the server's normal-header
		// endpoint is asked for the id, e.g. userId 42 gives ShowNormalHeader_Url + "?userId=42".
		if (res != null) {
			headUrl = showListHead(res.getUserId(), res.isActivated(),
					res.isHasPhoto(), res.getSex(), imageView);
		} else {
			headUrl = Urls.ShowNormalHeader_Url + "?userId=" + userId;
			ImageUtil.showNetWorkRoundImage(
					Urls.ShowNormalHeader_Url + "?userId=" + userId, imageView, options);
		}
		return headUrl;
	}

	/**
	 * 按激活状态、是否有头像和性别显示头像
	 * 
	 * @param userId
	 * @param imageView
	 */
	public String showListHead(long userId, boolean isActivated,
			boolean isHasPhoto, String sex, ImageView imageView) {
		String headUrl;
		// Only an activated user with a photo gets the server icon URL, which also carries sex.
		// Every other case uses a local drawable chosen by whether sex is exactly "2", so null or
		// any other value takes the non-"2" drawable.
		if (isActivated) {
			if (isHasPhoto) {
				headUrl = Urls.ShowHeaderIcon_Url + "?userId=" + userId
						+ "&sex=" + sex;
			} else {
				if (sex != null && sex.equals("2")) {
					headUrl = "drawable://2130837916";
				} else {
					headUrl = "drawable://2130837915";
				}
			}
		} else {
			if (sex != null && sex.equals("2")) {
				headUrl = "drawable://2130838017";
			} else {
				headUrl = "drawable://2130838016";
			}
		}
		// The chosen URI is both displayed and returned, so callers can keep it for comparison or
		// reuse.
		ImageUtil.showNetWorkRoundImage(headUrl, imageView, options);
		return headUrl;
	}

	/**
	 * @param imageView
	 */
	public String showContactDetailHead(String id, ImageView imageView,
			ShowHeadResult res) {
		String headUrl;
		// Holds the locally stored flags; it is filled only when the user row is found.
		ShowHeadResult oldRes = new ShowHeadResult();
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			// id must parse as a long; a NumberFormatException is caught below, and the method
			// then goes on with an unfilled oldRes.
			User user = userDao.queryForId(Long.parseLong(id));
			// Without a local user there is nothing to compare, so the fresh res is drawn
			// directly, or the normal-header URL is used if res is null.
			if (user == null) {
				headUrl = showListHead(res, imageView, Long.parseLong(id));
				return headUrl;
			} else {
				oldRes.setActivated(user.isActivated());
				oldRes.setHasPhoto(user.isHasPhoto());
				oldRes.setUserId(Long.parseLong(id));
				oldRes.setSex(user.getSex());

			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// Redraws only when showDetailHead sees a relevant change; a null return means nothing was
		// drawn.
		headUrl = showDetailHead(oldRes, imageView, res);
		return headUrl;
	}

	/**
	 * 更新个人头像
	 * 
	 * @param userId
	 * @param imageView
	 */
	public void showFriendDetailHead(String userId, ImageView imageView,
			ShowHeadResult res) {
		ShowHeadResult oldRes = new ShowHeadResult();
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			// Looks in the user table first and falls back to the friend table's userId column.
			User user = userDao.queryForId(Long.parseLong(userId));
			if (user == null) {
				// 如果user表没有
				Dao<Friend, Long> FriendDao = DBHelper.getInstance(mCtx)
						.getFriendDao();
				QueryBuilder<Friend, Long> queryFriendBuilder = FriendDao
						.queryBuilder();
				Where<Friend, Long> FriendWhere = queryFriendBuilder.where();
				Friend friend = FriendWhere.eq("userId", userId).queryForFirst();

				// With no record anywhere, the fixed drawable is shown and the comparison is
				// skipped.
				if (friend == null) {
					ImageUtil.showNetWorkRoundImage("drawable://2130838016", imageView, options);
					return;

				} else {
					oldRes.setActivated(friend.isActivated());
					oldRes.setHasPhoto(friend.isHasPhoto());
					oldRes.setUserId(Long.parseLong(userId));
					oldRes.setSex(friend.getSex());

					// Writes the fresh sex back to the friend row; the old sex is already in
					// oldRes, so the comparison below still sees the change.
					friend.setSex(res.getSex());
					FriendDao.update(friend);
				}
			} else {
				oldRes.setActivated(user.isActivated());
				oldRes.setHasPhoto(user.isHasPhoto());
				oldRes.setUserId(Long.parseLong(userId));
				oldRes.setSex(user.getSex());
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// The returned URI is discarded; this method only updates the view.
		showDetailHead(oldRes, imageView, res);
	}

	/**
	 * Compares stored flags (oldRes) with fresh ones (res) and returns the drawn URI, or null. A
	 * stored record that is activated and has a photo is redrawn only when res reports no photo
	 * and a different non-null sex. Any other stored record is redrawn when res has a non-null sex
	 * that differs from the stored one. Example: stored inactive with sex "1" and fresh sex "2"
	 * draws the inactive "2" drawable.
	 */
	public String showDetailHead(ShowHeadResult oldRes, ImageView imageView,
			ShowHeadResult res) {
		if (oldRes.isActivated() && oldRes.isHasPhoto()) {
			// 如果有图片，请求相同的url
			if (!res.isHasPhoto()) {// 网络无图片但数据库有图片
				if (res.getSex() != null
						&& !res.getSex().equals(oldRes.getSex())) {
					return showListHead(res, imageView, oldRes.getUserId());
				}
			}
		} else {
			if (res.getSex() != null && !res.getSex().equals(oldRes.getSex())) {
				// res is changed in place, so callers see the stored activation and photo flags in
				// their own object afterward, and only sex affects the outcome.
				res.setActivated(oldRes.isActivated());
				res.setHasPhoto(oldRes.isHasPhoto());
				return showListHead(res, imageView, oldRes.getUserId());
			}
		}
		return null;
	}

	public void showNormalDetailHead(String userId, ImageView imageView) {
		// An empty id becomes "0" so the parseLong calls below can handle it.
		if (userId.equals(""))
			userId = "0";
		// Stays null if the lookup throws, which makes showListHead fall back to the normal-header
		// URL.
		ShowHeadResult res = null;
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(userId));
			if (user == null) {
				// 如果user表没有
				Dao<Friend, Long> FriendDao = DBHelper.getInstance(mCtx)
						.getFriendDao();
				QueryBuilder<Friend, Long> queryFriendBuilder = FriendDao
						.queryBuilder();
				Where<Friend, Long> FriendWhere = queryFriendBuilder.where();
				Friend friend = FriendWhere.eq("userId", userId).queryForFirst();

				// For an unknown id the server's normal-header endpoint chooses the image.
				if (friend == null) {
					ImageUtil.showNetWorkRoundImage(Urls.ShowNormalHeader_Url
							+ "?userId=" + userId, imageView, options);
					return;

				} else {
					res = new ShowHeadResult();
					res.setActivated(friend.isActivated());
					res.setHasPhoto(friend.isHasPhoto());
					res.setUserId(Long.parseLong(userId));
					res.setSex(friend.getSex());
				}
			} else {
				res = new ShowHeadResult();
				res.setActivated(user.isActivated());
				res.setHasPhoto(user.isHasPhoto());
				res.setUserId(Long.parseLong(userId));
				res.setSex(user.getSex());
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// Reached with res filled from the user or friend row, or with null after an exception.
		showListHead(res, imageView, Long.parseLong(userId));
	}

	/**
	 * Applies the same rule as showListHead(long, …) to the current user without drawing; with no
	 * current user it returns the inactive non-"2" drawable. It is static, so no instance is
	 * needed.
	 */
	public static String getMyHeadUrl() {
		String url = "";
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			url = "drawable://2130838016";
		} else {
			if (user.isActivated()) {
				if (user.isHasPhoto()) {
					url = Urls.ShowHeaderIcon_Url + "?userId="
							+ user.getId() + "&sex=" + user.getSex();
				} else {
					if (user.getSex() != null && user.getSex().equals("2")) {
						url = "drawable://2130837916";
					} else {
						url = "drawable://2130837915";
					}
				}
			} else {
				if (user.getSex() != null && user.getSex().equals("2")) {
					url = "drawable://2130838017";
				} else {
					url = "drawable://2130838016";
				}
			}
		}
		return url;
	}

	@SuppressLint("UseSparseArrays")
	public Map<Long, ShowHeadResult> queryShowHeadResult(String[] ids) {
		// Ids with neither a user row nor a friend row are absent from the returned map; a null or
		// empty array returns the map empty.
		Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
		try {
			if (ids == null || ids.length == 0) {
				return map;
			}
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			// Builds one placeholder per id: for three ids the loop gives "?,?,?," and the trim
			// leaves "?,?,?".
			String idWhere = "";
			for (int i = 0; i < ids.length; i++) {
				idWhere += "?,";
			}
			if (idWhere.length() > 1)
				idWhere = idWhere.substring(0, idWhere.length() - 1);
			// The first branch returns ids that have a user row and takes the user's columns,
			// since u.id is non-null there. The second branch returns ids found only in the friend
			// table and takes the friend's columns. A user with several friend rows appears once
			// per joined row, and map.put keeps the last.
			String sql = "select u.id, CASE  WHEN u.id is not null THEN u.sex "
					+ "else f.sex END as 'sex',CASE  WHEN u.id is not null THEN u.isActivated "
					+ "else f.isActivated END as 'isActivated',CASE  WHEN u.id is not null THEN u.hasPhoto "
					+ "else f.hasPhoto END as 'hasPhoto'  "
					+ "from t_m_user u left join t_m_friend f on u.id = f.userId  where u.id in ("
					+ idWhere
					+ ") "
					+ "UNION ALL  "
					+ "select f.userId,  CASE  WHEN u.id is not null THEN u.sex "
					+ "else f.sex END as 'sex',CASE  WHEN u.id is not null THEN u.isActivated "
					+ "else f.isActivated END as 'isActivated',CASE  WHEN u.id is not null THEN u.hasPhoto "
					+ "else f.hasPhoto END as 'hasPhoto' "
					+ "from  t_m_friend f left join t_m_user u on u.id = f.userId where u.id is null "
					+ "and (f.userId in (" + idWhere + "))";
			// The placeholder list appears twice in the SQL, so the ids are bound twice: ids {a,b}
			// give the arguments {a,b,a,b}.
			String[] selectionArgs = new String[ids.length * 2];
			System.arraycopy(ids, 0, selectionArgs, 0, ids.length);
			System.arraycopy(ids, 0, selectionArgs, ids.length, ids.length);
			List<String[]> list = userDao.queryRaw(sql, selectionArgs).getResults();
			for (String[] strings : list) {
				ShowHeadResult su = new ShowHeadResult();
				su.setUserId(Long.parseLong(strings[0]));
				su.setSex(strings[1]);
				// Flags come back as strings, and any value other than "0" counts as true.
				su.setActivated(!strings[2].equals("0"));
				su.setHasPhoto(!strings[3].equals("0"));
				
				map.put(su.getUserId(), su);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return map;
	}
	
	/**
	 * 首页头像特殊处理
	 * @param user
	 * @param imageView
	 */
	public String showIndexHead(User user, ImageView imageView) {
		String headUrl;
		// The index-page avatar ignores activation. With a photo it uses the server icon URL;
		// without one it uses a drawable found nowhere else in this class.
		if (user.isHasPhoto()) {
			headUrl = Urls.ShowHeaderIcon_Url + "?userId=" + (user.getId())
					+ "&sex=" + (user.getSex());
		} else {
			headUrl = "drawable://2130837804";
		}
		ImageUtil.showNetWorkRoundImage(headUrl,
				imageView, options);
		return headUrl;
	}
}

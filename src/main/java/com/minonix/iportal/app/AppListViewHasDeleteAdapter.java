/*
 * Binds a mixed list to rows of two kinds. A List element becomes a swipeable pager of recommended
 * apps, and an app element becomes a row with an icon, a "new" marker, a delete button and one or
 * two action buttons. For each app row, getView reads the persisted new-app ids and asks
 * AppOperationUtil for the app's install state. That state decides whether the row offers install,
 * update, test or open. Click handlers load the stored MicroApp record through the lazily fetched
 * DBHelper DAO, then hand it to AppOperationUtil, and call notifyDataSetChanged once the local
 * data changes.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.events.AppUpdateEvent;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppListViewHasDeleteAdapter extends BaseAdapter {
	/**
	 * Each element is either a List, drawn as view type 0, or an IportalApp, drawn as type 1; any
	 * other type fails the casts in getItemId and getView. Constructors that take objs keep the
	 * caller's list itself, so the removals made in the unload callbacks also change the caller's
	 * list.
	 */
	private List<Object> objs = new ArrayList<Object>();
	private LayoutInflater inflater;
	private Activity mCtx;
	private ProgressDialog progressDialog = null;
	private Dao<MicroApp, Long> appDao;
	
	/**
	 * Holds the persisted NEW_APPS_IDS value wrapped in commas; getView rebuilds it on every call.
	 */
	private String appIds;
	private DBHelper dbHelper;
	
	//是否需要建立索引
	private boolean needIndex = false;
	/**
	 * When non-null, replaces the open label on installed apps, and no open click handler is
	 * attached for them.
	 */
	private String btnTitle;
	private String uninstallPackage;//卸载的包名

	/**
	 * Puts the recommended-app list first, so row 0 is always the pager, followed by each cached
	 * app; for example, three cached apps give a count of 4.
	 */
	public AppListViewHasDeleteAdapter(Activity mCtx, List<CacheApp> apps, List<RecommendApp> rapps) {
		super();
		this.mCtx = mCtx;
		this.needIndex = false;
		inflater = LayoutInflater.from(mCtx);
		objs.add(rapps);
		for (CacheApp app : apps) {
			objs.add(app);
		}
		
		// Uses the same background drawable while loading and on failure, and caches icons in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg) // resource or
																	// drawable
				.showImageOnFail(R.drawable.app_icon_bg) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
	}
	
	/**
	 * Takes the caller's list as is, so the caller decides whether a pager row exists and where;
	 * needIndex stays false.
	 */
	public AppListViewHasDeleteAdapter(Activity mCtx, List<Object> objs) {
		super();
		this.mCtx = mCtx;
		this.objs = objs;
		this.needIndex = false;
		inflater = LayoutInflater.from(mCtx);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg) // resource or
																	// drawable
				.showImageOnFail(R.drawable.app_icon_bg) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
	}
	
	/**
	 * Same as the two-argument constructor, except the caller chooses the needIndex value that the
	 * install paths pass to AppOperationUtil.
	 */
	public AppListViewHasDeleteAdapter(Activity mCtx, List<Object> objs,boolean _needIndex) {
		super();
		this.mCtx = mCtx;
		this.objs = objs;
		this.needIndex = _needIndex;
		inflater = LayoutInflater.from(mCtx);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg) // resource or
																	// drawable
				.showImageOnFail(R.drawable.app_icon_bg) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
	}
	
	/**
	 * Delegates for list setup, then sets the label that replaces the open text and its handler.
	 */
	public AppListViewHasDeleteAdapter(Activity mCtx, List<Object> objs,String btnTitle) {
		this(mCtx,objs);
		this.btnTitle = btnTitle;
		
	}

	/**
	 * Fetches the DBHelper singleton on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}
	

	@Override
	public int getCount() {
		return objs.size();
	}

	@Override
	public Object getItem(int position) {
		return objs.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Together with getViewTypeCount returning 2, this lets ListView recycle a convertView
		// only into a row of the same type, so the holder read from its tag belongs to the
		// matching layout.
		return (objs.get(position) instanceof List) ? 0 : 1;
	}

	@Override
	public long getItemId(int position) {
		// The pager row has no app id and reports -1.
		return (objs.get(position) instanceof List) ? -1 : ((IportalApp) objs.get(position)).getId();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	private DisplayImageOptions options;

	/**
	 * One holder class serves both row kinds: pager rows fill only rappViewPager, and app rows
	 * fill every other field.
	 */
	class CacheAppHolder {
		ImageView appIconView;
		TextView appNameView;
		TextView appInstallCountView;
		TextView appSizeView;
		TextView appOpenInstallView;
		TextView appDescriptionView;
		TextView appOpenInstallTestView;
		ImageView newIconView;
		ImageView deleteView;
		
		ViewPager rappViewPager;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		CacheAppHolder holder = null;
		View view = null;
		
		// Commas on both ends let the lookup below match whole ids only; for example, stored
		// "12,5" becomes ",12,5,", which contains ",5," but not ",2,".
		appIds = ","+PreferenceUtil.getInstance(mCtx).queryPersistSysString("NEW_APPS_IDS")+",";

		if (getItemViewType(position) == 0) {
			if (convertView == null) {
				holder = new CacheAppHolder();
				view = inflater.inflate(R.layout.item_apps_listview_view_pager, null);
				holder.rappViewPager = (ViewPager) view.findViewById(R.id.app_recommend_view_pager);
			} else {
				view = convertView;
				holder = (CacheAppHolder) view.getTag();
			}

			// A fresh pager adapter is built on every bind, including when a recycled view is
			// reused.
			AppViewPagerAdapter appViewPagerAdapter = new AppViewPagerAdapter(mCtx, (List<RecommendApp>) objs.get(position));
			if (holder.rappViewPager != null) {
				holder.rappViewPager.setAdapter(appViewPagerAdapter);
			}

		} else if (getItemViewType(position) == 1) {
			final IportalApp app = (IportalApp) objs.get(position);
			if (convertView == null) {
				holder = new CacheAppHolder();
				view = inflater.inflate(R.layout.item_apps_listview_del_version, null);

				holder.appIconView = (ImageView) view.findViewById(R.id.item_app_icon_img);
				holder.appNameView = (TextView) view.findViewById(R.id.item_app_name_text);
				holder.appInstallCountView = (TextView) view.findViewById(R.id.item_app_install_count_text);
				holder.appSizeView = (TextView) view.findViewById(R.id.item_app_size_text);
				holder.appOpenInstallView = (TextView) view.findViewById(R.id.item_app_open_install);
				holder.appDescriptionView = (TextView) view.findViewById(R.id.item_app_description_text);
				holder.appOpenInstallTestView = (TextView) view.findViewById(R.id.item_app_open_install_test);
				holder.newIconView = (ImageView) view.findViewById(R.id.item_app_new);
				holder.deleteView = (ImageView) view.findViewById(R.id.item_app_delete);
			} else {
				view = convertView;
				holder = (CacheAppHolder) view.getTag();
			}

			//new的判断
			if(appIds.indexOf(","+app.getId()+",") != -1){
				holder.newIconView.setVisibility(View.VISIBLE);
			}else{
				holder.newIconView.setVisibility(View.GONE);
			}
			String iconUrl = app.getIconUrl();
			if (holder.appIconView != null) {
				if (iconUrl == null || iconUrl.length() == 0) {
					ImageUtil.showNetWorkRoundImage("", holder.appIconView,options);
				} else if (iconUrl.startsWith("http://")) {
					ImageUtil.showNetWorkRoundImage(iconUrl, holder.appIconView,options);
				}
			}
			if (holder.appNameView != null) {
				holder.appNameView.setText(app.getName());
			}
			if (holder.appInstallCountView != null) {
				// Appends a Chinese suffix to the install count.
				holder.appInstallCountView.setText(app.getInstallCount() + "次安装");
			}
			if (holder.appSizeView != null) {
				holder.appSizeView.setText(app.getAppSize());
			}
			if (holder.appDescriptionView != null) {
				holder.appDescriptionView.setText(app.getDescription());
			}
			
			// flag sends the row into the open branches and hasInstallOldVersion turns the install
			// label into update; both are final so the click handlers can capture them.
			final boolean flag = AppOperationUtil.checkState(app.getId());
			final boolean hasInstallOldVersion = AppOperationUtil.hasInstallOldVersion(app);
			
			// Delete shows for the current install or for an older installed version.
			if(flag||hasInstallOldVersion){
				holder.deleteView.setVisibility(View.VISIBLE);
				
				holder.deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
						// For an app whose isLast is true, tapping delete does nothing.
						if(!app.isLast()){
							dialog.setTitle("提示");
							dialog.setMessage(mCtx.getResources().getString(R.string.tip_app_delete_tip));
							dialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int arg1) {
									try {
										MicroApp _app=null;
										// A current install is loaded by its own id; an older
										// version is found as the first stored record with state 1
										// and the same orginAppId. If none is found, _app stays
										// null when passed to uninstallApp.
										if(flag){
											_app = getHelper().getMicroAppDao().queryForId(app.getId());
										}else if(hasInstallOldVersion){
											try {
												QueryBuilder<MicroApp, Long> builder = getHelper().getMicroAppDao().queryBuilder();
												List<MicroApp> apps = builder.where().eq("state",1).and().eq("orginAppId", app.getOrginAppId()).query();
												if(apps!=null&&apps.size()>0){
													_app = apps.get(0);
												}
											} catch (SQLException e) {
												e.printStackTrace();
												SeuLogUtil.error(e);
											}
										}
										AppOperationUtil.uninstallApp(_app,mCtx);
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									// Runs even after a SQLException, so the row is rebound either
									// way.
									notifyDataSetChanged();
								}
							});
							dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int arg1) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					}
				});
			}else{
				holder.deleteView.setVisibility(View.GONE);
				
				// Replaces any handler left on a recycled view, so a hidden delete button cannot
				// open another app's dialog.
				holder.deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						//什么都不做
					}
				});
			}
			
			// Test apps hide the secondary test button and put install-test or open on the main
			// button.
			if (app.isTest()) {
				holder.appOpenInstallView.setVisibility(View.VISIBLE);
				holder.appOpenInstallTestView.setVisibility(View.GONE);

				if (!flag) {
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setText("测试版");
					holder.appOpenInstallView.setTextColor(mCtx.getResources().getColor(R.color.white_bg));
					holder.appOpenInstallView.setBackgroundResource(R.drawable.corner_view_app_install_test);

					holder.appOpenInstallView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// A user id of 0 means no login; auth types 2, 3 and 5 may install
							// without logging in.
							if (SeuMobileUtil.getLoginUserId(mCtx) == 0 && app.getAuthType() != 2 && app.getAuthType() != 3&&app.getAuthType()!=5) {
								SeuMobileUtil.startLoginActivityForResult(mCtx);
							} else {
								// On success, the install count is raised locally, the app is
								// marked downloaded, and hideActionbar is copied from the stored
								// record, or set to 0 if no record exists.
								AppOperationUtil.getInstance(mCtx, progressDialog,needIndex).setInstallSuccessListener(new InstallListener() {
									@Override
									public void onInstallSuccess() {
										try {
											appDao = getHelper().getMicroAppDao();
											MicroApp _app = appDao.queryForId(app.getId());
											app.setInstallCount(app.getInstallCount() + 1);
											app.setDownload(true);
											app.setHideActionbar(_app!=null?_app.getHideActionbar():0);
											notifyDataSetChanged();
											
										} catch (SQLException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}
									}
								}).installApp(app);
							}
						}
					});
				} else {
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setText("打开");
					
					if(btnTitle!=null){
						holder.appOpenInstallView.setText(btnTitle);
					}
					holder.appOpenInstallView.setBackgroundResource(R.drawable.corner_view_app_open_test);
					holder.appOpenInstallView.setTextColor(mCtx.getResources().getColor(R.color.app_test));
					
					// With a custom title, no open handler is set.
					if(btnTitle==null){

						holder.appOpenInstallView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								MicroApp _app = null;
								try {
									appDao = getHelper().getMicroAppDao();
									_app = appDao.queryForId(app.getId());
								} catch (SQLException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
								if (_app != null) {
									
									// The open path passes false for both flags rather than
									// needIndex.
									AppOperationUtil util = AppOperationUtil.getInstance(mCtx, progressDialog,false,false);	
									util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener(){

										@Override
										public void unloadClick() {
											// Removes by the position captured at bind time, from
											// the shared list; for example, after removing row 3,
											// the later rows each shift up by one.
											objs.remove(position);
											notifyDataSetChanged();
										}
										
									});
									util.openAppMethod(_app, (SherlockFragmentActivity)mCtx);
								}
							}
						});
					}

				}
			} else {
				if (!flag) {
					if(hasInstallOldVersion){
						holder.appOpenInstallView.setText("更新");
					}else {
						holder.appOpenInstallView.setText("安装");
					}
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setTextColor(mCtx.getResources().getColor(R.color.white_bg));
					holder.appOpenInstallView.setBackgroundResource(R.drawable.corner_view_app_install);

					holder.appOpenInstallView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Runs with the app's id before the install starts, whether or not the
							// install succeeds.
							MainActivity.deleteNewApp(mCtx, app.getId());
							
							AppOperationUtil.getInstance(mCtx, progressDialog,needIndex).setInstallSuccessListener(new InstallListener() {
								@Override
								public void onInstallSuccess() {
									try {
										appDao = getHelper().getMicroAppDao();
										MicroApp _app = appDao.queryForId(app.getId());
										app.setInstallCount(app.getInstallCount() + 1);
										app.setDownload(true);
										int hideActionbar = _app!=null?_app.getHideActionbar():0;
										app.setHideActionbar(hideActionbar);
										notifyDataSetChanged();
										
										// The update event is posted only when this install
										// replaced an older version.
										if(hasInstallOldVersion){
											BusProvider.getInstance().post(new AppUpdateEvent("y"));
										}
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								}
							}).installApp(app);
						}
					});
				} else {
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setText("打开");
					
					if(btnTitle!=null){
						holder.appOpenInstallView.setText(btnTitle);
					}
					holder.appOpenInstallView.setBackgroundResource(R.drawable.corner_view_app_open);
					holder.appOpenInstallView.setTextColor(mCtx.getResources().getColor(R.color.app_normal));
					
					if(btnTitle==null){
						// Same open flow as the test-app branch, differing only in drawables and
						// colours.
						holder.appOpenInstallView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								MicroApp _app = null;
								try {
									appDao = getHelper().getMicroAppDao();
									_app = appDao.queryForId(app.getId());
								} catch (SQLException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
								if (_app != null) {
									AppOperationUtil util = AppOperationUtil.getInstance(mCtx, progressDialog,false,false);	
									util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener(){

										@Override
										public void unloadClick() {
											objs.remove(position);
											notifyDataSetChanged();
										}
										
									});
									util.openAppMethod(_app, (SherlockFragmentActivity)mCtx);
								}
							}
						});
					}
				}

				// A test version counts as present only at three or more characters; for example,
				// "{}" has length 2 and hides the button.
				if (app.getTestVersion() != null && app.getTestVersion().length() >= 3) {
					holder.appOpenInstallTestView.setVisibility(View.VISIBLE);
					holder.appOpenInstallTestView.setText("测试版");
					holder.appOpenInstallTestView.setTextColor(mCtx.getResources().getColor(R.color.white_bg));
					holder.appOpenInstallTestView.setBackgroundResource(R.drawable.corner_view_app_install_test);

					holder.appOpenInstallTestView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(mCtx, AppDetailActivity.class);
							// Stays 0 when the JSON has no "id" field or parsing fails, and the
							// detail screen still opens.
							long appId = 0L;
							try {
								JSONObject obj = new JSONObject(app.getTestVersion());
								if (obj.has("id")) {
									appId = Long.parseLong(obj.getString("id"));
								}
							} catch (Exception e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							intent.putExtra(AppDetailActivity.AppId, appId);
							intent.putExtra(AppDetailActivity.AppName, app.getName());
							// Request code 3022 reaches the host activity's result handler only
							// when the host is a SherlockFragmentActivity.
							startActivityForResult(intent, 3022);
						}
					});
				} else {
					holder.appOpenInstallTestView.setVisibility(View.GONE);
				}
			}
		}

		// Stores the holder on every bind, covering both new and recycled views.
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Falls back to a plain startActivity, with no result, for other activity types.
	 */
	void startActivityForResult(Intent intent,int type) {
		if (mCtx instanceof SherlockFragmentActivity) {
			((SherlockFragmentActivity) mCtx).startActivityForResult(intent, type);
		} else {
			mCtx.startActivity(intent);
		}
	}
	
	@SuppressWarnings("unused")
	private void uninstallAppInDb(MicroApp app){
		try {
			// Reads the dbHelper field directly rather than through getHelper, so it needs an
			// earlier getHelper call.
			appDao = dbHelper.getMicroAppDao();
			appDao.delete(app);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
}

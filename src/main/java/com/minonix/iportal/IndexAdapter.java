/*
 * Supplies the home screen list with one row per Component. Each row is a horizontally swipable
 * scroll view: the front holds the card content and the back holds a delete or lock button. Row
 * views are built once per component id and kept in a static cache shared across adapter
 * instances, so later getView calls only refresh the news, app grid and network cards. A card is
 * chosen by fixed component id (1 to 4) or by component type: news image pager, app grid with
 * expand and collapse plus drag reordering, campus wifi status panel, web page loaded with signed
 * parameters, or a widget loaded from the app's widgets.jar. The static lists apps, appsShow and
 * indexArticles feed the grid and pager, and deletes or reorders are written back through ORMLite
 * DAOs from DBHelper.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.net.WifiService;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.IntentPath;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.DragReorderListener;
import com.minonix.iportal.view.DragSortGridView;
import com.minonix.iportal.view.IndexViewPager;
import com.minonix.iportal.view.MyHorizontalScrollView;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;
import com.minonix.iportal.wifi.WifiLoginErrorActivity;
import com.minonix.iportal.wifi.WifiLoginSelfActivity;
import com.minonix.iportal.wifi.WifiLoginSuccessActivity;
import com.viewpagerindicator.RoundCirclePageIndicator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 首页列表的adapter类，左滑有效果
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility", "UseSparseArrays"})
public class IndexAdapter extends BaseAdapter {
	// Used by gridAppClick to start AppAddActivity for a result, so the result returns to this
	// fragment; setFragment replaces it.
	private SherlockFragment fragment;

	// View type codes from getItemViewType, also handed to MyHorizontalScrollView and to
	// IndexHolder.dealBack/dealFront. getViewTypeCount reports 7, matching codes 0 to 6.
	private static final int Type_Msg = 0;
	private static final int Type_News = 1;
	private static final int Type_App = 2;
	private static final int Type_Pending = 3;
	private static final int Type_URL = 4;
	private static final int Type_NativeApp = 5;
	private static final int Type_LocalHtml = 6;

	// getInstance compares this activity to decide whether the singleton and the cached views can
	// be reused.
	private SudyActivity mCtx;
	private List<Component> components;
	private LayoutInflater inflater;
	private Dao<Component, Long> componentDao;

	// Singleton kept by getInstance.
	public static IndexAdapter adapter;
	// Articles shown by the news pager; setNewsData reads them on every refresh.
	public static List<HomePageArticle> indexArticles = new ArrayList<HomePageArticle>();
	// Full, ordered list of grid apps. appsShow is either a copy of it or a prefix of it, so a
	// grid position indexes both lists the same way.
	public static List<MicroApp> apps = new ArrayList<MicroApp>();
	// Row views keyed by component id, static so they outlive one adapter instance in the same
	// activity. Cleared when the activity changes or a row is deleted. setAppData() and
	// setNewsData() fetch keys 3 and 1, the fixed ids of those cards.
	public static Map<Long, View> viewCache = new HashMap<Long, View>();
	
	// True means the grid is collapsed to at most indexAppTotal apps; it is toggled by the
	// show-more handlers and forced true before a drag starts.
	public static boolean isClose = true;//默认关闭状态
	// Backing list handed to IndexAppAdapter; rebuilt by setAppData and the show-more handlers.
	public static List<MicroApp> appsShow = new ArrayList<MicroApp>();
	
	private Dao<MicroApp, Long> appDao;
	// Limit of apps shown while collapsed; refreshed in setAppData and reused by the show-more
	// handlers.
	private int indexAppTotal;

	private DBHelper dbHelper;
	private IndexAppAdapter appAdapter;
	private IndexImageIndicatorApapter imageAdapter;
	private GridView mGridView;

	// Set by setWifiData from the current user and read by the wifi card's click handler to choose
	// between OAuth login and a status check.
	private static boolean isHasUser = false;
	private static User user;
	private Dao<MessageComponent, Long> msgComponentDao;
	// Per-instance map of built row views keyed by component id, exposed through getViewList and
	// getViewFromViewList.
	private Map<Long, View> viewList = new HashMap<Long, View>();

	private ProgressDialog progressDialog = null;

	private Dao<Component, Long> comDao;
	// Background thread that persists the grid sort order after a drag; see runnable.
	private Thread mThread;
	
	public IndexAdapter(SherlockFragment fragment, SudyActivity ctx,
			List<Component> datas, DBHelper dbHelper) {
		super();
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.components = datas;
		this.dbHelper = dbHelper;
		this.fragment = fragment;
	}

	// Reuses the existing adapter unless there is none, it has no rows, or it belongs to another
	// activity. In the reuse case, datas and dbHelper are ignored. When the activity changed,
	// viewCache is cleared first because its views were inflated with the old context.
	public static IndexAdapter getInstance(SherlockFragment fragment, SudyActivity ctx,
			List<Component> datas, DBHelper dbHelper) {
		if(adapter == null || adapter.getCount() == 0 || adapter.mCtx != ctx) {
			if(adapter != null && adapter.mCtx != ctx) {
				viewCache.clear();
			}
			adapter = new IndexAdapter(fragment, ctx, datas, dbHelper);
		}
		return adapter;
	}
	
	public void setFragment(SherlockFragment fragment) {
		this.fragment = fragment;
	}

	public Map<Long, View> getViewList() {
		return viewList;
	}

	// Returns null when position is past the end or the row has not been built yet.
	public View getViewFromViewList(int position) {
		return components.size()>position?viewList.get(components.get(position).getId()):null;
	}
	
	@Override
	public int getCount() {
		return components.size();
	}

	@Override
	public Object getItem(int position) {
		return components.get(position);
	}

	@Override
	public long getItemId(int position) {
		return components.get(position).getId();
	}

	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	// A null observer is ignored instead of being passed to BaseAdapter.
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	// Ids 1 to 4 are fixed cards whatever their type. Other components are classified by type, so
	// id 9 with the URL type gives Type_URL. Id checks come first, so a fixed id never reaches the
	// type checks.
	@Override
	public int getItemViewType(int position) {
		Component component = components.get(position);
		if (component.getId() == 2) {
			return Type_Msg;
		} else if (component.getId() == 1) {
			return Type_News;
		} else if (component.getId() == 3) {
			return Type_App;
		} else if (component.getId() == 4) {
			return Type_Pending;
		} else if (component.getType() == Component.Component_UrlType) {
			return Type_URL;
		} else if (component.getType() == Component.Component_nativeType) {
			return Type_NativeApp;
		} else if (component.getType() == Component.Component_LocalHtmlType) {
			return Type_LocalHtml;
		}
		return position;
	}

	// convertView is not used; rows come from viewCache or are built fresh, so each component
	// keeps its own view.
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Component component = components.get(position);
		View v = generatorView(position, component, convertView);
		return v;
	}

	private View generatorView(final int position, final Component component, View convertView) {
		View v = generatorPreView(position, component);
		return v;
	}

	// On a cache hit the stored view is reused, and only the news, app and wifi cards reload their
	// data. On a miss the row layout is inflated, wired and cached. In both cases the back panel
	// is then set up for the row's type.
	private View generatorPreView(final int position, final Component component) {
		View view = null;
		IndexHolder holder;
		if (viewCache.containsKey(component.getId())) {
			view = viewCache.get(component.getId());
			holder = (IndexHolder) view.getTag();
			if (getItemViewType(position)  == Type_News) {
				setNewsData(holder);
			} else if (getItemViewType(position)  == Type_App) {
				setAppData(holder);
			}else if (getItemViewType(position) == Type_Pending) {
				setWifiData(holder);
			}
			if (!viewList.containsKey(component.getId())) {
				viewList.put(component.getId(), view);
			}
		} else {
			// Fresh row: all child views are located once and kept in the holder, which becomes
			// the view's tag.
			holder = new IndexHolder();
			view = inflater.inflate(R.layout.item_horizontal_scrollview, null);
			holder.mScrollView = (HorizontalScrollView) view
					.findViewById(R.id.frame);
			holder.mFront = (ViewGroup) view.findViewById(R.id.front);
			holder.mBack = view.findViewById(R.id.back);
			holder.deleteText = (TextView) view
					.findViewById(R.id.index_delete_button);
			holder.lockText = (TextView) view
					.findViewById(R.id.index_delete_button_no);
			holder.mCover = (ImageView) view.findViewById(R.id.cover);
			// Tapping the cover, shown while the back is revealed, scrolls the row closed.
			holder.mCover.setOnClickListener(new CoverClickEvent(holder));

			// -2 and -1 are WRAP_CONTENT and MATCH_PARENT. The width is then replaced by the
			// display width, so the front fills the screen and the back starts off screen until
			// swiped. The scroll view also receives the back panel's measured width as its swipe
			// distance.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					-2, -1);
			WindowManager wm = (WindowManager) mCtx
					.getSystemService(Context.WINDOW_SERVICE);
			params.width = wm.getDefaultDisplay().getWidth();
			holder.mFront.setLayoutParams(params);

			((MyHorizontalScrollView) holder.mScrollView)
					.setBackWidth(getOnCreateViewWidth(holder.mBack));
			((MyHorizontalScrollView) holder.mScrollView).setHolderAndType(this, holder,
					getItemViewType(position), position);

			// Registering listeners makes front and back clickable; the handlers themselves do
			// nothing.
			holder.mFront.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			holder.mBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			View v = null;
			// Type 1 components go to getPreView, which builds the news, app and wifi cards; every
			// other type goes to getUrlView.
			switch (component.getType()) {
				case 1 :
					v = getPreView(position, component, holder);
					break;
				default :
					v = getUrlView(position, component, holder);
					break;
			}

			// A view that still has a parent cannot be added to another one (Android throws
			// IllegalStateException). A LinearLayout parent is therefore emptied first; otherwise
			// the front is cleared before the content goes in at index 0.
			if (v.getParent() != null) {
				if (v.getParent() instanceof LinearLayout) {
					((LinearLayout) v.getParent()).removeAllViews();
				}
			} else {
				holder.mFront.removeAllViews();
			}

			holder.mFront.addView(v, 0);

			view.setTag(holder);
			if (!viewList.containsKey(component.getId())) {
				viewList.put(component.getId(), view);
			}

			if (view != null) {
				viewCache.put(component.getId(), view);
			}
		}
		// Runs on cache hits too, so the delete listener always captures the current position and
		// component. Rows other than news and app get a red delete button, the app row shows the
		// lock text instead, and the news row hides its back entirely.
		if (getItemViewType(position)  != Type_News
			&& getItemViewType(position)  != Type_App) {
			holder.lockText.setVisibility(View.GONE);
			holder.deleteText.setVisibility(View.VISIBLE);
			holder.deleteText.setBackgroundColor(mCtx.getResources()
					.getColor(R.color.red_tip));
			// Deleting sets the component state to 0 and saves it, then removes it from the list.
			// Both view maps are cleared because every cached delete listener holds a position
			// that is now shifted; the refresh rebuilds all rows. The size check skips the removal
			// when position is already past the end.
			holder.deleteText.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						comDao = dbHelper.getComponentDao();
						component.setState(0);
						comDao.update(component);
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					if (position < components.size()) {
						components.remove(position);
					}
					viewList.clear();
					IndexAdapter.viewCache.clear();
					IndexAdapter.this.notifyDataSetChanged();
				}
			});
			((MyHorizontalScrollView) holder.mScrollView).setBackIsClicked(true);
		}else {
			if (getItemViewType(position) == Type_News) {
				holder.mBack.setVisibility(View.GONE);
			}else {
				holder.mBack.setVisibility(View.VISIBLE);
				holder.lockText.setVisibility(View.VISIBLE);
				holder.deleteText.setVisibility(View.GONE);
			}
			((MyHorizontalScrollView) holder.mScrollView).setBackIsClicked(false);
		}
		return view;
	}

	// Builds content for the fixed cards chosen by id: news pager, app grid and network panel.
	private View getPreView(final int position, final Component component, IndexHolder holder) {
		View view = null;
		if (getItemViewType(position)  == Type_News) {
			view = inflater.inflate(R.layout.index_imageindicator, null);
			holder.mPager = (IndexViewPager) view
					.findViewById(R.id.imageview_pager_index);
			// Under this target type the pager height is set to 146dp converted to pixels.
			if(Urls.TargetType == 101) {
				ViewGroup.LayoutParams params = holder.mPager.getLayoutParams();
				params.height = UICommonUtil.dp2px(mCtx, 146);
				holder.mPager.setLayoutParams(params);
			}
			holder.mIndicator = (RoundCirclePageIndicator) view
					.findViewById(R.id.imageview_indicator_index);
			setNewsData(holder);
		} else if (getItemViewType(position)  == Type_App) {
			// The column count is applied to either layout. setAppData treats the grid as a
			// DragSortGridView only when smallVersionHoneycomb() is false.
			int indexAppCols = SeuMobileUtil.getIndexAppCols(mCtx);
			if (SeuMobileAppliaction.smallVersionHoneycomb()) {
				view = inflater.inflate(R.layout.index_small_app, null);
			} else {
				view = inflater.inflate(R.layout.index_app, null);
			}
			holder.gridView = (GridView) view
					.findViewById(R.id.appInfo_index);
			holder.showMoreView = (TextView) view
					.findViewById(R.id.index_showmore_view);
			holder.appInfo_layout = (LinearLayout) view
					.findViewById(R.id.appInfo_layout);
			holder.gridView.setNumColumns(indexAppCols);
			setAppData(holder);
		} else if (getItemViewType(position)  == Type_Pending) {
			view = inflater.inflate(R.layout.index_remark, null);
			holder.wifiSetTextView = (TextView) view
					.findViewById(R.id.wifi_state_set);
			holder.networkTypeTextView = (TextView) view
					.findViewById(R.id.network_type);
			holder.networkNameTextView = (TextView) view
					.findViewById(R.id.network_name);
			holder.accountBindStateTextView = (TextView) view
					.findViewById(R.id.account_bind_state);
			holder.connectNetworkStateTextView = (TextView) view
					.findViewById(R.id.connect_network_state);
			holder.loginTimeTextView = (TextView) view
					.findViewById(R.id.login_time);
			setWifiData(holder);
			// Not on the campus hotspot (isConnectNju false): a notice dialog is shown. On it with
			// no bound user: OAuth login opens. Otherwise the status is fetched, and reply code 0
			// opens the success screen. Any other reply opens the self-login screen when the
			// wifi_self_login preference is off, or the error screen when it is on.
			holder.wifiSetTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NetWorkUtil.getWifiName(mCtx);
					if (WifiService.isConnectNju(mCtx)) {
						if (!isHasUser) {
							Intent intent = new Intent(mCtx,
									OauthLoginActivity.class);
							mCtx.startActivity(intent);
						} else {
							WifiService wifiService = new WifiService();
							wifiService
									.getInfo(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {
										@Override
										public void onResult(
												SignuatureUtil.CommonResult result) {
											if (result.code == 0) {

												// Stored in the autoLogin field, then passed as
												// log_way_boolean to the success and error screens.
												autoLogin = PreferenceUtil
														.getInstance(mCtx)
														.queryPersistUserBoolean(
																"wifi_self_login");
												WifiService.WifiResponse response = (WifiService.WifiResponse) result.value;
												if (response.getReply_code() == 0) {
													Intent intent = new Intent(
															mCtx,
															WifiLoginSuccessActivity.class);
													intent.putExtra(
															"log_way_boolean",
															autoLogin);
													mCtx.startActivity(intent);
												} else {
													if (!autoLogin) {
														Intent intent = new Intent(
																mCtx,
																WifiLoginSelfActivity.class);
														mCtx.startActivity(intent);
													} else {
														Intent intent = new Intent(
																mCtx,
																WifiLoginErrorActivity.class);
														intent.putExtra(
																"log_way_boolean",
																autoLogin);
														mCtx.startActivity(intent);
													}
												}
											} else {
												// A result code other than 0 means no status could
												// be read, so only a toast is shown.
												ToastUtil.show("无法获取wifi认证状态");
											}
										}

									});
						}
					} else {
						AlertDialog dialog = new AlertDialog.Builder(mCtx)
								.create();
						dialog.setTitle("友情提示");
						dialog.setMessage("您当前未连接校园网络"
								+ WifiService.WIFI_NAME + " Wifi热点 请先连接到此热点");
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						dialog.setCancelable(false);
						dialog.show();
					}
				}
			});

		}
		return view;
	}

	// Callback for constructUrlParams: a true result carries the built parameters, false carries
	// null.
	private interface OnGetParamMapSuccess {
		public void onSucess(boolean result, ParameterMap params);
	}

	// Finds the MicroApp whose orginAppId equals the component's appId. When none exists it
	// returns without calling back, so the web card never loads. Auth type 2 builds the parameters
	// at once. Other types need a stored valid code with a valid timestamp. When that is missing
	// and the type is not 5, a code is fetched asynchronously before building. A SQLException
	// reports false.
	private void constructUrlParams(final Component component, final OnGetParamMapSuccess success) {
		try {
			List<MicroApp> apps = dbHelper.getMicroAppDao().queryForEq("orginAppId", component.getAppId());
			if(apps == null || apps.size() == 0) {
				return;
			}
			final MicroApp app = apps.get(0);

			// 认证类型为2的直接构造好参数
			if(app.getAuthType() == 2) {
				success.onSucess(true, constructUrlParams(app, component));
				return;
			}

			// 其他的则获取validateCode，然后构造参数
			boolean noAuth = false;
			// noAuth becomes true when either the stored code or its timestamp check fails.
			if(SettingManager.containsValidCode(mCtx, app) && DateUtil.isValidTimeStamp(mCtx, app)) {
				noAuth = false;
			}else {
				noAuth = true;
			}
			if(noAuth && app.getAuthType() != 5) {
				SeuMobileUtil.getAppValidCode(app, new OnGetAppValidateCodeSuccess() {
					@Override
					public void onSucess(boolean result) {
						if(result) {
							success.onSucess(true, constructUrlParams(app, component));
						}else {
							// When fetching a code fails, the component is dropped from the list
							// and the callback gets false, so the card is removed instead of left
							// blank.
							components.remove(component);
							notifyDataSetChanged();
							success.onSucess(false, null);
						}
					}
				});
			}else {
				success.onSucess(true, constructUrlParams(app, component));
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			success.onSucess(false, null);
		}
	}
	
	// Every call records a visit statistic, so each web card built counts as one visit. The signed
	// parameters come from SeuMobileUtil. For native APK apps, the parameters parsed from the
	// component's main url are added; a failure there is logged and toasted, and the signed
	// parameters are still returned.
	private ParameterMap constructUrlParams(MicroApp app, Component component) {
		AppOperationUtil.saveVisitStatistic(app, mCtx);
		final ParameterMap params = SeuMobileUtil.buildSignUrlParam(mCtx, app);
		if(app.getType() == MicroApp.AppType_NativeApk) {
			IntentPath intentPath = AppOperationUtil.getIntentPath(component.getMainUrl());
			ComponentName componentName = new ComponentName(app.getInstallUrl(),intentPath.getName());
			try {
				Intent intent=new Intent();
				intent.setComponent(componentName);
				if(intentPath.getParams() != null) {
					Set<String> set = intentPath.getParams().keySet();
					Iterator<String> iter = set.iterator();
					while(iter.hasNext()) {
						String key = iter.next().toString();
						params.putParameter(key, intentPath.getParams().get(key));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
				ToastUtil.show("构建url参数出错！");
			}
		}
		return params;
	}
	
	// Builds web cards for the URL and local-HTML types, and widget cards for native components.
	// Any other type yields null.
	private View getUrlView(int position, final Component component, IndexHolder holder) {
		View view = null;
		if (getItemViewType(position)  == Type_URL || getItemViewType(position)  == Type_LocalHtml) {
			view = inflater.inflate(R.layout.index_url_componment, null);
			final SeuWebView webview = (SeuWebView) view.findViewById(R.id.index_url_webview);
			// Zoom and wide viewport are off so the page renders at card width. Not focusable in
			// touch mode, so the web view does not take focus.
			webview.getSettings().setBuiltInZoomControls(false);
			webview.getSettings().setUseWideViewPort(false);
			webview.getSettings().setLoadWithOverviewMode(false);
			webview.setFocusableInTouchMode(false);
			holder.webView = webview;
			constructUrlParams(component, new OnGetParamMapSuccess() {
				@Override
				public void onSucess(boolean result, ParameterMap params) {
					if(result) {
						String url = component.getMainUrl();
						// Picks the separator for the appended parameters: "card.html" becomes
						// "card.html?" plus params, and "card.html?a=1" becomes "card.html?a=1&"
						// plus params.
						if(url.lastIndexOf("?")==-1){
							url = url + "?";
						}else{
							url = url + "&";
						}
						// The address built from "w" and the component id is passed as the second
						// argument of SeuWebView.loadUrl alongside the url.
						JSAddress address = new JSAddress("w", String.valueOf(component.getId()));
						webview.loadUrl(url+params.toString(),address.toString());
					}
				}
			});
			// Height is stored in dp; 0 keeps the layout's default height.
			if(component.getHeight() != 0) {
				int height = UICommonUtil.dp2px(mCtx, component.getHeight());
				holder.webView.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
			}
			// The row's MyHorizontalScrollView sits four parents above the web view in this layout
			// nesting, and the cast depends on that depth. While the row is swiped open, a touch
			// closes it and is consumed, so the page does not get it.
			webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).getScrollX()!=0){
						((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).coverClick();
						return true;
					}
					return false;
				}
			});
		}
		if(getItemViewType(position)  == Type_NativeApp) {
			// The widget code is read from widgets.jar in the app's own directory; without that
			// file no widget is attempted.
			String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(component.getAppId()) 
					+ File.separator + "widgets.jar";
			File file = new File(filePath);
			if(file.exists()) {
				try {
					WidgetContext widgetContext = new WidgetContext(mCtx, component.getAppId()+"");
					view = WidgetClassLoader.newWidget(widgetContext, component.getMainUrl());
					// apps.get(0) assumes a matching MicroApp exists; any failure is caught below
					// and leaves view as set so far.
					List<MicroApp> apps=dbHelper.getMicroAppDao().queryForEq("orginAppId", component.getAppId());
					MicroApp app = apps.get(0);
					IntentPath intentPath = AppOperationUtil.getIntentPath(component.getMainUrl());
					if (intentPath.getParams() != null) {
						Set<String> set = intentPath.getParams().keySet();
						Iterator<String> iter = set.iterator();
						while (iter.hasNext()) {
							String key = iter.next().toString();
							widgetContext.putExtra(key,
									intentPath.getParams().get(key));
						}
					}
					// Besides the url parameters, the widget context receives the signed intent
					// built for the app.
					Intent intent=SeuMobileUtil.buildSignIntent(mCtx, app);
					widgetContext.putExctra(intent);
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
			// A missing jar or a failed load shows a centered text with the component name instead
			// of an empty card.
			if (view == null) {
				TextView textView = new TextView(mCtx);
				textView.setGravity(Gravity.CENTER);
				textView.setText("初始化卡片失败\r\n名称：" + component.getName());
				view =textView;
			} else {
				if(component.getHeight() != 0) {
					int height = UICommonUtil.dp2px(mCtx, component.getHeight());
					view.setLayoutParams(new AbsListView.LayoutParams(-1, height));
				}
			}
		}
		return view;
	}

	// Last wifi_self_login value read in the wifi card's callback.
	private boolean autoLogin;

	// Views of one row, kept as the row view's tag. Only the fields for that row's card kind are
	// filled; the rest stay null.
	public static class IndexHolder {
		public HorizontalScrollView mScrollView;
		ImageView mCover;
		ViewGroup mFront;
		View mBack;
		TextView deleteText;
		TextView lockText;

		RoundCirclePageIndicator mIndicator;
		ViewPager mPager;
		GridView gridView;
		TextView showMoreView;
		LinearLayout appInfo_layout;
		TextView wifiSetTextView;
		TextView connectNetworkStateTextView;
		TextView accountBindStateTextView;
		TextView loginTimeTextView;
		TextView networkTypeTextView;
		TextView networkNameTextView;
		SeuWebView webView;

		/**
		 * Shows the cover over the front while the back is revealed, for the message, app, news,
		 * URL and local-HTML types; other types keep the cover as it is.
		 */
		public void dealBack(int type) {
			if (type  == Type_Msg) {
				mCover.setVisibility(View.VISIBLE);
			} else if (type  == Type_App) {
				mCover.setVisibility(View.VISIBLE);
			} else if (type  == Type_News) {
				mCover.setVisibility(View.VISIBLE);
			} else if (type == Type_URL || type == Type_LocalHtml) {
				mCover.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Hides the cover again for the same types once the row returns to its front.
		 */
		public void dealFront(int type) {
			if (type  == Type_Msg) {
				mCover.setVisibility(View.GONE);
			} else if (type  == Type_App) {
				mCover.setVisibility(View.GONE);
			} else if (type  == Type_News) {
				mCover.setVisibility(View.GONE);
			} else if (type == Type_URL || type == Type_LocalHtml) {
				mCover.setVisibility(View.GONE);
			}
		}
	}

	// Handles both dialog buttons. which == -1 is DialogInterface.BUTTON_POSITIVE. A confirm
	// removes the app's active components from the list, uninstalls the app, and drops it from
	// apps; any other button only dismisses.
	private class DialogInterfaceOnClickListener implements
			DialogInterface.OnClickListener {

		MicroApp app;

		public DialogInterfaceOnClickListener(MicroApp app) {
			this.app = app;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == -1) {
				try {
					componentDao = IndexAdapter.this.getHelper().getComponentDao();
					// Matches components with this app's origin id and state 1; contains and
					// remove use Component.equals.
					List<Component> rs = componentDao
							.queryBuilder()
							.where()
							.eq("appId",
									app.getOrginAppId())
							.and()
							.eq("state", 1)
							.query();
					if (rs != null && rs.size() > 0) {
						for (Component _component : rs) {
							if (components.contains(_component)) {
								components.remove(_component);
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				AppOperationUtil.uninstallApp(app, mCtx);
				ToastUtil.show("删除成功");
				apps.remove(app);
				appAdapter.notifyDataSetChanged();
				IndexAdapter.this.notifyDataSetChanged();
			} else {
				dialog.dismiss();
			}
		}
	}

	// Asks for confirmation before deleting the given app; both buttons share the listener above.
	public void delAppClickListener(MicroApp item) {
		AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
		dialog.setTitle("提示");
		dialog.setMessage(mCtx.getResources().getString(
				R.string.tip_app_delete_tip));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterfaceOnClickListener(item));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
				new DialogInterfaceOnClickListener(item));
		dialog.show();
	}

	// Collapses the swiped row when its cover is tapped, if the holder's scroll view is a
	// MyHorizontalScrollView.
	private class CoverClickEvent implements OnClickListener {
		IndexHolder mHolder;

		public CoverClickEvent(IndexHolder holder) {
			mHolder = holder;
		}

		@Override
		public void onClick(View v) {
			if (mHolder.mScrollView instanceof MyHorizontalScrollView) {
				((MyHorizontalScrollView) mHolder.mScrollView).coverClick();
			}
		}
	}

	// Measures with UNSPECIFIED specs so the back panel reports its natural width before any
	// layout pass; used as the row's swipe distance.
	private int getOnCreateViewWidth(View v) {
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		return v.getMeasuredWidth();
	}

	// Fills the network card with the network type, wifi name and binding state, plus offline
	// defaults. Those defaults are replaced asynchronously only when on the campus hotspot. Also
	// updates the static isHasUser and user used by the click handler.
	@SuppressLint("SimpleDateFormat")
	public void setWifiData(IndexHolder holder) {
		holder.networkTypeTextView.setText(NetWorkUtil
				.getCurrentNetworkType(mCtx));
		holder.networkNameTextView.setText(NetWorkUtil.getWifiName(mCtx));
		user = SeuMobileUtil.getCurrentUser();
		if (user != null) {
			isHasUser = true;
			holder.accountBindStateTextView.setText("已绑定");
		} else {
			isHasUser = false;
			holder.accountBindStateTextView.setText("未绑定");
		}
		holder.connectNetworkStateTextView.setText("未上网");
		holder.loginTimeTextView.setText("未登录");

		if (WifiService.isConnectNju(mCtx)) {
			checkWifiStatus(holder);
		}
	}

	// Fetches the hotspot login status. Only result code 0 with reply code 0 switches the labels
	// to online and shows the account start time; any other outcome leaves the defaults.
	private void checkWifiStatus(final IndexHolder holder) {
		WifiService wifiService = new WifiService();
		wifiService
				.getInfo(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {
					@Override
					public void onResult(SignuatureUtil.CommonResult result) {
						if (result.code == 0) {
							WifiService.WifiResponse response = (WifiService.WifiResponse) result.value;
							if (response.getReply_code() == 0) {
								holder.connectNetworkStateTextView.setText("已上网");
								holder.loginTimeTextView.setText(DateUtil.convertLongToDateString(response.getUserinfo().getAcctstarttime()));
							}
						}
					}
				});
	}

	// Refreshes the app card through cache key 3, the fixed id of that card; does nothing if it
	// has not been built.
	public void setAppData() {
		View v = viewCache.get(3L);
		if(v != null) {
			IndexHolder holder = (IndexHolder) v.getTag();
			setAppData(holder);
		}
	}
	
	// Rebuilds appsShow from apps and cuts it to indexAppTotal while collapsed. For example, 11
	// apps with a limit of 8 show 8 and an expand toggle. With 8 or fewer apps the toggle is
	// hidden. It then wires the grid listeners, sets a new IndexAppAdapter, and sizes the grid to
	// fit.
	public void setAppData(final IndexHolder holder) {
		indexAppTotal = SeuMobileUtil
		.getIndexAppTotal(mCtx);
		appsShow.clear();
		appsShow.addAll(apps);
		if (apps.size() > indexAppTotal && isClose) {
			while(appsShow.size()>indexAppTotal){
				appsShow.remove(appsShow.size()-1);
			}
		} 
		if (apps.size() > indexAppTotal) {
			holder.showMoreView.setVisibility(View.VISIBLE);
			if(isClose){
				holder.showMoreView.setText("展开");
				Drawable show = mCtx.getResources().getDrawable(
						R.drawable.slide_open_double_btn);
				show.setBounds(0, 0, show.getMinimumWidth(),
						show.getMinimumHeight());
				holder.showMoreView.setCompoundDrawables(show, null, null, null);
			}else{
				holder.showMoreView.setText("收起");
				Drawable slide = mCtx.getResources().getDrawable(
						R.drawable.slide_close_double_btn);
				slide.setBounds(0, 0,slide.getMinimumWidth(), slide.getMinimumHeight());
				holder.showMoreView.setCompoundDrawables(slide, null, null, null);
			}
		} else {
			holder.showMoreView.setVisibility(View.GONE);
		}
		
		holder.showMoreView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMoreLayoutClick();
			}
		});
		
		// On the DragSortGridView layout: tapping the surrounding layout leaves delete mode, and a
		// long press starts a drag. On the small layout, a long press asks to delete and a tap
		// opens the app.
		if (!SeuMobileAppliaction.smallVersionHoneycomb()) {
			((DragSortGridView) holder.gridView)
					.setDragReorderListener(R.id.del_signal_app,
							mDragReorderListener);
			holder.appInfo_layout
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							appAdapter.notifyDataDel(false);
							IndexAdapter.this.notifyDataSetChanged();
						}
					});
			holder.gridView
					.setOnItemLongClickListener(new OnItemLongClickListener() {

						@SuppressLint("NewApi")
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, final int position, long id) {
							// The last position cannot be dragged. Before dragging, isClose is
							// forced true, so showMoreLayoutClick2 expands to all apps and leaves
							// isClose false; a drag therefore always sees the full list.
							if (position != apps.size() - 1) {
								isClose = true;
								showMoreLayoutClick2();
								appAdapter.notifyDataDel(true);
								DragShadowBuilder builder = new DragShadowBuilder(
										view);
								// The long-pressed position travels as the drag's local state.
								view.startDrag(null, builder, position, 0);
								return true;
							}
							return false;
						}
					});
		} else {
			holder.gridView.setOnItemLongClickListener(longlistener);
			holder.gridView.setOnItemClickListener(itemListener);
		}
		appAdapter = new IndexAppAdapter(mCtx, appsShow, this);
		int col = SeuMobileUtil.getIndexAppCols(mCtx);
		int x = UICommonUtil.dp2px(mCtx, 92);
		// rows = ceil(apps shown / columns), and each row is 92dp. For example, 11 apps in 4
		// columns give 3 rows, or 276dp converted to pixels.
		int row = (int) Math.ceil(appsShow.size() / Double.parseDouble(col + ""));
		int height = row * x;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);
		if (holder.gridView != null) {
			holder.gridView.setLayoutParams(params);
			holder.gridView.setAdapter(appAdapter);
			if (!SeuMobileAppliaction.smallVersionHoneycomb()) {
				((DragSortGridView) holder.gridView)
						.setOnReorderingListener(dragSortListener);
			}
			// Remembered so dragSortListener can reach the adapter that is doing the reordering.
			mGridView = holder.gridView;
		}
	}
	
	// Expanded: drops apps past indexAppTotal. Collapsed: restores every app. It then flips
	// isClose, ends delete mode in the grid adapter, and refreshes the list so the grid height is
	// recomputed.
	private void showMoreLayoutClick() {
		if (!isClose) {//收起状态
			while(appsShow.size()>indexAppTotal){
				appsShow.remove(appsShow.size()-1);
			}
		} else {
			appsShow.clear();
			appsShow.addAll(apps);
		}
		isClose = !isClose;
		appAdapter.notifyDataDel(false);
		IndexAdapter.this.notifyDataSetChanged();
	}
	
	// Same toggle without ending delete mode; used just before a drag starts.
	private void showMoreLayoutClick2() {
		if (!isClose) {//收起状态
			while(appsShow.size()>indexAppTotal){
				appsShow.remove(appsShow.size()-1);
			}
		} else {
			appsShow.clear();
			appsShow.addAll(apps);
		}
		isClose = !isClose;
		IndexAdapter.this.notifyDataSetChanged();
	}
	
	// Refreshes the news card through cache key 1, the fixed id of that card; does nothing if it
	// has not been built.
	public void setNewsData() {
		View v = viewCache.get(1L);
		if(v != null) {
			IndexHolder holder = (IndexHolder) v.getTag();
			setNewsData(holder);
		}
	}
	
	// Rebinds the pager to the shared article adapter. With articles present, it points the
	// indicator at page 0, reads the scrollTime preference into AutoScrollUtil.SCROLL_TIME, and
	// starts auto scrolling. An empty, "0" or unparsable value keeps the current interval. With no
	// articles, the indicator and auto scroll are left untouched.
	public void setNewsData(IndexHolder holder) {
		imageAdapter = IndexImageIndicatorApapter.getInstance(mCtx, indexArticles);
		imageAdapter.notifyDataSetChanged();
		holder.mPager.setAdapter(imageAdapter);
		if (indexArticles != null && indexArticles.size() > 0) {
			holder.mIndicator.setViewPager(holder.mPager, 0);
			holder.mIndicator.notifyDataSetChanged();
			String scrollTime = PreferenceUtil.getInstance(mCtx)
					.queryPersistSysString("scrollTime");
			if (scrollTime != null && scrollTime.length() > 0
					&& !scrollTime.equals("0")) {
				try {
					AutoScrollUtil.SCROLL_TIME = Integer
							.parseInt(scrollTime);
				} catch (NumberFormatException e) {
					Log.e("AutoScrollUtil", "NumberFormatException" + e.getMessage());
					SeuLogUtil.error(e);
				}
			}
			AutoScrollUtil.init(holder.mIndicator);
			AutoScrollUtil.start();
		}
	}

	// Callback passed to SeuMobileUtil.getAppValidCode; true means a valid code was obtained.
	public static interface OnGetAppValidateCodeSuccess{
		public void onSucess(boolean result);
	}
	
	//将应用从用户应用表中删除
	private void uninstallAppInDb(MicroApp app) {
		try {
			appDao = dbHelper.getMicroAppDao();
			appDao.delete(app);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	// Falls back to DBHelper.getInstance when the constructor received no helper.
	private DBHelper getHelper() {
		if(dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}
	
	// Long press on the small-version grid. It indexes apps, which matches grid positions because
	// appsShow is a prefix of apps. Items marked last cannot be deleted, and the press is not
	// consumed.
	private OnItemLongClickListener longlistener = new OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
			MicroApp item = apps.get(position);
			if(!item.isLast()) {
				dialog.setTitle("提示");
				dialog.setMessage(mCtx.getResources().getString(
						R.string.tip_app_delete_tip));
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterfaceOnClickListener(item));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterfaceOnClickListener(item));
				dialog.show();
				return true;
			}
			return false;
		}
	};
	
	// Tap on the small-version grid. Items not of type 5 are opened through AppOperationUtil. A
	// type 5 item that is last starts IndexAppAddActivity with request code 3008 from the
	// activity.
	private OnItemClickListener itemListener = new OnItemClickListener() {

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final MicroApp app = apps.get(position);
			AppOperationUtil util = AppOperationUtil.getInstance(mCtx,
					progressDialog, false, false);
			// If the app cannot be loaded, its component rows, message-component rows and app
			// record are deleted, and it is removed from both lists so the grid and list refresh
			// without it.
			util.setLoadFaliureListener(new AppOperationUtil.LoadFaliureListener() {
				@Override
				public void loadFaliure() {
					try {
						componentDao = IndexAdapter.this.getHelper()
								.getComponentDao();
						msgComponentDao = IndexAdapter.this.getHelper()
								.getMsgComponentDao();
						componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId() + "");
						msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?",app.getOrginAppId() + "");
						IndexAdapter.this.appDao = IndexAdapter.this.getHelper()
								.getMicroAppDao();
						IndexAdapter.this.appDao.delete(app);
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					apps.remove(app);
					appsShow.remove(app);
					appAdapter.notifyDataSetChanged();
					IndexAdapter.this.notifyDataSetChanged();
				}
			});
			// Unloading removes the app only from apps before both adapters refresh.
			util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
				@Override
				public void unloadClick() {
					apps.remove(app);
					appAdapter.notifyDataSetChanged();
					IndexAdapter.this.notifyDataSetChanged();
				}
			});
			if (app.getType() != 5) {
				util.openAppMethod(app, mCtx);
			} else {
				if (app.isLast()) {
					Intent intent = new Intent(mCtx,
							IndexAppAddActivity.class);
					mCtx.startActivityForResult(intent, 3008);
				}
			}
		}
	};
	
	// Grid tap on the drag-sort layout; -1 means no item was hit. Unlike itemListener, the add
	// item first saves NEED_REFRESH_INDEX as false and starts AppAddActivity through the fragment,
	// and it does nothing when no fragment is set.
	private void gridAppClick(int position) {
		if (position == -1) {
			return;
		}
		final MicroApp app = apps.get(position);
		AppOperationUtil util = AppOperationUtil.getInstance(mCtx,
				progressDialog, false, false);
		util.setLoadFaliureListener(new AppOperationUtil.LoadFaliureListener() {
			@Override
			public void loadFaliure() {
				try {
					componentDao = IndexAdapter.this.getHelper()
							.getComponentDao();
					msgComponentDao = IndexAdapter.this.getHelper()
							.getMsgComponentDao();
					componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId() + "");
					msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?",app.getOrginAppId() + "");
					IndexAdapter.this.appDao = IndexAdapter.this.getHelper()
							.getMicroAppDao();
					IndexAdapter.this.appDao.delete(app);
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				apps.remove(app);
				appsShow.remove(app);
				appAdapter.notifyDataSetChanged();
				notifyDataSetChanged();
			}
		});
		util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
			@Override
			public void unloadClick() {
				apps.remove(app);
				appAdapter.notifyDataSetChanged();
				notifyDataSetChanged();
			}
		});
		if (app.getType() != 5) {
			util.openAppMethod(app, mCtx);
		} else {
			if (app.isLast()) {
				PreferenceUtil.getInstance(mCtx).savePersistSys(
						"NEED_REFRESH_INDEX", false);
				Intent intent = new Intent(mCtx,
						AppAddActivity.class);
				if(fragment != null) {
					fragment.startActivityForResult(intent, 3008);
				}
			}
		}
	}

	// After the grid adapter reorders its data, apps is replaced with that order. A new thread
	// then stores the sort values; mStopThread is set first so a running save loop can quit at its
	// next step.
	private DragSortGridView.OnReorderingListener dragSortListener = new DragSortGridView.OnReorderingListener() {

		@Override
		public void onReordering(int fromPosition, int toPosition) {
			((IndexAppAdapter) mGridView.getAdapter()).reorder(
					fromPosition, toPosition);
			mStopThread = true;
			if(apps != null) {
				apps.clear();
                apps.addAll(appAdapter.getDataList());
			}
			mThread = new Thread(runnable);
			mStopThread = false;
			mThread.start();
		}
	};
	
	// Checked on each step of the save loop; when true, the loop resets it, clears mThread and
	// returns.
	private boolean mStopThread = false;
	// Runs off the UI thread so the database writes do not block drawing. Each app's sort becomes
	// its index plus one, so the first app gets 1. Type 5 items are skipped but still use an
	// index. A failed update is logged and the loop continues.
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				for(int i=0;i<appAdapter.getDataList().size();i++) {
					if(mStopThread) {
						mStopThread = false;
						mThread = null;
						return;
					}
					MicroApp app = (MicroApp) appAdapter.getDataList().get(i);
					if(app.getType() == 5) {
						continue;
					}
					app.setSort(i+1);
					try {
						appDao = IndexAdapter.this.getHelper()
								.getMicroAppDao();
						appDao.update(app);
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
	};
	
	// Callbacks from DragSortGridView. A reorder only refreshes both adapters. A tap ends delete
	// mode while SeuMobileAppliaction.indexAppEdit is true, and otherwise opens the tapped app.
	private DragReorderListener mDragReorderListener = new DragReorderListener() {

		@Override
		public void onReorder(int fromPosition, int toPosition) {
			appAdapter.notifyDataSetChanged();
			IndexAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onDragEnded() {

		}

		@Override
		public void onItemLongClicked(int position) {
		}

		@Override
		public void onItemClicked(int position) {
			if (SeuMobileAppliaction.indexAppEdit == true) {
				appAdapter.notifyDataDel(false);
			} else {
				gridAppClick(position);
			}
		}

		@Override
		public void onEditAction(int position) {

		}

	};
	
}

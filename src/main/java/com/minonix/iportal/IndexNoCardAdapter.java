/*
 * Adapter for the home-screen list: each row is one Component, shown either as a built-in section
 * (news carousel, app grid, network status) or as a web page or a native widget loaded from the
 * app's own directory. Each row is wrapped in a horizontally swipeable frame whose front holds the
 * content and whose back holds delete and lock buttons. Built rows are kept in a static cache
 * keyed by component id, so later getView calls reuse them and only refresh the news and app data.
 * App-grid taps, long presses and drag reordering change the shared static apps list, refresh the
 * adapters and write the changes back through the DAOs.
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
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView.LayoutParams;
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
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AppOperationUtil.LoadFaliureListener;
import com.minonix.iportal.util.AppOperationUtil.UnloadClickListener;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.IntentPath;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.DragReorderListener;
import com.minonix.iportal.view.DragSortGridView;
import com.minonix.iportal.view.DragSortGridView.OnReorderingListener;
import com.minonix.iportal.view.IndexViewPager;
import com.minonix.iportal.view.MyHorizontalScrollView;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;
import com.viewpagerindicator.RoundCirclePageIndicator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "InflateParams" })
public class IndexNoCardAdapter extends BaseAdapter {
    
    // View-type codes returned by getItemViewType; getViewTypeCount reports 7 to match these seven
    // values.
    private static final int Type_Msg		=0;
    private static final int Type_News		=1;
    private static final int Type_App		=2;
    private static final int Type_Pending   =3;
    private static final int Type_URL	    =4;
    private static final int Type_NativeApp		   =5;
    private static final int Type_LocalHtml =6;
    
    // Single shared instance handed out by getInstance; it is replaced whenever the activity
    // changes or it has no rows.
    private static IndexNoCardAdapter  adapter=null;
    // Articles for the news carousel and apps for the app grid; both are static, so other screens
    // can fill them before setNewsData or setAppData is called.
    public static List<HomePageArticle> indexArticles = new ArrayList<HomePageArticle>();
    public static List<MicroApp> apps = new ArrayList<MicroApp>();
	// Rows built or reused by this instance, keyed by component id; exposed through getViewList
	// and getViewFromViewList.
	private Map<Long,View> viewList=new HashMap<Long,View>();
	// Static cache of inflated row views keyed by component id, kept across instances so rows are
	// not rebuilt on each getView; getInstance clears it when the activity changes.
	public static Map<Long,View> viewCache=new HashMap<Long,View>();
	private LayoutInflater inflater;
    private IndexImageIndicatorApapter imageAdapter;
	private List<Component> components;
	public static boolean isClose = true;
    private ProgressDialog progressDialog;
	private MainActivity mCtx ;
    private DBHelper dbHelper;
    private Dao<Component, Long> componentDao;
    private Dao<MicroApp, Long> appDao;
    private Dao<MessageComponent, Long> msgComponentDao;
    private Thread mThread;
	private SherlockFragment  fragment;
    
    public IndexNoCardAdapter(SherlockFragment fragment,MainActivity ctx , List<Component> datas, DBHelper dbHelper)
    {
    	this.progressDialog = null;
	 	mStopThread=false;
        mCtx = ctx;
        inflater = LayoutInflater.from(mCtx);
        components = datas;
        this.dbHelper = dbHelper;
        this.fragment=fragment;
    }
    
    /**
     * 单例应用
     * @param datas
     * @return
     */
    public static IndexNoCardAdapter getInstance(SherlockFragment fragment,MainActivity ctx , List<Component> datas, DBHelper dbHelper)
    {
    	// An existing adapter is reused only if it has rows and belongs to the same activity.
    	// Cached views hold the old activity's context, so they are dropped when the activity
    	// differs. An empty adapter for the same activity is replaced without clearing the cache.
    	if (adapter != null && adapter.getCount() > 0 && adapter.mCtx == ctx) {
		} else {
			if (adapter != null && adapter.mCtx != ctx) {
				viewCache.clear();
			}
			adapter = new IndexNoCardAdapter(fragment,ctx,datas,dbHelper);
		}
    	return adapter;
    }
    
    public void setFragment(SherlockFragment fragment){
    	this.fragment=fragment;
    }
    
    public Map<Long,View> getViewList() {
		return viewList;
	}
    
    // Returns null when the position is past the end of the component list or when that row has
    // not been built yet.
    public View getViewFromViewList(int position) {
        if (components.size() > position) {
            long id = components.get(position).getId();
        	return viewList.get(id);
        }
        return null;
    }
    
	@Override
	public int getCount() {
		return components.size();
	}

	@Override
	public Object getItem(int arg0) {
		return components.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		Component c = components.get(arg0);
		return c.getId();
	}

	@Override
	public int getViewTypeCount() {
		return 7;
	}
	
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	// The null check keeps the base class from receiving a null observer when a caller unregisters
	// one it never registered.
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Component ids 1 to 4 are fixed built-in sections (news, message, apps, pending/network)
		// and are tested before the component type. Other rows are classed by type: URL, native
		// widget or local HTML. If nothing matches, the position itself is returned.
		int type = position;
		Component component = components.get(position);
		if (component.getId() == 2) {
			type = Type_Msg;
		}else if(component.getId() == 1){
			type = Type_News;
		}else if(component.getId() == 3){
			type = Type_App;
		}else if(component.getId() == 4){
			type = Type_Pending;
		}else if(component.getType() == Component.Component_UrlType){
			type = Type_URL;
		}else if(component.getType() == Component.Component_nativeType){
			type = Type_NativeApp;
		}else if(component.getType() == Component.Component_LocalHtmlType){
			type = Type_LocalHtml;
		}
		
		return type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Component component = components.get(position);
		return generatorView(position, component, convertView);
	}

	@SuppressLint("InflateParams")
	private View generatorView(final int position, Component component, View convertView) {
		final View v ;
		v = generatorPreView(position,component);
		return v;
	}

	
	// Cache hit: the stored row is reused and only the news and app sections are refreshed from
	// the static lists. Cache miss: the swipe frame is inflated, the content is built and the row
	// is stored in both maps. In both cases the back panel is hidden before returning.
	private View generatorPreView(int position, Component component) {
		View view;
		IndexHolder holder = null;
		if (viewCache.containsKey(component.getId())) {	
			view = viewCache.get(component.getId());
			holder = (IndexHolder)view.getTag();
			if (getItemViewType(position) == Type_News) {
				setNewsData(holder);
			} else if (getItemViewType(position) == Type_App) {
				setAppData(holder);
			}
			if(!viewList.containsKey(component.getId())) {
				viewList.put(component.getId(), view);
			}
		} else {
			holder = new IndexHolder();
			view = inflater.inflate(R.layout.item_horizontal_scrollview, null);
			holder.mScrollView = (HorizontalScrollView) view.findViewById(R.id.frame);
			holder.mFront = (ViewGroup) view.findViewById(R.id.front);
			holder.mBack = view.findViewById(R.id.back);
			holder.deleteText = (TextView) view.findViewById(R.id.index_delete_button);
			holder.lockText = (TextView) view.findViewById(R.id.index_delete_button_no);
			holder.mCover = (ImageView) view.findViewById(R.id.cover);
			// The cover sits over the content while the row is swiped open; a tap on it is passed
			// to the scroll view so the row can close.
			holder.mCover.setOnClickListener(new CoverClickEvent(holder));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			WindowManager wm = (WindowManager) mCtx.getSystemService(
					Context.WINDOW_SERVICE);
			// Making the front exactly as wide as the screen keeps the back panel off-screen until
			// the user scrolls sideways. The scroll view is given the back panel's natural width
			// so it knows how far a swipe may go.
			int width = wm.getDefaultDisplay().getWidth();
			params.width = width;
			holder.mFront.setLayoutParams(params);
			((MyHorizontalScrollView)holder.mScrollView).setBackWidth(getOnCreateViewWidth(holder.mBack));
			// These empty listeners make the front and back clickable so taps there are consumed
			// by the row.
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
			View v;
			// Component type 1 marks built-in sections, built by getPreView; every other type goes
			// through getUrlView.
			switch (component.getType()) {
			case 1:
				v = getPreView(position, component,holder);
				break;
			default:
				v = getUrlView(position, component,holder);
				break;
			}
			// A content view that still has a LinearLayout parent is detached by clearing that
			// parent. Otherwise the front is cleared so the new content becomes its only child at
			// index 0.
			if (v.getParent() != null) {
				if (v.getParent() instanceof LinearLayout) {
					((LinearLayout) v.getParent()).removeAllViews();
				}
			} else {
				holder.mFront.removeAllViews();
			}
			holder.mFront.addView(v,0);
			view.setTag(holder);
			if(!viewList.containsKey(component.getId())) {
				viewList.put(component.getId(), view);
			}
			if (view != null) {
				viewCache.put(component.getId(), view);
			}
		}
		holder.mBack.setVisibility(View.GONE);
		return view;
	}
	
	/**
	 * 获取pre预加载view
	 * @return
	 */
	private View getPreView(int position, Component component,IndexHolder holder) {
		View view = null;
		if(getItemViewType(position) == Type_News){
			view = inflater.inflate(R.layout.index_imageindicator, null);
			holder.mPager = (IndexViewPager)view.findViewById(R.id.imageview_pager_index);
			holder.mIndicator = (RoundCirclePageIndicator)view.findViewById(R.id.imageview_indicator_index);
			setNewsData(holder);
		} 
		else if (getItemViewType(position) == Type_App) {
			// The column count comes from user settings; a smaller layout file is used on devices
			// that are older than Honeycomb.
			int cols = SeuMobileUtil.getIndexAppCols(mCtx);
			if(SeuMobileAppliaction.smallVersionHoneycomb()){
				view = inflater.inflate(R.layout.index_small_no_card_app, null);
			}else{
				view = inflater.inflate(R.layout.index_no_card_app, null);
			}
			holder.gridView = (GridView)view.findViewById(R.id.appInfo_index);
			holder.gridView.setNumColumns(cols);
			setAppData(holder);
		}else if(getItemViewType(position) == Type_Pending){
			view = inflater.inflate(R.layout.index_remark, null);
			holder.wifiSetTextView = (TextView) view.findViewById(R.id.wifi_state_set);
			holder.networkTypeTextView = (TextView) view.findViewById(R.id.network_type);
			holder.networkNameTextView = (TextView) view.findViewById(R.id.network_name);
			holder.accountBindStateTextView =(TextView) view.findViewById(R.id.account_bind_state);
			holder.connectNetworkStateTextView = (TextView) view.findViewById(R.id.connect_network_state);
			holder.loginTimeTextView = (TextView) view.findViewById(R.id.login_time);
			// The network type and Wi-Fi name are read once when the row is built. The other
			// status fields are only looked up here, not filled.
			holder.networkTypeTextView.setText(NetWorkUtil.getCurrentNetworkType(mCtx));
			holder.networkNameTextView.setText(NetWorkUtil.getWifiName(mCtx));
			holder.networkTypeTextView.setText(NetWorkUtil.getCurrentNetworkType(mCtx));
			holder.networkNameTextView.setText(NetWorkUtil.getWifiName(mCtx));
		}
		return view;
	}
	
	
	// Callback for constructUrlParams. It is called with false and null params when the app
	// lookup, the validation-code request or the database access fails.
	private interface OnGetParamMapSuccess{
		public void onSucess(boolean result, ParameterMap params);
	}

	
	
	// Looks up the micro app behind the component by orginAppId and takes the first match. Auth
	// type 2 gets its params at once. Otherwise, unless the auth type is 5, a missing or expired
	// stored validation code is fetched from the server first. The callback then runs later, on
	// the HTTP response.
	private void constructUrlParams(final Component component,final OnGetParamMapSuccess success) {
		try {
			List<MicroApp> apps = dbHelper.getMicroAppDao().queryForEq("orginAppId", component.getAppId());
			final MicroApp app = apps.get(0);
			if (app.getAuthType() == 2) {
				success.onSucess(true, constructUrlParams(app, component));
			}else {
				if ((!SettingManager.containsValidCode(mCtx, app) || !DateUtil.isValidTimeStamp(mCtx, app)) && app.getAuthType() != 5) {
					getAppValidCode(app, new OnGetAppValidateCodeSuccess() {
						@Override
						public void onSucess(boolean result) {
							if (result) {
								success.onSucess(true, constructUrlParams(app, component));
							}else {
								success.onSucess(false, null);
							}
						}
					});
				}else{
					success.onSucess(true, constructUrlParams(app, component));
				}
			}
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			success.onSucess(false, null);
		}
	}
	
	// Records a visit, then builds the signed parameter map for the app. For native APK apps, each
	// key/value pair parsed from the component's main URL is copied into that map.
	private ParameterMap constructUrlParams(MicroApp app, Component component) {
		AppOperationUtil.saveVisitStatistic(app, mCtx);
		ParameterMap params = SeuMobileUtil.buildSignUrlParam(mCtx, app);
		if (app.getType() == MicroApp.AppType_NativeApk) {
			IntentPath intentPath = (AppOperationUtil.getIntentPath(component.getMainUrl()));
			ComponentName componentName = new ComponentName(app.getInstallUrl(), intentPath.getName());
			try {
				Intent intent = new Intent();
				intent.setComponent(componentName);
				if (intentPath.getParams() != null) {
					Set<String> set = intentPath.getParams().keySet();
					Iterator<String> iter = set.iterator();
					while (iter.hasNext()) {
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
	
	// Asks the server for this app's validation code, sending app id, user id, uxid, open-type
	// group, the hashed device serial and the IP address. With no current user the callback gets
	// false at once and no request is made.
	public void getAppValidCode(final MicroApp app, final OnGetAppValidateCodeSuccess success) {
		RequestParams params = new RequestParams();
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			success.onSucess(false);
		}else {
			params.put("id", app.getId());
			params.put("userId", user.getId());
			params.put("uxid", user.getUxid());
			params.put("group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
			params.put("device", SeuMobileUtil.getUserSerialNoMd5(mCtx));
			params.setNeedLogin(true);
			params.put("ip", SeuUtil.getIp(mCtx));
			SeuHttpClient.getClient().post(Urls.Get_App_Valid_Code, params, new SudyJsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					success.onSucess(false);
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response != null) {
						try {
							// On result "1", the data object is stored as JSON under the key
							// "<appId>_code_<userId>"; app 12 and user 7 give "12_code_7". A
							// response with any other result is logged with its reason and
							// reported as false.
							if (response.getString("result").equals("1")) {
								JSONObject obj = response.getJSONObject("data");
								User user = SeuMobileUtil.getCurrentUser(mCtx);
								// When no user is logged in, an empty User is used so the key can
								// still be built from its id.
								if (user == null ) {
									user = new User();
								}
								//将凭证保存到SharePreferences
								PreferenceUtil.getInstance(mCtx).saveCacheSys(app.getId() + "_code_" + user.getId(), obj.toString());
								success.onSucess(true);
							}else {
								SeuLogUtil.error(this.toString(),response.getString("reason")) ;
								success.onSucess(false);
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
							success.onSucess(false);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}
	
	
	private interface OnGetAppValidateCodeSuccess{
		public void onSucess(boolean result);
	}

	
	
	/**
	 * 获取普通url加载view，支持html页面
	 * @return
	 */
	private View getUrlView(int position, final Component component,IndexHolder holder){
		View view = null;
		if(getItemViewType(position) == Type_URL || getItemViewType(position) == Type_LocalHtml){
			view = inflater.inflate(R.layout.index_url_componment, null);
			final SeuWebView webview = (SeuWebView)view.findViewById(R.id.index_url_webview);
			// Zoom, wide viewport and overview mode are off, and touch focus is disabled, so the
			// page renders at its own size inside the list row.
			webview.getSettings().setBuiltInZoomControls(false);
			webview.getSettings().setUseWideViewPort(false);
			webview.getSettings().setLoadWithOverviewMode(false);  
			webview.setFocusableInTouchMode(false);
			holder.webView = webview;
			constructUrlParams(component, new OnGetParamMapSuccess() {
				@Override
				public void onSucess(boolean result, ParameterMap params) {
					if (result) {
						
						String url = component.getMainUrl();
						if (url.lastIndexOf("?") == -1) {
							url += "?";
						}else {
							url +="&";
						}
						// The address ("w" plus the component id) is passed to SeuWebView together
						// with the URL.
						JSAddress address = new JSAddress("w",String.valueOf(component.getId())) ;
						webview.loadUrl(url +params.toString() , address.toString());
					}
				}
			});
			if (component.getHeight() != 0) {
				int h = UICommonUtil.dp2px(mCtx, component.getHeight());
				holder.webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT , h));
			}
		}
		
		if (getItemViewType(position) == Type_NativeApp) {
			// The widget comes from widgets.jar in the directory of the component's app, and the
			// component's main URL names the class to load.
			String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(component.getAppId()) +File.separator+ "widgets.jar";
			File file = new File(filePath);
			if(file.exists()){
				try {
					WidgetContext widgetContext = new WidgetContext(mCtx, component.getAppId() + "");
					view = WidgetClassLoader.newWidget(widgetContext, component.getMainUrl());
					MicroApp app = dbHelper.getMicroAppDao().queryForEq("orginAppId", component.getAppId()).get(0);
					IntentPath intentPath = (AppOperationUtil.getIntentPath(component.getMainUrl()));
					// Parameters parsed from the main URL are passed to the widget as extras,
					// followed by the signed intent of the owning app.
					if (intentPath.getParams() != null) {
						Set<String> set = intentPath.getParams().keySet();
						Iterator<String> iter = set.iterator();
						while (iter.hasNext()) {
							String key = iter.next().toString();
							widgetContext.putExtra(key, intentPath.getParams().get(key));
						}
					}
					Intent intent = SeuMobileUtil.buildSignIntent(mCtx, app);
					widgetContext.putExctra(intent);
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
					// The fallback text is used only if the widget itself failed to load. If it
					// loaded but setting up extras failed, the widget is still shown.
					if (view == null) {
						TextView textView = new TextView(mCtx);
						textView.setText("未找到本地化组件~~~~");
						view = textView;
					}
				}
			}else{
				TextView textView = new TextView(mCtx);
				textView.setText("未找到本地化组件~~~~");
				view = textView;
			}
			
			if (component.getHeight() != 0) {
				int h = UICommonUtil.dp2px(mCtx, component.getHeight());
				// Unlike the web branch, this uses the AbsListView layout params that are imported
				// under the name LayoutParams.
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT , h));
			}
		}
		return view;
	}
	
	// Asks for confirmation before the app is taken off the home grid; the listener tells the two
	// buttons apart by their id.
	public void delAppClickListener(MicroApp item) {
		AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
		dialog.setTitle("提示");
		dialog.setMessage(mCtx.getResources().getString(R.string.tip_app_delete_tip));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterfaceOnClickListener(item));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterfaceOnClickListener(item));
		dialog.show();
	}
	
   // Measuring with UNSPECIFIED specs gives the view's natural width before it is laid out; the
   // swipe distance is set to this value.
   private int getOnCreateViewWidth(View v) {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		return v.getMeasuredWidth();
	}
   
	   // Refreshes the app grid in the cached row of component id 3, if that row has been built.
	   public void setAppData()
	    {
		   View v = viewCache.get(3l);
		   if (v != null) {
			   IndexHolder holder = (IndexHolder)v.getTag();
			   setAppData(holder);
		   }
	    }
   
	/**
	 * 应用界面设置
	 */
	public void setAppData(IndexHolder holder){
		if(!SeuMobileAppliaction.smallVersionHoneycomb()){
	        ((DragSortGridView) holder.gridView).setDragReorderListener(R.id.del_signal_app, mDragReorderListener);
	        holder.gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					boolean result = false;
					// The last grid item is never dragged. A long press on any other item switches
					// the adapter into delete mode and starts a drag, passing its position as
					// local state.
					if (position != (apps.size() - 1)) {
						appAdapter.notifyDataDel(true);
						notifyDataSetChanged();
						view.startDrag( null /*data to be dragged*/,
						                new View.DragShadowBuilder(view), /*drag shadow*/
						                position /*local data about the drag and drop operation*/,
						                    0          /*no needed flags*/
						    );
						result = true;
					}				
					return result;
				}
			});
		}else{
			// Older devices have no drag support, so they use plain click and long-press listeners
			// instead.
			holder.gridView.setOnItemLongClickListener(longlistener);
			holder.gridView.setOnItemClickListener(itemListener);
		}
	       appAdapter = new IndexAppAdapter(mCtx, apps,this);
		
		int cols = SeuMobileUtil.getIndexAppCols(mCtx);
		int snum = SeuMobileUtil.getIndexAppRows(mCtx);
		double rcl = Double.parseDouble("" + cols);
		int rl = (int) Math.ceil(apps.size() / rcl);
		int rows = snum > rl ? snum : rl;
		int h = UICommonUtil.dp2px(mCtx, 100);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,rows*h);
		if(holder.gridView != null){
			holder.gridView.setLayoutParams(params);
			holder.gridView.setAdapter(appAdapter);
			if(!SeuMobileAppliaction.smallVersionHoneycomb()){
				((DragSortGridView) holder.gridView).setOnReorderingListener(dragSortListener);
			}
			// Kept so the reorder listener can reach the grid's adapter.
			mGridView = holder.gridView;
		}
	}
	
	
	   // Refreshes the news carousel in the cached row of component id 1, if that row has been
	   // built.
	   public void setNewsData()
	   {
		   View v = viewCache.get(1l);
		   if(v != null){
			   IndexHolder holder = (IndexHolder)v.getTag();
			   setNewsData(holder);
		   }
	   }
	   
	   /**
	    * 资讯界面设置
	    */
   		public void setNewsData(IndexHolder holder){
   			
	   		// The pager always gets the shared image adapter. The indicator and auto-scroll start
	   		// only when there are articles.
	   		imageAdapter = IndexImageIndicatorApapter.getInstance(mCtx, indexArticles);
	   		imageAdapter.notifyDataSetChanged();
	   		holder.mPager.setAdapter(imageAdapter);
	   		if(indexArticles != null && indexArticles.size() > 0){
		   		holder.mIndicator.setViewPager(holder.mPager,0);
		   		holder.mIndicator.notifyDataSetChanged();
		   		String scrollTime = PreferenceUtil.getInstance(mCtx).queryPersistSysString("scrollTime");
		   		 // A stored scrollTime that is non-empty, not "0" and numeric replaces the global
		   		 // scroll interval. If it does not parse, the previous interval is kept.
		   		 if(scrollTime != null && scrollTime.length() > 0 && !scrollTime.equals("0")){
		   			 try {
		       			AutoScrollUtil.SCROLL_TIME = Integer.parseInt(scrollTime);
		       		} catch (NumberFormatException e) {
		       			Log.e("AutoScrollUtil", "NumberFormatException" + e.getMessage());
						SeuLogUtil.error(e);
		       		}
		   		 }
		   		 AutoScrollUtil.init(holder.mIndicator);
		   		 AutoScrollUtil.start();
	   		}
	   }
	   
	// Handles both buttons of the remove dialog. Confirm clears the app's home flag and updates
	// its database row instead of deleting it, then drops it from the grid. Cancel only dismisses.
	private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
		MicroApp app;
		public DialogInterfaceOnClickListener(MicroApp app) {
			super();
			this.app = app;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				app.setIsIndexApp(0);
				try {
					appDao = dbHelper.getMicroAppDao();
					appDao.update(app);
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				// The toast and the list removal run whether or not the database update succeeded.
				ToastUtil.show("删除成功");
				apps.remove(app);
				appAdapter.notifyDataSetChanged();
				notifyDataSetChanged();
			}else {
				dialog.dismiss();
			}
		}
	}
	

	// Deletes the app's row outright, unlike the dialog, which only clears the home flag.
	private void uninstallAppInDb(MicroApp app) {
		try {
			appDao = dbHelper.getMicroAppDao();
			appDao.delete(app);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	// Adapter of the app grid; it is replaced on every setAppData call.
	private IndexAppAdapter appAdapter;
	
	

	
	// Holds the child views of one row so that cached rows can be refreshed without looking the
	// views up again.
	public static class IndexHolder{
		  RoundCirclePageIndicator mIndicator;
		  ViewPager mPager;
		  GridView gridView;
		  public HorizontalScrollView mScrollView;
		  ViewGroup mFront;
		  View mBack;
		  ImageView mCover;
		  TextView deleteText;
		  TextView lockText;
	      LinearLayout msg_ll1;
	      LinearLayout msg_ll2;
	      LinearLayout msg_ll3;
	      LinearLayout showMoreLayout;
	      TextView textView1;
	      TextView textView2;
	      TextView textView3;
	      TextView showMoreView;
	      SeuWebView webView;
	      TextView wifiSetTextView;
	      TextView networkTypeTextView;
	      TextView networkNameTextView;
	      TextView accountBindStateTextView;
	      TextView connectNetworkStateTextView;
	      TextView loginTimeTextView;
	      
	      /**
	       * Shows the cover for message, app, news, URL and local-HTML rows; pending and
	       * native-widget rows are left as they are. dealFront hides it again for the same types.
	       */
	      public void dealBack(int type) {
	    	  if (type == Type_Msg) {
	    		  mCover.setVisibility(View.VISIBLE);
			}else if (type == Type_App) {
				mCover.setVisibility(View.VISIBLE);
			}else if (type == Type_News) {
				mCover.setVisibility(View.VISIBLE);
			}else if (type == Type_URL || type == Type_LocalHtml) {
				mCover.setVisibility(View.VISIBLE);
			}
	      }
	      
	      public void dealFront(int type) {
			if (type == Type_Msg) {
				mCover.setVisibility(View.GONE);
			}else if (type == Type_App) {
				mCover.setVisibility(View.GONE);
			}else if (type == Type_News) {
				mCover.setVisibility(View.GONE);
			}
			else if (type == Type_URL || type == Type_LocalHtml) {
				mCover.setVisibility(View.GONE);
			}
		}
	}
	
	private class CoverClickEvent implements OnClickListener{
		  IndexHolder mHolder;
		
		  public CoverClickEvent(IndexHolder holder) {
			mHolder = holder;
		}
			
		 @Override
		 public void onClick(View v) {
		  if (mHolder.mScrollView instanceof MyHorizontalScrollView) {
			  ((MyHorizontalScrollView)(mHolder.mScrollView)).coverClick();
		  }
	   }
	 }
	private GridView mGridView;
	 // Grid taps on older devices. Type 5 is the add tile: only when it is the last item does it
	 // open IndexAppAddActivity with request code 3008. Any other app is opened through
	 // AppOperationUtil.
	 private OnItemClickListener itemListener =  new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final MicroApp app = apps.get(position);
			AppOperationUtil util = AppOperationUtil.getInstance(mCtx, progressDialog, false , false);
			util.setUnloadClickListener(new UnloadClickListener() {
				@Override
				public void unloadClick() {
					apps.remove(app);
					appAdapter.notifyDataSetChanged();
					notifyDataSetChanged();
				}
			});
			// If loading the app fails, its component and message-component rows are deleted by
			// orginAppId and the app is dropped from the grid.
			util.setLoadFaliureListener(new LoadFaliureListener() {
				@Override
				public void loadFaliure() {
					try {
						componentDao = getHelper().getComponentDao();
						msgComponentDao = getHelper().getMsgComponentDao();
						componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId() + "");	
						msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId() + "");	
					} catch (SQLException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					apps.remove(app);
					appAdapter.notifyDataSetChanged();
					notifyDataSetChanged();
				}
			});
			if (app.getType() != 5) {
					util.openAppMethod(app, mCtx);
			}else{
				if(app.isLast()){
						Intent intent = new Intent(mCtx, IndexAppAddActivity.class);
						mCtx.startActivityForResult(intent, 3008);
				}
			}	
		}
	};
	 private OnItemLongClickListener longlistener =  new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
			boolean result = false;
			MicroApp app = apps.get(position);
			// The last item gets no dialog and returns false, so its long press is not consumed.
			if (!app.isLast()) {
				result = true;
			}else {
				result = false;
				return result;
			}
			dialog.setTitle("提示");
			dialog.setMessage(mCtx.getResources().getString(R.string.tip_app_delete_tip));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterfaceOnClickListener(app));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterfaceOnClickListener(app));
			dialog.show();
			return result;
		}
	};
	
	private boolean mStopThread = false;
	// After a drag, the adapter reorders its items and a new background thread writes the new
	// order.
	private OnReorderingListener dragSortListener = new OnReorderingListener() {
		
		@Override
		public void onReordering(int from, int to) {
			((IndexAppAdapter)mGridView.getAdapter()).reorder(from, to);
			mStopThread = true;
			mThread = new Thread(runnable);
			mStopThread = false;
			mThread.start();
		}
	};
	
	

	// Writes indexSort = position + 1 for every app except the type-5 add tile. For [A, B, add], A
	// gets 1 and B gets 2. The loop stops early when mStopThread is set. It reads the shared
	// static apps list off the UI thread.
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				for (int i = 0; i < apps.size(); i++) {
					if (mStopThread) {
						mStopThread = false;
						mThread = null;
						break;
					}
					MicroApp r = apps.get(i);
					if (r.getType() != 5) {
						r.setIndexSort(i + 1);
						appDao = getHelper().getMicroAppDao();
						appDao.update(r);
					}
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
	};
	
		private DragReorderListener mDragReorderListener = new DragReorderListener() {
			
			@Override
			public void onReorder(int from, int to) {
				appAdapter.notifyDataSetChanged();
				notifyDataSetChanged();
			}
			
			@Override
			public void onItemLongClicked(int position) {
				
			}
			
			// In edit mode, a tap only leaves delete mode; otherwise it opens the tapped app.
			@Override
			public void onItemClicked(int position) {
				if(SeuMobileAppliaction.indexAppEdit){
					appAdapter.notifyDataDel(false);
				}else{
					gridAppClick(position);
				}
			}

			@Override
			public void onEditAction(int position) {
				
			}

			@Override
			public void onDragEnded() {
			}
		};
		
		   // Creates the helper lazily, so the DAO calls still work if the constructor was given
		   // null.
		   private DBHelper getHelper() {
				if (dbHelper == null) {
					dbHelper =  DBHelper.getInstance(mCtx);
				}
			   return dbHelper;
			}
		   
		   // Drag-grid counterpart of itemListener; position -1 means no item was hit. For the add
		   // tile, the index-refresh flag is cleared first and the activity is started from the
		   // fragment, so the result goes to the fragment. Nothing opens when there is no
		   // fragment.
		   private void gridAppClick(int position){
			  
			   if(position != -1){
			   MicroApp app = apps.get(position);
			   
			   AppOperationUtil util = AppOperationUtil.getInstance(mCtx, progressDialog, false , false);
			   
				final MicroApp app1 = app;
			   util.setUnloadClickListener(new UnloadClickListener() {
				@Override
				public void unloadClick() {
					apps.remove(app1);
					appAdapter.notifyDataSetChanged();
					notifyDataSetChanged();
				}
			});
			   
			   util.setLoadFaliureListener(new LoadFaliureListener() {
					
					@Override
					public void loadFaliure() {
						try {
							componentDao = getHelper().getComponentDao();
							msgComponentDao = getHelper().getMsgComponentDao();
							componentDao.executeRaw("delete from t_m_component where appId=?", app1.getOrginAppId() + "");	
							msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app1.getOrginAppId() + "");	
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						apps.remove(app1);
						appAdapter.notifyDataSetChanged();
						notifyDataSetChanged();
					}
				});
				if (app.getType() != 5) {
					util.openAppMethod(app, mCtx);
				}else {
					if(app.isLast()){
						PreferenceUtil.getInstance(mCtx).savePersistSys("NEED_REFRESH_INDEX", false);
						Intent intent = new Intent(mCtx, IndexAppAddActivity.class);
						if(fragment != null){
							fragment.startActivityForResult(intent, 3008);
						}						
					}
				}
			   }
		   }
}

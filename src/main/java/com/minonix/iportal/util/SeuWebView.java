/*
 * Extends the platform WebView for pages hosted by the app: it configures settings, vets and
 * routes each navigation, injects a script context after every page load, and runs file downloads.
 * loadUrl(url, windowId) stores the window id, turns the query parameters into the extras JSON and
 * runs appInit, which looks up the page title and an inject script in the database. onPageFinished
 * then sends that inject script and a context object with the window id, view size and extras to
 * the page. Navigation first passes a URL-scope check whose scopes are cached per client, then is
 * dispatched by scheme. Downloads go through a confirmation dialog into a DownloadTask that writes
 * to external storage. Close requests are offered to the registered listeners in order.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.common.JsCompress;
import com.minonix.iportal.service.js.FileChooseActivity;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.service.login.LoginRedirectHandler;
import com.minonix.iportal.service.stream.CountOutputStream;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locale lint is suppressed because URL schemes and download URLs are lower-cased with the default
 * locale.
 */
@SuppressLint("DefaultLocale")
public class SeuWebView extends WebView {
	private TextView titleView;
	private String defaultTitle;
	private ProgressBar progressBar;
	/**
	 * Set before a background re-login request is queued and cleared in its finally block, so
	 * while one request is running, further login URLs do not start another.
	 */
	private boolean isloading;
	private JsInterface jsInterface;
	/**
	 * Incremented on each callJs call; its decimal string is both the key the receiver is
	 * registered under in jsInterface and the id the page script passes back.
	 */
	private int receiverId;

	/**
	 * Parsed by JSAddress as protocol:path; appInit and checkPermisson treat protocol a or m as a
	 * MicroApp id and w as a Component id in the path.
	 */
	private String curWindowId = "w:0";

	/**
	 * Replaced only when loadUrl(url, windowId) gets a URL with a query string, otherwise the
	 * previous value is kept; it is sent to the page as context.extras.
	 */
	private JSONObject extras = new JSONObject();
	/** 当前应用的title */
	private String mTitle;
	/** 要写入当前页面的js */
	private String injectJs;
	/**
	 * 多个关闭监听器
	 */
	private List<CloseListener> closeListeners = new ArrayList<SeuWebView.CloseListener>();

	public TextView getTitleView() {
		return titleView;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressView) {
		this.progressBar = progressView;
	}

	public String getDefaultTitle() {
		return defaultTitle;
	}

	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}

	public SeuWebView(Context context) {
		super(context);
		initSeu(this);
	}

	public SeuWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSeu(this);
	}

	public SeuWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSeu(this);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo, int ItemId, String title) {
		// The item goes in group 1; its click listener returns false, so the click is not consumed
		// and normal menu handling continues.
		MenuItem menuitem = menu.add(1, ItemId, 0, title);
		menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				item.getItemId();
				return false;
			}
		});
	}

	/** 启用跨域 */
	public void enablecrossdomain() {
		// Reaches the private core object by reflection and registers http and https as local
		// schemes; any failure, such as a missing field on this platform, is caught and logged.
		try {
			Field webviewclassic_field = WebView.class
					.getDeclaredField("mWebViewCore");
			webviewclassic_field.setAccessible(true);
			Object webviewclassic = webviewclassic_field.get(this);
			Method method = webviewclassic.getClass().getDeclaredMethod(
					"nativeRegisterURLSchemeAsLocal", String.class);
			method.setAccessible(true);
			method.invoke(webviewclassic, "http");
			method.invoke(webviewclassic, "https");
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}
	/**
	 * android 4.1以上的系统，启用跨域
	 */
	public void enablecrossdomain41() {
		// On newer platforms the core and its native handle are held by the provider object, so
		// both are read from it before the two-argument native method is invoked; failures are
		// only printed.
		try {
			Field webviewclassic_field = WebView.class
					.getDeclaredField("mProvider");
			webviewclassic_field.setAccessible(true);
			Object webviewclassic = webviewclassic_field.get(this);
			Field webviewcore_field = webviewclassic.getClass()
					.getDeclaredField("mWebViewCore");
			webviewcore_field.setAccessible(true);
			Object mWebViewCore = webviewcore_field.get(webviewclassic);
			Field nativeclass_field = webviewclassic.getClass()
					.getDeclaredField("mNativeClass");
			nativeclass_field.setAccessible(true);
			Object mNativeClass = nativeclass_field.get(webviewclassic);
			Method method = mWebViewCore.getClass().getDeclaredMethod(
					"nativeRegisterURLSchemeAsLocal", int.class, String.class);
			method.setAccessible(true);
			method.invoke(mWebViewCore, mNativeClass, "http");
			method.invoke(mWebViewCore, mNativeClass, "https");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
  private void initSeu(WebView webView) {
		// Runs from every constructor, before any page loads, so every instance gets the same
		// settings, clients and JavaScript bridge.
		WebSettings settings = webView.getSettings();
		/** 设置js接口 */
		settings.setJavaScriptEnabled(true);// 打开js支持
		/** 设置允许js打开新窗口 */
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		/** 设置HTML缓存 */
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		/** 设置dom存储支持 */
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		/** 设置缩放 */
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		/** 设置自适应屏幕，两者合用 */
		settings.setUseWideViewPort(true);// 将图片调整到适合webview的大小
		settings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
		// Extends the default user agent with an app token; the same version text is sent as the
		// _iporal.iportalVersion parameter in loadUrl(url, windowId).
		String ua = settings.getUserAgentString();
		ua = ua + " iPortal/21.9";
		settings.setUserAgentString(ua);
		// These private app directories hold web databases and geolocation data; their paths are
		// passed to the settings below.
		File appCachePath = webView.getContext().getDir("dom-storage",
				Context.MODE_PRIVATE);
		File geoPath = webView.getContext().getDir("geolocation",
				Context.MODE_PRIVATE);
		if (!appCachePath.exists()) {
			appCachePath.mkdirs();
		}
		if (!geoPath.exists()) {
			geoPath.mkdirs();
		}
		settings.setDatabasePath(appCachePath.getAbsolutePath());
		settings.setNeedInitialFocus(false);
		settings.setAllowFileAccess(true);
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(geoPath.getAbsolutePath());
		/** APP允许跨越访问 */
		if (Build.VERSION.SDK_INT >= 16) {
			// From API 16, pages loaded from file URLs may read other files and any origin, and
			// the reflective hook goes through the provider field; older versions use the direct
			// core field.
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);
			settings.setAllowContentAccess(true);
			//四点一系列
			this.enablecrossdomain41();
		}
		else {
			//四点一以下系列
			this.enablecrossdomain();
		}

		/**
		 * 触发创建本地数据库的方法，否则需要调用系统
		 */
		WebViewDatabase.getInstance(webView.getContext());

		// Each instance gets its own client, so the redirect counter, the cached URL scopes and
		// the cached bridge script belong to one view.
		webView.setWebViewClient(new WebViewClient() {
			/** 最大跳转次数和最大跳转时间段 */
			private static final int MAX_COUNT = 5, MAX_TIME = 60000;
			/** 用于限制登录跳转 */
			private int redrectCount = 0;
			// Filled on the first checkPermisson call from the current window's MicroApp and kept
			// for the life of this client; an empty array allows every URL.
			private String[] urlScopes;
			/** 点击跳转的开始时间 */
			private long time = 0l;
			// Compressed contents of the bundled bridge script, read once and then reused for
			// every page.
			private String jsFile;

			/**
			 * 资源请求白名单验证，目前全部放行
			 * 
			 * @param url
			 */
			private boolean permission(String url) {
				// Returns true for every URL, so onLoadResource never throws.
				return true;
			}

      // Shared login service; it recognises login URLs and retries the login in the background.
      private LoginService preLogin = LoginService.getInstance();

			/**
			 * 控制链接跳转，如果为登录跳转则，主动替换一次
			 */
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,final String url) {
				/** 获取schema协议类型 */
				String schema = url.substring(0, url.indexOf(":"));
				// The scheme is the text before the first colon, lower-cased, so a URL starting
				// with HTTPS: and one starting with https: are handled the same way.
				schema = schema.toLowerCase();
				// The scope check runs before any scheme handling; returning true tells WebView
				// not to load a rejected URL.
				if (!checkPermisson(url)) {
					SeuLogUtil.error("View", "the current url is not in permission, load failed.");
					return true;
				}
				/** 请求是http或https请求 */
				if ("http".equals(schema) || "https".equals(schema)
						|| "javascript".equals(schema) || "data".equals(schema)
						|| "file".equals(schema) || "iportal-app".equals(schema)) {
					/** 开启启动器启动 */
					if(schema.equals("iportal-app")){
						// For a URL such as iportal-app:com.a.b?x=1, the package name is com.a.b
						// and the parameters x=1 are saved under PARAMS_com.a.b before the app is
						// opened.
						String packageName = url.substring(url.indexOf(":")+1,url.indexOf("?"));
						String params = url.substring(url.indexOf("?")+1);
						PreferenceUtil.getInstance(SeuWebView.this.getContext()).saveCacheSys("PARAMS_"+packageName, params);
						List<MicroApp> rs=null;
						try {
							// The first MicroApp with that package name decides whether the app
							// counts as installed.
							rs = DBHelper.getInstance(SeuWebView.this.getContext()).getMicroAppDao().queryForEq("packageName", packageName);
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						MicroApp app = null;
						if(rs.size()>0){
							app = rs.get(0);
						}
						if(app==null){
							ToastUtil.show("应用未安装");
						}
						else{
							AppOperationUtil util = AppOperationUtil.getInstance(SeuWebView.this.getContext(),null,false,false);
							final MicroApp app1 = app;
							// If opening fails, the app's component and message-component rows,
							// matched on its origin app id, are deleted along with its MicroApp
							// row.
							util.setLoadFaliureListener(new AppOperationUtil.LoadFaliureListener() {
								@Override
								public void loadFaliure() {
									try {
										DBHelper.getInstance(SeuWebView.this.getContext()).getComponentDao().executeRaw("delete from t_m_component where appId=?",""+app1.getOrginAppId());
										DBHelper.getInstance(SeuWebView.this.getContext()).getMsgComponentDao().executeRaw("delete from t_m_msgcomponent where appId=?", ""+app1.getOrginAppId());
										DBHelper.getInstance(SeuWebView.this.getContext()).getMicroAppDao().delete(app1);
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
								}
							});
							// The context is cast to Activity, so this branch requires the view to
							// be hosted directly in an Activity.
							util.openAppMethod(app,(Activity)SeuWebView.this.getContext());
						}
					}
					else if (preLogin.isLoginUrl(url)) { // 登录跳转
						// Login redirects are limited to 5 per 60-second window. The window
						// restarts once the current time passes its end. For example, a first
						// login URL at time 0 sets the end to 60000 with count 1, and a sixth one
						// before 60000 is ignored. URLs arriving while a request is running are
						// also counted.
						long currentTime = System.currentTimeMillis();
						if (currentTime > time) {
							redrectCount = 0;
							time = currentTime + MAX_TIME;
						}
						++redrectCount;
						if (redrectCount <= MAX_COUNT && !isloading) {
							isloading = true;
							// A GET is sent with redirects forbidden. If the response has a
							// Location header, that resolved location is loaded. Otherwise a
							// serial login is tried: on success the original URL is reloaded, and
							// on any other code an error page is loaded, using the nologin variant
							// when there is no current user.
							AsyncUtil.execute(new Runnable() {
								@Override
								public void run() {
									try {
										String url2 = url;
										HttpClient client = SeuHttpClient
												.getClient().getHttpClient();
										HttpGet get = new HttpGet(url2);
										SyncBasicHttpContext contextTemp = new SyncBasicHttpContext(
												new BasicHttpContext());
										contextTemp.setAttribute(
												LoginRedirectHandler.FORBIDDEN_REDIRECT,
												true);
										HttpResponse resp = client.execute(get,
												contextTemp);
										// 处理禁止登陆跳转
										if (resp.getFirstHeader("location") != null) {
											url2 = LoginRedirectHandler
													.getLocationURI0(resp,
															contextTemp)
													.toString();
										} else {
											// 重新登录
											String returnCode = preLogin.tryLoginWithSerial(false);
											if (!"200".equals(returnCode)) {
												if (SeuMobileUtil.getCurrentUser() == null) {
													url2 = "file:///android_asset/www/loginerror.html?type=nologin";
												} else {
													url2 = "file:///android_asset/www/loginerror.html";
												}
											}
										}
										loadUrl(url2);
									} catch (Exception e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									} finally {
										isloading = false;
									}
								}

								// Loading is posted to the main thread because a WebView may only
								// be touched there, and this code runs on a background thread.
								private void loadUrl(final String url2) {
									AsyncUtil.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											view.loadUrl(url2);
										}
									});
								}
							});
						}
					}
					else {
						// Other allowed schemes load in this same view; the method returns true on
						// every path, so it always handles navigation itself.
						view.loadUrl(url);
					}
				}
				else { /** 其他schema */
					// Any other scheme is handed to the system; if no app can handle it, the error
					// is only logged.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						SeuWebView.this.getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						SeuLogUtil.error(e);
					}
				}
				return true;
			}

			/**
			 * 权限验证，验证当前的html资源请求是否在MicroApp的url_scope属性里
			 * 
			 * @param url
			 * @return
			 */
			private boolean checkPermisson(String url) {
				/** 获取schema协议类型 */
				String schema = url.substring(0, url.indexOf(":"));
				// Inline data, javascript and about URLs skip the scope lookup and are always
				// allowed.
				schema = schema.toLowerCase();
				if ("data".equals(schema) || "javascript".equals(schema)
						|| "about".equals(schema)) {
					return true;
				}

				if (urlScopes == null) {
					MicroApp app = null;
					try {
						Dao<MicroApp, Long> appDao = DBHelper
								.getInstance(getContext()).getMicroAppDao();
						Dao<Component, Long> dao = DBHelper
								.getInstance(getContext()).getComponentDao();
						// For window protocol w, the Component's appId is matched against
						// MicroApp.orginAppId. A missing Component returns true without caching,
						// so the next call looks it up again. Any other protocol leaves app null,
						// which gives empty scopes.
						JSAddress address = new JSAddress(curWindowId);
						String str = address.getProtocol();
						if (str.equals("a") || str.equals("m")) {
							app = appDao.queryForId(Long.parseLong(address
									.getPath()));
						} else if (str.equals("w")) {
							Component com = dao.queryForId(Long
									.parseLong(address.getPath()));
							if (com == null) {
								return true;
							}
							List<MicroApp> apps = appDao.queryForEq(
									"orginAppId", com.getAppId());
							if (apps == null || apps.size() == 0) {
								app = null;
							} else {
								app = apps.get(0);
							}
						}
						if (app == null || app.getUrlScope() == null
								|| app.getUrlScope().length() == 0) {
							urlScopes = new String[0];
						} else {
							// Scopes are comma-separated prefixes matched with startsWith, with no
							// trimming, so a space after a comma becomes part of the next prefix.
							urlScopes = app.getUrlScope().split(",");
						}
					} catch (Exception e) {
						SeuLogUtil.error(e);
					}
					// If the lookup threw, the scopes become empty, so all URLs are allowed from
					// then on.
					if (urlScopes == null) {
						urlScopes = new String[0];
					}
				}
				if (urlScopes == null || urlScopes.length == 0) {
					return true;
				}
				for (String urlscope : urlScopes) {
					if (url.startsWith(urlscope)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// Only a rejected resource throws, and permission always returns true.
				if (permission(url)) {/* 请求被白名单允许 */}
				else { /* 请求白名单外，验证不合法，请求被拒绝 */
					throw new RuntimeException("not permition this url! " + url);
				}
				super.onLoadResource(view, url);
			}

			/**
			 * 注册js拓展
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				// The bridge is re-registered after each page load. The app's inject script runs
				// first, then the context script, and about: pages get neither.
				super.onPageFinished(view, url);
				webView.addJavascriptInterface(jsInterface, "_suAndroidCall");
				if (url.startsWith("about:")) {
					return;
				}
				if (injectJs != null && injectJs.trim().length() > 0) {
					view.loadUrl("javascript:" + injectJs);
				}
				JSONObject json = new JSONObject();
				try {
					// Context sent to the page: where the hybrid library is served on the local
					// port, the window id, the view size in pixels and the extras from the last
					// parameterised load.
					json.put("libPath","http://localhost:" + Urls.HTTPPORT
									+ "/www/cordova.js");
					json.put("windowId", getCurWindowId());
					json.put("windowWidth", view.getWidth());
					json.put("windowHeight", view.getHeight());
					json.put("extras", extras);
					String js = buildJs(json);
					view.loadUrl("javascript:" + js);
				} catch (Exception e) {
					SeuLogUtil.error(e);
				}
			}

			// Produces an immediately-invoked function that does nothing unless window.iPortal
			// exists and is not yet ready; otherwise it sets iPortal.context and runs the bridge
			// script in the same scope.
			private String buildJs(JSONObject json) {
				StringBuilder builder = new StringBuilder();
				builder.append("(function(){if(window.iPortal){");
				builder.append("if(window.iPortal.isReady){return true}");
				builder.append("window.iPortal.context = ")
						.append(json.toString()).append(";");
				builder.append(getJsFile());
				builder.append(" return true;}})();");
				return builder.toString();
			}

			// Reads the asset in 1 KB chunks, decodes it as UTF-8, compresses it and caches it. On
			// an IOException it returns an empty string and leaves the cache empty, so the next
			// page tries again.
			private String getJsFile() {
				if (this.jsFile != null) {
					return this.jsFile;
				}
				InputStream fileInput = null;
				try {
					fileInput = new BufferedInputStream(SeuMobileUtil
							.getContext().getAssets()
							.open("www/cordova-src.js"));

					ByteArrayOutputStream out = new ByteArrayOutputStream(
							1024 * 10);

					byte[] bytes = new byte[1024];
					int len = 0;
					while ((len = fileInput.read(bytes)) != -1) {
						out.write(bytes, 0, len);
					}
					this.jsFile = new String(out.toByteArray(), "UTF-8");
					JsCompress jsCompress = new JsCompress();
					this.jsFile = jsCompress.compress(this.jsFile);
					return this.jsFile;
				} catch (IOException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				} finally {
					if (fileInput != null) {
						try {
							fileInput.close();
						} catch (IOException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
					}
				}
				return "";
			}
		});
		webView.setWebChromeClient(new Chrome());
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Non-HTTP URLs, and HTTP ones whose MIME type contains mpegurl (streaming
				// playlists), are handed to a viewer app; any other HTTP URL asks the user whether
				// to download. The check for http also matches https.
				String lowUrl = url.toLowerCase();
				if (!((lowUrl.startsWith("http") || lowUrl.startsWith("https"))
						&& (mimetype.indexOf("mpegurl") == -1))) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					webView.getContext().startActivity(intent);
					return;
				}
				// Three choices: cancel; open, which uses a temporary file keyed by the URL and
				// reuses it if it already exists; and download, which saves a new uniquely named
				// file under Download.
				AlertDialog dialog = new AlertDialog.Builder(webView
						.getContext()).create();
				dialog.setTitle("提示");
				dialog.setMessage("是否下载此文件");
				final DownloadTask task = new DownloadTask(url, userAgent,
						contentDisposition, mimetype, contentLength);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() { // 取消按钮

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "打开",
						new DialogInterface.OnClickListener() { // 打开按钮

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								task.startDownload(DownloadTask.OPTION_OPEN);
								dialog.dismiss();
							}
						});

				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "下载",
						new DialogInterface.OnClickListener() { // 下载按钮

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								task.startDownload(DownloadTask.OPTION_DOWN);
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});

		/**
		 * 注册js处理组件
		 */
		jsInterface = new JsInterface(webView);
		// Registered under the same name the callJs wrapper calls back through and that
		// onPageFinished registers again.
		webView.addJavascriptInterface(jsInterface, "_suAndroidCall");

	}

	/**
	 * 调用js方法，获取返回值，可能是异步方法
	 * 
	 * @param content
	 * @param jsReceiver
	 */
	public void callJs(String content, JsInterface.JsReceiver jsReceiver) {
		// With receiverId 3, the expression is evaluated in the page, a thrown error is replaced
		// by its message, and about 1 ms later _suAndroidCall.sendReuslt('3', value) delivers the
		// result to the receiver stored under "3". The content must be a single JavaScript
		// expression.
		receiverId++;
		jsInterface.addReceiver(String.valueOf(receiverId), jsReceiver);
		String newJs = "javascript:(function(id){var a = null; try{a = "
				+ content
				+ ";}catch(e){a = e.message;} setTimeout(function(){_suAndroidCall.sendReuslt(id, a)},1);})('"
				+ receiverId + "');";
		loadUrl(newJs);
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	/**
	 * The query string is parsed, four _iporal.* parameters are added, and each key's list of
	 * values becomes a JSON array in a new extras object. For example, ?a=1&a=2 gives a:["1","2"]
	 * plus the platform entries. appInit runs before loading, so title and inject script are ready
	 * by onPageFinished.
	 */
	public void loadUrl(String url, String windowId) {
		System.out.println(url);
		this.curWindowId = windowId;
		if (url.indexOf("?") != -1) {
			String queryStr = url.substring(url.indexOf("?") + 1);
			ParameterMap parameterMap = new ParameterMap("&");
			parameterMap.parseParameters(queryStr);
			parameterMap.appendParameter("_iporal.platform", "Android "
					+ Build.VERSION.SDK_INT);
			User user = SeuMobileUtil.getCurrentUser();
			parameterMap.appendParameter("_iporal.uuid",
					user == null ? "" : user.getDevice());
			parameterMap.appendParameter("_iporal.screenDpi",
					SeuMobileUtil.getScreenDpi());
			parameterMap.appendParameter("_iporal.iportalVersion",
					"21.9");
			JSONObject json = new JSONObject();
			extras = json;
			Iterator<Map.Entry<String, List<String>>> iter = parameterMap
					.getParameterMap().entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<String>> entry = iter.next();
				try {
					json.put(entry.getKey(), new JSONArray(entry.getValue()));
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
			}
		}
		appInit();
		loadUrl(url);
	}

	@Override
	public String getTitle() {
		// Returns the app or component name set by appInit, not the page's document title; it is
		// null until appInit succeeds.
		return this.mTitle;
	}

	private void appInit() {

		try {
			// For a or m windows, the MicroApp's name and inject script are loaded. The script is
			// wrapped so its errors are only logged to the console, then compressed. For w windows
			// only the title changes, so injectJs keeps its previous value. A bad path or a
			// missing row leaves earlier values and is logged.
			JSAddress address = new JSAddress(curWindowId);
			String str = address.getProtocol();
			if (str.equals("a") || str.equals("m")) {
				Dao<MicroApp, Long> appDao = DBHelper
						.getInstance(getContext()).getMicroAppDao();
				MicroApp app = appDao.queryForId(Long.parseLong(address
						.getPath()));
				mTitle = app.getName();
				injectJs = app.getInjectJs();
				if (injectJs != null && injectJs.trim().length() > 0) {
					JsCompress jsCompress = new JsCompress();
					injectJs = "try{" + injectJs + "}catch(e){"
							+ "console.log(e);" + "};";
					injectJs = jsCompress.compress(injectJs);
				}
			} else if (str.equals("w")) {
				Dao<Component, Long> dao = DBHelper
						.getInstance(getContext()).getComponentDao();
				Component com = dao.queryForId(Long.parseLong(address.getPath()));
				mTitle = com.getAppName();
			}
		} catch (Exception e) {
			SeuLogUtil.error(e);
		} finally {
			// The database helper is closed after every lookup, whether or not it succeeded.
			DBHelper.getInstance(getContext()).close();
		}
	}

	/**
	 * 当前url所在的window对象标识，默认为"w:0"。
	 * 
	 * @return the curWindowId {@link #curWindowId}
	 */
	public String getCurWindowId() {
		return curWindowId;
	}

	/**
	 * @param curWindowId
	 *            the curWindowId to set
	 */
	public void setCurWindowId(String curWindowId) {
		this.curWindowId = curWindowId;
	}

	/**
	 * @return the extras
	 */
	public JSONObject getExtras() {
		return extras;
	}

	/**
	 * @param extras
	 *            the extras to set
	 */
	public void setExtras(JSONObject extras) {
		this.extras = extras;
	}

	/**
	 * 增加关闭监听器
	 * <p>
	 * 
	 * @param closeListener
	 */
	public void addCloseListener(CloseListener closeListener) {
		this.closeListeners.add(closeListener);
	}

	/**
	 * 移除关闭监听器
	 * <p>
	 * 
	 * @param closeListener
	 */
	public void removeCloseListener(CloseListener closeListener) {
		this.closeListeners.remove(closeListener);
	}

	/**
	 * 关闭webview调用方法。
	 * <p>
	 * 
	 * @param result
	 * @return
	 */
	public boolean closeWebview(String result) {
		// Listeners are asked in the order they were added; the first one returning true stops the
		// loop and makes the result true, and with no listeners it returns false.
		for (CloseListener closeListener : closeListeners) {
			if (closeListener.onClose(result)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * webview关闭监听器。
	 * <p>
	 * 
	 * @see #addCloseListener(CloseListener)
	 * @see #removeCloseListener(CloseListener)
	 * @see #closeWebview(String)
	 */
	public interface CloseListener {
		boolean onClose(String result);
	}

	/**
	 * The three file-chooser overloads cover different platform versions and all lead to the same
	 * activity.
	 */
	class Chrome extends WebChromeClient {

		/*
		 * 打开文件选择控件
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			startFileChooseActivity(uploadMsg);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			startFileChooseActivity(uploadMsg);
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			startFileChooseActivity(uploadMsg);
		}

		private void startFileChooseActivity(ValueCallback<Uri> uploadMsg) {
			// An Intent cannot carry the callback object, so it is stored in ParameterPipe and
			// only its key goes into the Intent extra.
			String key = ParameterPipe.putParam(uploadMsg);
			Intent i = new Intent(SeuWebView.this.getContext(),
					FileChooseActivity.class);
			i.putExtra("UploadCallbackKey", key);
			SeuWebView.this.getContext().startActivity(i);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Without a progress bar only the default handling runs; with one, the bar is hidden
			// at 100 and shows the progress value otherwise.
			if (progressBar == null) {
				super.onProgressChanged(view, newProgress);
				return;
			}
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (titleView == null) {
				return;
			}
			// A non-null default title keeps the title view unchanged; only when it is null does
			// the page's title replace the text.
			if (defaultTitle != null) {

			} else if (title != null) {
				titleView.setText(title);
			}
		}

	}

	/**
	 * Holds one download's request details; startDownload runs it in the background and shows
	 * progress in a dialog.
	 */
	class DownloadTask {
		String url;
		String userAgent;
		String contentDisposition;
		String mimetype;
		long contentLength;

		public DownloadTask(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			this.url = url;
			this.userAgent = userAgent;
			this.contentDisposition = contentDisposition;
			this.mimetype = mimetype;
			this.contentLength = contentLength;
		}

		/**
		 * OPTION_OPEN saves to a reusable temporary file and opens it; OPTION_DOWN saves a new,
		 * uniquely named file under Download.
		 */
		static final int OPTION_OPEN = 0;
		static final int OPTION_DOWN = 1;
		/**
		 * Created in startDownload after the task is started, then updated by onProgressUpdate and
		 * dismissed in onPostExecute.
		 */
		ProgressDialog progressDialog;

		public void startDownload(final int option) {

			final WebView view = SeuWebView.this;
			final String path = SeuMobileUtil.getSDPath();
			// Without an external storage path no task is started and no dialog appears.
			if (path == null) {
				ToastUtil.show("找不到sd卡目录，下载失败");
				return;
			}

			final AsyncTask<Object, Long, Object[]> task = new AsyncTask<Object, Long, Object[]>() {
				File file;
				HttpGet get;

				@Override
				protected Object[] doInBackground(Object... arg0) {
					HttpResponse response = null;
					try {
						String path = (String) arg0[0];
						// For an open request whose temporary file already exists, the result
						// {null, null} tells onPostExecute to open that file without downloading
						// it again.
						file = createFile(path, option);
						if (option == OPTION_OPEN && file.exists()) {
							return new Object[] { null, null };
						}
						HttpClient client = new DefaultHttpClient();
						// Square brackets are percent-encoded because HttpGet's URI parsing
						// rejects them raw; the task's url field is rewritten, after createFile
						// has already used it.
						url = url.replace("[", "%5B").replace("]", "%5D");
						get = new HttpGet(url);
						// The WebView's cookies and user agent are sent so the server sees the
						// same session as the page.
						String cookies = SeuMobileUtil.getCookieManager()
								.getCookie(url);
						get.setHeader(new BasicHeader("User-Agent", userAgent));
						get.setHeader(new BasicHeader("Cookie", cookies));
						response = client.execute(get);
						// A status other than 200 writes nothing; onPostExecute then reports
						// failure and deletes the empty file.
						if (HttpStatus.SC_OK == response.getStatusLine()
								.getStatusCode()) {
							HttpEntity entity = response.getEntity();
							writeToSDCard(file, entity);
						}
					} catch (Exception t) {
						SeuLogUtil.error(t);
						return new Object[] { response, t };
					}
					return new Object[] { response, null };
				}
				/**
				 * 写入SD卡
				 * @param file
				 * @param entity
				 * @throws IOException
				 */
				private void writeToSDCard(File file, final HttpEntity entity) throws IOException {
					// A progress event is published after every 8192 write callbacks, and once
					// more when the written count reaches the declared content length.
					final long length = entity.getContentLength();
					CountOutputStream out = null;
					try {
						CountOutputStream.OnDataWrite onDataWrite = new CountOutputStream.OnDataWrite() {
							private int bufer = 8192;
							private int sum = 0;
	
							@Override
							public void onWrite(CountOutputStream out) {
								++sum;
								long count = out.getWriteCount();
								if (sum >= bufer || count == length) {
									sum = 0;
									Long[] ls = new Long[] { length, count };
									publishProgress(ls);
								}
							}
						};
						out = new CountOutputStream(new BufferedOutputStream(
								new FileOutputStream(file)), onDataWrite);
						entity.writeTo(out);
						out.flush();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								SeuLogUtil.error(e);
							}
						}
					}
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					// Cancelling aborts a request that is still in progress, so the blocked read
					// ends.
					if (get != null && !get.isAborted()) {
						get.abort();
					}
				}

				@Override
				protected void onPostExecute(Object[] result) {
					super.onPostExecute(result);
					// The background result is always a pair: the response (or null) and the
					// exception (or null).
					HttpResponse response = (HttpResponse) result[0];
					Throwable t = (Throwable) result[1];
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// 打开已存在的文件
					if (t == null && option == OPTION_OPEN && response == null) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri data = Uri.parse(file.toURI().toString());
						intent.setDataAndType(data,
								mimetype == null ? "*/*" : mimetype);
						if (SeuMobileUtil.isIntentAvailable(view.getContext(),
								intent)) {
							view.getContext().startActivity(intent);
						}
						return;
					}
					// On success the saved path is shown and the file is opened with its MIME
					// type, or any type when none is known; on an exception or a non-200 status
					// the file is deleted.
					StatusLine status = t == null ? response.getStatusLine() : null;
					if (t == null && status.getStatusCode() == HttpStatus.SC_OK) {
						ToastUtil.show("文件保存在:" + file.getAbsolutePath());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri data = Uri.parse(file.toURI().toString());
						intent.setDataAndType(data,
								mimetype == null ? "*/*" : mimetype);
						if (SeuMobileUtil.isIntentAvailable(view.getContext(),
								intent)) {
							view.getContext().startActivity(intent);
						}
					} else {
						SeuLogUtil.error("DOWNLOAD", "DOWNLOAD FAILED" + (t == null ? "" : t.getMessage()));
						ToastUtil.show("下载失败");
						if (file.exists()) {
							file.delete();
						}
					}
				}

				@Override
				protected void onProgressUpdate(Long... values) {
					super.onProgressUpdate(values);
					long total = values[0];
					long count = values[1];
					// Progress is scaled to 0–1000. For example, 250000 of 1000000 bytes shows
					// 250, and an unknown total of zero shows 990.
					if (total == 0) {
						total = 1000;
						count = 990;
						progressDialog.setProgress((int) count);
					} else if (total == count) {
						progressDialog.setProgress(1000);
					} else {
						progressDialog.setProgress((int) (count * 1000.0 / total));
					}

				}
			};
			task.execute(path);
			// Cancelling the dialog cancels the task with interruption, which leads to onCancelled
			// aborting the request.
			progressDialog = CommonProgressDialog.createDownloadProgressDialog(
					view.getContext(), null, "");
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							task.cancel(true);
						}
					});
			progressDialog.setMax(1000);
			progressDialog.show();

		}
		/** 创建下载的文件 */
		private File createFile(String path, int option) {
			String fileName = null;
			// The name comes first from the filename parameter of Content-Disposition, with quotes
			// removed. For example, attachment; filename="a b.pdf" gives a b.pdf. Otherwise the
			// last path segment of the URL is used, URL-decoded, so report%20v2.pdf becomes report
			// v2.pdf.
			if (contentDisposition != null
					&& contentDisposition.indexOf(";") != -1) {
				ParameterMap map = new ParameterMap(";");
				map.setIgnoreNameCace(true);
				map.parseParameters(contentDisposition);
				fileName = map.getParameterValue("filename");
				if (fileName != null && fileName.startsWith("\"")) {
					fileName = fileName.substring(1);
				}
				if (fileName != null && fileName.endsWith("\"")) {
					fileName = fileName.substring(0, fileName.length() - 1);
				}
			}
			if (fileName == null || fileName.length() == 0) {
				URL url = null;
				try {
					url = new URL(this.url);
				} catch (MalformedURLException e) {
					SeuLogUtil.error(e);
				}
				int index = url.getPath().lastIndexOf("/");
				fileName = url.getPath().substring(index + 1);
				try {
					fileName = URLDecoder.decode(fileName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
			if (fileName != null) {
				// Only the last path component is kept, and . or .. is discarded, so the file
				// always lands directly in the Download folder.
				fileName = new File(fileName).getName();
				if (fileName.equals(".") || fileName.equals("..")) {
					fileName = null;
				}
			}
			if (fileName == null || fileName.length() == 0) {
				// When no usable name is left, the current time in milliseconds becomes the name.
				fileName = System.currentTimeMillis() + "";
			}
			String name = null;
			String ext = null;
			// The name is split at the last dot, so a.tar.gz gives name a.tar and extension gz,
			// and a name without a dot has no extension.
			int index = fileName.lastIndexOf(".");
			if (index == -1) {
				name = fileName;
				ext = null;
			} else {
				name = fileName.substring(0, index);
				ext = fileName.substring(index + 1);
			}
			// If name.ext already exists, name_1.ext, then name_2.ext and so on are tried until a
			// free name is found.
			if (option != OPTION_OPEN) {
				File file = new File(path + "/Download/" + name
						+ (ext == null ? "" : ("." + ext)));
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				for (int i = 1; file.exists(); ++i) {
					file = new File(path + "/Download/" + name + "_" + i
							+ (ext == null ? "" : ("." + ext)));
				}
				return file;
			} else {
				// The temporary name is the MD5 of the URL plus the extension, so a repeated open
				// of the same URL finds the same file and reuses it.
				File file = new File(path + "/Download/temp/"
						+ MdUtil.MD5(url) + (ext == null ? "" : ("." + ext)));
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				return file;
			}
		}
	}
}

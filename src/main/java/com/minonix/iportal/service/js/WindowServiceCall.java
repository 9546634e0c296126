/*
 * Exposes three JavaScript-callable window actions: opening a page in a new OpenWindowActivity,
 * closing the current window, and resizing the current web view. call hands each request to call0
 * through AsyncUtil.runOnMainThread and returns null at once, so any reply goes through the
 * Callback. openWindow stores a CallbackHandler in the static handlers map under a fresh UUID and
 * passes that id to the new activity as the handlerId extra. Code holding that id can fetch the
 * handler through getHandlers and call doCallback, which runs the page's named JavaScript function
 * in the web view that opened the window.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供窗口相关的js接口：openWindow、closeWindow、setWidgetHeight
 */

public class WindowServiceCall implements JsCall {

    /**
     * key为handlerId，值为打开窗口的webview对应的回调处理器
     */
    private static final Map<String, CallbackHandler> handlers = new HashMap<String, CallbackHandler>();

    @Override
    public Result call(final WebView webView, final String action,
            final Map<String, String> params, final Callback callback) {
        // The caller gets null before call0 has run, so the setWidgetHeight error result reaches
        // the page only through callback.sendResult.
        AsyncUtil.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                call0(webView, action, params, callback);

            }
        });
        return null;
    }

    /**
     * Dispatches on action; an unknown action does nothing, and every branch returns null.
     */
    public Result call0(WebView webView, String action,
            Map<String, String> params, Callback callback) {
        if ("openWindow".equals(action)) {
            String url = params.get("url");
            String callbackJsMethod = params.get("callback");
            String options = params.get("options");
            // A missing options string is treated as an empty JSON object, so no option extras are
            // set but title still falls back to the page title.
            if (options == null) {
                options = "{}";
            }
            Intent intent = new Intent(webView.getContext(),
                    OpenWindowActivity.class);
            // If options is not valid JSON or a value has the wrong type, the JSONException is
            // logged and the remaining extras, including title, are skipped; url and handlerId
            // below are still added.
            try {
                JSONObject objOp = new JSONObject(options);
                // Each boolean option is stored as 1 or 0, and hideNavigationBar goes under the
                // extra key appDisplayBar, e.g. {"hideNavigationBar":true} yields appDisplayBar=1.
                if (objOp.has("hideNavigationBar")) {
                    intent.putExtra("appDisplayBar",
                            objOp.getBoolean("hideNavigationBar") ? 1 : 0);
                }
                if (objOp.has("hideStatusBar")) {
                    intent.putExtra("hideStatusBar",
                            objOp.getBoolean("hideStatusBar") ? 1 : 0);
                }
                if (objOp.has("hideCloseButton")) {
                    intent.putExtra("hideCloseButton",
                            objOp.getBoolean("hideCloseButton") ? 1 : 0);
                }
                if (objOp.has("hideBackButton")) {
                    intent.putExtra("hideBackButton",
                            objOp.getBoolean("hideBackButton") ? 1 : 0);
                }
                if (objOp.has("orientation")) {
                    intent.putExtra("orientation",
                            objOp.getString("orientation"));
                }
                if (objOp.has("title")) {
                    String tmpTitle = objOp.getString("title");
                    // An empty title string falls back to the opening page's current title.
                    if (tmpTitle == null || tmpTitle.length() <= 0) {
                        tmpTitle = webView.getTitle();
                    }
                    intent.putExtra("title", tmpTitle);
                } else {
                    intent.putExtra("title", webView.getTitle());
                }
            } catch (JSONException e) {
                SeuLogUtil.error(e);
            }

            intent.putExtra("url", url);
            // A random UUID keys this web view and its callback name in the shared map, and the
            // same id travels in the intent so the opened window can reach back to its opener.
            String handlerId = UUID.randomUUID().toString();
            intent.putExtra("handlerId", handlerId);
            handlers.put(handlerId, new CallbackHandler(webView,
                    callbackJsMethod));
            webView.getContext().startActivity(intent);
            // Stores false under NEED_REFRESH_INDEX each time a window is opened.
            PreferenceUtil.getInstance(webView.getContext()).savePersistSys(
                    "NEED_REFRESH_INDEX", false);

        } else if ("closeWindow".equals(action)) {
            String result = params.get("result");
            boolean closeResult = false;
            // A SeuWebView may handle the close itself; when closeWebview returns true, no
            // activity is finished.
            if (webView instanceof SeuWebView) {
                SeuWebView tmpWebView = (SeuWebView) webView;
                closeResult = tmpWebView.closeWebview(result);
            }
            if (webView.getContext() instanceof OpenWindowActivity) {
                OpenWindowActivity activity = (OpenWindowActivity) webView
                        .getContext();
                // Only when the web view did not handle the close does the opened window finish
                // and hand result back through finishWithResult.
                if (!closeResult) {
                    activity.finishWithResult(result);
                }
            } else if (webView.getContext() instanceof MainActivity) {
                // 主界面不关闭
            } else if (!closeResult) {
                // Any other host context is cast to Activity and finished.
                Activity activity = (Activity) webView.getContext();
                activity.finish();
            }
        } else if ("setWidgetHeight".equals(action)) {
            String height = params.get("height");
            String isPesistUpdate = params.get("isPersistent");
            String windowId = params.get("windowId");//webveiwid
            // Both height and windowId are required; if either is missing or empty, code 0 and an
            // error message are sent through the callback.
            if (height == null || height.length() == 0 ||
                    windowId == null || windowId.length() == 0) {
                Result result = new Result(0, "setWidgetHeight请传人正确的参数！", null);
                callback.sendResult(result);
            } else {
                // Keeps full width and sets the given height, e.g. height "240" gives MATCH_PARENT
                // by 240.
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Integer.valueOf(height));
                webView.setLayoutParams(params2);
                // Only the exact string true persists the change; the JSAddress path of windowId
                // must be a numeric Component id, e.g. a path of 12 updates component 12's stored
                // height.
                if ("true".equals(isPesistUpdate)) {
                    JSAddress address = new JSAddress(windowId);
                    try {
                        Dao<Component, Long> dao = DBHelper.getInstance(
                                webView.getContext()).getComponentDao();
                        Component component = dao.queryForId(Long.parseLong(address.getPath()));
                        component.setHeight(Integer.parseInt(height));
                        dao.update(component);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    } finally {
                        // The helper is closed after each persistence attempt, whether it
                        // succeeded or not.
                        DBHelper.getInstance(webView.getContext()).close();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the live shared map, not a copy, so callers see and can change every registered
     * handler.
     */
    public static Map<String, CallbackHandler> getHandlers() {
        return handlers;
    }

    /**
     * Handler that relays a result string from another window to the page that opened it.
     */
    static class CallbackHandler extends Handler {

        /**
         * Message code for a callback; messages with any other what value are ignored.
         */
        private static final int doCallback = 1;

        WebView webView;

        String callback;

        public CallbackHandler(WebView webView, String callback) {
            this.webView = webView;
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null obj becomes the text null.
            final String result = String.valueOf(msg.obj);
            if (msg.what == doCallback) {
                Activity activity = (Activity) webView.getContext();
                // The opener's context is cast to Activity so loadUrl runs on its UI thread, e.g.
                // callback onDone with result ok runs javascript:onDone("ok");.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 结果作为转义后的字符串字面量传给回调
                        webView.loadUrl("javascript:" + callback + "("
                                + JSONObject.quote(result) + ");");
                    }
                });
            }
        }

        /**
         * Queues the result as a doCallback message, so handleMessage runs on this handler's
         * looper rather than on the caller's thread.
         */
        public void doCallback(String result) {
            Message message = obtainMessage(doCallback);
            message.obj = result;
            sendMessage(message);
        }

        public WebView getWebView() {
            return webView;
        }
    }

}

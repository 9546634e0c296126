/*
 * Bridges page JavaScript to native services. exec parses a JSON command, finds the JsCall
 * registered under its service name and runs it, returning any immediate Result as JSON text;
 * deferred results return by loading a javascript: URL that calls the page function named in the
 * command. sendReuslt carries a JSON string the other way, to the receiver stored under the
 * caller's id. Service instances are built once and shared by every command on this WebView.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsInterface {
	private WebView webView;
	private Map<String, JsCall> callService = new HashMap<String, JsCall>();
	// key为发起方id
	private Map<String, JsReceiver> receivers;

	/**
	 * Names must equal the command's service field exactly; any other name finds no JsCall.
	 */
	public JsInterface(WebView webView) {
		// 注册所有call service
		callService.put("Ajax", new AjaxCall());
		callService.put("WindowService", new WindowServiceCall());
		callService.put("PhotoService", new PhotoServiceCall());
		callService.put("LocationService", new CurrentPositionServiceCall());
		callService.put("NewsService", new WidgetGetNewsCall());
		callService.put("LogService", new ErrorLogCall());
		callService.put("PhoneService", new PhoneCall());
		callService.put("MessageService", new MessageSendCall());
		callService.put("UserService", new OpenUserInfoCall());
		callService.put("ScanService", new ScanServiceCall());
		callService.put("SystemService", new SystemCall());
		callService.put("IMService", new IMCall());
		callService.put("CryptorService", new EncryptorCall());

		receivers = new HashMap<String, JsInterface.JsReceiver>();

		this.webView = webView;
	}

	public interface JsReceiver {
		public void onResult(String jsonResult);
	}

	/**
	 * 添加结果接收对象
	 * 
	 * @param id
	 *            发起方id
	 * @param receiver
	 *            结果接收对象
	 */
	public void addReceiver(String id, JsReceiver receiver) {
		// Adding under an existing id replaces the earlier receiver, which then gets nothing.
		receivers.put(id, receiver);
	}

	/**
	 * 此方法供js回调，不可修改其签名
	 * 
	 * @param receiverId
	 *            发起方id
	 * @param result
	 *            结果的json字符串
	 * @return 空字符串
	 */
	@JavascriptInterface
	public String sendReuslt(final String receiverId, final String result) {
		AsyncUtil.runOnMainThread(new Runnable() {

			public void run() {
				// The receiver is removed before it runs, so each id is answered once; later or
				// unknown ids are ignored.
				JsReceiver receiver = receivers.get(receiverId);
				if (receiver != null) {
					receivers.remove(receiverId);
					receiver.onResult(result);
				}
			}

		});

		return "";
	}

	/**
	 * 执行js call
	 * 
	 * @param command
	 *            {<br>
	 *            service : 服务<br>
	 *            action : 动作<br>
	 *            callback : 回调的内容，在結果返回时通过WebView.loadUrl进行回调，如：<br>
	 *            此内容填写js中的function名称，然后本地要在WebView中去call loadUrl执行相应的function：<br>
	 *            webView.loadUrl("javascript:"+callback + "("+result+");")
	 *            params :{ param1 : v1, param2 : v2 } }<br>
	 * 
	 * @return callback/js call如果要及时返回值，可使用此方法(此时不用写callback属性)<br>
	 *         { result : 结果(0/1), desc : 失败时描述语, data:[] 返回的json数组数据 }<br>
	 */
	@JavascriptInterface
	public String exec(String command) {
		final Cmd cmd = new Cmd(command);
		// An unknown or unparsed service yields null here; the call below then throws
		// NullPointerException, which the catch turns into an ERROR result.
		JsCall call = getJsCall(cmd.service);
		final JsCall.Result[] results = new JsCall.Result[1];
		try {
			results[0] = call.call(webView, cmd.action, cmd.params,
					new JsCall.Callback() {
						private static final long serialVersionUID = 1L;

						public void sendResult(final JsCall.Result result) {
							// The WebView's context must be an Activity or this cast throws.
							// Example: callback onPhoto with a success result loads
							// javascript:onPhoto({"result":1,...});.
							Activity activity = (Activity) webView
									.getContext();
							activity.runOnUiThread(new Runnable() {

								public void run() {
									webView.loadUrl(MessageFormat.format(
											"javascript:{0}({1});",
											cmd.callback, String.valueOf(result)));
								}
							});

						}
					});
		} catch (Exception e) {
			SeuLogUtil.error(e);
			results[0] = new JsCall.Result(JsCall.Result.ERROR, e.getMessage(), null);
		}

		// Services that answer only through the callback return null, so the page gets an empty
		// string.
		return results[0] == null ? "" : results[0].toString();
	}

	private JsCall getJsCall(String service) {
		return this.callService.get(service);
	}

	class Cmd {
		private String service;
		private String action;
		private String callback;
		private Map<String, String> params;

		Cmd(String json) {
			parse(json);
		}

		private void parse(String json) {
			JSONObject jsonObj;
			try {
				// Invalid JSON or a missing service or action is only logged; the unset fields
				// stay null.
				jsonObj = new JSONObject(json);
				service = jsonObj.getString("service");
				action = jsonObj.getString("action");
				// A missing callback becomes the empty string.
				callback = jsonObj.optString("callback");
				// Created before params is read, so a command without params still gets an empty
				// map.
				params = new HashMap<String, String>();
				JSONObject paramsJson = jsonObj.getJSONObject("params");
				Iterator<?> iter = paramsJson.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// Values are coerced to strings, e.g. {"count":3} is stored as "3".
					params.put(key, paramsJson.getString(key));
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}

	}

	class Sync {
		private boolean waiting;
		private volatile boolean end;
		private Thread waitingThread;

		public void block() {
			waiting = true;
			waitingThread = Thread.currentThread();
			while (waiting && !end) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					SeuLogUtil.error(e);
				}
			}
		}

		public void wakeUp() {
			end = true;
			waiting = false;
			if (waitingThread != null) {
				waitingThread.interrupt();
			}
		}
	}
}

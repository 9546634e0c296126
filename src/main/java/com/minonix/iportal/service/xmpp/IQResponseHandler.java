/*
 * Base handler for IQ replies. It moves each success or failure result onto the thread that built
 * it through an Android Handler, and it records an absolute deadline for the reply.
 */
package com.minonix.iportal.service.xmpp;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * IQ回复处理
 */
public abstract class IQResponseHandler {
	private static final long DEFALT_OVERTIME = 30000l;

	private static final int success = 0;
	private static final int failure = 1;
	// 失败代码
	public static final int ERROR_100_CONNECT = 100;
	public static final int ERROR_101_TIMEOVER = 101;
	public static final int ERROR_102_SERVERERROR = 102;

	private static class MessageHandler extends Handler {
		/**
		 * The Handler holds this object only weakly. If the response handler has been collected,
		 * pending messages are dropped without a callback.
		 */
		private WeakReference<IQResponseHandler> responseHandler;

		public MessageHandler(IQResponseHandler responseHandler) {
			super();
			this.responseHandler = new WeakReference<IQResponseHandler>(responseHandler);
		}

		@Override
		public void handleMessage(Message msg) {
			IQResponseHandler iq = responseHandler.get();
			if (iq != null) {
				switch (msg.what) {
				case success:
					iq.success((String) msg.obj);
					break;
				case failure:
					Object[] data = (Object[]) msg.obj;
					iq.failure((Integer) data[0], (String) data[1]);
					break;
				}
			}
		}
	}

	private Handler handler;
	// 超时时间
	private long overTime;

	public IQResponseHandler() {
		this(DEFALT_OVERTIME);
	}

	public IQResponseHandler(long overTime) {
		super();
		handler = new MessageHandler(this);
		// overTime is stored as an absolute deadline, so the default gives the creation time plus
		// 30000 ms.
		this.overTime = System.currentTimeMillis() + overTime;
	}

	public void doSuccess(String resultObject) {
		// onRecieveResponse runs at once on the caller's thread. success runs later on the
		// handler's thread.
		onRecieveResponse(resultObject);
		Message msg = handler.obtainMessage(success);
		msg.obj = resultObject;
		handler.sendMessage(msg);
	}

	public void doFailure(int code, String message) {
		Message msg = handler.obtainMessage(failure);
		// The order code then message must match how handleMessage unpacks data[0] and data[1].
		Object[] data = { code, message };
		msg.obj = data;
		handler.sendMessage(msg);
	}

	protected void onRecieveResponse(String resultJSONString) {

	}

	protected abstract void success(String resultJSONString);

	protected abstract void failure(int code, String message);

	public long getOverTime() {
		return overTime;
	}

}

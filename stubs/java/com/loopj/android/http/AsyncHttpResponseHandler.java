// Replaces android-async-http's AsyncHttpResponseHandler (the app's fork, which adds getLastActiveTime()):
// callbacks run on the looper of the thread that made the handler (on the request thread if it has none).
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class AsyncHttpResponseHandler {

	private final Handler handler;
	private URI requestURI;
	private volatile long lastActiveTime = System.currentTimeMillis();

	public AsyncHttpResponseHandler() {
		Looper looper = Looper.myLooper();
		handler = looper == null ? null : new Handler(looper);
	}

	public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

	public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

	public void onStart() {
	}

	public void onProgress(int bytesWritten, int totalSize) {
	}

	public void onCancel() {
	}

	public void onFinish() {
	}

	public URI getRequestURI() {
		return requestURI;
	}

	public void setRequestURI(URI requestURI) {
		this.requestURI = requestURI;
	}

	/** when the request of this handler last started, sent, received or ended (ms) */
	public long getLastActiveTime() {
		return lastActiveTime;
	}

	private void post(Runnable r) {
		lastActiveTime = System.currentTimeMillis();
		if (handler == null) {
			r.run();
		} else {
			handler.post(r);
		}
	}

	final void sendStartMessage() {
		post(new Runnable() {
			public void run() {
				onStart();
			}
		});
	}

	final void sendProgressMessage(final int bytesWritten, final int totalSize) {
		post(new Runnable() {
			public void run() {
				onProgress(bytesWritten, totalSize);
			}
		});
	}

	public final void sendSuccessMessage(final int statusCode, final Header[] headers, final byte[] responseBody) {
		post(new Runnable() {
			public void run() {
				onSuccess(statusCode, headers, responseBody);
			}
		});
	}

	public final void sendFailureMessage(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
		post(new Runnable() {
			public void run() {
				onFailure(statusCode, headers, responseBody, error);
			}
		});
	}

	final void sendCancelMessage() {
		post(new Runnable() {
			public void run() {
				onCancel();
			}
		});
	}

	public final void sendFinishMessage() {
		post(new Runnable() {
			public void run() {
				onFinish();
			}
		});
	}

	/** called before the request is sent */
	void updateRequestHeaders(HttpUriRequest request) {
	}

	/** reads the answer on the request thread; status 300 and above is a failure */
	void sendResponseMessage(HttpResponse response) throws IOException {
		StatusLine status = response.getStatusLine();
		// Unlike the library, which skips reading and callbacks once the request thread is
		// interrupted, the body is read and a success or failure is sent regardless; copy only
		// stops early, leaving a partial body.
		byte[] body = getResponseData(response.getEntity(), status.getStatusCode() < 300);
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), body,
					new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
		} else {
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), body);
		}
	}

	/** the body, or null without one; FileAsyncHttpResponseHandler writes it to its file instead when ok */
	byte[] getResponseData(HttpEntity entity, boolean ok) throws IOException {
		if (entity == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(entity, out, 0);
		return out.toByteArray();
	}

	final void copy(HttpEntity entity, OutputStream out, int done) throws IOException {
		InputStream in = entity.getContent();
		if (in == null) {
			return;
		}
		long length = entity.getContentLength();
		int total = length < 0 ? 1 : (int) length + done;
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) != -1 && !Thread.currentThread().isInterrupted()) {
				out.write(buf, 0, n);
				done += n;
				sendProgressMessage(done, total);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}

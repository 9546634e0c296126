// Replaces android-async-http's AsyncHttpRequest (the app's fork): one request run on the client's thread pool.
package com.loopj.android.http;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncHttpRequest implements Runnable {

	private final DefaultHttpClient client;
	private final HttpUriRequest request;
	private final AsyncHttpResponseHandler responseHandler;
	Future<?> future;
	private volatile boolean isCancelled, isFinished, cancelIsNotified;

	AsyncHttpRequest(DefaultHttpClient client, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
		this.client = client;
		this.request = request;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		if (isCancelled()) {
			return;
		}
		responseHandler.sendStartMessage();
		try {
			// A single execute call: unlike the library, no retry loop and no retry messages run
			// here; any retries happen inside Apache's retry handler during execute.
			HttpResponse response = client.execute(request);
			if (!isCancelled()) {
				responseHandler.sendResponseMessage(response);
			}
		} catch (IOException e) {
			if (!isCancelled()) {
				responseHandler.sendFailureMessage(0, null, null, e);
			}
		} catch (RuntimeException e) {
			if (!isCancelled()) {
				responseHandler.sendFailureMessage(0, null, null, new IOException("Unhandled exception: " + e.getMessage(), e));
			}
		}
		if (isCancelled()) {
			return;
		}
		responseHandler.sendFinishMessage();
		isFinished = true;
	}

	public boolean isCancelled() {
		if (isCancelled) {
			sendCancelNotification();
		}
		return isCancelled;
	}

	private synchronized void sendCancelNotification() {
		if (!isFinished && !cancelIsNotified) {
			cancelIsNotified = true;
			responseHandler.sendCancelMessage();
		}
	}

	public boolean isDone() {
		return isCancelled() || isFinished;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		if (isFinished) {
			return false;
		}
		isCancelled = true;
		request.abort();
		if (future != null) {
			future.cancel(mayInterruptIfRunning);
		}
		return isCancelled();
	}
}

// Replaces android-async-http's RequestHandle (the app's fork; subclassed by util/SeuHttpClient): cancels and
// reports the state of one request. A handle made with null stands for no request.
package com.loopj.android.http;

public class RequestHandle {

	private final AsyncHttpRequest request;

	public RequestHandle(AsyncHttpRequest request) {
		this.request = request;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return request != null && request.cancel(mayInterruptIfRunning);
	}

	public boolean isFinished() {
		return request == null || request.isDone();
	}

	public boolean isCancelled() {
		return request == null || request.isCancelled();
	}

	public boolean shouldBeGarbageCollected() {
		return isCancelled() || isFinished();
	}
}

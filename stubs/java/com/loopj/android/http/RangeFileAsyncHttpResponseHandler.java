// Replaces android-async-http's RangeFileAsyncHttpResponseHandler (the app's fork): resumes a download into a
// file that already holds its first part, asking the server for the rest with a Range header.
package com.loopj.android.http;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class RangeFileAsyncHttpResponseHandler extends FileAsyncHttpResponseHandler {

	private boolean append;

	public RangeFileAsyncHttpResponseHandler(File file) {
		super(file);
	}

	@Override
	void updateRequestHeaders(HttpUriRequest request) {
		if (mFile.exists() && mFile.canWrite() && mFile.length() > 0) {
			request.setHeader("Range", "bytes=" + mFile.length() + "-");
		}
	}

	@Override
	void sendResponseMessage(HttpResponse response) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
			// the file is already complete
			sendSuccessMessage(status, response.getAllHeaders(), null);
			return;
		}
		append = status == HttpStatus.SC_PARTIAL_CONTENT;
		super.sendResponseMessage(response);
	}

	@Override
	boolean appending() {
		return append;
	}
}

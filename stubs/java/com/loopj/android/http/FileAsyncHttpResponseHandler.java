// Replaces android-async-http's FileAsyncHttpResponseHandler (the app's fork): writes the answer to a file.
package com.loopj.android.http;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public abstract class FileAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

	protected final File mFile;

	public FileAsyncHttpResponseHandler(File file) {
		mFile = file;
	}

	/** downloads into a new file in the cache directory of the context */
	public FileAsyncHttpResponseHandler(Context context) {
		try {
			mFile = File.createTempFile("temp_", "_handled", context.getCacheDir());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot create temporary file", e);
		}
	}

	public abstract void onSuccess(int statusCode, Header[] headers, File file);

	public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File file);

	@Override
	public final void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
		onSuccess(statusCode, headers, mFile);
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
		onFailure(statusCode, headers, throwable, mFile);
	}

	@Override
	byte[] getResponseData(HttpEntity entity, boolean ok) throws IOException {
		// Unlike the library, which writes any body to the file, a failure body (status 300 and
		// above) is kept in memory here and the file is left untouched.
		if (!ok || entity == null) {
			return super.getResponseData(entity, ok);
		}
		File dir = mFile.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		copy(entity, new FileOutputStream(mFile, appending()), appending() ? (int) mFile.length() : 0);
		return null;
	}

	boolean appending() {
		return false;
	}
}

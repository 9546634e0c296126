/*
 * Singleton that runs file downloads keyed by a caller-chosen id and fans progress, success and
 * failure out to registered listeners. Each running request sits in handles from downLoadTask or
 * uploadTask until it finishes or stopTask cancels it, and that presence gates both duplicate
 * starts and progress reports.
 */
package com.minonix.iportal.service.download;

import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownMngr {
	private static final FileDownMngr INSTANCE = new FileDownMngr();
	public static FileDownMngr getInstance() {
		return INSTANCE;
	}
	private FileDownMngr() {
	}
	
	private Map<String, RequestHandle> handles = new HashMap<String, RequestHandle>();
	public static interface ProgressChange {
		public void onProgressChange(String id, int progress);
		public void onFailure(String id);
		public void onSuccess(String id);
	}
	private List<ProgressChange> listeners = new ArrayList<FileDownMngr.ProgressChange>();
	public static interface TaskHanlder{
		public void onTaskOK(String id, String url, File file);
	}
	public boolean isDownLoading(String id) {
		return handles.containsKey(id);
	}
	public void addListenner(ProgressChange l) {
		listeners.add(l);
	}
	
	public void removeListenner(ProgressChange l) {
		listeners.remove(l);
	}
	public void downLoadTask(final String id, final String url, final File file, final TaskHanlder handler) {
		// A second call with an id that is still running does nothing, so the first request keeps
		// its file and TaskHanlder.
		if(!handles.containsKey(id)) {
			RangeFileAsyncHttpResponseHandler responseHandler = new RangeFileAsyncHttpResponseHandler(file) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					for(ProgressChange l : listeners) {
						l.onSuccess(id);
					}
					if(handler != null) {
						handler.onTaskOK(id, url, file);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					// Logs the request URI, or "NULL" when none is known, together with the status
					// code and headers before telling listeners.
					try {
						JSONObject json = new JSONObject();
						json.put("RequestURI", getRequestURI()!=null ? getRequestURI().toString() : "NULL");
						SeuLogUtil.error("", json, throwable, headers, statusCode);
					} catch (JSONException e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
					for(ProgressChange l : listeners) {
						l.onFailure(id);
					}
				}
				
				@Override
				public void onFinish() {
					// Runs after success or failure and frees the id, so isDownLoading turns false
					// and a later downLoadTask with the same id starts a new request.
					handles.remove(id);
				}
				
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					// Progress is dropped once the id has left handles, for example after
					// stopTask.
					if(isDownLoading(id)) {
						// For 512 of 2048 bytes this gives 25. With totalSize 0, the double
						// division yields NaN or infinity, which cast to 0 or Integer.MAX_VALUE.
						int progress = (int) ((double)bytesWritten / (double)totalSize * 100);
						for(ProgressChange l : listeners) {
							l.onProgressChange(id, progress);
						}
					}
				}
			};
			RequestHandle reqHandle = SeuHttpClient.getClient().get(url, new RequestParams(), responseHandler);
			handles.put(id, reqHandle);
		}
	}
	
	public void uploadTask(String key, RequestHandle handle) {
		if(handles.containsKey(key)) {
			handles.remove(key);
		}
		handles.put(key, handle);
	}
	
	/**
	 * Returns true when no request is registered. An id whose cancel fails stays in handles and
	 * still counts as downloading.
	 */
	public boolean stopTask(String id) {
		boolean success = true;
		RequestHandle request = handles.get(id);
		if(request != null) {
			success = request.cancel(true);
			if(success) {
				handles.remove(id);
			}
		}
		return success;
	}
}

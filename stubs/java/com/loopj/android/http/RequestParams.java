// Replaces android-async-http's RequestParams (the app's fork, which adds setNeedLogin, setOvertime and a 5-argument
// put of a stream): form fields, sent url-encoded, or as multipart (httpmime) once a file or stream is added.
package com.loopj.android.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

	public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	private static final String UTF8 = "UTF-8";

	private final List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
	/** key → {multipart field name, body} */
	private final Map<String, Object[]> fileParams = new LinkedHashMap<String, Object[]>();
	private boolean autoCloseInputStreams;
	private boolean needLogin;
	private long overtime;

	public void put(String key, String value) {
		for (Iterator<NameValuePair> it = urlParams.iterator(); it.hasNext();) {
			if (it.next().getName().equals(key)) {
				it.remove();
			}
		}
		add(key, value);
	}

	/** Any other value (a JSONObject, an Address, ...) goes as its text. */
	public void put(String key, Object value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, long value) {
		put(key, String.valueOf(value));
	}

	public void add(String key, String value) {
		if (key != null && value != null) {
			urlParams.add(new BasicNameValuePair(key, value));
		}
	}

	public void put(String key, File file, String contentType) throws FileNotFoundException {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException();
		}
		fileParams.put(key, new Object[] { key, new FileBody(file, contentType) });
	}

	/**
	 * A stream sent as file fileName. Callers pass the multipart field name and the content type in either order
	 * (a and b): the one with a "/" is the content type. The key only keeps entries apart.
	 */
	public void put(String key, InputStream stream, String fileName, String a, String b) {
		boolean aIsType = a != null && a.contains("/");
		final String field = aIsType ? b : a;
		fileParams.put(key, new Object[] { field, new InputStreamBody(stream, aIsType ? a : b, fileName) {
			@Override
			public void writeTo(OutputStream out) throws IOException {
				if (autoCloseInputStreams) {
					super.writeTo(out);
				} else {
					byte[] buf = new byte[4096];
					int n;
					while ((n = getInputStream().read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					out.flush();
				}
			}
		} });
	}

	public void setAutoCloseInputStreams(boolean flag) {
		autoCloseInputStreams = flag;
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	/** true: util/SeuHttpClient sends the request only after LoginService.checkAuth */
	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}

	public long getOvertime() {
		return overtime;
	}

	/** ms without activity after which util/SeuHttpClient cancels the request; 0 = never */
	public void setOvertime(long overtime) {
		this.overtime = overtime;
	}

	String getParamString() {
		return URLEncodedUtils.format(urlParams, UTF8);
	}

	HttpEntity getEntity(final AsyncHttpResponseHandler progressHandler) {
		try {
			if (fileParams.isEmpty()) {
				return new UrlEncodedFormEntity(urlParams, UTF8);
			}
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(UTF8));
			for (NameValuePair p : urlParams) {
				entity.addPart(p.getName(), new StringBody(p.getValue(), Charset.forName(UTF8)));
			}
			for (Object[] f : fileParams.values()) {
				entity.addPart((String) f[0], (ContentBody) f[1]);
			}
			final long total = entity.getContentLength();
			return new HttpEntityWrapper(entity) {
				@Override
				public void writeTo(OutputStream out) throws IOException {
					super.writeTo(new FilterOutputStream(out) {
						long written;

						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							out.write(b, off, len);
							written += len;
							progressHandler.sendProgressMessage((int) written, (int) total);
						}
					});
				}
			};
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getParamString());
		for (Map.Entry<String, Object[]> f : fileParams.entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(f.getKey()).append("=FILE");
		}
		return sb.toString();
	}
}

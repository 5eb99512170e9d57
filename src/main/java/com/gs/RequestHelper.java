/*
 * Fetches a URL with GET and reads the whole body into memory. getRequest turns the body into
 * UTF-8 text, and getURL wraps it in a stream. Both go through get, which returns null for a
 * non-200 status or for any exception, so callers see "" or null rather than an error.
 */
package com.gs;

import com.ixnonex.android.http.Utils;
import com.ixnonex.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the SDK's requests and images.
 */
public class RequestHelper {

	private static final String TAG = "RequestHelper";

	/** The body of the answer, "" on any failure. */
	public static String getRequest(String url) {
		byte[] body = get(url);
		if (body == null) {
			return "";
		}
		try {
			// The body is decoded as UTF-8 whatever charset the server declares.
			return new String(body, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** The answer as a stream, null on any failure. */
	public static InputStream getURL(String url) {
		byte[] body = get(url);
		return body == null ? null : new ByteArrayInputStream(body);
	}

	private static byte[] get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// The connect wait and the read wait both use Utils.connectTimeout.
			conn.setConnectTimeout(Utils.connectTimeout);
			conn.setReadTimeout(Utils.connectTimeout);
			// Only 200 counts: any other final status, 204 included, gives null and logs the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtils.i(TAG, "HTTP " + conn.getResponseCode() + " " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			// The body is buffered in full, so the stream from getURL holds no open connection.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			LogUtils.i(TAG, "failed " + url + ": " + e);
			return null;
		} finally {
			// disconnect runs on every path, including the early null returns and exceptions.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

/*
 * Turns an HttpRequest into an HttpURLConnection that is configured but not yet connected, so the
 * caller connects and reads it.
 */
package com.fc.tjlib.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a connection for a request: method, timeout for connect and read, and the Range header.
 */
public class HttpConnector {

	public static HttpURLConnection open(HttpRequest request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		conn.setRequestMethod(request.getMethod());
		// One timeout value, in milliseconds, applies both to connecting and to each read.
		conn.setConnectTimeout(request.getTimeout());
		conn.setReadTimeout(request.getTimeout());
		conn.setInstanceFollowRedirects(true);
		// -1 means no range, and a missing end gives an open range: start 100 with end -1 sends
		// "bytes=100-", and with end 199 it sends "bytes=100-199".
		if (request.getRangeStart() != -1) {
			conn.setRequestProperty("Range", "bytes=" + request.getRangeStart() + "-"
					+ (request.getRangeEnd() != -1 ? request.getRangeEnd() : ""));
		}
		return conn;
	}
}

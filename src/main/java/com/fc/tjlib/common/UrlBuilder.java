/*
 * Appends URL-encoded key=value pairs to a URL, starting with ? or with & when the URL already
 * contains a ?.
 */
package com.fc.tjlib.common;

import java.net.URLEncoder;
import java.util.Map;

public class UrlBuilder {

	/**
	 * Appends the params to the url's query; the url is returned as it is when there are none.
	 */
	public static String build(Map<String, String> params, String url) throws Exception {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		sb.append(url.contains("?") ? "&" : "?");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
		}
		// Drops the trailing &, e.g. "a?x=1" with {y: 2} becomes "a?x=1&y=2".
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}
}

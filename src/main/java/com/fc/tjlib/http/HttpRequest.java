/*
 * Chainable description of an HTTP request: URL, timeout in milliseconds, charset and an optional
 * byte range, where -1 marks an unset end. Each setter returns this so calls can be chained.
 * Method and charset have no setters, so they stay GET and UTF-8.
 */
package com.fc.tjlib.http;

public class HttpRequest {

	private int timeout = 10000; // 超时时间，默认10s
	private String charset = "UTF-8"; // 字符集，默认UTF-8

	private long rangeStart = -1; //断点
	private long rangeEnd = -1;

	private String method = "GET"; //请求方式
	private String url;

	public HttpRequest(String url) {
		this.url = url;
	}

	public HttpRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	public HttpRequest setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public HttpRequest setRangeStart(long rangeStart) {
		this.rangeStart = rangeStart;
		return this;
	}

	public HttpRequest setRangeEnd(long rangeEnd) {
		this.rangeEnd = rangeEnd;
		return this;
	}

	public String getMethod() {
		return method;
	}

	public long getRangeStart() {
		return rangeStart;
	}

	public String getUrl() {
		return url;
	}

	public String getCharset() {
		return charset;
	}

	public int getTimeout() {
		return timeout;
	}

	public long getRangeEnd() {
		return rangeEnd;
	}
}

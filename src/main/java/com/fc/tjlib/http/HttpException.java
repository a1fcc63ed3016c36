/*
 * Checked exception that carries an error category string alongside the message it passes to
 * Exception.
 */
package com.fc.tjlib.http;

public class HttpException extends Exception{

	private String errorType; //错误类型，例: 参数错误
	private String msg; //错误信息

	public HttpException(String errorType, String msg) {
		super(msg);
		this.errorType = errorType;
		this.msg = msg;
	}

	public String getErrorType() {
		return errorType;
	}

}

/*
 * Holds the outcome of an HTTP call, either a status code or an exception, and renders it as text
 * through describe, which toString reuses.
 */
package com.welrarex.middleware.http;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class HttpResult {

	private int code = 0;
	private Exception exception;

	public HttpResult(int code) {
		this.code = code;
	}

	public HttpResult(Exception exception) {

		this.exception = exception;

	}

	public void setBody(String body) {
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Code 404 gives "result = 404", and code 0 gives a fixed message; an unrecognized exception
	 * returns its message and also sets the code to -3.
	 */
	public String describe() {
		if (exception == null) {
			return code != 0 ? "result = " + code : "网络无效";
		} else {
			String msg;
			if (exception instanceof ConnectException) {
				msg = "无法连接服务器，请检查网络设置";
			} else if (exception instanceof SocketTimeoutException) {
				msg = "服务器连接超时，请稍后再试";
			} else {
				setCode(-3);
				msg = exception.getMessage();
			}
			return msg;
		}
	}

	@Override
	public String toString() {
		return describe();
	}
}

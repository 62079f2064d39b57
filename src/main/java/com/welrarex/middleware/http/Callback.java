/*
 * Base for HTTP request callbacks: subclasses must implement onResponse, while the start, finish,
 * failure and cache-clearing hooks do nothing by default and isRetryable returns false.
 */
package com.welrarex.middleware.http;

import com.welrarex.middleware.RequestType;

import java.util.List;
import java.util.Map;

public abstract class Callback<T> {

	public boolean isRetryable() {
		return false;
	}

	public void onStart() {
	}

	public abstract void onResponse(T response, RequestType type, Map<String, List<String>> headers);

	public void onFinish() {
	}

	public void onFailure(String url, RequestType type, HttpResult result) {
	}

	public void clearCache(String url, RequestType type, HttpResult result) {
	}
}

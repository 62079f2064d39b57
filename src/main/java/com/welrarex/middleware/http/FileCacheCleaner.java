/*
 * Callback that deletes the file at the path given to its constructor, either when a response
 * arrives or when either clearCache overload is called; the response content itself is ignored.
 */
package com.welrarex.middleware.http;

import com.welrarex.middleware.RequestType;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FileCacheCleaner extends Callback<String> {

	private final File file;

	public FileCacheCleaner(String path) {
		file = new File(path);
	}

	public void clearCache() {
		file.delete();
	}

	@Override
	public void onResponse(String response, RequestType type, Map<String, List<String>> headers) {
		clearCache();
	}

	@Override
	public void clearCache(String url, RequestType type, HttpResult result) {

		clearCache();
	}
}

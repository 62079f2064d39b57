/*
 * Request body that sends a JSON string as application/json.
 */
package com.welrarex.middleware.http.body;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;

public class JsonRequestBody extends RequestBody {

	private static final MediaType mediaType = MediaType.parse("application/json");
	private String json;

	public JsonRequestBody(String json) {
		setJson(json);
	}

	/**
	 * In length mode it encodes into a scratch Buffer and returns the UTF-8 byte count, so a
	 * non-ASCII character counts as more than one byte. In write mode it writes into the sink's
	 * buffer and returns 0.
	 */
	private long writeContent(BufferedSink sink, boolean calculateLength) {
		Buffer buffer = calculateLength ? new Buffer() : sink.buffer();
		buffer.writeUtf8(json);

		if (calculateLength) {
			long length = buffer.size();
			buffer.clear();
			return length;
		} else {
			return 0L;
		}
	}

	public void setJson(String json) {
		this.json = json;
	}

	@Override
	public MediaType contentType() {
		return mediaType;
	}

	@Override
	public long contentLength() {
		return writeContent(null, true);
	}

	@Override
	public void writeTo(BufferedSink sink) {
		writeContent(sink, false);
	}
}

/*
 * Sends the middleware's server calls over one shared OkHttp client. The static helpers build each
 * URL from BASE_URL plus a path, the serial and query values, pack form fields into a multipart
 * body, and pass the request to get or post on the lazily created singleton. Every request goes
 * through resolve, so a set middleware.server property redirects it. It then goes through request,
 * which enqueues it asynchronously and reports to the optional Callback in a fixed order: onStart,
 * then either onResponse or onFailure followed by clearCache, then onFinish.
 */
package com.welrarex.middleware.http;

import com.welrarex.middleware.RequestType;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 所有HTTP请求的出口. 设置了系统属性 middleware.server 时, 每个请求的协议、主机和端口都换成它.
 */
public class ImageUploader {

	private static final String BASE_URL = "http://api.middleware.example/service/index.php/api/sb_app/";
	/**
	 * Created on the first getInstance call; the method is synchronized, so two threads cannot
	 * each build an instance.
	 */
	private static ImageUploader instance;
	/**
	 * One client serves every call, so all calls share its connection pool and dispatcher.
	 */
	private final OkHttpClient client = new OkHttpClient();

	public static synchronized ImageUploader getInstance() {
		if (instance == null) {
			instance = new ImageUploader();
		}
		return instance;
	}

	public static void requestToken(String serial, RequestType type, Callback callback) {
		// Example: serial "S1" gives BASE_URL + "token/S1". The caller chooses the RequestType,
		// which is handed back in the callbacks.
		getInstance().get(BASE_URL + "token/" + serial, callback, type);
	}

	public static void queryDevice(String token, String serial, String version, String vid, String pid, RequestType type, Callback callback) {
		// Query parameters appear in the order token, ver, vid, pid. For example, serial "S1" and
		// token "t" give ...info/S1?token=t&ver=...
		getInstance().get(String.format("%sinfo/%s?token=%s&ver=%s&vid=%s&pid=%s", BASE_URL, serial, token, version, vid, pid), callback, type);
	}

	public static void activate(String token, String serial, String code, String store, String tel, String person, Callback callback) {
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("code", code)
				.addFormDataPart("store_name", store)
				.addFormDataPart("store_mobile", tel)
				.addFormDataPart("store_contact", person)
				.build();
		// The store details travel as form fields and the token stays in the query. The result is
		// reported as ACTIVATION.
		getInstance().post(String.format("%sactivate/%s?token=%s", BASE_URL, serial, token), body, callback, RequestType.ACTIVATION);
	}

	public static void uploadRecord(String token, String time, String serial, int skuCount, int recognizeCount, int correctCount,
									int totalCount, int totalSuccess, int top1, int onlyOne, Callback callback) {
		// Counts are sent as decimal text; for example, skuCount 2 becomes the field sku_count
		// with value "2".
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("time", time)
				.addFormDataPart("sku_count", String.valueOf(skuCount))
				.addFormDataPart("recognize_count", String.valueOf(recognizeCount))
				.addFormDataPart("correct_count", String.valueOf(correctCount))
				.addFormDataPart("total_count", String.valueOf(totalCount))
				.addFormDataPart("total_success", String.valueOf(totalSuccess))
				.addFormDataPart("top1", String.valueOf(top1))
				.addFormDataPart("only_one", String.valueOf(onlyOne))
				.build();
		getInstance().post(String.format("%srecord/%s?token=%s", BASE_URL, serial, token), body, callback, RequestType.RECORD);
	}

	/**
	 * 上传学习的图片, callback 可以为空
	 */
	public static void upload(String name, String serial, String path, boolean hq, Callback callback) {
		File file = new File(path);
		// The file is only read when OkHttp writes the body, so a missing path is reported through
		// onFailure rather than thrown here. hq is sent as "1" or "0".
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("name", name)
				.addFormDataPart("hq", hq ? "1" : "0")
				.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("image/png")))
				.build();
		// Unlike the other helpers, no token is added to the URL. Because this goes through post,
		// onResponse receives the response headers.
		getInstance().post(BASE_URL + "upload/" + serial, body, callback, RequestType.UPDATE);
	}

	public void get(String url, Callback callback, RequestType type) {
		// Failure callbacks and clearCache receive the raw url string, not the resolved one.
		request(url, new Request.Builder().url(resolve(url)).build(), callback, type, null);
	}

	public void post(String url, RequestBody body, Callback callback, RequestType type) {
		request(url, new Request.Builder().url(resolve(url)).post(body).build(), callback, type, null);
	}

	public void upload(String url, RequestBody body, Callback callback, RequestType type, Map<String, String> extra) {
		// Same as post, except that a non-null extra replaces the response headers handed to
		// onResponse.
		request(url, new Request.Builder().url(resolve(url)).post(body).build(), callback, type, extra);
	}

	private static HttpUrl resolve(String url) {
		// HttpUrl.get throws IllegalArgumentException for a malformed url or property value, and
		// this happens before onStart runs.
		HttpUrl httpUrl = HttpUrl.get(url);
		String server = System.getProperty("middleware.server");
		if (server == null || server.isEmpty()) {
			return httpUrl;
		}
		HttpUrl base = HttpUrl.get(server);
		return httpUrl.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
	}

	private void request(String url, Request request, Callback callback, RequestType type, Map<String, String> extra) {
		if (callback != null) {
			// onStart runs on the caller's thread before enqueue; the later callbacks run on
			// OkHttp's dispatcher threads.
			callback.onStart();
		}
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				fail(url, callback, type, new HttpResult(e));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// try-with-resources closes the response on every path, including the early return
				// on failure.
				try (Response r = response) {
					if (!r.isSuccessful()) {
						// Any non-2xx status counts as a failure carrying the HTTP code, and the
						// body is left unread.
						fail(url, callback, type, new HttpResult(r.code()));
						return;
					}
					// The whole body is read into memory before the null check on callback.
					String body = r.body().string();
					if (callback != null) {
						callback.onResponse(body, type, extra != null ? extra : r.headers().toMultimap());
						callback.onFinish();
					}
				}
			}
		});
	}

	private static void fail(String url, Callback callback, RequestType type, HttpResult result) {
		if (callback != null) {
			callback.onFailure(url, type, result);
			// Callers get onFailure, then clearCache with the same url, type and result, then
			// onFinish. Without a callback the failure is dropped.
			callback.clearCache(url, type, result);
			callback.onFinish();
		}
	}
}

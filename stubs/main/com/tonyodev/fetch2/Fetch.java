package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Stand-in for the fetch2 downloader, which no registry here serves. enqueue() downloads the URL
 * into the request's file over OkHttp on a background thread and tells the listeners onQueued,
 * onStarted, onProgress and then onCompleted, or onError on a failed answer; delete() stops and
 * forgets a download.
 */
public class Fetch {

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch();
        }
    }

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Future<?>> downloads = new ConcurrentHashMap<>();

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * fetch2 also deletes the downloaded file and tells listeners onDeleted, but this only cancels
     * the task, and no listener hears of it.
     */
    public Fetch delete(int id) {
        Future<?> future = downloads.remove(id);
        if (future != null) {
            future.cancel(true);
        }
        return this;
    }

    /**
     * func2 is never called and onAdded never fires; fetch2 reports a failed enqueue through func2
     * and tells listeners onAdded.
     */
    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        Download download = () -> request;
        for (FetchListener listener : listeners) {
            listener.onQueued(download, false);
        }
        FutureTask<Void> task = new FutureTask<>(() -> run(download), null);
        downloads.put(request.getId(), task);
        executor.execute(task);
        if (func != null) {
            func.call(request);
        }
        return this;
    }

    private void run(Download download) {
        Request request = download.getRequest();
        if (!downloads.containsKey(request.getId())) {
            return;
        }
        for (FetchListener listener : listeners) {
            listener.onStarted(download, Collections.emptyList(), 1);
        }
        File file = new File(request.getFile());
        okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(request.getUrl()).build();
        try (Response response = client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                fail(download, Error.REQUEST_NOT_SUCCESSFUL, null);
                return;
            }
            file.getParentFile().mkdirs();
            long total = response.body().contentLength();
            long done = 0;
            long start = System.currentTimeMillis();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    long elapsed = Math.max(1, System.currentTimeMillis() - start);
                    long speed = done * 1000 / elapsed;
                    long eta = total > 0 && speed > 0 ? (total - done) * 1000 / speed : -1;
                    for (FetchListener listener : listeners) {
                        listener.onProgress(download, eta, speed);
                    }
                }
            }
        } catch (Exception e) {
            fail(download, Error.UNKNOWN, e);
            return;
        }
        if (downloads.remove(request.getId()) != null) {
            for (FetchListener listener : listeners) {
                listener.onCompleted(download);
            }
        }
    }

    private void fail(Download download, Error error, Throwable throwable) {
        if (downloads.remove(download.getRequest().getId()) != null) {
            for (FetchListener listener : listeners) {
                listener.onError(download, error, throwable);
            }
        }
    }
}

/*
 * Runs file downloads through one shared Fetch instance and reports their outcomes to registered
 * callbacks, tagged with a caller-chosen type string. init builds the single instance from a
 * Context; getInstance returns it and gives null until then. downloadFile records a mapping from
 * request id to type in typeMap before enqueuing. The Fetch listener reads that map to report
 * progress and removes the entry on completion or error before notifying every callback. Downloads
 * that the listener sees queued or started without a mapping are deleted from Fetch.
 */
package com.welrarex.middleware.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DownloadManager {

    private Fetch fetch;
    /**
     * Copy-on-write, so a callback can add or remove callbacks while the listener is iterating
     * without breaking the loop.
     */
    private List<DownloadCallback> callbackList = new CopyOnWriteArrayList<>();
    /**
     * Maps request id to caller type. An entry means this manager started the download and it has
     * not ended yet, which also blocks a second identical request.
     */
    private Map<Integer, String> typeMap = new HashMap<>();
    private final FetchListener fetchListener;

    static DownloadManager manager;

    public static DownloadManager getInstance() {
        // Null until init has been called.
        return manager;
    }

    public static void init(Context context) {
        if (manager == null) {
            manager = new DownloadManager(context);
        }
    }

    private DownloadManager(Context context) {
        fetchListener = new FetchListener() {
            private void deleteUntypedDownload(Request request) {
                // A missing entry means this instance did not enqueue the download, or has already
                // handled its error. Such downloads are deleted from Fetch.
                String type = typeMap.get(request.getId());
                if (type == null) {
                    fetch.delete(request.getId());
                }
            }

            @Override
            public void onWaitingNetwork(@NotNull Download download) {

            }

            @Override
            public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
                deleteUntypedDownload(download.getRequest());
            }

            @Override
            public void onResumed(@NotNull Download download) {

            }

            @Override
            public void onRemoved(@NotNull Download download) {

            }

            @Override
            public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {
                // Checked on queueing as well as on start, so an untyped download is dropped as
                // soon as Fetch first reports it.
                deleteUntypedDownload(download.getRequest());
            }

            @Override
            public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                // Only downloads with a non-empty type report an estimated time, and the ETA is
                // passed on exactly as Fetch gives it.
                String type = typeMap.get(download.getRequest().getId());
                if (!TextUtils.isEmpty(type)) {
                    for (DownloadCallback callback : callbackList) {
                        callback.onEstimatedTimeChange(type, etaInMilliSeconds);
                    }
                }
            }

            @Override
            public void onPaused(@NotNull Download download) {

            }

            @Override
            public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                // Removing the entry first lets the same URL and path be requested again. It also
                // means the next call finds no entry, so the failed download is always deleted
                // from Fetch. type can be null here for a download this instance never registered.
                String type = typeMap.remove(download.getRequest().getId());
                String path = download.getRequest().getFile();
                deleteUntypedDownload(download.getRequest());
                for (DownloadCallback callback : callbackList) {
                    callback.onDownloadFile(false, path, type);
                }
            }

            @Override
            public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {

            }

            @Override
            public void onDeleted(@NotNull Download download) {

            }

            @Override
            public void onCompleted(@NotNull Download download) {
                // The entry is removed before callbacks run, so a callback may start the same
                // download again. Success is reported with the request's own file path.
                String type = typeMap.remove(download.getRequest().getId());
                for (DownloadCallback callback : callbackList) {
                    callback.onDownloadFile(true, download.getRequest().getFile(), type);
                }
            }

            @Override
            public void onCancelled(@NotNull Download download) {

            }

            @Override
            public void onAdded(@NotNull Download download) {

            }
        };
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .build();
        fetch = Fetch.Impl.getInstance(fetchConfiguration);
        // The listener's methods use fetch, which is assigned just before this registration, so it
        // is set before any event can arrive.
        fetch.addListener(fetchListener);
    }

    public void addDownloadCallback(DownloadCallback callback) {
        callbackList.add(callback);
    }

    public void removeDownloadCallback(DownloadCallback callback) {
        callbackList.remove(callback);
    }

    public void downloadFile(String url, String filePath, String type) {
        Request request = new Request(url, filePath);
        // The same URL and path already downloading: its outcome reaches the callbacks anyway.
        if (typeMap.containsKey(request.getId())) {
            return;
        }
        // Stored before enqueue, so that when the listener sees the download queued or started it
        // finds the type and does not delete it.
        typeMap.put(request.getId(), type);
        // There is no success handler. If enqueueing fails, the entry is removed so a retry is
        // possible, and every callback hears of the failure with the caller's path and type.
        fetch.enqueue(request, null, (error -> {
            typeMap.remove(request.getId());
            for (DownloadCallback callback : callbackList) {
                callback.onDownloadFile(false, filePath, type);
            }
        }));
    }

    // 下载回调接口
    public interface DownloadCallback {

        /**
         *
         * @param isSuccess 下载结果
         * @param filePath 下载的文件路径
         * @param type 自定义类型
         */
        void onDownloadFile(boolean isSuccess, String filePath, String type);

        /**
         * 估计剩余下载时间发生变化
         * @param type 自定义类型
         * @param ms 估计剩余时间（毫秒）
         */
        void onEstimatedTimeChange(String type, long ms);
    }
}

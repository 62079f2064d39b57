/*
 * Saves ranked samples as zip files in the app's external collect folder and uploads them one at a
 * time. collect runs each CollectTask on a single worker thread and then tries to start an upload.
 * uploadNext sends one finished file only when no save is queued and no upload is in flight, and
 * the success callback deletes that file and chains the next upload. Names beginning with temp_
 * are skipped, and other leftover folders are deleted.
 */
package com.welrarex.middleware.collect;

import android.content.Context;
import android.util.Log;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RequestType;
import com.welrarex.middleware.bean.Options;
import com.welrarex.middleware.http.Callback;
import com.welrarex.middleware.http.HttpResult;
import com.welrarex.middleware.http.ImageUploader;
import com.welrarex.middleware.utils.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class SampleCollector {
    private String uploadUrl;
    /**
     * Core size 0, maximum size 1 and an unbounded queue. One worker runs the saves strictly in
     * order and exits after 3 idle minutes.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0,
            1,
            3,
            TimeUnit.MINUTES,
            new LinkedBlockingQueue<>(),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy()
    );
    private File collectDir;
    // 有文件正在上传
    private volatile boolean uploading = false;

    public SampleCollector(Context context) {
        // The upload path ends with the device serial, so each device posts to its own address.
        uploadUrl = "http://api.vendor.example/vendorapi/index.php/core/tp/rankup/" + Middleware.getInstance().getDeviceSerial();
        collectDir = context.getExternalFilesDir("collect");
        if (!collectDir.exists()) {
            collectDir.mkdir();
        }
    }

    /**
     * Synchronized so the save thread and the upload callback cannot both start an upload at once.
     */
    private synchronized void uploadNext() {
        // 线程池空闲且没有上传中的文件时才上传下一个文件
        if (executor.getQueue().size() == 0 && !uploading) {
            File[] files = collectDir.listFiles();
            // The loop also stops once a save is queued. listFiles gives no set order, so which
            // finished file goes first is not fixed.
            if (files != null)
            for (int i = 0; i < files.length && executor.getQueue().size() == 0; i++) {
                File file = files[i];
                if (!file.getName().startsWith("temp_")) {  // 跳过未压缩完成的文件夹
                    if (!file.isDirectory()) {
                        RequestBody body = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse
                                        ("multipart/form-data"), file))
                                .build();
                        Map<String, String> data = new HashMap<>();
                        // The path travels in the extra map so the callback knows which file to
                        // delete.
                        data.put("path", file.getPath());
                        // Set before the request is sent, so any call arriving meanwhile sees an
                        // upload in flight.
                        uploading = true;
                        ImageUploader.getInstance().upload(uploadUrl, body, uploadCallback, null, data);
                        // Only one file is sent per call; the next one is started from the success
                        // callback.
                        break;
                    } else {
                        FileUtil.deleteRecursively(file); // 删除残余的文件夹
                    }
                }
            }
        }
    }

    private final Callback uploadCallback = new Callback() {

        @Override
        public void onResponse(Object data, RequestType type, Map extra) {
            onUploadResult((String) data, extra);
        }

        @Override
        public void onFailure(String url, RequestType type, HttpResult result) {
            // On failure the file is kept and nothing is chained. The next collect call tries the
            // upload again.
            uploading = false;
        }

        public void onUploadResult(String result, Map extra) {
            uploading = false;
            File file = new File((String) extra.get("path"));
            // The file is deleted on any response, whatever the returned string says.
            file.delete();
            Log.e("CollectorImp", file.getName() +  " - " +  result);
            // uploading was cleared first, so the check in uploadNext lets the next file through.
            uploadNext();
        }
    };


    public File getCollectDir() {
        return collectDir;
    }

    public void collect(File dir, List<Options> ranks) {
        // 开启收集任务
        CollectTask task = new CollectTask(dir);
        task.addRanks(ranks);
        // The first evicted image is copied at once on the calling thread, before the rest are
        // saved on the executor.
        task.saveEvictedImage();
        // 开启保存线程
        executor.execute(() -> {
            task.saveAndZip();
            // This does nothing while more saves are queued, so the last queued save is the one
            // that starts the upload.
            uploadNext();
        });
    }
}

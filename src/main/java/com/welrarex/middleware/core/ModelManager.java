/*
 * Chooses, checks and refreshes the on-device feature model file, keeping the chosen path and its
 * version in MmkvStore under MODEL_PATH and MODEL_LATEST_VERSION. selectModel decides at start-up
 * between the stored model, an already downloaded newer one and the copy bundled in assets.
 * downloadModelIfNeeded then compares the server's ModelInfo with the current file and either
 * reuses a matching local file or starts a MODEL download. Results reach the registered
 * ModelCallback, directly or through the listener the constructor adds to DownloadManager, so
 * setCallback must be called before any result can arrive.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.bean.ModelInfo;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.storage.MmkvStore;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middlewareInterface.ExceptionCode;

import java.io.File;

public class ModelManager {

    private static ModelManager instance;
    private ModelCallback callback;

    public interface ModelCallback {
        void onDownloadResult(boolean result, String path, int err);
    }

    /**
     * Server model URL, MD5 and version, filled by applyDeviceResult; an empty modelMd5 makes
     * selectModel and downloadModelIfNeeded ignore the server model.
     */
    private final ModelInfo modelInfo = new ModelInfo();
    /**
     * Set by selectModel; downloadModelIfNeeded reads it but does not change it.
     */
    private String modelPath;
    private final DownloadManager.DownloadCallback downloadCallback;

    private ModelManager() {
        downloadCallback = new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadFile(boolean success, String filePath, String fileType) {
                // The download callback is shared, so only MODEL downloads are handled here. Code
                // Error_Download means the download failed, Error_Check an MD5 mismatch, and 0
                // success.
                if (TextUtils.equals("MODEL", fileType)) {
                    int code = 0;
                    if (success) {
                        String fileMd5 = DeviceUtils.getFileMd5ByPath(filePath);
                        // Only a file whose MD5 equals the server's becomes the stored model; the
                        // old path is only logged, not deleted.
                        if (TextUtils.equals(fileMd5, modelInfo.modelMd5)) {
                            String oldModelFile = MmkvStore.getString("MODEL_PATH");
                            LogcatManager.printLogcat("ModelManagernew model:" + filePath + ", old model:" + oldModelFile);

                            MmkvStore.putString("MODEL_PATH", filePath);
                            MmkvStore.putLong("MODEL_LATEST_VERSION", modelInfo.modelVersion);
                            callback.onDownloadResult(true, filePath, code);
                            return;
                        }
                        code = ExceptionCode.Error_Check;
                        Log.e("ModelManager", "md5不匹配, fileMd5 : " + fileMd5 + ", serverMd5:" + modelInfo.modelMd5);
                    } else {
                        code = ExceptionCode.Error_Download;
                        Log.e("ModelManager", "下载失败");
                    }
                    callback.onDownloadResult(false, null, code);
                }
            }

            @Override
            public void onEstimatedTimeChange(String type, long estimatedTimeMs) {
            }
        };
        DownloadManager.getInstance().addDownloadCallback(downloadCallback);
    }

    public static ModelManager getInstance() {
        if (instance == null) instance = new ModelManager();
        return instance;
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    public static int getFeatureDimensions() {
        return NativeFeatureEngine.getDimensions();
    }

    public void selectModel(Context context, boolean useNewModel) {
        File selectedModel = new File(MmkvStore.getString("MODEL_PATH", ""));
        // A stored model counts only if its file name carries the engine's suffix and the file
        // exists.
        if (selectedModel.getName().contains(BuildConfig.engine.fileSuffix)
                && selectedModel.exists()) {
            // keep the stored model when it is newer than the bundled one or no new model is wanted
            if (MmkvStore.getInt("MODEL_LATEST_VERSION", 0) > NativeFeatureEngine.version() || !useNewModel) {
                modelPath = selectedModel.getPath();
                return;
            }
        } else if (!TextUtils.isEmpty(modelInfo.modelMd5) && modelInfo.modelVersion > NativeFeatureEngine.version()) {
            File downFile = new File(modelInfo.modelUrl);
            File file = new File(context.getExternalFilesDir("middleware_model"), downFile.getName());
            if (file.exists()) {
                String localMd5 = DeviceUtils.getFileMd5(file);
                if (TextUtils.equals(localMd5, modelInfo.modelMd5)) {
                    modelPath = file.getPath();
                    MmkvStore.putString("MODEL_PATH", modelPath);
                    MmkvStore.putLong("MODEL_LATEST_VERSION", modelInfo.modelVersion);
                    return;
                }
            }
        }
        // Fallback for every other case, including a stored model that is not newer while
        // useNewModel is true: stored version 3, bundled 3, useNewModel true gives the bundled
        // file, recorded with the bundled version.
        modelPath = ensureModelFile(context, NativeFeatureEngine.getModelName());
        MmkvStore.putString("MODEL_PATH", modelPath);
        MmkvStore.putLong("MODEL_LATEST_VERSION", NativeFeatureEngine.version());
    }



    public String ensureModelFile(Context context, String fileName) {
        File dir = new File(context.getExternalFilesDir(null), "middleware_model");
        FileUtil.createDir(dir.getPath());
        File mnnFile = new File(dir, fileName);

        // The asset is copied again when the file is missing or its upper-cased MD5 differs from
        // the build's expected MD5, replacing a different file of the same name.
        if (!mnnFile.exists() || !TextUtils.equals(BuildConfig.assetsModelMd5, DeviceUtils.getFileMd5(mnnFile).toUpperCase())) {
            LogcatManager.printLogcat("模型库不存在或md5不一致");
            FileUtil.copyAssetToSd(context, fileName, mnnFile.getPath());
        }
        return mnnFile.getPath();
    }

    public boolean downloadModelIfNeeded(Context context) {
        if (TextUtils.isEmpty(modelInfo.modelMd5)) return false;

        String fileMd5 = DeviceUtils.getFileMd5ByPath(modelPath);
        int version = MmkvStore.getInt("MODEL_LATEST_VERSION", 0);

        // Acts only when the current file differs from the server model and the server version is
        // above the stored one, e.g. server 5 over stored 4.
        if (!TextUtils.equals(modelInfo.modelMd5, fileMd5) && modelInfo.modelVersion > version) {
            File downFile = new File(modelInfo.modelUrl);
            File file = new File(context.getExternalFilesDir("middleware_model"), downFile.getName());
            if (file.exists()) {
                String localMd5 = DeviceUtils.getFileMd5ByPath(file.getPath());
                if (TextUtils.equals(localMd5, modelInfo.modelMd5)) {
                    MmkvStore.putString("MODEL_PATH", file.getPath());
                    MmkvStore.putLong("MODEL_LATEST_VERSION", modelInfo.modelVersion);
                    // A matching file already on disk is reported as success at once, on this
                    // thread, with no download.
                    callback.onDownloadResult(true, file.getPath(), 0);
                    return true;
                }
            }
            // The result arrives later through downloadCallback; true here means an update was
            // started or found, not that it succeeded.
            DownloadManager.getInstance().downloadFile(modelInfo.modelUrl, file.getPath(), "MODEL");
            return true;
        }
        return false;
    }

    public void applyDeviceResult(OsDeviceResult deviceResult) {
        modelInfo.applyDeviceResult(deviceResult);
        // A flag is true only for the string "1"; any other value stores false.
        MmkvStore.putBoolean("MODEL_OPTIMIZING", TextUtils.equals(deviceResult.data.model_optimizing, "1"));
        MmkvStore.putBoolean("DATA_COLLECTION", TextUtils.equals(deviceResult.data.data_collection, "1"));
    }

    public boolean isModelOptimizing() {
        // Before any device result, optimizing defaults to on and data collection to off.
        return MmkvStore.getBoolean("MODEL_OPTIMIZING", true);
    }

    public boolean isDataCollection() {
        return MmkvStore.getBoolean("DATA_COLLECTION", false);
    }

    public String getModelPath() {
        return modelPath;
    }

    public void setCallback(ModelCallback callback) {
        this.callback = callback;
    }

    public boolean isModelOutdated() {
        File selectedModel = new File(MmkvStore.getString("MODEL_PATH", ""));
        if (selectedModel.getName().contains(BuildConfig.engine.fileSuffix)
                && selectedModel.exists()) {
            // Outdated when the stored version is below the bundled engine's; a missing or wrongly
            // named stored file is always outdated.
            return MmkvStore.getInt("MODEL_LATEST_VERSION", 0) < NativeFeatureEngine.version();
        }
        return true;
    }

    public boolean shouldUpdateModel(boolean isDiff) {
        int curModel = MmkvStore.getInt("MODEL_LATEST_VERSION");
        // Is -1 until saveModelVersion has run, so any latest version differs from it.
        int oldModel = MmkvStore.getInt("MODEL_VERSION", -1);
        // A saved value of 6 is compared as 230423.
        if (oldModel == 6) oldModel = 230423;
        // True only when isDiff is set and the versions differ: cur 7, old -1 gives true. Once
        // saveModelVersion stores cur, the same call returns false until the latest version
        // changes.
        boolean update = isDiff && (curModel != oldModel);
        Log.e("ModelManager", String.format("old=%d,cur=%d,update=%s", oldModel, curModel, update));
        return update;
    }

    public int getLatestModelVersion() {
        return MmkvStore.getInt("MODEL_LATEST_VERSION");
    }

    public void saveModelVersion() {
        MmkvStore.putLong("MODEL_VERSION", getLatestModelVersion());
    }
}

/*
 * Base class of empty event hooks that a caller subclasses, overriding only the events it needs.
 * Every method here does nothing except onModelUpdate, which by default answers MODEL_LATEST.
 */
package com.welrarex.middleware.callback;

public class MiddlewareEventCallback {
    /**
     * 中间件初始化完成
     */
    public void onInit(int exceptionCode) {
    }

    /**
     * 学习开始前
     */
    public void onBeginLoadFeature() {
    }

    public static final int PROGRESS_LOAD = 0;
    public static final int PROGRESS_LEARN = 1;
    public static final int PROGRESS_IMPORT = 2;

    /**
     * 特征重载进度更新
     */
    public void onLoadProgressChange(int progress, int type) {

    }

    /**
     * 学习结束后
     */
    public void onBatchLearn() {
    }

    /**
     * 清空特征
     */
    public void onClearFeature() {
    }

    /**
     * These are the codes onModelUpdate can return. The default implementation returns
     * MODEL_LATEST, which is 0.
     */
    public static final int MODEL_LATEST = 0;
    public static final int MODEL_CURRENT = 1;
    public static final int MODEL_DECIDE = 2;

    /**
     * 即将加载神经网络模型
     */
    public int onModelUpdate(long updateTime) {
        return MODEL_LATEST;
    }

    public void onUpgradeModel(boolean result, int errorCode) {
    }

    public void onUnbindDevice(boolean success, int code) {
    }

    public void onPreLearn(int result) {

    }

    public void onUpdateStoreInfoResult(boolean result) {
    }
}

/*
 * Wraps the osnn-lib native library. Static methods manage the expiry token, model name,
 * dimensions and label filtering, while instance methods set up a model, extract features from
 * image bytes and save photos. getFeature calls the native feature method and then copies the
 * native cache into cachedFeature, rounded to six decimals. Callers read that copy through
 * getCache until recycle runs or the next successful extraction replaces it.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.callback.FilterListener;

final class NativeFeatureEngine {

    private float[] cachedFeature;

    static {
        // A load failure is only printed, so the class still loads and a later native call fails
        // instead.
        try {
            System.loadLibrary("osnn-lib");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public NativeFeatureEngine() {
    }

    /**
     * 核心算法库版本号
     */
    public static native int version();

    protected static native void setExpireTime(String time);

    protected static native void clearExpireTime();

    protected static native String GetExpireTime();

    /**
     * Any parse failure, such as a null or non-numeric string, yields 0, which callers comparing
     * against the current time see as already expired.
     */
    public static long getExpireTime() {
        long time = 0;
        try {
            time = Long.parseLong(GetExpireTime());
        } catch (Exception e) {
        }
        return time;
    }

    private native void uninit();

    static native String getModelName();
    static native int getDimensions();

    //产品匹配功能调用核心库匹配
    static native String[] filter(String[] labels, String[] ids, float[] scores, int top, int topK);

    //回调匹配诊断日志
    static native void setListener(FilterListener listener);

    /**
     * @param modelPath 模型路径
     */
    public native int init(String modelPath, int threads);

    public native boolean setCropArea(int x, int y, int width, int height);

    public native void test(float[] data);

    public native boolean opticalFlow(byte[] bytes);

    public native void resetOpticalFlow();
    /**
     * 提取 N维特征向量
     *
     * @param bytes
     * @param width
     * @param height
     * @return 0表示成功，否则失败
     */
    native int feature(byte[] bytes, int width, int height);

    //获取图片特征
    native int getPhotoFeature(String path, float[] outFeature);

    native float[] cache();

    public int getFeature(byte[] bytes, int width, int height) {
        int ret = feature(bytes, width, height);
        if (ret == 0) {
            float[] tmp = cache();
            //验证是否有效值
            float sum = 0.0F;
            // The first five values are summed as a validity test, and a zero sum is taken to mean
            // no usable feature.
            for (int i = 0; i < 5; i++) {
                sum += tmp[i];
            }
            if (sum != 0.0F) {
                cachedFeature = new float[tmp.length];
                //6位小数
                for (int i = 0; i < tmp.length; i++) {
                    // For example, 0.12345678 becomes round(123456.78) = 123457, then 0.123457.
                    cachedFeature[i] = Math.round(tmp[i] * 1e6f) / 1e6f;
                }
            } else {
                cachedFeature = null;
            }
        }

        // When ret is non-zero, cachedFeature keeps the value from the previous extraction.
        return ret;
    }

    public void recycle() {
        cachedFeature = null;
    }

    public float[] getCache() {
        return cachedFeature;
    }

    //保存图片
    public native boolean savePhoto(String path);
    //保存原始图片
    public native boolean saveWholePhoto(String path);

    public void unInit() {
        uninit();
    }
}

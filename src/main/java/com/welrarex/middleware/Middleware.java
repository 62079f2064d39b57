/*
 * Defines the abstract entry point to the recognition middleware and keeps one process-wide
 * instance of it. Each static initialize overload fills in a default and forwards to the
 * six-argument form, which checks context and vid, fills a Config and hands it to MiddlewareImpl.
 * Later initialize calls reuse that instance and only register the callback passed in. The
 * abstract methods cover activation, camera control, recognition, SKU learning, feature packing
 * and server start and stop, and a few concrete overloads forward to them with default arguments.
 */
package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 中台接口定义
 */
public abstract class Middleware {

    /**
     * Parameters gathered by initialize and passed to the implementation's constructor. The
     * protected constructor limits creation to this package and to subclasses.
     */
    public static class Config {
        protected Config() {
        }

        public Context context;
        public MiddlewareEventCallback callback;
        public String path;
        public String vid;
        public String pid;
        public int port;
    }

    /**
     * Set by the first initialize call that passes its checks and cleared by release, so
     * getInstance returns null before initialize and after release.
     */
    private static Middleware instance;

    public static Middleware getInstance() {
        return instance;
    }

    /**
     * Forwards with a null callback and then with the defaults of the overloads below.
     */
    public static Middleware initialize(Context context, String vid) {
        return initialize(context, vid, null);
    }

    public static Middleware initialize(Context context, String vid, MiddlewareEventCallback callback) {
        // 40064 is the port used whenever the caller gives none.
        return initialize(context, vid, 40064, callback);
    }

    public static Middleware initialize(Context context, String vid, int port, MiddlewareEventCallback callback) {
        return initialize(context, vid, null, port, callback);
    }

    public static Middleware initialize(Context context, String vid, String path, int port, MiddlewareEventCallback callback) {
        // Passes BuildConfig.pid, so this path ends with config.pid set to that constant.
        return initialize(context, vid, path, BuildConfig.pid, port, callback);
    }

    /**
     * Only the first call builds the implementation, and context and vid are checked only then. On
     * later calls every argument except callback is ignored, and callback is handed to
     * addMiddlewareEventCallback even when it is null.
     */
    public static Middleware initialize(Context context, String vid, String path, String pid, int port, MiddlewareEventCallback callback) {
        if (instance == null) {
            if (context == null) {
                throw new NullPointerException("context is null");
            }
            // TextUtils.isEmpty rejects both null and "", and either one is reported as a
            // NullPointerException.
            if (TextUtils.isEmpty(vid)) {
                throw new NullPointerException("vid is null");
            }
            Middleware.Config config = new Middleware.Config();
            config.context = context;
            config.callback = callback;
            config.vid = vid;
            config.port = port;
            // A null or empty pid falls back to BuildConfig.pid, so "" becomes "03".
            if (TextUtils.isEmpty(pid)) {
                config.pid = BuildConfig.pid;
            } else {
                config.pid = pid;
            }
            // Only null selects the app's external files directory. An empty path is kept as
            // given.
            if (path == null) {
                config.path = context.getExternalFilesDir(null).toString();
            } else {
                config.path = path;
            }
            instance = new MiddlewareImpl(config);
        } else {
            // The singleton already exists, so this call adds one more listener to it.
            instance.addMiddlewareEventCallback(callback);
        }
        return instance;
    }

    public static boolean isReady() {
        // Returns false before initialize, which lets callers poll without a null check.
        return (instance != null && instance.isEngineReady());
    }

    /**
     * Clears only the static reference, so the next initialize call builds a fresh implementation.
     */
    public void release() {
        instance = null;
    }
    /**
     * 激活设备(SN、蓝牙mac、wlan mac 均传空)
     * @param token 激活token
     */
    public void activationDevice(String token) {
        // Sends empty strings, not nulls, for sn, bleMac and wlanMac.
        activationDevice(token, "", "", "");
    }

    /**
     * 激活设备
     * @param token 激活token
     * @param sn     授权的SN
     * @param bleMac 蓝牙mac
     * @param wlanMac wlan mac
     */
    public abstract void activationDevice(String token, String sn, String bleMac, String wlanMac);

    /**
     * 添加事件监听器
     * @param callback 回调接口
     */
    public abstract void addMiddlewareEventCallback(MiddlewareEventCallback callback);

    /**
     * 移出事件监听器
     * @param callback 回调接口
     */
    public abstract void removeMiddlewareEventCallback(MiddlewareEventCallback callback);

    public abstract Context getContext();

    /**
     * 获得设备的串号
     */
    public abstract String getDeviceSerial();

    /**
     * 设置摄像头亮度
     * @param brightness 亮度值
     */
    public abstract void setCameraBrightness(int brightness);

    /**
     * 获得摄像的当前亮度值
     */
    public abstract int getCameraBrightness();

    /**
     * zoomCamera and shrinkCamera take no step size, so how far each call moves is set by the
     * implementation.
     */
    public abstract void zoomCamera();

    public abstract void shrinkCamera();

    public abstract int getCameraMaxZoom();

    public abstract boolean setCameraSelectionRule(CameraManager.SelectionRule selectionRule);

    /***
     * 设置USB口的摄像头
     */
    public abstract boolean setCameraDevice(UsbDevice cameraDevice);

    public abstract void getDeviceExpireTime();

    /**
     * 判断中台引擎是否准备好
     */
    protected abstract boolean isEngineReady();

    /**
     * 识别摄像头当前的画面
     *
     * @return 返回识别结果集
     */
    public String[] recognize() {
        // Recognizes with RecognizeConfig.DEFAULT.
        return recognize(RecognizeConfig.DEFAULT);
    }

    /**
     * 识别摄像头当前的画面
     * @param rc 识别配置信息
     * @return 返回识别结果集
     */
    public abstract String[] recognize(RecognizeConfig rc);

    /**
     * 获得当前识别的结果集
     */
    public abstract String[] getResults();

    /**
     * 保存识别的照片
     * @param path 保存的路径
     * @return 保存成功返回true，失败返回false
     */
    public abstract boolean saveRecognizedPicture(String path);

    /**
     * 根据摄像头的画面，学习该货品（无任何标签）
     * @param sku 货品编号（必填）
     */
    public void update(String sku) {
        // Learns with a null tag, so the item gets no label.
        update(sku, null);
    }

    /**
     * 根据摄像头的画面，学习该货品
     * @param sku 货品编号（必填）
     * @param tag 货品标签
     */
    public abstract void update(String sku, String tag);

    /**
     * 获得sku列表
     */
    public abstract Set<String> getSkuList();

    /**
     * 根据传递的图片进行学习该货品
     * @param sku 货品编号（必填）
     * @param imageFile 图片路径
     * @param isFastLearn 是否是补充学习模式（true为补充学习模式）
     * @return 学习成功返回true，失败返回false
     */
    public abstract boolean learnPicture(String sku, File imageFile, boolean isFastLearn);


    /**
     * 根据传递的位图进行学习该货品
     * @param sku 货品编号（必填）
     * @param image 位图
     * @param isFastLearn 是否是补充学习模式（true为补充学习模式）
     * @return 学习成功返回true，失败返回false
     */
    public abstract boolean learnBitmap(String sku, Bitmap image, boolean isFastLearn);

    /**
     * 批量学习
     */
    public abstract void batchLearn();

    /***
     * 仅仅进行预学习指定的SKU
     * @param products 商品列表
     */
    public abstract void preLearn(List<Product> products);

    /**
     * 根据图片文件批量学习
     */
    public abstract void batchLearnByPicture();

    /**
     * 根据传递的sku进行单品删除
     * @param sku 货品编号
     */
    public abstract void delete(String sku);

    /**
     * 根据传递的新老sku进行修改
     */
    public abstract boolean reviseSku(String oldSku,String newSku);

    /**
     * 设置裁剪区域
     */
    public abstract boolean setCorpArea(CropArea cropArea);

    /**
     * 获得当前的裁剪区域
     */
    public abstract CropArea getCorpArea();

    /**
     * 获得中间件当前的基本对象
     */
    public abstract MiddlewareInfo getMiddlewareInfo();

    /**
     * 撤销sku
     * @param sku 货品编号
     */
    public abstract boolean revoke(String sku);

    /**
     * 批量学习完成后，调用该接口
     */
    public abstract void complete();

    /**
     * 获得当前模型的版本
     */
    public abstract String getModelVersion();

    /**
     * 快照
     */
    public abstract Bitmap snapshot();

    /**
     * 获得可学习和不可学习的SKU
     */
    public abstract Map<String, Boolean> getDistinctMap();

    /**
     * 快照显示
     */
    public abstract boolean snapshot(Bitmap bitmap);

    /**
     * 设置表面视图
     */
    public abstract boolean setPreviewDisplay(Surface holder);

    /**
     * 判断摄像头是否启动
     */
    public abstract boolean isCameraOpen();

    /**
     * 清除所有学习的特征
     */
    public abstract void clearFeature();

    /**
     * 打包文件，用于备份
     */
    public abstract File packFile();

    /**
     *解包文件
     */
    public abstract int unpack(File file);

    /**
     * 精简打包文件，用于主从打包文件
     */
    public abstract boolean packFeature(File file);

    /**
     * 精简解包文件，用于主从解包文件
     */
    public abstract int unpackFeature(File packFile, boolean isAutoClear);

    /**
     * 模型升级
     */
    public abstract boolean upgradeModel();

    /**
     * 代理商二维码
     */
    public abstract Bitmap getAgentQRCode();

    /**
     * 用户二维码
     */
    public abstract Bitmap getUserQRCode();

    /**
     * 用户解绑
     */
    public abstract void unbind();

    /**
     * 获得当前登陆设备的账户信息
     */
    public abstract StoreInfo getStoreInfo();

    /**
     * 启动服务
     */
    public abstract void startServer(boolean isStartCamera);

    /**
     * 关闭服务
     */
    public abstract void stopServer();

    /**
     * 服务程序是否启动
     */
    public abstract boolean isServerStartup();

    /**
     * 获得某个sku特征
     */
    public abstract List<FeatureInfo> getSkuFeature(String sku);

    /**
     * 删除学到的某个特征
     */
    public abstract void deleteFeature(FeatureInfo featureInfo);

    /**
     * 获得补充学习过的SKU列表
     */
    public abstract List<String> getFastLearnList();

    /**
     * 删除补充学习过的SKU
     */
    public abstract void deleteFastLearn(String sku);

    /**
     * 配置模型是否优化
     */
    public abstract void configureModel(boolean lowMode);

    /**
     * 商品信息注册
     *
     * @param code 条形码
     * @param spec 规格
     * @param name 商品名称
     */
    public abstract int setStoreInfo(String code, String spec, String name);
}

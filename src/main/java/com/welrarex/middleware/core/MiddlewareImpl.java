/*
 * Runs the recognition middleware: it wires logging, key-value storage, the device serial, the
 * database, the camera, device activation and the feature sync server, then serves recognition,
 * learning, import/export and camera calls. Activation results reach activationCallback, which
 * calls startEngine; that creates the native engine, and loadFeatures then loads the model and the
 * SKU feature registry on a worker thread before reporting through onInitResult. Most feature
 * operations require isEngineReady(), meaning the engine exists and the registry is loaded. The
 * engine field, skuRegistry, recognizedSkus, the callbacks set and MmkvStore keys are shared
 * across threads, and release() undoes what init started.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.gson.reflect.TypeToken;
import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.PayloadTask;
import com.welrarex.middleware.bean.FeatureVector;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.callback.ProgressListener;
import com.welrarex.middleware.camera.CameraBase;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.database.PreDatabase;
import com.welrarex.middleware.http.call.StoreInfoHttpCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.storage.MmkvStore;
import com.welrarex.middleware.collect.HeartbeatTask;
import com.welrarex.middleware.tcp.FeatureStore;
import com.welrarex.middleware.tcp.LearnServer;
import com.welrarex.middleware.http.ImageUploader;
import com.welrarex.middleware.utils.DeviceUtil;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.QrCodeUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.ZipUtils;
import com.welrarex.middlewareInterface.ExceptionCode;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.FeatureResult;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class MiddlewareImpl extends Middleware implements ProgressListener, StoreInfoHttpCall.StoreCallback {
    private final DeviceActivator activationManager;
    private final Context appContext;
    /**
     * A copy-on-write set lets worker threads iterate listeners while other threads add or remove
     * them, and adding the same listener twice keeps one entry.
     */
    private final Set<MiddlewareEventCallback> callbacks =
            new CopyOnWriteArraySet<>();
    private final String deviceSerial;
    private final FeatureSearch skuRegistry = new FeatureSearch();
    /**
     * Results of the last successful recognize(); update() uses each SKU's position here to decide
     * counting, collecting and learning.
     */
    private final List<String> recognizedSkus = new CopyOnWriteArrayList<>();
    private final LearnServer syncServer;
    /**
     * Non-null only between a successful onInitResult(0) and a failure result or release().
     */
    private ScheduledFuture<?> heartbeatTask = null;
    /**
     * Null until startEngine creates it and reset to null on any teardown, so most public methods
     * check it before use.
     */
    private NativeFeatureEngine engine;

    public MiddlewareImpl(Config config) {
        Context context = config.context;
        appContext = context;
        LogcatManager.getInstance().init(context);

        LogcatManager.printLogcat("====== Middleware =======");

        MmkvStore.initStorage(context, config.path);

        String activationSerial;
        // The serial is the bare device id or pid followed by the device id, depending on
        // DeviceUtil's decision for the current expire time.
        if (DeviceUtil.isOldSerialEnabled(context, NativeFeatureEngine.getExpireTime())) {
            activationSerial = DeviceUtils.getDeviceId(); // 真实的sn
        } else {
            activationSerial = config.pid + DeviceUtils.getDeviceId(); // pid + sn
        }
        // The stored value defaults to the computed serial, so a missing ACTIVATION_SERIAL counts
        // as a match and only a different stored serial enters this branch.
        if (!activationSerial.equals(MmkvStore.getString("ACTIVATION_SERIAL", activationSerial))) {
            String bluetoothMac = DeviceUtil.getBluetoothMac(config.context);
            String wlan0mac = DeviceUtil.getWlanMac();
            // When the Bluetooth or WLAN MAC matches the one saved at activation, the stored
            // serial is reused, so the device keeps the serial it was activated with.
            if (bluetoothMac != null && TextUtils.equals(bluetoothMac, MmkvStore.getString("BLUETOOTH_MAC"))) {
                activationSerial = MmkvStore.getString("ACTIVATION_SERIAL");
            } else if (wlan0mac != null && TextUtils.equals(wlan0mac, MmkvStore.getString("WLAN0_MAC"))) {
                activationSerial = MmkvStore.getString("ACTIVATION_SERIAL");
            }
            // The old serial config is reset whenever the chosen serial is 26 characters or
            // longer.
            if (activationSerial.length() >= 26) {
                //老序列号
                DeviceUtil.resetOldSerialConfig(config.context);
            }
        }
        // deviceSerial is final and fixed here, so the persisting code later writes this same
        // value.
        deviceSerial = activationSerial;
        LogcatManager.printLogcat(activationSerial);

        DownloadManager.init(context);

        DatabaseManager.init(context);

        FileUtil.createDir(new File(context.getExternalFilesDir(null), "middleware_picture").getPath());

        // The selection rule comes from the stored CAMERA_TYPE and defaults to AUTO; -1 for vid
        // and pid means no USB camera was stored.
        CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(MmkvStore.getInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.m)));
        CameraManager.getInstance().setBrightness(MmkvStore.getInt("BRIGHTNESS", 50));
        CameraManager.getInstance().open(context, MmkvStore.getInt("CAMERA_VID", -1), MmkvStore.getInt("CAMERA_PID", -1));

        // The caller's listener is registered before the activation manager is built, so
        // activation results can reach it.
        addMiddlewareEventCallback(config.callback);
        activationManager = new DeviceActivator(config.context, activationSerial, config.vid, config.pid);
        activationManager.setCallback(activationCallback);

        syncServer = new LearnServer(config.context, config.port);
        // The sync server reads and writes features through featureCallback, which is bound to
        // this instance's registry and model version.
        syncServer.setFeatureStore(featureCallback);
    }

    private final DeviceActivator.ActivationCallback activationCallback = new DeviceActivator.ActivationCallback() {
        @Override
        public void onActivateResult(int errcode) {
            LogcatManager.printLogcat("%s err_code = %d", "Middleware", errcode);
            // Code 0 persists the MACs and serial that the constructor compares on the next start,
            // then starts the engine.
            switch (errcode) {
                case 0:
                    MmkvStore.putString("BLUETOOTH_MAC", DeviceUtil.getBluetoothMac(appContext));
                    MmkvStore.putString("WLAN0_MAC", DeviceUtil.getWlanMac());
                    MmkvStore.putString("ACTIVATION_SERIAL", deviceSerial);
                    //激活成功
                    startEngine();
                    break;
                // Codes 2 to 4 still start the engine while a known expire time has not passed;
                // for example, a stored expire time one day ahead leads to startEngine, an expire
                // time of 0 reports the original code, and a passed one reports 1.
                case 2:
                case 3:
                case 4:
                    long expire = NativeFeatureEngine.getExpireTime();
                    if (expire == 0) { //曾经没有拿到过过期时间, 走未激活流程
                        onInitResult(errcode);
                        break;
                    } else if (System.currentTimeMillis() > expire) { //已经过了强制过期时间
                        onInitResult(1);
                        break;
                    }
                    startEngine();
                    break;

                default:    //激活失败
                    onInitResult(errcode);
                    break;
            }
        }

        @Override
        public void onUnbindResult(boolean result, int errcode) {
            // The engine is released and dropped here; listeners get the unbind result as-is.
            if (engine != null) {
                engine.unInit();
            }
            engine = null;
            // Listeners are told the result even when no engine existed.
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUnbindDevice(result, errcode);
            }
        }
    };

    //同步服务读写特征
    private final FeatureStore featureCallback = new FeatureStore() {
        @Override
        public boolean verify(String sku, String model) {
            return TextUtils.equals(getModelVersion(), model) && skuRegistry.isDynamicNotFull(sku);
        }

        @Override
        public void addFeature(FeatureResult result) {
            // The feature arrives as comma-separated floats; a string whose value count differs
            // from the model's dimension is dropped without storing anything.
            String[] strings = result.feature.split(",");
            if (strings.length == ModelManager.getFeatureDimensions()) {
                float[] features = new float[strings.length];
                for (int i = 0; i < strings.length; i++) {
                    features[i] = Float.parseFloat(strings[i]);
                }
                // The database id returned here becomes the vector's id, linking registry entries
                // to their rows.
                long id = DatabaseManager.getInstance().addFeature(result.sku, "", result.feature, 0f);
                // The registry gets the same flag false and last argument 1 as rows imported in
                // unpackFeature.
                skuRegistry.addFeature(new FeatureVector(result.sku, features, String.valueOf(id)), false, 1);
            }
        }

        @Override
        public FeatureResult queryFeature(String sku, String id) {
            // The lookup goes by id only; the returned result carries the caller's sku unchanged.
            String feature = DatabaseManager.getInstance().getFeatureById(id);
            if (feature == null) {
                return null;
            }
            FeatureResult result = new FeatureResult();
            result.feature = feature;
            result.sku = sku;
            return result;
        }
    };

    /**
     * Requires API 21 or later, otherwise the result is Exception_Not_Support. The synchronized
     * block keeps two activation results from creating two engines.
     */
    private void startEngine() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            onInitResult(ExceptionCode.Exception_Not_Support);
            return;
        }
        synchronized (this) {
            // An expire time of 0 makes every current time count as expired, so an engine is never
            // created without a stored expire time.
            boolean expire = System.currentTimeMillis() > NativeFeatureEngine.getExpireTime();
            LogcatManager.printLogcat("init > expire = %s", expire);
            if (expire) {
                onInitResult(1);
                return;
            }
            // A second call while an engine exists reports success again without reloading
            // anything.
            if (engine == null) {
                engine = new NativeFeatureEngine();
            } else {
                onInitResult(0);
                return;
            }
            if (!skuRegistry.isLoaded()) {
                int featureCount = DatabaseManager.getInstance().getFeatureCount();
                boolean useNewModel = true;
                // The estimate passed to listeners is 300 per stored feature, for example 10
                // features give 3000; with several listeners, the last listener's answer decides.
                if (featureCount != 0 && ModelManager.getInstance().isModelOutdated()) {   //本地库中存在特征值 并且 本地模型不是最新的
                    int which = MiddlewareEventCallback.MODEL_LATEST;
                    for (MiddlewareEventCallback callback : callbacks) {
                        which = callback.onModelUpdate(featureCount * 300L);
                    }

                    // MODEL_CURRENT keeps the current model. MODEL_DECIDE defers the choice: the
                    // engine stays created but nothing is loaded until configureModel() calls
                    // loadFeatures(). Any other value uses the new model.
                    if (which == MiddlewareEventCallback.MODEL_CURRENT) {
                        useNewModel = false;
                        LogcatManager.printLogcat("使用当前模型");
                    } else if (which == MiddlewareEventCallback.MODEL_DECIDE) {
                        LogcatManager.printLogcat("询问后决定");
                        return;
                    }
                }
                // Reached with useNewModel true when the database is empty, the model is current,
                // or a listener chose the latest model.
                loadFeatures(useNewModel);
            } else {
                onInitResult(0);
            }
        }
    }

    /**
     * Called from startEngine and configureModel; listeners get onBeginLoadFeature on the calling
     * thread, and the loading itself runs on the core pool.
     */
    void loadFeatures(boolean useNewModel) {
        LogcatManager.printLogcat("useNewModel %s", useNewModel);
        if (engine == null) {
            return;
        }
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onBeginLoadFeature();
        }

        ThreadPoolExecutorUtils.executeOnCore(new PayloadTask<Boolean>(useNewModel) {
            @Override
            public void run() {
                // payload is the useNewModel flag given to the task constructor.
                ModelManager.getInstance().selectModel(appContext, payload);
                PreDatabase.getInstance().init(appContext);

                // A single-core device gets 1 thread, anything else gets 2. A non-zero return ends
                // with Exception_Internal2, which tears the engine down.
                int ret = engine.init(ModelManager.getInstance().getModelPath(), Runtime.getRuntime().availableProcessors() == 1 ? 1 : 2);
                if (ret == 0) {
                    // The identity values are persisted again once the native engine accepts the
                    // model.
                    MmkvStore.putString("BLUETOOTH_MAC", DeviceUtil.getBluetoothMac(appContext));
                    MmkvStore.putString("WLAN0_MAC", DeviceUtil.getWlanMac());
                    MmkvStore.putString("ACTIVATION_SERIAL", deviceSerial);
                } else {
                    onInitResult(ExceptionCode.Exception_Internal2);
                    return;
                }

                // The decision whether the registry rebuilds with the new model is made after the
                // engine is initialised, from the same flag.
                boolean newModel = ModelManager.getInstance().shouldUpdateModel(payload);
                // The crop saved while no engine existed is applied here, once the engine can
                // accept it.
                setCorpArea(CropArea.parse(MmkvStore.getString("CROP")));
                skuRegistry.init(appContext);
                // Load mode 0 is the startup load; batchLearn uses 2 and batchLearnByPicture uses
                // 1, and this instance receives the progress reports.
                boolean loadSuccess = skuRegistry.load(newModel, 0, MiddlewareImpl.this);
                if (loadSuccess) {
                    ModelManager.getInstance().saveModelVersion();
                    if (newModel) {
                        // Device info is reported only when the registry was rebuilt for a new
                        // model.
                        activationManager.reportDeviceInfo();
                    }
                    onInitResult(0);
                    // The sync server restarts automatically when startServer(true) was the last
                    // stored choice.
                    if (MmkvStore.getBoolean("AUTO_START_SYNC", false)) {
                        syncServer.start();
                    }
                } else {
                    // The engine is released and cleared before onInitResult(Exception_Internal),
                    // so the teardown there does not release it twice.
                    engine.unInit();
                    engine = null;
                    onInitResult(ExceptionCode.Exception_Internal);
                }
            }
        });
    }

    /**
     * Every success and failure from activation and loading ends here: code 0 starts the
     * heartbeats, and any other code tears down the engine, sync server, heartbeat task and
     * registry before listeners hear the code.
     */
    void onInitResult(int code) {
        LogcatManager.printLogcat("InitCallback code = %d", code);
        if (code == 0) {
            if (heartbeatTask == null) {
                // The 30-minute task is scheduled once and runs immediately; later successes only
                // restart the activation heartbeat.
                heartbeatTask = ThreadPoolExecutorUtils.scheduleAtFixedRate(new HeartbeatTask(), 0, 30, TimeUnit.MINUTES);
            }
            activationManager.startHeartbeat();
        } else {
            if (engine != null) {
                engine.unInit();
                engine = null;
            }
            if (syncServer.isRunning()) {
                syncServer.stop();
            }
            if (heartbeatTask != null) {
                heartbeatTask.cancel(false);
                heartbeatTask = null;
            }
            if (skuRegistry.isLoaded()) {
                skuRegistry.release();
            }
        }
        for (MiddlewareEventCallback callback : callbacks) {
            // Each listener is called inside its own try block, so an exception from one still
            // lets the rest be notified.
            try {
                callback.onInit(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The info is logged after listeners run, so the logged feature count reflects the state
        // after teardown.
        LogcatManager.getInstance().printMiddlewareInfo(getMiddlewareInfo());
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    @Override
    public synchronized String[] recognize(RecognizeConfig config) {
        if (engine == null) {
            LogcatManager.printLogcat("算法未激活");
            return null;
        }
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
            return null;
        }
        long time = System.currentTimeMillis();

        int topk;
        boolean sv;
        boolean opticalFlow;
        // Without a config the defaults are top 5, sv on and no optical flow wait.
        if (config == null) {
            topk = 5;
            sv = true;
            opticalFlow = false;
        } else {
            topk = config.getTop_k();
            sv = config.isSv();
            opticalFlow = config.isAccurate();
        }

        String[] strings = null;

        byte[] byteBuffer;
        // Frames are taken until two consecutive frames pass the optical flow check; a failing
        // frame resets the count and waits 40 ms, so pass, fail, pass, pass ends on the fourth
        // frame.
        if (opticalFlow) {
            int count = 0;
            do {
                byteBuffer = CameraManager.getInstance().getByteBuffer();
                if (!engine.opticalFlow(byteBuffer)) {
                    count = 0;
                    ThreadPoolExecutorUtils.sleep(40);
                } else {
                    count += 1;
                }
            } while (count < 2);
            engine.resetOpticalFlow();
        } else {
            byteBuffer = CameraManager.getInstance().getByteBuffer();
        }

        // Frames are treated as 640 by 480, the same bounds setCorpArea enforces.
        int ret = engine.getFeature(byteBuffer, 640, 480);
        LogcatManager.printLogcat("get feature ret = %d, time=%dms", ret, (System.currentTimeMillis() - time));
        if (ret == 0) {
            float[] features = engine.getCache();
            // Old results are cleared only when a feature was extracted, so a failed frame leaves
            // the previous list for getResults and update.
            recognizedSkus.clear();
            //识别
            if (features != null) {
                strings = skuRegistry.search(features, sv, topk);
            }
            if (strings != null) {
                recognizedSkus.addAll(Arrays.asList(strings));
            }
        } else if (ret == 2) {
            //摄像头打开失败
            CameraManager.getInstance().reconnect();
        }
        LogcatManager.printLogcat("search time : %dms", (System.currentTimeMillis() - time));
        return strings == null ? new String[0] : strings;
    }

    @Override
    public String[] getResults() {
        // Returns a snapshot copy of the last successful recognition, empty before any.
        return recognizedSkus.toArray(new String[0]);
    }

    @Override
    public boolean saveRecognizedPicture(String path) {
        // A cached feature exists only after the engine processed a frame, so nothing is saved
        // before the first recognition.
        if (engine == null || engine.getCache() == null) {
            return false;
        }
        return savePhotoToFile(path);
    }

    public int getRecognizeCount() {
        return MmkvStore.getInt("TRC");
    }

    public int getCorrectCount() {
        return MmkvStore.getInt("TSRC");
    }

    /**
     * Takes the SKU the user confirmed after a recognition and updates accuracy counters,
     * collection and learning from its place in recognizedSkus.
     */
    @Override
    public void update(String sku, String name) {
        if (engine == null || !skuRegistry.isLoaded()) {
            LogcatManager.printLogcat("update fail");
            return;
        }
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        //计算实时准确率
        if (skuRegistry.hasSku(sku)) { //在库,更新识别数
            // Counters are read with getInt and incremented by one before being stored.
            MmkvStore.putLong("TRC", getRecognizeCount() + 1);
            DatabaseManager.getInstance().countVisit();
        }
        int index = recognizedSkus.indexOf(sku);
        if (index >= 0) { //识别结果在识别成功列表,更新成功数
            MmkvStore.putLong("TSRC", getCorrectCount() + 1);
            // The database records whether the confirmed SKU was first and whether it was the only
            // result.
            DatabaseManager.getInstance().recordSuccess(index == 0, recognizedSkus.size() == 1);
        }
        LogcatManager.printLogcat("update sku=%s index=%d", sku, index);
        // Collection needs at least two results with the confirmed SKU among them.
        if (recognizedSkus.size() >= 2 && index >= 0) {
            skuRegistry.collect(sku);
        }
        boolean optimize = ModelManager.getInstance().isModelOptimizing();
        // Learning happens when the SKU was not the top result or still has dynamic room; for
        // example, results [A, B] confirmed as B give index 1 and learn, while A confirmed with a
        // full registry and no optimizing returns early.
        boolean learn = index != 0 || skuRegistry.isDynamicNotFull(sku);
        if (!learn && !optimize) {
            LogcatManager.printLogcat("!update & !learn sku=%s", sku);
            return;
        }
        String picPath = null;
        if (learn) {
            // The frame is saved under the SKU's folder as a millisecond timestamp PNG, and only
            // when learning.
            String skuPath = new File(appContext.getExternalFilesDir("middleware_picture"), sku).getPath();
            picPath = new File(skuPath, System.currentTimeMillis() + ".png").getPath();
            FileUtil.createDir(skuPath);
            savePhotoToFile(picPath);
        }
        FeatureUpdateTask task = new FeatureUpdateTask();
        task.setUpload(optimize);
        task.setLearn(learn);
        // Features come from the engine's cache of the last processed frame, so update is meant to
        // follow recognize.
        task.setFeatures(learn ? getCachedFeature() : null);
        task.setImagePath(picPath);
        task.setSku(sku);
        task.setName(name);
        ThreadPoolExecutorUtils.executeOnCore(task);
    }

    @Override
    public Set<String> getSkuList() {
        // Returns null rather than an empty set while the registry is not loaded.
        if (skuRegistry.isLoaded()) {
            return skuRegistry.getAllSkus();
        }
        return null;
    }

    private final ModelManager.ModelCallback modelUpgradeCallback = new ModelManager.ModelCallback() {
        @Override
        public void onDownloadResult(boolean result, String path, int err) {
            // On success the engine is reinitialised with the downloaded model, stored features
            // are relearned for it, and the new version is saved; listeners hear the result and
            // error either way.
            if (result) {
                engine.init(path, Runtime.getRuntime().availableProcessors() == 1 ? 1 : 2);
                batchLearn();
                MmkvStore.putLong("MODEL_VERSION", ModelManager.getInstance().getModelInfo().modelVersion);
            }
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUpgradeModel(result, err);
            }
        }
    };

    @Override
    public void batchLearn() {
        if (engine == null || !skuRegistry.isLoaded()) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            skuRegistry.resetAll();
            skuRegistry.load(true, 2, MiddlewareImpl.this);

            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    @Override
    public void preLearn(List<Product> products) {
        // Listeners get 0 for an empty list, -1 when the engine is not ready, -2 when learning
        // cannot begin, otherwise the learner's result.
        if (products == null || products.isEmpty()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onPreLearn(0);
            }
            return;
        }

        if (!isEngineReady()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onPreLearn(-1);
            }
            return;
        }

        PayloadTask<List<Product>> runnable = new PayloadTask<List<Product>>(products) {
            @Override
            public void run() {
                PreLearner learner = new PreLearner(appContext);
                if (!learner.beginLearn()) {
                    for (MiddlewareEventCallback callback : callbacks) {
                        callback.onPreLearn(-2);
                    }
                    return;
                }
                int result = learner.learn(payload);
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onPreLearn(result);
                }
            }
        };
        // On the main thread the work moves to the other pool; on any other thread it runs
        // synchronously on the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolExecutorUtils.executeOnOther(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void batchLearnByPicture() {
        if (engine == null || !skuRegistry.isLoaded()) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            if (skuRegistry.isLoaded()) {
                skuRegistry.resetAll();
            }
            skuRegistry.load(true, 1, MiddlewareImpl.this);
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    @Override
    public boolean learnPicture(String sku, File picture, boolean hq) {
        if (engine == null || !skuRegistry.isLoaded()) {
            return false;
        }
        if (TextUtils.isEmpty(sku)) {
            return false;
        }
        if (picture == null) {
            return false;
        }
        long time = System.currentTimeMillis();
        //模型相关
        float[] features = new float[ModelManager.getFeatureDimensions()];

        if (!extractPhotoFeature(features, picture.getPath())) {
            LogcatManager.printLogcat("learn fail");
            return false;
        }

        //存图相关
        File pathFile = new File(appContext.getExternalFilesDir(null).getPath() + "/" + "middleware_picture", sku);
        // The file name is the millisecond time plus "_HQ" for high quality; deleteFastLearn
        // removes files by that marker.
        File file = new File(pathFile, String.format("%d%s.png", time, hq ? "_HQ" : ""));
        String path = file.getPath();
        FileUtil.createDir(pathFile.getPath());

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < features.length; i++) {
            if (i > 0) {
                stringBuilder.append(",");
            }
            // Values are rounded to six decimals before storing, so 0.12345678 becomes 0.123457 in
            // both the string and the registry.
            features[i] = Math.round(features[i] * 1000000) / 1000000f;
            stringBuilder.append(features[i]);
        }

        // The hq flag is stored as score 1 or 0; unpackFeature treats score 1 as high quality.
        long id = DatabaseManager.getInstance().addFeature(sku, path, stringBuilder.toString(), hq ? 1 : 0);
        skuRegistry.addFeature(new FeatureVector(sku, features, String.valueOf(id)), hq, 0);
        // The picture is copied after the database row exists, so the row's path points at this
        // copy.
        FileUtil.copyFile(picture.getPath(), path);

        String name = DatabaseManager.getInstance().getSkuName(sku);
        // The uploaded name is sku_name when the database has a name, otherwise the bare sku.
        name = TextUtils.isEmpty(name) ? sku : sku + "_" + name;
        ImageUploader.upload(name, getDeviceSerial(), path, hq, null);

        LogcatManager.printLogcat("update path=%s, time = %dms", path, (System.currentTimeMillis() - time));
        return true;
    }

    @Override
    public boolean learnBitmap(String sku, Bitmap bitmap, boolean hq) {
        if (engine == null || !skuRegistry.isLoaded()) {
            return false;
        }
        if (TextUtils.isEmpty(sku)) {
            return false;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        //模型相关
        float[] features = new float[ModelManager.getFeatureDimensions()];

        //存图相关
        File pathFile = new File(appContext.getExternalFilesDir(null).getPath() + "/" + "middleware_picture", sku);
        File file = new File(pathFile, String.format("%d%s.png", System.currentTimeMillis(), hq ? "_HQ" : ""));
        String path = file.getPath();
        FileUtil.createDir(pathFile.getPath());
        FileUtil.saveBitmap(bitmap, path);
        if (!extractPhotoFeature(features, path)) {
            FileUtil.deleteFileAt(path);
            return false;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < features.length; i++) {
            if (i > 0) {
                stringBuilder.append(",");
            }
            features[i] = Math.round(features[i] * 1000000) / 1000000f;
            stringBuilder.append(features[i]);
        }

        long id = DatabaseManager.getInstance().addFeature(sku, path, stringBuilder.toString(), hq ? 1 : 0);
        skuRegistry.addFeature(new FeatureVector(sku, features, String.valueOf(id)), hq, 0);

        String name = DatabaseManager.getInstance().getSkuName(sku);
        name = TextUtils.isEmpty(name) ? sku : sku + "_" + name;
        ImageUploader.upload(name, getDeviceSerial(), path, hq, null);

        return true;
    }

    @Override
    public void activationDevice(String activationCode, String storeName, String contactPerson, String contactTel) {
        LogcatManager.printLogcat("activation device code = %s", activationCode);
        // The result arrives later through activationCallback.onActivateResult.
        activationManager.activate(activationCode, storeName, contactPerson, contactTel);
    }

    @Override
    public void removeMiddlewareEventCallback(MiddlewareEventCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public String getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public void setCameraBrightness(int brightness) {
        // The value is stored before the camera applies it; the constructor reads BRIGHTNESS back
        // with a default of 50.
        MmkvStore.putLong("BRIGHTNESS", brightness);
        CameraManager.getInstance().setBrightness(brightness);
    }

    @Override
    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    @Override
    public void zoomCamera() {
        // Zoom changes by one step; without a camera nothing happens.
        CameraBase camera = CameraManager.getInstance().getCamera();
        if (camera != null) {
            int zoom = camera.getZoom();
            camera.setZoom(zoom + 1);
        }
    }

    @Override
    public void shrinkCamera() {
        CameraBase camera = CameraManager.getInstance().getCamera();
        if (camera != null) {
            int zoom = camera.getZoom();
            camera.setZoom(zoom - 1);
        }
    }

    @Override
    public int getCameraMaxZoom() {
        CameraBase camera = CameraManager.getInstance().getCamera();
        if (camera != null) {
            return camera.getMaxZoom();
        }
        // Returns 0 when no camera exists.
        return 0;
    }


    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        if (CameraManager.getInstance().getRule() != rule) {
            MmkvStore.putLong("CAMERA_TYPE", rule.m);
            CameraManager.getInstance().setRule(rule);
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(appContext, MmkvStore.getInt("CAMERA_VID", -1), MmkvStore.getInt("CAMERA_PID", -1));
            return true;
        }
        return false;
    }

    @Override
    public boolean setCameraDevice(UsbDevice device) {
        // A null device clears the stored ids and counts as a change only if both were set; a
        // device with a different vendor or product id is stored.
        boolean change = false;
        int cameraPid = MmkvStore.getInt("CAMERA_PID", -1);
        int cameraVid = MmkvStore.getInt("CAMERA_VID", -1);
        if (device == null) {
            MmkvStore.remove("CAMERA_PID");
            MmkvStore.remove("CAMERA_VID");
            change = cameraPid != -1 && cameraVid != -1;
        } else if (device.getVendorId() != cameraVid || device.getProductId() != cameraPid) {
            MmkvStore.putLong("CAMERA_PID", device.getProductId());
            MmkvStore.putLong("CAMERA_VID", device.getVendorId());
            change = true;
        }
        // Under the ANDROID rule the ids are still stored, but the camera is not reopened and
        // false is returned.
        change &= CameraManager.getInstance().getRule() != CameraManager.SelectionRule.ANDROID;
        Log.e("Middleware", "change = " + change);
        if (change) {
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(appContext, MmkvStore.getInt("CAMERA_VID", -1), MmkvStore.getInt("CAMERA_PID", -1));
        }
        return change;
    }


    @Override
    public void getDeviceExpireTime() {
        activationManager.requestDeviceInfo();
    }

    @Override
    protected boolean isEngineReady() {
        // The gate used by most feature operations: both the engine and a loaded registry are
        // required.
        return engine != null && skuRegistry.isLoaded();
    }

    @Override
    public void addMiddlewareEventCallback(MiddlewareEventCallback callback) {
        // Null listeners are ignored, so the constructor's config callback may be null.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * Maps progress to 0-100 on PROGRESS_LEARN. With total 0 the division gives NaN or infinity;
     * these cast to 0 or to the int maximum, and the maximum is then capped to 100.
     */
    @Override
    public void reportFeatureProgress(int progress, int total) {
        for (MiddlewareEventCallback callback : callbacks) {
            float percent = (1f * progress / total) * 100;
            callback.onLoadProgressChange(Math.min((int) percent, 100), MiddlewareEventCallback.PROGRESS_LEARN);
        }
    }

    @Override
    public void reportLoadProgressLower(int progress, int total) {
        for (MiddlewareEventCallback callback : callbacks) {
            float percent = (1f * progress / total) * 50;
            callback.onLoadProgressChange(Math.min((int) percent, 50), MiddlewareEventCallback.PROGRESS_LOAD);
        }
    }

    @Override
    public void reportLoadProgressUpper(int progress, int total) {
        for (MiddlewareEventCallback callback : callbacks) {
            int percent = (int) ((1f * progress / total) * 50 + 50);
            callback.onLoadProgressChange(Math.min(percent, 100), MiddlewareEventCallback.PROGRESS_LOAD);
        }
    }

    /**
     * Expects a non-null engine; update checks this before calling.
     */
    float[] getCachedFeature() {
        return engine.getCache();
    }

    boolean extractPhotoFeature(float[] floats, String path) {
        // Native return 0 means the features were written into the given array.
        return engine.getPhotoFeature(path, floats) == 0;
    }

    public FeatureSearch getSkuRegistry() {
        return skuRegistry;
    }

    /**
     * Saves the engine's last processed frame; mkdir creates only the immediate parent, so a
     * missing grandparent directory makes it return false.
     */
    public boolean savePhotoToFile(String path) {
        if (engine == null) {
            return false;
        }
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File parentFile = new File(path).getParentFile();
        if (parentFile == null) {
            return false;
        }
        if (!parentFile.exists()) {
            if (!parentFile.mkdir()) {
                return false;
            }
        }
        return engine.savePhoto(path);
    }

    /**
     * Same checks as savePhotoToFile but saves the whole frame through saveWholePhoto.
     */
    public boolean saveWholePhotoToFile(String path) {
        if (engine == null) {
            return false;
        }
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File parentFile = new File(path).getParentFile();
        if (parentFile == null) {
            return false;
        }
        if (!parentFile.exists()) {
            if (!parentFile.mkdir()) {
                return false;
            }
        }
        return engine.saveWholePhoto(path);
    }

    @Override
    public void delete(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                skuRegistry.removeSku(sku);
                DatabaseManager.getInstance().deleteBySku(sku);
                FileUtil.deleteDir(appContext.getExternalFilesDir(null).getPath() + "/" + "middleware_picture" + "/" + sku);
            }
        });
    }

    @Override
    public boolean reviseSku(String oldSku, String newSku) {
        boolean res = false;
        // Returns false while the registry is not loaded.
        if (skuRegistry.isLoaded()) {
            res = skuRegistry.renameSku(newSku, oldSku);
        }
        return res;
    }

    @Override
    public boolean setCorpArea(CropArea area) {
        if (area == null) {
            LogcatManager.printLogcat("set corp area : null");
            MmkvStore.remove("CROP");
            if (engine != null) {
                return engine.setCropArea(0, 0, 640, 480);
            }
        } else {
            LogcatManager.printLogcat("set corp area : %s", area.toString());
            if (engine != null) {
                if (area.getX() >= 0
                        && area.getY() >= 0
                        && area.getW() >= 0
                        && area.getH() >= 0
                        && area.getX() + area.getW() <= 640
                        && area.getY() + area.getH() <= 480
                        && area.getX() + area.getW() >= 0
                        && area.getY() + area.getH() >= 0) {
                    MmkvStore.putString("CROP", area.toString());
                    return engine.setCropArea(area.getX(), area.getY(), area.getW(), area.getH());
                } else {
                    //非法剪切区域
                    return false;
                }
            } else {
                // Without an engine the area is saved unchecked and applied by loadFeatures once
                // the engine exists; null areas with no engine also return true.
                MmkvStore.putString("CROP", area.toString());
            }
        }
        return true;
    }

    @Override
    public CropArea getCorpArea() {
        LogcatManager.printLogcat("get corp area");
        return CropArea.parse(MmkvStore.getString("CROP"));
    }

    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        MiddlewareInfo middlewareInfo = new MiddlewareInfo();
        // The version field is the library's version code.
        middlewareInfo.setVer(String.valueOf(BuildConfig.VersionCode));
        middlewareInfo.setExpireTime(NativeFeatureEngine.getExpireTime());
        middlewareInfo.setDeviceSerial(deviceSerial);
        middlewareInfo.setSdk(String.valueOf(Build.VERSION.SDK_INT));
        middlewareInfo.setCpuArch(DeviceUtils.getAbiList());
        middlewareInfo.setFirmware(Build.DISPLAY);
        middlewareInfo.setFeatureCount(String.valueOf(this.skuRegistry.getFeatureCount()));
        return middlewareInfo;
    }

    @Override
    public synchronized boolean revoke(String sku) {
        boolean res = false;
        if (skuRegistry.isLoaded()) {
            res = skuRegistry.removeDynamicFeature(sku);
        }
        return res;
    }

    @Override
    public void complete() {
        // Calls the engine's recycle only when an engine exists.
        if (engine != null) {
            engine.recycle();
        }
    }

    @Override
    public Bitmap snapshot() {
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public Map<String, Boolean> getDistinctMap() {
        return DatabaseManager.getInstance().getPictureFlags();
    }

    /**
     * Returns "" when no model version has been stored; verify and the feature import compare
     * against this string.
     */
    @Override
    public String getModelVersion() {
        int version = MmkvStore.getInt("MODEL_LATEST_VERSION", -1);
        if (version == -1) {
            return "";
        } else {
            return String.valueOf(version);
        }
    }

    @Override
    public boolean snapshot(Bitmap des) {
        return CameraManager.getInstance().snapshot(des);
    }

    @Override
    public boolean setPreviewDisplay(Surface surface) {
        return CameraManager.getInstance().setPreviewDisplay(surface);
    }

    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    @Override
    public void clearFeature() {
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                LogcatManager.printLogcat("start clear feature");
                if (skuRegistry.isLoaded()) {
                    skuRegistry.resetAll();
                }
                DatabaseManager.getInstance().clearAllTables();

                LogcatManager.printLogcat("clear feature finish");

                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onClearFeature();
                }
            }
        });
    }

    @Override
    public File packFile() {
        if (!isEngineReady()) {
            return null;
        }
        if (skuRegistry.getFeatureCount() == 0) {
            return null;
        }
        try {
            File zipFile = new File(appContext.getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
            File tempFile = new File(appContext.getExternalFilesDir(null), "distinctMap.txt");
            DeviceUtils.writeFile(tempFile, JsonUtil.toJson(getDistinctMap()));
            ZipUtils.zip(Arrays.asList(tempFile, appContext.getExternalFilesDir("middleware_picture")), zipFile);
            // The temporary JSON file is deleted only after the zip succeeds.
            tempFile.delete();
            return zipFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int unpack(File file) {
        if (!isEngineReady()) {
            return -1;
        }
        if (file == null || !file.exists() || !file.isFile()) {
            return -2;
        }
        File tempFile = new File(appContext.getExternalFilesDir(null), String.valueOf(System.currentTimeMillis()));
        FileUtil.createDir(appContext.getExternalFilesDir("middleware_picture").getPath());
        try {
            ZipUtils.unzip(file, tempFile);
        } catch (IOException e) {
            e.printStackTrace();
            return -3;
        }
        Map<String, Boolean> pictureMap = null;
        File map = new File(tempFile, "distinctMap.txt");
        if (map.exists()) {
            String json = DeviceUtils.readFileText(map);
            if (!TextUtils.isEmpty(json)) {
                // The map keys are picture file names; a name mapped to true is learned as high
                // quality.
                pictureMap = JsonUtil.fromJson(json, new TypeToken<Map<String, Boolean>>() {
                }.getType());
            }
        }
        int count = 0;
        File[] files = new File(tempFile, "middleware_picture").listFiles();
        if (files != null) {
            // Each folder under middleware_picture names a SKU, and each picture inside goes
            // through learnPicture, which also copies and uploads it.
            for (File skuDir : files) {
                File[] pictures = skuDir.listFiles();
                if (pictures != null) {
                    for (File picture : pictures) {
                        if (learnPicture(skuDir.getName(), picture, pictureMap != null && Boolean.TRUE.equals(pictureMap.get(picture.getName())))) {
                            count++;
                        }
                    }
                }
            }
        }
        // The extracted folder is removed once all pictures are processed.
        FileUtil.deleteRecursively(tempFile);
        return count;
    }


    @Override
    public boolean packFeature(File file) {
        if (file == null || TextUtils.isEmpty(file.getPath())) {
            return false;
        }
        File dbFile = getContext().getDatabasePath("middleware.db");
        if (!dbFile.exists()) {
            LogcatManager.printLogcat("db不存在");
            return false;
        }
        File parent = file.getParentFile();
        if (parent == null || !parent.canWrite()) {
            LogcatManager.printLogcat("父目录是空或无权限写入");
            return false;
        }
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        try {
            ZipUtils.zip(Collections.singletonList(dbFile), file);
            LogcatManager.printLogcat("打包成功%s", file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public int unpackFeature(File file, boolean append) {
        if (!isEngineReady()) {
            return -1;
        }
        if (file == null) {
            return -2;
        }
        if (!file.exists()) {
            LogcatManager.printLogcat("文件不存在%s", file.getPath());
            return -2;
        }
        if (!file.isFile()) {
            LogcatManager.printLogcat("%s不是文件", file.getPath());
            return -2;
        }
        if (!file.canRead()) {
            LogcatManager.printLogcat("%s无权限访问", file.getPath());
            return -2;
        }
        int i = file.getName().lastIndexOf(".");
        String suffix = i == -1 ? null : file.getName().substring(i);
        File dbFile = file;
        File tempFile = null;
        File tempDir = null;
        // A .zip input is copied and extracted into timestamped temp entries; any other file is
        // opened directly as the database.
        if (TextUtils.equals(".zip", suffix)) {     //zip方式
            tempFile = new File(getContext().getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
            FileUtil.copyFile(file.getPath(), tempFile.getPath());
            tempDir = new File(tempFile.getParent(), String.valueOf(System.currentTimeMillis()));
            tempDir.mkdir();
            try {
                ZipUtils.unzip(tempFile, tempDir);
            } catch (IOException e) {
                e.printStackTrace();
                tempFile.delete();
                return -3;
            }
            dbFile = new File(tempDir, "middleware.db");
            if (!dbFile.exists()) {
                FileUtil.deleteRecursively(tempDir);
                tempFile.delete();
                return -2;
            }
        }

        SQLiteDatabase importDB;
        try {
            importDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            return -2;
        }
        Cursor cursor = importDB.rawQuery("SELECT VERSION FROM FRESH GROUP BY VERSION", null);
        // An empty FRESH table cleans up the temp files and imports nothing.
        if (cursor.getCount() == 0) {
            cursor.close();
            importDB.close();
            FileUtil.deleteRecursively(tempDir);
            FileUtil.deleteFile(tempFile);
            return 0;
        }

        cursor.moveToFirst();
        boolean exists = false;
        while (!cursor.isAfterLast()) {
            String version = cursor.getString(0);
            // Rows count only if some VERSION equals getModelVersion(); features from another
            // model are never imported.
            if (TextUtils.equals(version, getModelVersion())) {
                exists = true;
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        if (!exists) {
            importDB.close();
            FileUtil.deleteRecursively(tempDir);
            FileUtil.deleteFile(tempFile);
            return -4;
        }

        // Without append, the registry and all tables are wiped before the import.
        if (!append) {
            skuRegistry.resetAll();
            DatabaseManager.getInstance().clearAllTables();
        }
        int count = 0;
        cursor = importDB.rawQuery("SELECT CATEGORY,FEATURE,ID,SCORES FROM FRESH WHERE VERSION = ?", new String[]{getModelVersion()});
        int total = cursor.getCount();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String category = cursor.getString(0);
            String strFeatures = cursor.getString(1);
            float scores = cursor.getFloat(cursor.getColumnIndex("SCORES"));
            String[] strings = strFeatures.split(",");
            float[] features = new float[strings.length];
            for (int i1 = 0; i1 < strings.length; i1++) {
                features[i1] = Float.parseFloat(strings[i1]);
            }

            // Score 1 is treated as high quality, matching how learnPicture() stores the hq flag.
            // The registry takes the id the database assigns, not the file's own id, so
            // deleteFeature() finds it.
            String id = String.valueOf(DatabaseManager.getInstance().addFeature(category, "", strFeatures, scores));
            skuRegistry.addFeature(new FeatureVector(category, features, id), scores == 1, 1);
            count++;
            for (MiddlewareEventCallback callback : callbacks) {
                // Progress goes to PROGRESS_IMPORT, e.g. 50 of 200 rows gives 25.
                float percent = (1f * count / total) * 100;
                callback.onLoadProgressChange(Math.min((int) percent, 100), MiddlewareEventCallback.PROGRESS_IMPORT);
            }
            cursor.moveToNext();
        }
        cursor.close();
        importDB.close();
        FileUtil.deleteRecursively(tempDir);
        FileUtil.deleteFile(tempFile);
        return count;
    }

    @Override
    public boolean upgradeModel() {
        if (!isEngineReady()) {
            return false;
        }
        ModelManager.getInstance().setCallback(modelUpgradeCallback);
        return ModelManager.getInstance().downloadModelIfNeeded(appContext);
    }

    @Override
    public Bitmap getAgentQRCode() {
        // Encodes the device serial and the activation pid in a 400-pixel QR code with a
        // transparent background.
        return QrCodeUtil.createQrCode(String.format("https://portal.example/H5/#/activate?device_id=%s&softType=%s", getDeviceSerial(), activationManager.getPid()), 400, Color.TRANSPARENT);
    }

    @Override
    public Bitmap getUserQRCode() {
        // Encodes only the device serial in a 400-pixel QR code.
        return QrCodeUtil.createQrCode(String.format("https://portal.example/H5/#/nonLogin?device_id=%s", getDeviceSerial()), 400, Color.TRANSPARENT);
    }

    @Override
    public void unbind() {
        // When not ready, listeners get an immediate failure with code 1, yet the unbind request
        // is still sent.
        if (!isEngineReady()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUnbindDevice(false, 1);
            }
        }
        activationManager.unbind();
    }

    @Override
    public StoreInfo getStoreInfo() {
        // Each stored field defaults to an empty string.
        return new StoreInfo(MmkvStore.getString("STORE_NAME",""),MmkvStore.getString("USER_NAME",""),MmkvStore.getString("PHONE_NUMBER",""));
    }

    @Override
    public void startServer(boolean autoStart) {
        if (!isEngineReady()) {
            return;
        }
        // The flag is stored so loadFeatures restarts the server after the next successful init.
        MmkvStore.putBoolean("AUTO_START_SYNC", autoStart);
        syncServer.start();
    }

    @Override
    public void stopServer() {
        // Clearing the flag stops automatic restarts on later inits.
        MmkvStore.putBoolean("AUTO_START_SYNC", false);
        syncServer.stop();
    }

    @Override
    public boolean isServerStartup() {
        return syncServer.isRunning();
    }

    @Override
    public List<FeatureInfo> getSkuFeature(String sku) {
        if (!isEngineReady()) {
            return null;
        }
        return DatabaseManager.getInstance().getFeaturesBySku(sku);
    }

    @Override
    public void deleteFeature(FeatureInfo featureInfo) {
        if (!isEngineReady()) {
            return;
        }
        if (featureInfo != null) {
            FileUtil.deleteFileAt(DatabaseManager.getInstance().getPicturePath(featureInfo.id));
            DatabaseManager.getInstance().deleteById(featureInfo.id);
            skuRegistry.removeFixedFeature(featureInfo.sku, featureInfo.id);
        }
    }

    @Override
    public List<String> getFastLearnList() {
        if (!isEngineReady()) {
            return null;
        }
        return DatabaseManager.getInstance().getSkuList();
    }

    @Override
    public void deleteFastLearn(String sku) {
        if (!isEngineReady()) {
            return;
        }
        File[] files = new File(String.format("%s/%s/%s", appContext.getExternalFilesDir(null).getPath(), "middleware_picture", sku)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().contains("HQ")) {
                    file.delete();
                }
            }
        }
        DatabaseManager.getInstance().removeSku(sku);
        skuRegistry.removeFixedSku(sku);
    }

    @Override
    public void configureModel(boolean useNewModel) {
        if (!skuRegistry.isLoaded()) {
            loadFeatures(useNewModel);
        }
    }

    @Override
    public int setStoreInfo(String storeName, String userName, String phoneNumber) {
        if (TextUtils.isEmpty(storeName)) {
            return -1;
        }
        if (TextUtils.isEmpty(userName)) {
            return -2;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            return -3;
        }
        StoreInfoHttpCall storeInfoHttpCall = new StoreInfoHttpCall(storeName,userName,phoneNumber);
        storeInfoHttpCall.setHttpCallback(this);
        storeInfoHttpCall.execute();
        return 0;
    }

    @Override
    public void onResult(boolean result) {
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onUpdateStoreInfoResult(result);
        }
    }

    public void sendLearnInfo(String fid, String sku) {
        // The current model version is sent with each learn notice so peers can check it in
        // verify.
        syncServer.sendLearnInfo(fid, sku, getModelVersion());
    }

    @Override
    public void release() {
        if (engine != null) {
            engine.unInit();
            engine = null;
        }
        if (CameraManager.getInstance().isOpen()) {
            CameraManager.getInstance().release();
        }
        if (syncServer.isRunning()) {
            syncServer.stop();
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel(false);
            heartbeatTask = null;
        }
        callbacks.clear();
        if (skuRegistry.isLoaded()) {
            skuRegistry.release();
        }
        activationManager.stopHeartbeat();
        super.release();
    }
}

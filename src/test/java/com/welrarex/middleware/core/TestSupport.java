package com.welrarex.middleware.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.cloud.CloudServer;
import com.welrarex.middleware.shadow.ShadowNativeFeatureEngine;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the cloud stand-in, sets the two settings, resets the singletons that Robolectric keeps
 * between tests, and begins tests behind the licence as shared/PROJECT.md says.
 */
public class TestSupport {
    /**
     * Started once per JVM by reset() and never stopped here, so every test after the first shares
     * one server and its folder.
     */
    public static CloudServer cloud;
    public static File cloudDir;

    /** Records every event as "name:args" so a test can wait for one. */
    public static class Events extends MiddlewareEventCallback {
        public final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        public final List<String> log = new CopyOnWriteArrayList<>();

        @Override public void onInit(int code) { add("init:" + code); }
        @Override public void onLoadProgressChange(int progress, int type) { add("progress:" + type + ":" + progress); }
        @Override public void onBatchLearn() { add("batchLearn"); }
        @Override public void onClearFeature() { add("clearFeature"); }
        @Override public void onUpgradeModel(boolean result, int errorCode) { add("upgradeModel:" + result + ":" + errorCode); }
        @Override public void onUnbindDevice(boolean success, int code) { add("unbind:" + success + ":" + code); }
        @Override public void onPreLearn(int result) { add("preLearn:" + result); }
        @Override public void onUpdateStoreInfoResult(boolean result) { add("storeInfo:" + result); }

        private void add(String event) {
            log.add(event);
            queue.add(event);
        }

        /** Waits until the event has come, consumed or not. */
        public void awaitLogged(String event) throws InterruptedException {
            // Reads log, which keeps every event, so this also finds one that await() already took
            // off the queue. It checks every 20 ms for up to 20 s.
            for (long end = System.currentTimeMillis() + 20000; !log.contains(event); Thread.sleep(20)) {
                assertTrue("no event " + event, System.currentTimeMillis() < end);
            }
        }

        /** Waits for the first event starting with prefix and returns it. */
        public String await(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            // Events that do not match are taken off the queue and dropped, though log still has
            // them. Once the 20 s are spent, poll gets a negative wait and returns null at once.
            for (String e; (e = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (e.startsWith(prefix)) return e;
            }
            throw new AssertionError("no event " + prefix);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh start: cloud stand-in and settings on, singletons cleared. */
    public static void reset() throws Exception {
        if (cloud == null) {
            cloudDir = Files.createTempDirectory("cloud").toFile();
            cloud = new CloudServer(cloudDir);
            cloud.start();
        }
        System.setProperty("middleware.server", cloud.url());
        System.setProperty("middleware.sync.group", "127.0.0.1");
        // the work a previous test left on the core pool ends before the singletons go
        ExecutorService core = ReflectionHelpers.getStaticField(ThreadPoolExecutorUtils.class, "core");
        // If that task has not finished within 20 s, get throws TimeoutException and the test
        // fails.
        core.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Released before the field is cleared, since afterwards getInstance() no longer reaches
        // it.
        if (Middleware.getInstance() != null) {
            Middleware.getInstance().release();
        }
        ReflectionHelpers.setStaticField(Middleware.class, "instance", null);
        ReflectionHelpers.setStaticField(com.welrarex.middleware.database.DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ModelManager.class, "instance", null);
        ReflectionHelpers.setStaticField(com.welrarex.middleware.manager.DownloadManager.class, "manager", null);
        ReflectionHelpers.setStaticField(com.welrarex.middleware.database.PreDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(com.welrarex.middleware.log.LogcatManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
        // Cleared so that stores opened before the next MMKV.initialize do not use the previous
        // test's folder.
        ReflectionHelpers.setStaticField(com.tencent.mmkv.MMKV.class, "rootDir", null);
    }

    public static MiddlewareImpl initialize(Events events) {
        return (MiddlewareImpl) Middleware.initialize(context(), "vid", 40164, events);
    }

    /** Begins behind the licence: the engine put in by reflection, then loadFeatures(true). */
    public static MiddlewareImpl startEngine(Events events) throws Exception {
        reset();
        MiddlewareImpl middleware = initialize(events);
        ReflectionHelpers.setField(middleware, "engine", new NativeFeatureEngine());
        middleware.loadFeatures(true);
        // The first init event must be init:0; an init with any other code fails here.
        assertEquals("init:0", events.await("init:"));
        return middleware;
    }

    /** A PNG of one colour, as a user's picture of a product. */
    public static File picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context().getCacheDir(), name + ".png");
        FileUtil.saveBitmap(bitmap, file.getPath());
        return file;
    }

    /** Pictures of a red and a green SKU learned, and a reddish frame in front of the camera. */
    public static void learnRedAndGreenShowingRed(MiddlewareImpl middleware) throws Exception {
        assertTrue(middleware.learnPicture("red", picture("red", Color.rgb(200, 30, 30)), false));
        assertTrue(middleware.learnPicture("green", picture("green", Color.rgb(40, 170, 60)), false));
        showFrame(Color.rgb(190, 40, 35));
    }

    /** An NV21 frame of one colour, fed through Robolectric's camera. */
    public static void showFrame(int color) {
        int[] yuv = ShadowNativeFeatureEngine.rgbToYuv(Color.red(color), Color.green(color), Color.blue(color));
        // The cast keeps the low 8 bits, so a value from 128 to 255 becomes a negative byte with
        // the same bits.
        byte y = (byte) yuv[0], u = (byte) yuv[1], v = (byte) yuv[2];
        // NV21 at 640 x 480: 307200 Y bytes, then 153600 bytes of V and U taken in turn, 460800 in
        // all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Index 307200 is even, so the chroma starts with V, the order NV21 uses.
            frame[i] = i < 640 * 480 ? y : (i % 2 == 0 ? v : u);
        }
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance().getCamera(), "camera");
        // Fails the test when the camera wrapper holds no Camera yet.
        assertNotNull(camera);
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
    }
}

package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.ModelInfo;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final TestSupport.Events events = new TestSupport.Events();

    @Test
    public void storedFeaturesLoadOnTheNextStartWithProgress() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        assertTrue(Middleware.isReady());
        assertEquals("1", middleware.getModelVersion());
        middleware.learnPicture("red", TestSupport.picture("red", Color.RED), false);
        middleware.learnPicture("green", TestSupport.picture("green", Color.GREEN), false);
        middleware.release();
        assertFalse(Middleware.isReady());

        TestSupport.Events next = new TestSupport.Events();
        middleware = TestSupport.startEngine(next);
        assertTrue(next.log.contains("progress:0:50"));
        assertTrue(next.log.contains("progress:0:100"));
        assertEquals(2, middleware.getSkuList().size());
        MiddlewareInfo info = middleware.getMiddlewareInfo();
        assertEquals("2", info.getFeatureCount());
        assertEquals(middleware.getDeviceSerial(), info.getDeviceSerial());
    }

    @Test
    public void configureModelLoadsOnlyWhileNothingIsLoaded() throws Exception {
        TestSupport.reset();
        MiddlewareImpl middleware = TestSupport.initialize(events);
        ReflectionHelpers.setField(middleware, "engine", new NativeFeatureEngine());
        middleware.configureModel(false);
        assertEquals("init:0", events.await("init:"));
        middleware.configureModel(true);
        Thread.sleep(300);
        assertEquals(1, events.log.stream().filter(e -> e.startsWith("init:")).count());
        assertTrue(Middleware.isReady());
    }

    @Test
    public void upgradeModelChecksTheDownloadedFile() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        File served = new File(TestSupport.cloudDir, "files/feature_v2.ai");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "model 2".getBytes());
        ModelInfo info = ModelManager.getInstance().getModelInfo();
        info.modelMd5 = DeviceUtils.getFileMd5(served);
        info.modelVersion = 2;
        info.modelUrl = TestSupport.cloud.url() + "/files/feature_v2.ai";
        assertTrue(middleware.upgradeModel());
        assertEquals("upgradeModel:true:0", events.await("upgradeModel:"));
        assertEquals("2", middleware.getModelVersion());
        events.awaitLogged("batchLearn");

        info.modelMd5 = "0123456789ABCDEF0123456789ABCDEF";
        info.modelVersion = 3;
        Files.write(new File(served.getParentFile(), "feature_v3.ai").toPath(), "model 3".getBytes());
        info.modelUrl = TestSupport.cloud.url() + "/files/feature_v3.ai";
        assertTrue(middleware.upgradeModel());
        assertEquals("upgradeModel:false:11", events.await("upgradeModel:"));
        assertEquals("2", middleware.getModelVersion());

        File local = new File(TestSupport.context().getExternalFilesDir("middleware_model"), "feature_v4.ai");
        Files.write(local.toPath(), "model 4".getBytes());
        info.modelMd5 = DeviceUtils.getFileMd5(local);
        info.modelVersion = 4;
        info.modelUrl = TestSupport.cloud.url() + "/files/feature_v4.ai";
        assertTrue(middleware.upgradeModel());
        assertEquals("upgradeModel:true:0", events.await("upgradeModel:"));
        assertEquals("4", middleware.getModelVersion());
        events.await("batchLearn");
    }
}

/*
 * Tests the feature engine's life cycle: features learned in one run are reloaded on the next
 * start with progress events, a model is configured only while none is loaded, and a model upgrade
 * checks the downloaded file. Each test starts the engine through TestSupport and reads results
 * from Events. Model upgrades are staged by editing the ModelInfo that ModelManager holds, so the
 * next upgradeModel call sees a new version, URL and MD5.
 */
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
        // Release must make the middleware not ready, so the next startEngine does a full start
        // that reads the stored features.
        middleware.release();
        assertFalse(Middleware.isReady());

        // A second listener keeps the reload's events apart from the first run's log.
        TestSupport.Events next = new TestSupport.Events();
        middleware = TestSupport.startEngine(next);
        // With two stored features, one progress step per feature gives 50 after the first and 100
        // after the second.
        assertTrue(next.log.contains("progress:0:50"));
        assertTrue(next.log.contains("progress:0:100"));
        assertEquals(2, middleware.getSkuList().size());
        MiddlewareInfo info = middleware.getMiddlewareInfo();
        // The feature count comes back as a string: "2" for the two reloaded pictures.
        assertEquals("2", info.getFeatureCount());
        assertEquals(middleware.getDeviceSerial(), info.getDeviceSerial());
    }

    @Test
    public void configureModelLoadsOnlyWhileNothingIsLoaded() throws Exception {
        TestSupport.reset();
        MiddlewareImpl middleware = TestSupport.initialize(events);
        // Puts a new engine into the private field by reflection, so configureModel has an engine
        // with no model loaded.
        ReflectionHelpers.setField(middleware, "engine", new NativeFeatureEngine());
        middleware.configureModel(false);
        assertEquals("init:0", events.await("init:"));
        middleware.configureModel(true);
        // A second init event would come later, so the test waits a fixed 300 ms before checking
        // that exactly one init event was logged.
        Thread.sleep(300);
        assertEquals(1, events.log.stream().filter(e -> e.startsWith("init:")).count());
        assertTrue(Middleware.isReady());
    }

    @Test
    public void upgradeModelChecksTheDownloadedFile() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        File served = new File(TestSupport.cloudDir, "files/feature_v2.ai");
        served.getParentFile().mkdirs();
        ModelInfo info = ModelManager.getInstance().getModelInfo();
        // Version 2 is served from the cloud's files folder with a matching MD5.
        offer(info, served, 2);
        // True only means the upgrade was started; the outcome arrives as the upgradeModel event.
        assertTrue(middleware.upgradeModel());
        assertEquals("upgradeModel:true:0", events.await("upgradeModel:"));
        assertEquals("2", middleware.getModelVersion());
        // A successful upgrade is followed by a batch learn, which must finish before the next
        // upgrade.
        events.awaitLogged("batchLearn");

        offer(info, new File(served.getParentFile(), "feature_v3.ai"), 3);
        // The MD5 is overwritten after offer computed the real one, so the downloaded file fails
        // the check with code 11 and version 2 stays.
        info.modelMd5 = "0123456789ABCDEF0123456789ABCDEF";
        assertTrue(middleware.upgradeModel());
        assertEquals("upgradeModel:false:11", events.await("upgradeModel:"));
        assertEquals("2", middleware.getModelVersion());

        // The file is written into the device's middleware_model folder instead of the cloud
        // folder, and the upgrade is still expected to succeed as version 4.
        offer(info, new File(TestSupport.context().getExternalFilesDir("middleware_model"), "feature_v4.ai"), 4);
        assertTrue(middleware.upgradeModel());
        assertEquals("upgradeModel:true:0", events.await("upgradeModel:"));
        assertEquals("4", middleware.getModelVersion());
        events.await("batchLearn");
    }

    /** Writes "model N" into the file and offers it as version N at the cloud's files/ URL. */
    private static void offer(ModelInfo info, File file, int version) throws Exception {
        Files.write(file.toPath(), ("model " + version).getBytes());
        // The digest is taken after the write, so it matches the exact bytes "model N".
        info.modelMd5 = DeviceUtils.getFileMd5(file);
        info.modelVersion = version;
        // The URL path uses only the file name, whatever folder the file was written to.
        info.modelUrl = TestSupport.cloud.url() + "/files/" + file.getName();
    }
}

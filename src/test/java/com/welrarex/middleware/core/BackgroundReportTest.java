/*
 * Robolectric tests for the background uploads. A heartbeat must write a day record whose counters
 * reflect one recognition confirmed as red. With data collection switched on, a later confirmed
 * recognition must produce a zip sample. Both tests poll for files under the test cloud directory
 * instead of expecting them at once.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import com.welrarex.middleware.collect.HeartbeatTask;
import com.welrarex.middleware.storage.MmkvStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackgroundReportTest {
    private final TestSupport.Events events = new TestSupport.Events();

    /**
     * Learns red and green with red shown, checks that both are ranked, then confirms red. This
     * leaves one recognition whose top result was correct.
     */
    private MiddlewareImpl recognizeAndUpdateRed() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        TestSupport.learnRedAndGreenShowingRed(middleware);
        assertEquals(2, middleware.recognize().length);
        middleware.update("red");
        return middleware;
    }

    @Test
    public void heartbeatUploadsTheDayRecord() throws Exception {
        recognizeAndUpdateRed();
        new HeartbeatTask().run();
        String record = null;
        // Polls every 50 ms for up to 15 seconds until a record file mentions both learned SKUs.
        for (long end = System.currentTimeMillis() + 15000; record == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (File file : files("record")) {
                String text = new String(Files.readAllBytes(file.toPath()));
                record = text.contains("sku_count=2") ? text : null;
            }
        }
        assertNotNull(record);
        // One recognize followed by one update gives a total of 1, and 1 each for successes and
        // top-1 hits.
        assertTrue(record.contains("total_count=1"));
        assertTrue(record.contains("total_success=1"));
        assertTrue(record.contains("top1=1"));
    }

    @Test
    public void dataCollectionUploadsARankedSample() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        TestSupport.learnRedAndGreenShowingRed(middleware);
        assertEquals(2, middleware.recognize().length);
        MmkvStore.putBoolean("DATA_COLLECTION", true);
        // Counting the existing zips first lets the test detect exactly one new sample.
        int before = files("rankup").size();
        // no search has kept its candidates yet: nothing to collect
        middleware.update("red");
        assertEquals(2, middleware.recognize().length);
        middleware.update("red");
        // Waits up to 15 seconds for the folder to gain a file.
        for (long end = System.currentTimeMillis() + 15000; files("rankup").size() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        List<File> zips = files("rankup");
        assertEquals(before + 1, zips.size());
        List<String> names = new ArrayList<>();
        // files sorts by path, and the last file is taken as the new sample.
        try (ZipFile zip = new ZipFile(zips.get(zips.size() - 1))) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // The sample must contain the query image and the image of the rank 1 hit.
        assertTrue(names.contains("query.png"));
        assertTrue(names.contains("rank1_hit.png"));
    }

    private static List<File> files(String folder) {
        File[] files = new File(TestSupport.cloudDir, folder).listFiles();
        List<File> list = new ArrayList<>();
        // A missing folder makes listFiles return null; it is treated as an empty folder.
        Collections.addAll(list, files == null ? new File[0] : files);
        Collections.sort(list);
        return list;
    }
}

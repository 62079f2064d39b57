/*
 * Tests changes to learned SKUs: renaming, revoking, deleting, clearing, and handling fast-learned
 * features. Each test starts the engine and learns single-colour pictures through TestSupport. It
 * then checks the SKU list, the per-SKU features and the counts in the registry and the database.
 * delete and clearFeature finish in the background, so the test polls or awaits an event before
 * checking.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SkuManagementTest {
    private final TestSupport.Events events = new TestSupport.Events();

    @Test
    public void reviseRevokeDeleteAndClear() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        middleware.learnPicture("red", TestSupport.picture("red", Color.RED), false);
        middleware.learnPicture("green", TestSupport.picture("green", Color.GREEN), false);

        // Renaming red to apple succeeds and moves its single feature to the new name.
        assertTrue(middleware.reviseSku("red", "apple"));
        // Renaming apple to green is refused while green is already learned.
        assertFalse(middleware.reviseSku("apple", "green"));
        assertTrue(middleware.getSkuList().contains("apple"));
        assertFalse(middleware.getSkuList().contains("red"));
        assertEquals(1, middleware.getSkuFeature("apple").size());

        assertTrue(middleware.revoke("apple"));
        // A second revoke finds nothing left under apple and returns false.
        assertFalse(middleware.revoke("apple"));
        assertFalse(middleware.getSkuList().contains("apple"));

        middleware.delete("green");
        long end = System.currentTimeMillis() + 10000;
        // delete finishes in the background, so the list is polled every 20 ms for up to 10
        // seconds.
        while (middleware.getSkuList().contains("green") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(middleware.getSkuList().isEmpty());
        assertTrue(middleware.getSkuFeature("green").isEmpty());

        middleware.learnPicture("blue", TestSupport.picture("blue", Color.BLUE), false);
        middleware.clearFeature();
        // clearFeature reports when it is done, so the checks below see the cleared state.
        events.await("clearFeature");
        assertTrue(middleware.getSkuList().isEmpty());
        assertEquals(0, DatabaseManager.getInstance().getFeatureCount());
    }

    @Test
    public void fastLearnedFeatures() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        middleware.learnPicture("pear", TestSupport.picture("pear1", Color.YELLOW), true);
        Thread.sleep(2);
        middleware.learnPicture("pear", TestSupport.picture("pear2", Color.rgb(250, 250, 10)), true);
        middleware.learnPicture("plum", TestSupport.picture("plum", Color.MAGENTA), false);

        // Two fast pear features give a single "pear" entry; plum was not learned fast and is not
        // listed.
        assertEquals(Collections.singletonList("pear"), middleware.getFastLearnList());
        Map<String, Boolean> distinct = middleware.getDistinctMap();
        assertEquals(3, distinct.size());
        // Three entries, two of them true, matching the two fast pear features.
        assertEquals(2, Collections.frequency(distinct.values(), true));

        FeatureInfo info = middleware.getSkuFeature("pear").get(0);
        assertTrue(info.isFast);
        middleware.deleteFeature(info);
        // Deleting one feature removes its picture file and leaves 3 - 1 = 2 features.
        assertFalse(new File(info.file).exists());
        assertEquals(2, middleware.getSkuRegistry().getFeatureCount());

        middleware.deleteFastLearn("pear");
        assertTrue(middleware.getFastLearnList().isEmpty());
        assertFalse(middleware.getSkuList().contains("pear"));
        // Deleting the fast-learned pear removes its remaining feature and the SKU, leaving only
        // plum.
        assertEquals(1, middleware.getSkuRegistry().getFeatureCount());
    }
}

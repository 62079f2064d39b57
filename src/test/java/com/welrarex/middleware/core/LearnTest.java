/*
 * Tests the learning paths: learning one picture file or bitmap per SKU, pre-learning from a
 * product list, and batch relearning. Batch learning can rebuild from the picture folder plus
 * pre-learned features, or from the picture folder only. Each test starts the engine through
 * TestSupport and counts features in the SKU registry, and it waits on Events for calls that
 * report when they finish.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middlewareInterface.bean.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LearnTest {
    private final TestSupport.Events events = new TestSupport.Events();

    @Test
    public void learnPictureAndBitmap() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        // The last argument marks the feature as fast-learned; the picture is a generated
        // single-colour image from TestSupport.
        assertTrue(middleware.learnPicture("red", TestSupport.picture("red", Color.RED), true));
        // A 32x32 in-memory bitmap is enough for learnBitmap.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        assertTrue(middleware.learnBitmap("green", bitmap, false));
        assertEquals(2, middleware.getSkuList().size());
        assertTrue(middleware.getSkuList().containsAll(Arrays.asList("red", "green")));

        // An empty SKU or a missing file is refused with false.
        assertFalse(middleware.learnPicture("", TestSupport.picture("blue", Color.BLUE), false));
        assertFalse(middleware.learnPicture("blue", new File("/no/such.png"), false));
        assertFalse(middleware.learnBitmap("", bitmap, false));
        // The refused calls added nothing: the count is still the two features from red and green.
        assertEquals(2, middleware.getSkuRegistry().getFeatureCount());
    }

    @Test
    public void preLearnTakesFeaturesOfTheMatchingCategory() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        // An empty product list still reports, with a count of 0.
        middleware.preLearn(Collections.emptyList());
        assertEquals("preLearn:0", events.await("preLearn:"));
        middleware.preLearn(Arrays.asList(new Product("P100", "apple"), new Product("P200", "durian")));
        // Only one of the two products is taken, so the count is 1: P100 (apple) is learned and
        // P200 (durian) is not.
        assertEquals("preLearn:1", events.await("preLearn:"));
        assertTrue(middleware.getSkuList().contains("P100"));
        assertFalse(middleware.getSkuList().contains("P200"));
    }

    @Test
    public void batchLearnRebuildsFeaturesFromThePictures() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        middleware.learnPicture("red", TestSupport.picture("red1", Color.RED), false);
        // A short pause, so the second red picture is learned at a later millisecond than the
        // first.
        Thread.sleep(2);
        middleware.learnPicture("red", TestSupport.picture("red2", Color.rgb(220, 0, 0)), false);
        middleware.learnPicture("green", TestSupport.picture("green", Color.GREEN), false);
        middleware.preLearn(Collections.singletonList(new Product("P100", "apple")));
        events.await("preLearn:");
        // Four features: two red, one green and the pre-learned P100.
        assertEquals(4, middleware.getSkuRegistry().getFeatureCount());

        // a picture whose file has gone is dropped; pre-learned features come back from pre.db
        String id = middleware.getSkuFeature("red").get(0).id;
        // Deletes the picture file behind the first red feature, so the rebuild finds it gone.
        new File(DatabaseManager.getInstance().getPicturePath(id)).delete();
        middleware.batchLearn();
        events.await("batchLearn");
        // 4 - 1 = 3: one red, green and P100 are left.
        assertEquals(3, middleware.getSkuRegistry().getFeatureCount());
        assertTrue(middleware.getSkuList().contains("P100"));

        // by picture: only the picture folder counts
        middleware.batchLearnByPicture();
        events.await("batchLearn");
        // Only red and green have pictures, so the pre-learned P100 is dropped and 2 features
        // remain.
        assertEquals(2, middleware.getSkuRegistry().getFeatureCount());
        assertFalse(middleware.getSkuList().contains("P100"));
    }
}

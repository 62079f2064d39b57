/*
 * Robolectric tests for backups. Two SKUs are learned, red with its flag true and green with
 * false. They are exported either whole with packFile or as a feature database with packFeature,
 * cleared, and then restored. The tests check the count or error code each restore returns and
 * what remains afterwards.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final TestSupport.Events events = new TestSupport.Events();

    private MiddlewareImpl startWithTwoSkus() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        // The true flag puts red, and only red, in the fast learn list checked later.
        middleware.learnPicture("red", TestSupport.picture("red", Color.RED), true);
        middleware.learnPicture("green", TestSupport.picture("green", Color.GREEN), false);
        return middleware;
    }

    @Test
    public void packFileThenUnpackRestoresTheSkus() throws Exception {
        MiddlewareImpl middleware = startWithTwoSkus();
        File zip = middleware.packFile();
        assertNotNull(zip);
        middleware.clearFeature();
        // clearFeature completes later, so the test waits for its event before checking that the
        // list is empty.
        events.await("clearFeature");
        assertTrue(middleware.getSkuList().isEmpty());

        // Here unpack returns the number of restored SKUs; a missing archive gives -2.
        assertEquals(2, middleware.unpack(zip));
        assertEquals(new HashSet<>(Arrays.asList("red", "green")), middleware.getSkuList());
        assertEquals(Arrays.asList("red"), middleware.getFastLearnList());
        assertEquals(-2, middleware.unpack(new File(zip.getParent(), "missing.zip")));
    }

    @Test
    public void packFeatureThenUnpackFeatureImportsTheRows() throws Exception {
        MiddlewareImpl middleware = startWithTwoSkus();
        File zip = new File(TestSupport.context().getCacheDir(), "features.zip");
        assertTrue(middleware.packFeature(zip));
        middleware.clearFeature();
        events.await("clearFeature");

        assertEquals(2, middleware.unpackFeature(zip, false));
        assertEquals(new HashSet<>(Arrays.asList("red", "green")), middleware.getSkuList());
        assertEquals(2, middleware.getSkuRegistry().getFeatureCount());
        middleware.deleteFeature(middleware.getSkuFeature("red").get(0));
        assertEquals(1, middleware.getSkuRegistry().getFeatureCount());
        // After one of red's features is deleted, importing the same file again still reports 2
        // rows.
        assertEquals(2, middleware.unpackFeature(zip, false));

        assertEquals(-2, middleware.unpackFeature(new File(zip.getParent(), "missing.db"), true));
        File other = new File(TestSupport.context().getCacheDir(), "other.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(other, null);
        // A database with a FRESH table holding one blue row at version 99 is rejected with -4,
        // and the two existing features remain.
        db.execSQL("CREATE TABLE FRESH(ID INTEGER PRIMARY KEY, FEATURE TEXT, CATEGORY TEXT, SCORES TEXT, VERSION INTEGER)");
        db.execSQL("INSERT INTO FRESH(FEATURE, CATEGORY, SCORES, VERSION) VALUES(?, ?, ?, ?)", new Object[]{"0.5,0.5", "blue", "0", 99});
        db.close();
        assertEquals(-4, middleware.unpackFeature(other, true));
        assertEquals(2, middleware.getSkuRegistry().getFeatureCount());
    }
}

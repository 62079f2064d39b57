/*
 * Tests several storage and parsing rules. Feature limits come from fs.ini, they trim stored rows
 * and evict the oldest entry. The daily RECORD table keeps one row per day, sets an uploaded flag
 * on it and later deletes it. Other tests cover the offline allowance after a recent contact,
 * CropArea parsing and a one-time import of old MMKV keys. FeatureSearch keeps its limits in
 * static fields shared by all tests, so they are put back after each test.
 */
package com.welrarex.middleware.core;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.tencent.mmkv.MMKV;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.RecognizeRecord;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.storage.MmkvStore;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middlewareInterface.bean.CropArea;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final TestSupport.Events events = new TestSupport.Events();

    @After
    public void restoreLimits() {
        // Puts back 20 and 10, so limits read from fs.ini in one test do not carry into the next.
        FeatureSearch.dynamicLimit = 20;
        FeatureSearch.fixedLimit = 10;
    }

    @Test
    public void limitsFromFsIniEvictTheOldestAndTrimStoredRows() throws Exception {
        MiddlewareImpl middleware = TestSupport.startEngine(events);
        // Three red pictures with slightly different colours, each at a later millisecond, give
        // three stored rows in age order.
        for (int i = 0; i < 3; i++) {
            middleware.learnPicture("red", TestSupport.picture("red" + i, Color.rgb(200 + i, 0, 0)), false);
            Thread.sleep(2);
        }
        middleware.release();
        File ini = new File(TestSupport.context().getExternalFilesDir(null), "fs.ini");
        // The keys differ in case and spacing ("dynamic = 2", "Fixed=1"), and both must be read.
        DeviceUtils.writeFile(ini, "dynamic = 2\nFixed=1\n");

        // the next start trims the stored rows to the limit, newest kept
        middleware = TestSupport.startEngine(events);
        assertEquals(2, FeatureSearch.dynamicLimit);
        assertEquals(1, FeatureSearch.fixedLimit);
        // Three stored rows are trimmed to the dynamic limit of 2.
        assertEquals(2, DatabaseManager.getInstance().getFeatureCount());
        // The id found for red before the new learns must survive the evictions below.
        String newest = DatabaseManager.getInstance().getIdByPlu("red");

        // a full set evicts its oldest entry; fixed features have their own limit
        assertFalse(middleware.getSkuRegistry().isDynamicNotFull("red"));
        // The dynamic set is full, so its oldest entry is evicted and the count stays at 2.
        middleware.learnPicture("red", TestSupport.picture("red3", Color.rgb(210, 0, 0)), false);
        middleware.learnPicture("red", TestSupport.picture("redHq1", Color.rgb(220, 0, 0)), true);
        // The second fast picture exceeds the fixed limit of 1 and evicts the first, giving 2
        // dynamic + 1 fixed = 3.
        middleware.learnPicture("red", TestSupport.picture("redHq2", Color.rgb(230, 0, 0)), true);
        assertEquals(3, middleware.getSkuRegistry().getFeatureCount());
        assertNotNull(DatabaseManager.getInstance().getFeatureById(newest));
        assertEquals(3, DatabaseManager.getInstance().getFeatureCount());
    }

    @Test
    public void recordTableKeepsOneRowADay() throws Exception {
        TestSupport.reset();
        TestSupport.initialize(events);
        DatabaseManager db = DatabaseManager.getInstance();
        db.recordSuccess(true, true);
        // A success recorded before any visit creates no row for today.
        assertNull(db.getTodayRecord());
        db.countVisit();
        db.countVisit();
        db.recordSuccess(true, false);
        RecognizeRecord record = db.getTodayRecord();
        // Two visits and one top-1 success that was not the only candidate: totals 2 and 1, top1
        // 1, onlyOne 0.
        assertEquals(2, record.getTotalCount());
        assertEquals(1, record.getTotalSuccess());
        assertEquals(1, record.getTop1());
        assertEquals(0, record.getOnlyOne());

        // an uploaded day is flagged while it is today, and counting goes on
        db.updateRecordForDate(record.getTime());
        // Once the row is flagged, getTodayRecord no longer reports it.
        assertNull(db.getTodayRecord());
        db.countVisit();
        // Counting goes on in the flagged row: 2 + 1 = 3.
        assertEquals(3, db.getTodayRecord().getTotalCount());

        // an earlier day is reported, then deleted once uploaded
        SQLiteDatabase sql = db.getDatabase();
        // Rows with MISS 0 are the ones reported, so setting it to 1 everywhere hides today's row
        // and leaves only the inserted day to report.
        sql.execSQL("UPDATE RECORD SET MISS=?", new Object[]{1});
        sql.execSQL("INSERT INTO RECORD(TIME, COU, SUC, MISS) VALUES(?, ?, ?, ?)", new Object[]{"2020-01-01", 4, 2, 0});
        assertEquals("2020-01-01", db.getTodayRecord().getTime());
        db.updateRecordForDate("2020-01-01");
        assertNull(db.getTodayRecord());
        sql.execSQL("INSERT INTO RECORD(TIME, COU, SUC, MISS) VALUES(?, ?, ?, ?)", new Object[]{"2020-01-02", 4, 2, 1});
        // The uploaded 2020-01-01 row and the 2020-01-02 row with MISS 1 are removed, leaving
        // today's row as the only one.
        db.deleteStaleRecords();
        assertEquals(1, (int) android.database.DatabaseUtils.longForQuery(sql, "SELECT COUNT(*) FROM RECORD", null));
        // The record is keyed by today's date in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), record.getTime());
    }

    @Test
    public void offlineUseNeedsARecentContactForOtherPids() throws Exception {
        TestSupport.reset();
        Middleware.initialize(TestSupport.context(), "vid", null, "05", 40164, events);
        // A last contact stamped now gives pid 05 its offline allowance.
        MmkvStore.putLong("OFFLINE_TIME", System.currentTimeMillis());
        Middleware.getInstance().getDeviceExpireTime();
        // offline use is allowed, so the engine is tried and finds no expiry time
        assertEquals("init:1", events.await("init:"));
    }

    @Test
    public void cropAreaParsing() {
        assertNull(CropArea.parse(null));
        assertNull(CropArea.parse(""));
        // Fewer than four parts or a part that is not a number gives null.
        assertNull(CropArea.parse("1,2,3"));
        assertNull(CropArea.parse("a,2,3,4"));
        // toString and parse must round-trip all four values.
        CropArea area = CropArea.parse(new CropArea(10, 20, 300, 200).toString());
        assertEquals(10, area.getX());
        assertEquals(20, area.getY());
        assertEquals(300, area.getW());
        assertEquals(200, area.getH());
    }

    @Test
    public void legacyKeysAreImportedOnce() throws Exception {
        TestSupport.reset();
        String dir = TestSupport.context().getExternalFilesDir(null).getPath();
        // Writes the old keys into the default MMKV in the same folder before MmkvStore starts, as
        // an older install would have left them.
        MMKV.initialize(TestSupport.context(), dir);
        MMKV legacy = MMKV.defaultMMKV();
        legacy.encode("CROP", "1,2,3,4");
        legacy.encode("TRC", 5);
        legacy.encode("MODEL_VERSION", 6.0d);
        MmkvStore.initStorage(TestSupport.context(), dir);
        assertEquals("1,2,3,4", MmkvStore.getString("CROP"));
        assertEquals(5, MmkvStore.getInt("TRC"));
        // The stored double 6.0 is read back as the int 6.
        assertEquals(6, MmkvStore.getInt("MODEL_VERSION"));
        // The default passed is true, so false means the import flag was stored after the import.
        assertFalse(MmkvStore.getBoolean("import", true));

        legacy.encode("TRC", 9);
        MmkvStore.initStorage(TestSupport.context(), dir);
        // A second start does not import again: the new old value 9 is ignored and 5 stays.
        assertEquals(5, MmkvStore.getInt("TRC"));
    }
}

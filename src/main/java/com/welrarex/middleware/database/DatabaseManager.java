/*
 * Gives the rest of the middleware one entry point to the SQLite file middleware.db, whose schema
 * DatabaseHelper creates and upgrades. Each public method gets a readable or writable database
 * from the helper and passes it to one or more table objects: the feature DAO, PictureTable for
 * picture rows, RecordTable for daily recognition counts and NameTable for SKU names. init must
 * run before getInstance returns anything but null. addFeature and removeExpiredFeatures wrap
 * their feature and picture changes in one transaction, while the other methods that touch several
 * tables run each step on its own.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrarex.middleware.bean.FeatureIndex;
import com.welrarex.middleware.bean.ProductRecord;
import com.welrarex.middleware.bean.RecognizeItem;
import com.welrarex.middleware.bean.RecognizeRecord;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import java.util.List;
import java.util.Map;

public class DatabaseManager {
    /**
     * Set only by init and null until then, so every getInstance caller depends on init having run
     * first.
     */
    private static DatabaseManager instance;
    /**
     * Each method fetches its database through this helper on every call instead of keeping a
     * database object in a field.
     */
    private DatabaseHelper helper;
    private final FeatureDao freshTable;
    private final PictureTable pictureTable;
    private final RecordTable recordTable;
    private final NameTable nameTable;

    public static DatabaseManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    /**
     * Only builds the helper and the table objects. The file is opened on the first
     * getReadableDatabase or getWritableDatabase call, and that is where onCreate or onUpgrade
     * runs.
     */
    public DatabaseManager(Context context) {
        helper = new DatabaseHelper(context);
        freshTable = new FeatureDao();
        pictureTable = new PictureTable();
        recordTable = new RecordTable();
        nameTable = new NameTable();
    }

    public void removeExpiredFeatures() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Feature removal and the matching picture-row deletion commit together. If either throws,
        // endTransaction runs without setTransactionSuccessful, which rolls both back, and the
        // exception is only printed, not passed on.
        db.beginTransaction();
        try {
            List<String> fids = freshTable.removeExcessFeatures(db);
            // The ids that removeExcessFeatures returns are used as PIC.FID values, so the picture
            // rows of the removed features go in the same transaction.
            pictureTable.deleteByFids(db, fids);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void clearFreshFeatures() {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.clearFeatures(true, db);
    }

    public void clearPictures() {
        SQLiteDatabase db = helper.getWritableDatabase();
        pictureTable.deleteAll(db);
    }

    public void clearAllTables() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Passes false where clearFreshFeatures passes true. RECORD is not touched, so daily
        // statistics survive a full clear.
        freshTable.clearFeatures(false, db);
        pictureTable.deleteAll(db);
        nameTable.clear(db);
        // Deletes the middleware_picture directory with its files and recreates it empty.
        // getExternalFilesDir must not return null here, or a NullPointerException is thrown after
        // the tables have already been cleared.
        FileUtil.deleteDir(helper.context.getExternalFilesDir(null).getPath() + "/"
                + "middleware_picture");
        FileUtil.createDir(helper.context.getExternalFilesDir("middleware_picture").getPath());
    }

    public void deleteBySku(String sku) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes both the SKU's features and its picture rows, unlike deleteFeaturesBySku, which
        // leaves PIC alone.
        freshTable.deleteByCategory(db, sku);
        pictureTable.deleteBySku(db, sku);
    }

    public void deleteFeaturesBySku(String sku) {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.deleteCategoryPreFeatures(db, sku);
    }

    public void deleteById(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The picture row is matched by the same id, because PIC.FID holds the feature id as text.
        freshTable.deleteById(db, id);
        pictureTable.deleteByFid(db, id);
    }

    public String getIdByPlu(String plu) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return freshTable.findLatestIdByCategory(db, plu);
    }

    public void clearFresh() {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.deleteOutdatedPreFeatures(db);
    }

    public void clearOutdatedFresh() {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.deleteOutdatedFeatures(db);
    }

    /**
     * Feature-only variant of deleteById: the PIC row with this FID stays.
     */
    public void deleteFreshById(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.deleteById(db, id);
    }

    public long addFeature(String sku, String imgPath, String feature, float fixedScore) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        // Stays -1 unless both inserts succeed. For example, if insertFeature returns 42 but
        // addPicture throws, the rollback also undoes feature 42 and -1 is returned.
        long fid = -1;
        try {
            // 特征先保存进数据库再将图片存起来
            fid = freshTable.insertFeature(sku, feature, fixedScore, db);
            // The new feature id becomes the picture's FID, which is why the feature is inserted
            // first. addPicture also trims older pictures of the same SKU before it adds this one.
            pictureTable.addPicture(sku, String.valueOf(fid), imgPath, db, fixedScore);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            fid = -1;
        } finally {
            db.endTransaction();
        }
        return fid;

    }

    /**
     * Not transactional and adds no picture. The name is written first, and a later name for the
     * same categoryId replaces the earlier one. Then a feature row is inserted carrying the name
     * and the fixed value 2.
     */
    public long addFeatureWithName(String categoryId, String categoryName, String feature) {
        SQLiteDatabase db = helper.getWritableDatabase();
        nameTable.saveName(categoryId, categoryName, db);
        return freshTable.insertNamedFeature(categoryId, feature, 2,
                categoryName, db);
    }

    /**
     * Returns the helper's writable database itself; saveFeature uses it the same way.
     */
    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public void saveFeature(String id, String feature, int modelVersion) {
        SQLiteDatabase db = getDatabase();
        freshTable.updateFeatureVersion(id, feature, modelVersion, db);
    }

    public int getFeatureCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return freshTable.countFeatures(db);
    }

    public void loadFeatures(FeatureIndex index, int count, int offset) {
        SQLiteDatabase db = helper.getReadableDatabase();
        freshTable.loadFeatures(db, index, count, offset);
    }

    /**
     * With isUploadAll false, only pictures whose feature VERSION differs from the current model
     * version are listed. PictureTable.getPictures does the paging.
     */
    public List<RecognizeItem> getPictures(boolean isUploadAll) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return pictureTable.getPictures(db, isUploadAll);
    }

    public Map<String, Boolean> getPictureFlags() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return pictureTable.getPictureFlags(db);
    }

    public int getFreshCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return freshTable.countCategories(db);
    }

    public String getFeatureById(String fid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return freshTable.getFeatureValue(db, fid);
    }

    /**
     * Null when no picture row has this FID.
     */
    public String getPicturePath(String fid) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return pictureTable.getPathByFid(db, fid);
    }

    public void countVisit() {
        SQLiteDatabase db = helper.getWritableDatabase();
        recordTable.countVisit(db);
    }

    public void recordSuccess(boolean top1, boolean onlyOne) {
        SQLiteDatabase db = helper.getWritableDatabase();
        recordTable.recordSuccess(db, top1, onlyOne);
    }

    public void deleteStaleRecords() {
        SQLiteDatabase db = helper.getWritableDatabase();
        recordTable.deleteStale(db);
    }

    public RecognizeRecord getTodayRecord() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return recordTable.queryToday(db);
    }

    /**
     * For today's date the row is only flagged MISS; for any other date it is deleted.
     */
    public void updateRecordForDate(String date) {
        SQLiteDatabase db = helper.getWritableDatabase();
        recordTable.markMiss(date, db);
    }

    public void updatePlu(String newPlu, String oldPlu, boolean distinct) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only the feature DAO is called with the new and old values; picture and name rows are
        // not changed here.
        freshTable.renameCategory(db, newPlu, oldPlu);
    }

    public List<ProductRecord> getRecordList() {
        SQLiteDatabase db = helper.getWritableDatabase();
        return freshTable.getPreFeatures(db);
    }

    public List<FeatureInfo> getFeaturesBySku(String sku) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return freshTable.getFeatureInfosByCategory(db, sku);
    }

    public List<String> getSkuList() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return freshTable.getFreshCategories(db);
    }

    public void removeSku(String sku) {
        SQLiteDatabase db = helper.getWritableDatabase();
        freshTable.deleteFreshCategory(db, sku);
    }

    /**
     * Null when NAME has no row for the SKU.
     */
    public String getSkuName(String sku) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return nameTable.queryName(sku, db);
    }

    /**
     * 数据库帮助类
     **/
    static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept so that clearAllTables can reach the app's external files directory.
         */
        Context context;

        public DatabaseHelper(Context context) {
            // Version 11 must match the last onUpgrade step. Raising it needs a new if block in
            // onUpgrade and the same change in onCreate.
            super(context, "middleware.db", null, 11);
            this.context = context;
        }

        /**
         * Runs only when the file is first created. It builds all four tables in the version-11
         * layout directly, so no onUpgrade step ever runs on them.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // 特征表
            db.execSQL("CREATE TABLE FRESH(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "FEATURE TEXT," + "CATEGORY TEXT," + "SCORES TEXT," + "TIME TEXT,"
                    + "VERSION INTEGER DEFAULT 0," + "TYPE INTEGER DEFAULT 0," + "NAME TEXT);");
            // 创建图片表
            db.execSQL("CREATE TABLE PIC(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "PATH TEXT," + "SKU TEXT," + "FID TEXT,"
                    + "UPLOAD CHAR(1) DEFAULT 1);");
            // 记录表
            db.execSQL("CREATE TABLE RECORD(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "TIME TEXT," + "COU TEXT," + "SUC TEXT,"
                    + "MISS CHAR(1) DEFAULT 0,"
                    + "TOP1 TEXT," + "ONLYONE TEXT);");
            db.execSQL("CREATE TABLE NAME(" + "SKU TEXT PRIMARY KEY," + "NAME TEXT);");
        }

        /**
         * The steps are cumulative: each block lifts the schema from n-1 to n, so a database at
         * version 5 runs the blocks for 6 through 11 in order. SQLiteOpenHelper runs this inside a
         * transaction, so an exception from any unguarded step rolls the whole upgrade back.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 升级逻辑
            if (oldVersion < 3) {
                db.execSQL("CREATE TABLE RECORD(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "TIME TEXT," + "COU TEXT," + "SUC TEXT);");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'FID' TEXT");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TIME' TEXT");
            }
            if (oldVersion < 6) {
                // Only this step tolerates a failing ALTER, such as a VERSION column that already
                // exists; the error is printed and the later steps still run.
                try {
                    db.execSQL("ALTER TABLE 'FRESH' ADD 'VERSION' INTEGER DEFAULT 0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'MISS' CHAR(1) DEFAULT 0");
            }
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'TOP1' TEXT");
                db.execSQL("ALTER TABLE 'RECORD' ADD 'ONLYONE' TEXT");
            }
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'UPLOAD' CHAR(1) DEFAULT 1");
            }
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TYPE' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'FRESH' ADD 'NAME' TEXT");
            }
            if (oldVersion < 11) {
                db.execSQL("CREATE TABLE NAME(" + "SKU TEXT PRIMARY KEY,"
                        + "NAME TEXT);");
            }
        }
    }
}

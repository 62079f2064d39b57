/*
 * Reads and writes feature rows in the SQLite table FRESH, with pictures in table PIC linked by
 * FID, always on a database handle passed in by the caller. Each row holds a CATEGORY (the sku), a
 * serialized FEATURE string, a SCORES value in which several queries single out 0.0 and 1.0, the
 * model VERSION, a TYPE and an optional NAME. Inserts stamp the latest model version, and
 * loadFeatures pages rows of the current model version into a FeatureIndex. The delete methods
 * prune rows by id, category, type, version or per-group limit.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureIndex;
import com.welrarex.middleware.bean.FeatureVector;
import com.welrarex.middleware.bean.ProductRecord;
import com.welrarex.middleware.core.FeatureSearch;
import com.welrarex.middleware.core.ModelManager;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import java.util.ArrayList;
import java.util.List;

class FeatureDao {


    /**
     * 插入特征
     *
     * @param category       商品码
     * @param featureString  特征
     * @param score          分值
     * @param sqLiteDatabase 数据库
     */
    public long insertFeature(String category, String featureString, float score, SQLiteDatabase sqLiteDatabase) {
        // Plain rows get TYPE 0 and the latest model version; loadFeatures selects by VERSION, so
        // this stamp decides which model's load sees the row. insert returns the new row id, or -1
        // on error.
        ContentValues contentValues = new ContentValues();
        contentValues.put("CATEGORY", category);
        contentValues.put("FEATURE", featureString);
        contentValues.put("SCORES", score);
        contentValues.put("VERSION", ModelManager.getInstance().getLatestModelVersion());
        contentValues.put("TYPE", 0);
        return sqLiteDatabase.insert("FRESH", null, contentValues);
    }

    /**
     * 插入命名特征
     *
     * @param category       商品码
     * @param featureString  特征
     * @param type           类型
     * @param sqLiteDatabase 数据库
     */
    public long insertNamedFeature(String category, String featureString, int type, String name, SQLiteDatabase sqLiteDatabase) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("CATEGORY", category);
        contentValues.put("FEATURE", featureString);
        // Named rows always score 0 and take the caller's TYPE; TYPE 2 rows are the ones
        // getPreFeatures and deleteCategoryPreFeatures work on.
        contentValues.put("SCORES", 0f);
        contentValues.put("VERSION", ModelManager.getInstance().getLatestModelVersion());
        contentValues.put("TYPE", type);
        contentValues.put("NAME", name);
        return sqLiteDatabase.insert("FRESH", null, contentValues);
    }

    /**
     * 更新商品特征
     *
     * @param fid            特征id（SQLite数据库）
     * @param feature        特征
     * @param sqLiteDatabase 数据库
     */
    public void updateFeatureVersion(String fid, String feature, int version, SQLiteDatabase sqLiteDatabase) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("FEATURE", feature);
        contentValues.put("VERSION", version);
        // Rewrites one row's vector together with its model version; an unknown fid changes
        // nothing.
        sqLiteDatabase.update("FRESH", contentValues, "ID=?", new String[]{fid});
    }

    /**
     * 获取特征分类数量
     *
     * @param sqLiteDatabase 数据库
     */
    public int countCategories(SQLiteDatabase sqLiteDatabase) {
        // GROUP BY yields one row per distinct category, so the cursor's row count is the number
        // of categories.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT CATEGORY FROM FRESH GROUP BY CATEGORY", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * 加载特征到内存 批量操作
     *
     * @param sqLiteDatabase 数据库
     */
    public void loadFeatures(SQLiteDatabase sqLiteDatabase, FeatureIndex index, int total, int offset) {
        // Pages hold at most 200 rows from offset on: for total 450 and offset 0 the queries ask
        // for 200, 200 and 50 rows at offsets 0, 200 and 400. Total 0 runs no query.
        int BATCH = 200;
        int page = 0;
        int countFeatures = 0;
        while (countFeatures != total) {
            int limit = BATCH;
            if (countFeatures + BATCH > total) {
                limit = total - countFeatures;
            }
            // Only rows whose VERSION equals the current model version are read, so OFFSET counts
            // within that subset.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT CATEGORY,FEATURE,ID,SCORES,TYPE FROM FRESH WHERE VERSION = ? LIMIT ? OFFSET ?",
                    new String[]{Middleware.getInstance().getModelVersion(), String.valueOf(limit), String.valueOf(page * BATCH + offset)});
            // An empty page ends the load early, as happens when fewer matching rows exist than
            // total.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            countFeatures += cursor.getCount();
            while (!cursor.isAfterLast()) {
                String category = cursor.getString(0);
                String featureString = cursor.getString(1);
                String fid = cursor.getString(2);

                // Rows whose feature string does not parse are skipped but still count toward
                // total.
                float[] feature = DeviceUtils.parseFloatArray(featureString);
                if (feature != null) {
                    index.addFeature(new FeatureVector(category, feature, fid), cursor.getFloat(3), cursor.getInt(4));
                }

                cursor.moveToNext();
            }

            cursor.close();
            page++;
        }

    }

    /**
     * 清理相同的限制特征
     *
     * @param sqLiteDatabase sqLiteDatabase
     * @return 返回所有删除的特征id
     */
    public List<String> removeExcessFeatures(SQLiteDatabase sqLiteDatabase) {
        List<String> removeIdList = new ArrayList<>();

        String lastCategory = null;
        int count = 0;
        // -1 matches no real score, so the first row always opens a new group.
        float lastScore = -1f;

        // B lists the (category, score) groups with more than dynamicLimit rows at score 0.0 or
        // more than fixedLimit rows at 1.0. The join keeps only rows of those groups, ordered
        // newest ID first within each group.
        String sql = "SELECT A.ID,A.CATEGORY,A.SCORES FROM FRESH A LEFT JOIN (SELECT CATEGORY,SCORES FROM FRESH GROUP BY CATEGORY,SCORES Having (COUNT(CATEGORY) > %d AND SCORES=0.0) OR (count(CATEGORY) > %d and SCORES=1.0)) B ON A.CATEGORY = B.CATEGORY and A.SCORES = B.SCORES where B.CATEGORY IS NOT NULL ORDER BY A.CATEGORY,A.SCORES,A.ID DESC";

        Cursor cursor = sqLiteDatabase.rawQuery(String.format(sql, FeatureSearch.dynamicLimit, FeatureSearch.fixedLimit), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String category = cursor.getString(1);
            float score = cursor.getFloat(2);

            // count numbers a group's rows from the newest, and rows past the group's limit are
            // deleted. With dynamicLimit 5 and ids 10 to 16 at score 0, ids 16 to 12 stay while 11
            // and 10 are removed and returned.
            if ((TextUtils.equals(category, lastCategory) && score == lastScore)) {
                count++;
                if (count > (score == 0 ? FeatureSearch.dynamicLimit : FeatureSearch.fixedLimit)) {
                    String id = cursor.getString(0);
                    sqLiteDatabase.execSQL("DELETE FROM FRESH WHERE ID=?", new Object[]{id});
                    removeIdList.add(id);
                }
            } else {
                lastCategory = category;
                count = 1;
                lastScore = score;
            }

            cursor.moveToNext();
        }

        cursor.close();
        return removeIdList;
    }

    /**
     * 删除某个商品的全部特征
     *
     * @param sqLiteDatabase 数据库
     * @param plu            要删除的商品码
     */
    public void deleteByCategory(SQLiteDatabase sqLiteDatabase, String plu) {
        sqLiteDatabase.delete("FRESH", "CATEGORY=?", new String[]{plu});
    }

    /**
     * 查找某个分类下最新的一个特征id
     *
     * @param sqLiteDatabase 数据库
     */
    public String findLatestIdByCategory(SQLiteDatabase sqLiteDatabase, String plu) {
        String id = null;
        // Sorted by ID descending, so the first row has the highest id; null when the category has
        // no rows.
        Cursor c = sqLiteDatabase.query("FRESH", new String[]{"ID"}, "CATEGORY=?", new String[]{plu}, null, null, "ID DESC");
        if (c.moveToFirst()) {
            id = c.getString(c.getColumnIndex("ID"));
        }
        c.close();
        return id;
    }

    /**
     * 根据id删除特征
     *
     * @param sqLiteDatabase 数据库
     * @param id             特征id
     */
    public void deleteById(SQLiteDatabase sqLiteDatabase, String id) {
        sqLiteDatabase.delete("FRESH", "ID=?", new String[]{id});
    }

    /**
     * 删除所有特征
     *
     * @param needRetainPre 是否需要保留新品特征
     */
    public void clearFeatures(boolean needRetainPre, SQLiteDatabase sqLiteDatabase) {
        if (needRetainPre) {
            // Keeping pre-registered features deletes only TYPE 0 rows, so rows of every other
            // type remain.
            sqLiteDatabase.delete("FRESH", "TYPE=?", new String[]{String.valueOf(0)});
        } else {
            sqLiteDatabase.delete("FRESH", null, null);
        }
    }

    public void renameCategory(SQLiteDatabase sqLiteDatabase, String after, String before) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY", after);
        // Moves every row of category before to after; rows already under after are untouched, so
        // both sets merge.
        sqLiteDatabase.update("FRESH", values, "CATEGORY=?", new String[]{before});
    }

    /**
     * 获取所有特征数量
     *
     * @param database 数据库
     * @return 特征数量
     */
    public int countFeatures(SQLiteDatabase database) {
        int count = 0;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM FRESH", null);
        if (cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * 获取某个id的特征
     *
     * @param database 数据库
     * @param id       id
     * @return 特征串
     */
    public String getFeatureValue(SQLiteDatabase database, String id) {
        String feature = null;
        Cursor cursor = database.rawQuery("SELECT FEATURE FROM FRESH WHERE ID=?", new String[]{id});
        if (cursor.moveToFirst())
            feature = cursor.getString(0);
        cursor.close();
        return feature;
    }

    /**
     * 删除某商品的预注册特征
     *
     * @param sqLiteDatabase 数据库
     * @param sku            商品码
     */
    public void deleteCategoryPreFeatures(SQLiteDatabase sqLiteDatabase, String sku) {
        sqLiteDatabase.delete("FRESH", "CATEGORY=? AND TYPE=?", new String[]{sku, String.valueOf(2)});
    }

    /**
     * 获取所有预注册特征
     *
     * @param db 数据库
     * @return 商品信息
     */
    public List<ProductRecord> getPreFeatures(SQLiteDatabase db) {
        List<ProductRecord> preFeatureList = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT ID,NAME,CATEGORY FROM FRESH WHERE TYPE=?", new String[]{String.valueOf(2)});
        // On an empty result the cursor starts past the last row and the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProductRecord productRecord = new ProductRecord();
            productRecord.id = cursor.getString(0);
            productRecord.name = cursor.getString(1);
            productRecord.sku = cursor.getString(2);
            preFeatureList.add(productRecord);
            cursor.moveToNext();
        }
        cursor.close();
        return preFeatureList;
    }

    /**
     * 删除过时版本的预注册特征
     *
     * @param db SQLiteDatabase
     */
    public void deleteOutdatedPreFeatures(SQLiteDatabase db) {
        // Drops TYPE 2 rows made with any model version other than the latest.
        db.delete("FRESH", "TYPE=? AND VERSION != ?", new String[]{String.valueOf(2), String.valueOf(ModelManager.getInstance().getLatestModelVersion())});
    }

    /**
     * 删除过时版本的新鲜特征
     *
     * @param db SQLiteDatabase
     */
    public void deleteOutdatedFeatures(SQLiteDatabase db) {
        // Same pruning for TYPE 1 rows.
        db.delete("FRESH", "TYPE=? AND VERSION != ?", new String[]{String.valueOf(1), String.valueOf(ModelManager.getInstance().getLatestModelVersion())});
    }

    /**
     * 获取sku某分类的所有特征，以及相应的图片文件路径
     *
     * @param db  SQLiteDatabase
     * @param sku sku
     * @return 某分类的所有特征，以及相应的图片文件路径
     */
    public List<FeatureInfo> getFeatureInfosByCategory(SQLiteDatabase db, String sku) {
        List<FeatureInfo> featureInfos = new ArrayList<>();
        // Inner join: a feature without a PIC row is left out, and one with several pictures
        // appears once per picture.
        Cursor cursor = db.rawQuery("select A.ID,B.PATH,A.CATEGORY,A.SCORES from FRESH as A inner join PIC as B ON A.ID = B.FID WHERE A.CATEGORY=?", new String[]{sku});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FeatureInfo featureInfo = new FeatureInfo();
            featureInfo.id = cursor.getString(0);
            featureInfo.file = cursor.getString(1);
            featureInfo.sku = cursor.getString(2);
            // isFast is true only for rows scored exactly 1.
            featureInfo.isFast = cursor.getFloat(3) == 1;
            featureInfos.add(featureInfo);
            cursor.moveToNext();
        }
        cursor.close();
        return featureInfos;
    }

    /**
     * 获取全部标注为新鲜的商品
     *
     * @param db SQLiteDatabase
     * @return 全部sku
     */
    public List<String> getFreshCategories(SQLiteDatabase db) {
        List<String> skuList = new ArrayList<>();
        // Categories with at least one row at SCORES 1.0, each listed once.
        Cursor cursor = db.rawQuery("select CATEGORY from FRESH WHERE SCORES=? GROUP BY CATEGORY", new String[]{String.valueOf(1f)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            skuList.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return skuList;
    }


    public void deleteFreshCategory(SQLiteDatabase db, String sku) {
        // PIC rows go first, while the FRESH ids that link to them can still be read. Then the
        // category's score-1.0 FRESH rows are deleted, and its other rows remain.
        Cursor cursor = db.rawQuery("select ID from FRESH WHERE SCORES=? AND CATEGORY=?", new String[]{String.valueOf(1f), sku});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String fid = cursor.getString(0);
            db.delete("PIC", "FID = ?", new String[]{fid});
            cursor.moveToNext();
        }
        cursor.close();
        db.delete("FRESH", "CATEGORY=? AND SCORES=?", new String[]{sku, String.valueOf(1f)});
    }
}

/*
 * Manages the PIC table, whose rows link an image path to a SKU and to a feature id in FID. Its
 * queries join FRESH on PIC.FID = FRESH.ID to read that feature's SCORES and VERSION. Before
 * addPicture inserts a new row, it calls removeMatching to trim older pictures of the same SKU and
 * score, deleting their files as well as their rows. Every method takes the database from the
 * caller, so it runs inside whatever transaction the caller has opened.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.RecognizeItem;
import com.welrarex.middleware.core.FeatureSearch;
import com.welrarex.middleware.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片表
 *
 */
class PictureTable {

    /**
     * Trimming happens before the insert and keeps one row fewer than the limit, so with the new
     * row the SKU keeps as many pictures as FeatureSearch keeps features.
     */
    public void addPicture(String sku, String fid, String path, SQLiteDatabase db, float scores) {
        // The scores argument is used only for this trimming. It is not stored in the new row, and
        // UPLOAD takes its default of 1.
        removeMatching(db, sku, scores);
        //决定要插入这一条新的图片了，把它加入数据库
        ContentValues cv = new ContentValues();
        cv.put("PATH", path);
        cv.put("SKU", sku);
        cv.put("FID", fid);
        db.insert("PIC", null, cv);
    }

    /**
     * 分页查询图片，每页500条<br>
     * 0:0-499条<br>
     * 1:500-999条<br>
     * 2:1000-1499条<br>
     * 以此类推
     */
    public List<RecognizeItem> getPictures(SQLiteDatabase db, boolean isUploadAll) {
        List<RecognizeItem> pics = new ArrayList<>();
        // Pages of 500 rows are fetched until a page comes back empty. With 1200 matching rows,
        // pages 0, 1 and 2 return 500, 500 and 200 rows, and page 3 ends the loop.
        for (int i = 0; ; i++) {
            String sql = "SELECT SKU,PATH,SCORES,FID FROM PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID";
            String suffix;
            String[] args;
            if (isUploadAll) {
                suffix = " LIMIT ? OFFSET ?";
                args = new String[2];
                args[0] = "500";
                args[1] = String.valueOf(500 * i);
            } else {
                suffix = " WHERE FRESH.VERSION != ? LIMIT ? OFFSET ?";
                args = new String[3];
                // Compared against FRESH.VERSION, so only pictures whose feature version differs
                // from the model version Middleware reports are returned.
                args[0] = Middleware.getInstance().getModelVersion();
                args[1] = "500";
                args[2] = String.valueOf(500 * i);
            }
            sql += suffix;
            Cursor c = db.rawQuery(sql, args);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    RecognizeItem picture = new RecognizeItem();
                    picture.setSku(c.getString(0));
                    picture.setPath(c.getString(1));
                    picture.setScore(c.getFloat(2));
                    picture.setFeatureId(c.getString(3));
                    pics.add(picture);
                    c.moveToNext();
                }
                c.close();
            } else {
                c.close();
                return pics;
            }
        }
    }

    public String getPathByFid(SQLiteDatabase db, String fid) {
        String path = null;
        Cursor picPath = db.rawQuery("select PATH from PIC where FID=?", new String[]{fid});

        // Takes the first row if several share the FID; null when none does.
        if (picPath.moveToFirst() && !picPath.isAfterLast()) {
            path = picPath.getString(0);
        }
        picPath.close();

        return path;
    }

    public void deleteByFids(SQLiteDatabase db, List<String> fids) {
        // fids must not be null. Each id gets its own DELETE, so the caller's transaction is what
        // makes the batch all-or-nothing.
        if (fids.isEmpty()) {
            return;
        }
        for (String fid : fids) {
            db.execSQL("delete from PIC where FID=?", new Object[]{fid});
        }
    }

    public void deleteBySku(SQLiteDatabase db, String sku) {
        db.delete("PIC", "SKU=?", new String[]{sku});
    }

    public void deleteByFid(SQLiteDatabase db, String fid) {
        db.delete("PIC", "FID=?", new String[]{fid});
    }

    public void deleteAll(SQLiteDatabase db) {
        db.delete("PIC", null, null);
    }

    /**
     * 按分数筛减同一SKU的图片，只保留最新的若干张，多余的图片文件和记录一并删除。
     *
     * @param score 特征分数，决定保留个数
     */
    void removeMatching(SQLiteDatabase db, String sku, float score) {
        // desc:按FID降序排列，最新排前面
        String sql = "SELECT FID,PATH FROM PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID WHERE PIC.SKU=? AND FRESH.SCORES=? ORDER BY PIC.FID DESC";
        Cursor allPic = db.rawQuery(sql, new String[]{sku, String.valueOf(score)});
        // 根据FRESH.SCORES(0/1)，决定保留个数
        int lastNum = score == 0.0F ? FeatureSearch.dynamicLimit : FeatureSearch.fixedLimit;
        // allPic为所有符合查询条件的图片，大于lastNum个有效。cursor移动最后约定图片数量个位置。
        allPic.move(lastNum);
        while (!allPic.isAfterLast()) {
            // 获取保留范围以外的其它图片路径，做删除
            String deletePic = allPic.getString(allPic.getColumnIndex("PATH"));
            // 对应的图片id，为了删除关联数据
            String fid = allPic.getString(allPic.getColumnIndex("FID"));
            // 删除图片文件和数据库条目
            FileUtil.deleteFileAt(deletePic);
            db.delete("PIC", "FID=?", new String[]{fid});
            allPic.moveToNext();
        }
        allPic.close();
    }

    /**
     * 获取各个图片对应的分类
     *
     * @return Key:图片文件名 Value:图片类型(是否固定分类的图片)
     */
    public Map<String, Boolean> getPictureFlags(SQLiteDatabase db) {
        Map<String, Boolean> result = new HashMap<>();
        Cursor cursor = db.rawQuery("select PATH,SCORES from PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID", null);
        // On an empty join, moveToFirst fails and isAfterLast is already true, so an empty map is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String path = cursor.getString(0);
            if (!TextUtils.isEmpty(path)) {
                float scores = cursor.getFloat(1);
                // Keyed by file name only, so two paths ending in the same name share one entry
                // and the later row wins. The value is true only when SCORES reads as exactly 1.0.
                result.put(new File(path).getName(), scores == 1.0f);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }
}

/*
 * Keeps one RECORD row per day, keyed by the formatted date in TIME. The row counts visits (COU),
 * successes (SUC), top-1 hits and only-one hits, and carries a MISS flag. recordSuccess only
 * updates an existing row, so countVisit must have created today's row first. markMiss and
 * deleteStale use MISS to retire rows.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.bean.RecognizeRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordTable {
    /**
     * TIME values are written and matched in this pattern in the device's default time zone, so
     * the current day's key changes at local midnight.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    String getToday() {
        return dateFormat.format(new Date());
    }

    public void countVisit(SQLiteDatabase db) {
        String today = getToday();
        Cursor recordCursor = db.query("RECORD", new String[]{"COU"}, "TIME=?",
                new String[]{today}, null, null, null);
        if (recordCursor.moveToFirst()) {
            // 存在记录
            int count = recordCursor.getInt(0);
            count++;
            ContentValues cv = new ContentValues();
            cv.put("COU", count);
            cv.put("MISS", 0);
            db.update("RECORD", cv, "TIME=?", new String[]{today});
        } else {
            // 不存在记录，新建
            ContentValues cv = new ContentValues();
            cv.put("TIME", today);
            cv.put("COU", 1);
            cv.put("SUC", 0);
            db.insert("RECORD", null, cv);
        }
        recordCursor.close();
    }

    public void recordSuccess(SQLiteDatabase db, boolean top1, boolean onlyOne) {
        String today = getToday();
        Cursor recordCursor = db.query("RECORD", new String[]{"SUC", "TOP1", "ONLYONE"}, "TIME=?",
                new String[]{today}, null, null, null);
        // With no countVisit earlier today there is no row, and the success is not recorded.
        if (recordCursor.moveToFirst()) {
            ContentValues cv = new ContentValues();

            cv.put("MISS", 0);
            int sucs = recordCursor.getInt(0);
            sucs++;
            cv.put("SUC", sucs);
            if (top1) {
                // A new row has NULL TOP1 and ONLYONE, which getInt reads as 0, so the first hit
                // stores 1.
                int top1Count = recordCursor.getInt(1);
                top1Count++;
                cv.put("TOP1", top1Count);
            }
            if (onlyOne) {
                int onlyOneCount = recordCursor.getInt(2);
                onlyOneCount++;
                // The lowercase key still writes ONLYONE, because SQLite column names are
                // case-insensitive.
                cv.put("onlyOne", onlyOneCount);
            }

            db.update("RECORD", cv, "TIME=?", new String[]{today});
        }
        recordCursor.close();
    }

    public RecognizeRecord queryToday(SQLiteDatabase db) {
        RecognizeRecord info = null;
        // Matches any row whose MISS is 0 or whose date is not today, and takes the first one the
        // query yields. That may be an earlier day's row; the result is null when nothing matches.
        Cursor recordCursor = db.query("RECORD", new String[]{"*"}, "MISS=? or TIME!=?",
                new String[]{"0", getToday()}, null, null, null);
        if (recordCursor.moveToFirst()) {
            info = new RecognizeRecord();
            info.setTime(recordCursor.getString(recordCursor.getColumnIndex("TIME")));
            info.setTotalCount(recordCursor.getInt(recordCursor.getColumnIndex("COU")));
            info.setTotalSuccess(recordCursor.getInt(recordCursor.getColumnIndex("SUC")));
            info.setOnlyOne(recordCursor.getInt(recordCursor.getColumnIndex("ONLYONE")));
            info.setTop1(recordCursor.getInt(recordCursor.getColumnIndex("TOP1")));
        }
        recordCursor.close();
        return info;
    }

    public void markMiss(String date, SQLiteDatabase db) {
        // Today's row is only flagged, and a later countVisit or recordSuccess clears the flag
        // again; any other date's row is deleted at once.
        if (TextUtils.equals(date, getToday())) {
            ContentValues cv = new ContentValues();
            cv.put("MISS", 1);
            db.update("RECORD", cv, "TIME=?", new String[]{date});
        } else {
            db.delete("RECORD", "TIME=?", new String[]{date});
        }
    }

    public void deleteStale(SQLiteDatabase db) {
        String today = getToday();
        // Removes flagged rows from earlier days; today's flagged row stays until a call made on a
        // later day.
        db.delete("RECORD", "MISS=? and TIME != ?", new String[]{"1", today});
    }
}

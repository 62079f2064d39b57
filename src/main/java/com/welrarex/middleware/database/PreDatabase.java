/*
 * Keeps a copy of the bundled pre.db in the app's middleware_temp external folder and opens it on
 * request. init must run before open, because open uses the context that init stores. init
 * compares the file's MD5 with the value from BuildConfig and writes the asset to that path when
 * the two differ. open returns null when the file is missing.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.FileUtil;

import java.io.File;

/**
 * pre.db 数据库，MD5 校验不符时重新写入
 *
 */
public class PreDatabase {
    private static PreDatabase instance;
    private static final String DB_FILE_NAME = "pre.db";
    private Context context;

    private PreDatabase() {
    }

    public static PreDatabase getInstance() {
        if (instance == null) {
            instance = new PreDatabase();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        File dbFile = new File(context.getExternalFilesDir("middleware_temp"), DB_FILE_NAME);
        String dbSign = DeviceUtils.getFileMd5(dbFile);
        boolean equal = TextUtils.equals(dbSign, BuildConfig.preLearnMd5);
        if (!equal) {
            FileUtil.copyAssetToSd(context, DB_FILE_NAME, dbFile.getPath());
        }
    }

    public SQLiteDatabase open() {
        File dbFile = new File(context.getExternalFilesDir("middleware_temp"), DB_FILE_NAME);
        if (dbFile.exists()) {
            // Opened read-write straight from the path rather than through SQLiteOpenHelper, so no
            // schema creation or upgrade happens. The caller receives the only reference and is
            // responsible for closing it.
            return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } else {
            return null;
        }
    }
}

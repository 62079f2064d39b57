/*
 * Stores one display name per SKU in the NAME table. saveName uses REPLACE on the SKU primary key,
 * so a later name overwrites the earlier one. queryName returns the name, or null when the SKU has
 * no row, and clear empties the table.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NameTable {

    public void saveName(String sku, String name, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("SKU", sku);
        cv.put("NAME", name);
        db.replace("NAME", null, cv);
    }

    public String queryName(String sku, SQLiteDatabase db) {
        String res = null;
        Cursor c = db.rawQuery("SELECT NAME FROM NAME WHERE SKU=?", new String[]{sku});
        if (c.moveToFirst()) {
            res = c.getString(0);
        }
        c.close();
        return res;
    }

    public void clear(SQLiteDatabase db) {
        db.delete("NAME", null, null);
    }
}

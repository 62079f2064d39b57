/*
 * Seeds the feature search with precomputed feature vectors from the pre-learning table T, matched
 * to products by category. beginLearn opens the database and must succeed before either learn
 * method runs, and endLearn closes it. Each feature found is stored through DatabaseManager, and
 * the returned row id becomes the id of the vector added to the middleware's SKU registry. SKUs
 * that already have dynamic features are skipped.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureVector;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.database.PreDatabase;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middlewareInterface.bean.Product;

import java.util.List;

/**
 * AI预识别功能封装
 */
public class PreLearner {

    private SQLiteDatabase database = null;

    public PreLearner(Context context) {
    }

    public boolean beginLearn() {
        database = PreDatabase.getInstance().open();
        return database != null;
    }

    /**
     * pattern is appended to the SQL text, so it must be a complete comparison such as "LIKE ?",
     * with placeholders filled from filters.
     */
    public boolean learn(String productSku, String productName, String pattern, String[] filters) {
        boolean success = false;
        FeatureSearch search = ((MiddlewareImpl) Middleware.getInstance()).getSkuRegistry();
        //如果之前已有学习过，则跳过学习
        if (search.isDynamicEmpty(productSku)) {
            Cursor cursor = database.rawQuery("SELECT feature,category FROM T WHERE category " + pattern, filters);
            // Only the first matching row is learned, even if several rows match.
            if (cursor.moveToFirst()) {
                String feature = cursor.getString(0);
                LogcatManager.printLogcat("预学习%s - %s", productName, cursor.getString(1));
                long id = DatabaseManager.getInstance().addFeatureWithName(productSku, productName, feature);
                FeatureVector vector = new FeatureVector(productSku, DeviceUtils.parseFloatArray(feature), String.valueOf(id));

                // The vector is added to the in-memory search after DatabaseManager has stored it.
                search.addFeature(vector, false, 2);
                success = true;
            }
            cursor.close();
        }
        return success;
    }

    /**
     * Each distinct category is checked against every unfinished product, and a product learns
     * every feature row of the first category it matches. The method returns the number of
     * products learned here, not counting those that already had features.
     */
    public int learn(List<Product> products) {
        int count = 0;
        int completed = 0;
        FeatureSearch search = ((MiddlewareImpl) Middleware.getInstance()).getSkuRegistry();
        Cursor cursor = database.rawQuery("SELECT category FROM T GROUP BY category", null);
        // Stops early once every product has been marked completed.
        for (cursor.moveToFirst(); !cursor.isAfterLast() && completed != products.size(); cursor.moveToNext()) {
            String category = cursor.getString(0);
            for (Product product : products) {
                if (product.isCompleted()) {
                    continue;
                }
                //逐个判断特征点是否有该sku
                if (!search.isDynamicEmpty(product.getSku())) {
                    LogcatManager.printLogcat("%s已有特征值", product.getName());
                    product.setCompleted(true);
                    completed++;
                    continue;
                }
                //品类没有匹配的sku
                if (!product.match(category)) {
                    continue;
                }
                //逐个添加特征点
                Cursor c1 = database.rawQuery("SELECT feature FROM T WHERE category=?", new String[]{category});
                for (c1.moveToFirst(); !c1.isAfterLast(); c1.moveToNext()) {
                    String feature = c1.getString(0);
                    long id = DatabaseManager.getInstance().addFeatureWithName(product.getSku(), category, feature);
                    FeatureVector vector = new FeatureVector(product.getSku(), DeviceUtils.parseFloatArray(feature), String.valueOf(id));
                    search.addFeature(vector, false, 2);
                }
                c1.close();

                // count includes only products learned in this call, while completed also includes
                // products that already had features.
                count++;
                product.setCompleted(true);
                completed++;
                LogcatManager.printLogcat("%s成功匹配", product.getName());
            }
        }
        cursor.close();
        return count;
    }

    public void endLearn() {
        // The field keeps the closed database, so beginLearn must run again before the next learn.
        if (database != null) database.close();
    }
}

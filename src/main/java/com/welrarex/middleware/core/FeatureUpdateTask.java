/*
 * Records one learned feature vector or uploads a full photo, using the values set through the
 * setters before run. With learn set and features present, run stores the vector through
 * DatabaseManager. It then builds a FeatureVector keyed by the new row id, adds it to the shared
 * FeatureSearch registry, announces it and, if upload is set, uploads. Without learn, run only
 * uploads, and only when upload is set. saveAndUpload writes the whole photo under a per-sku
 * folder and hands it to ImageUploader with a FileCacheCleaner for that path.
 */
package com.welrarex.middleware.core;

import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureVector;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.http.FileCacheCleaner;
import com.welrarex.middleware.http.ImageUploader;
import com.welrarex.middleware.log.LogcatManager;

class FeatureUpdateTask implements Runnable {
    private float[] features;
    private String sku;
    private String imagePath;
    private boolean upload;
    private boolean learn;
    private String name;

    public void setFeatures(float[] features) {
        this.features = features;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public void setLearn(boolean learn) {
        this.learn = learn;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        long s = System.currentTimeMillis();
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        FeatureSearch registry = middleware.getSkuRegistry();

        if (learn) {
            if (features != null) {
                // Serializes the vector as comma-separated floats with no trailing comma, e.g.
                // {0.5, 1.25} becomes "0.5,1.25".
                StringBuilder feature = new StringBuilder();
                for (int i = 0; i < features.length; i++) {
                    if (i > 0) feature.append(",");
                    feature.append(features[i]);
                }
                // Stored with score 0; the returned row id becomes the in-memory feature id, so a
                // search hit maps back to this database row.
                long rid = DatabaseManager.getInstance().addFeature(sku, imagePath, feature.toString(), 0.0F);
                FeatureVector fv = new FeatureVector(sku, features, String.valueOf(rid));
                // The feature is added to the search index first, and then its id and label are
                // announced to the sync peers.
                registry.addFeature(fv, false, 0);
                middleware.sendLearnInfo(fv.id(), fv.getLabel());
                if (upload) {
                    saveAndUpload(middleware);
                }
                LogcatManager.printLogcat("update path=%s, time = %dms", imagePath, System.currentTimeMillis() - s);
            } else {
                LogcatManager.printLogcat("update fail, feature illegal");
            }
        } else {
            if (upload) {
                saveAndUpload(middleware);
            }
        }
    }

    /**
     * 保存并上传全图
     *
     * @param middleware middleware
     */
    private void saveAndUpload(MiddlewareImpl middleware) {
        // Path is <external files>/middleware_untrimmed/<sku>/<current millis>.png, so each call
        // writes a new file in the sku's folder.
        String path = String.format("%s/%s/%d.png", middleware.getContext().getExternalFilesDir("middleware_untrimmed"), sku, System.currentTimeMillis());
        middleware.saveWholePhotoToFile(path);
        // Upload name is the sku, an underscore and a display name; with no name set it uses the
        // database name for the sku, else the bare sku. Sku "42" with name "pear" gives "42_pear".
        if (TextUtils.isEmpty(name)) {
            name = DatabaseManager.getInstance().getSkuName(sku);
            if (TextUtils.isEmpty(name)) {
                name = sku;
            } else {
                name = sku + "_" + name;
            }
        } else {
            name = sku + "_" + name;
        }


        ImageUploader.upload(name, middleware.getDeviceSerial(), path, false, new FileCacheCleaner(path));
    }
}

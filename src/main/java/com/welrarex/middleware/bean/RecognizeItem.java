/*
 * One recognition candidate: an image file path, its SKU, its score and its featureId. It has
 * plain getters and setters with no checks, and score is 0 until setScore is called.
 */
package com.welrarex.middleware.bean;

public class RecognizeItem {
    /**
     * 文件的路径
     */
    private String path;
    /**
     * 文件对应的货品编号
     */
    private String sku;
    /**
     * 文件的得分
     */
    private float score;

    /**
     * featureId
     */
    private String featureId;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getFeatureId() {
        return featureId;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }
}

/*
 * An item for the jelmerk knn library that pairs a float vector with a fixed feature id and a
 * label that can be changed. dimensions is the array length, and toString prints only the label.
 * equals and hashCode combine featureId and label, so calling setLabel changes the hash code.
 * Relabel a vector only while it is outside any hash-based collection.
 */
package com.welrarex.middleware.bean;

import com.github.jelmerk.knn.Item;

public class FeatureVector implements Item<String, float[]> {

    /**
     * Stored as passed in and returned as is by vector(), so edits to the caller's array change
     * this feature.
     */
    private final float[] vector;

    private String label;

    private final String featureId;


    public FeatureVector(String label, float[] vector, String featureId) {
        this.featureId = featureId;
        this.label = label;
        this.vector = vector;
    }

    public void setDynamic(boolean isDynamic){
    }

    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    @Override
    public String id() {
        return featureId;
    }

    @Override
    public float[] vector() {
        return vector;
    }

    @Override
    public int dimensions() {
        return vector.length;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeatureVector feature = (FeatureVector) o;

        if (featureId != null ? !featureId.equals(feature.featureId) : feature.featureId != null)
            return false;
        return label != null ? label.equals(feature.label) : feature.label == null;
    }

    @Override
    public int hashCode() {
        int result = featureId != null ? featureId.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }
}

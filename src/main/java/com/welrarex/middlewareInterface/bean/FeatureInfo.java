/*
 * Plain data holder whose public fields default to null and false.
 */
package com.welrarex.middlewareInterface.bean;

public class FeatureInfo {
    public String id;
    public String file;
    public String sku;
    public boolean isFast;
}

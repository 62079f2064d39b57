/*
 * Plain data holder pairing two public strings, both null until set.
 */
package com.welrarex.middlewareInterface.bean;

public class FeatureResult {
    public String sku;
    public String feature ;
}

package com.welrarex.middleware.bean;

/**
 * A pre-registered feature's id, name and SKU as plain public fields.
 */
public class ProductRecord {
    public String id;
    public String name;
    public String sku;
}

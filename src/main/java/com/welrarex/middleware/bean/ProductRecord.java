package com.welrarex.middleware.bean;

/**
 * Product code, name and spec as plain public fields.
 */
public class ProductRecord {
    public String code;
    public String name;
    public String spec;
}

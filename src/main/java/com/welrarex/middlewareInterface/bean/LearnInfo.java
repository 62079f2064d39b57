/*
 * Plain data holder of three public strings, null until assigned.
 */
package com.welrarex.middlewareInterface.bean;

public class LearnInfo {
    public String id;
    public String model;
    public String sku;
}

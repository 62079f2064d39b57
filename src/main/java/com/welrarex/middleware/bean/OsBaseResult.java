package com.welrarex.middleware.bean;

/**
 * Common fields of every server answer.
 */
public class OsBaseResult {
    public boolean ok;
    public String msg;
}

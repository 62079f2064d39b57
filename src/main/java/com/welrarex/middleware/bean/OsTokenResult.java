package com.welrarex.middleware.bean;

/**
 * Token answer; expires_time is in seconds.
 */
public class OsTokenResult extends OsBaseResult {
    public String token;
    public long expires_time;
}

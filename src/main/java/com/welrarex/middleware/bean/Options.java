/*
 * A plain holder for a path and two flags, evicted and hit.
 */
package com.welrarex.middleware.bean;

public class Options {
    public String path;
    public boolean evicted;
    public boolean hit;
}

package com.welrarex.middleware.bean;

/**
 * Plain holder with public fields and no defaults beyond Java's.
 */
public class Options {
    public String label;
    public boolean hidden;
    public boolean enabled;
}

/*
 * Pairs a fixed sku and name with a completion flag that subclasses may extend.
 */
package com.welrarex.middlewareInterface.bean;

import android.support.annotation.CallSuper;

public class Product {

    protected final String sku;
    protected final String name;

    private boolean completed;

    public Product(final String sku, final String name) {
        this.sku = sku;
        this.name = name;
    } // Product()

    public final boolean isCompleted() {
        return completed;
    } // isCompleted()

    /**
     * Overrides must call super, because only this method writes the private flag.
     */
    @CallSuper
    public void setCompleted(boolean completed) {
        this.completed = completed;
    } // setCompleted()

    /**
     * Exact, case-sensitive match; a null keyword throws NullPointerException.
     */
    public boolean match(final String keyword) {
        return keyword.equals(name);
    } // match()

    public final String getSku() {
        return sku;
    } // getSku()

    public String getName() {
        return name;
    } // getName()
} // Product

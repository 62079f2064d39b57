/*
 * A Runnable base class that carries one public payload value of type T for subclasses to use.
 */
package com.welrarex.middleware;

public abstract class PayloadTask<T> implements Runnable {
    public T payload;

    public PayloadTask(T payload) {
        this.payload = payload;
    }
}

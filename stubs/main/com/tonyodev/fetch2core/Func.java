package com.tonyodev.fetch2core;

/**
 * Stand-in for fetch2's callback type (the downloader is not served by any registry here).
 */
public interface Func<T> {
    void call(T result);
}

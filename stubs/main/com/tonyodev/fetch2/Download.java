package com.tonyodev.fetch2;

/**
 * Stand-in for fetch2's download record.
 */
public interface Download {
    Request getRequest();
}

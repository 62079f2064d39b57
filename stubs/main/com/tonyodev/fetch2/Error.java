package com.tonyodev.fetch2;

/**
 * Stand-in for fetch2's download errors.
 */
public enum Error {
    REQUEST_NOT_SUCCESSFUL,
    UNKNOWN
}

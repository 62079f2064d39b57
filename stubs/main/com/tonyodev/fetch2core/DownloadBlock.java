package com.tonyodev.fetch2core;

/**
 * Stand-in for fetch2's download block: a download here runs as one block.
 */
public interface DownloadBlock {
    int getDownloadId();
}

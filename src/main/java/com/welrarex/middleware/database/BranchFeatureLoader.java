/*
 * Copies every stored feature from the database into one FeatureIndex, splitting the work across
 * two threads when there are more than 100 rows. The caller's thread loads one share while a
 * pooled worker loads the other. A one-shot CountDownLatch makes loadFeatures return only after
 * both shares are in, and the progress listener is given the full total up front.
 */
package com.welrarex.middleware.database;

import android.util.Log;

import com.welrarex.middleware.bean.FeatureIndex;
import com.welrarex.middleware.callback.ProgressListener;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.concurrent.CountDownLatch;

public class BranchFeatureLoader {
    public FeatureIndex batch;
    private final CountDownLatch workerDone = new CountDownLatch(1);

    public BranchFeatureLoader() {
        batch = new FeatureIndex();
    }

    /**
     * db -> ram
     *
     * @param progressListener 进度
     */
    public FeatureIndex loadFeatures(ProgressListener progressListener) {
        int total = DatabaseManager.getInstance().getFeatureCount();
        batch.setProgressListener(total, progressListener);

        if (total > 100) {
            // Split for total 301: small is 150, the worker is given total - small = 151 and the
            // caller's own call 150.
            final int small = total / 2;
            ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
                @Override
                public void run() {
                    // The worker counts the latch down once its half is loaded. The caller waits on
                    // it after finishing its own half.
                    try {
                        DatabaseManager.getInstance().loadFeatures(batch, total - small, small);
                    } finally {
                        workerDone.countDown();
                    }
                    Log.e("BranchFeatureLoader", "unlock");
                }
            });

            DatabaseManager.getInstance().loadFeatures(batch, small, 0);
            Log.e("BranchFeatureLoader", "lock");
            // Waits for the worker's half, however late the worker started.
            try {
                workerDone.await();
            } catch (InterruptedException e) {
                // On interrupt the wait ends early and the interrupt flag is set again, so the
                // returned batch may not yet hold the worker's share.
                Thread.currentThread().interrupt();
            }
        } else {
            DatabaseManager.getInstance().loadFeatures(batch, total, 0);
        }

        LogcatManager.printLogcat("BranchFeatureLoader %d", batch.features.size());
        return batch;
    }
}

package com.welrarex.middleware.database;

import android.util.Log;

import com.welrarex.middleware.bean.FeatureIndex;
import com.welrarex.middleware.callback.ProgressListener;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Loads every feature row from the database into one FeatureIndex. Above 100 rows, the work is
 * split across two threads.
 */
public class BranchFeatureLoader {
    public FeatureIndex batch;
    private ReentrantLock lock = new ReentrantLock();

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

        // Example: for total = 301, small = 150. This thread loads 150 rows from offset 0, and the
        // worker loads 151 rows from offset 150.
        if (total > 100) {
            final int small = total / 2;
            ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
                @Override
                public void run() {
                    // The worker holds the lock while it loads. The caller then waits by acquiring
                    // the same lock after finishing its own half.
                    lock.lock();
                    DatabaseManager.getInstance().loadFeatures(batch, total - small, small);
                    lock.unlock();
                    Log.e("BranchFeatureLoader", "unlock");
                }
            });

            DatabaseManager.getInstance().loadFeatures(batch, small, 0);
            Log.e("BranchFeatureLoader", "lock");
            // This lock and unlock pair only waits for the worker. It works only if the worker has
            // already taken the lock, which this code does not guarantee.
            lock.lock();
            lock.unlock();
        } else {
            DatabaseManager.getInstance().loadFeatures(batch, total, 0);
        }

        LogcatManager.printLogcat("BranchFeatureLoader %d", batch.features.size());
        return batch;
    }
}

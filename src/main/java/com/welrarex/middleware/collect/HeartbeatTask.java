/*
 * Constructing it prunes stale records through DatabaseManager. Each run executes a new
 * RecognizeRecordHttpCall.
 */
package com.welrarex.middleware.collect;

import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.http.call.RecognizeRecordHttpCall;

public class HeartbeatTask implements Runnable {

    public HeartbeatTask() {
        DatabaseManager.getInstance().deleteStaleRecords();
    }

    @Override
    public void run() {
        RecognizeRecordHttpCall call = new RecognizeRecordHttpCall();
        call.execute();
    }
}

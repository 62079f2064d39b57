/*
 * Uploads today's recognition record from the local database together with counts held by the
 * middleware instance. When the server accepts it, that record's date is marked as uploaded.
 * Errors do nothing, so the record stays unmarked.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.RecognizeRecord;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.http.ImageUploader;
import com.welrarex.middleware.log.LogcatManager;

public class RecognizeRecordHttpCall extends HttpCall<OsBaseResult, Object> {
    /**
     * Saved at send time so onResponse marks the same record that was uploaded.
     */
    private String recordDate;

    @Override
    public void execute() {
        if (checkToken()) {
            RecognizeRecord record = DatabaseManager.getInstance().getTodayRecord();
            // When there is no record or the middleware is not ready, nothing is sent and the
            // chained next call runs at once, so a chain does not stall.
            if (record != null && Middleware.isReady()){
                LogcatManager.printLogcat("RecognizeRecord: %s", record.toString());
                recordDate = record.getTime();
                // Requires Middleware.getInstance() to be a MiddlewareImpl, which supplies the
                // serial number and the SKU, recognize and correct counts.
                MiddlewareImpl impl = (MiddlewareImpl) Middleware.getInstance();
                ImageUploader.uploadRecord(getToken(), record.getTime(),
                        impl.getDeviceSerial(),
                        impl.getSkuRegistry().getSkuCount(),
                        impl.getRecognizeCount(),
                        impl.getCorrectCount(),
                        record.getTotalCount(),
                        record.getTotalSuccess(),
                        record.getTop1(),
                        record.getOnlyOne(),
                        httpRequestCallback);
            }else {
                if (next != null){
                    next.execute();
                }
            }
        }
    }

    @Override
    public void onResponse(OsBaseResult result) {
        // The next call in a chain runs after this, driven by the shared response handler.
        DatabaseManager.getInstance().updateRecordForDate(recordDate);
    }

    @Override
    public void onError(ErrorType error) {

    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}

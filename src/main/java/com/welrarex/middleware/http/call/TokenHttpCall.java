/*
 * Requests a new token for this device's serial number. It stores the token and its expiry in
 * milliseconds under the keys that HttpCall's checkToken and getToken read.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.RequestType;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.http.ImageUploader;
import com.welrarex.middleware.storage.MmkvStore;

public class TokenHttpCall extends HttpCall{

    @Override
    public void execute() {
        // Does not call checkToken, since this is the call that obtains the token.
        ImageUploader.requestToken(Middleware.getInstance().getDeviceSerial(),
                RequestType.TOKEN_DEVICE, httpRequestCallback);
    }

    public void saveToken(OsTokenResult result) {
        MmkvStore.putString("TOKEN", result.token);
        // Seconds are converted to milliseconds for comparison with currentTimeMillis; an
        // expires_time of 100 is stored as 100000.
        MmkvStore.putLong("TOKEN_TIME", result.expires_time * 1000L);
    }

    @Override
    public void onError(ErrorType error) {
        // Clears the token so the next checkToken asks again. The waiting call is told with a
        // Token error instead of being rerun.
        MmkvStore.remove("TOKEN");
        if(next!=null){
            next.onError(ErrorType.Token);
        }
    }

    @Override
    public  Class<OsTokenResult> getClassT() {
        return OsTokenResult.class;
    }

    @Override
    public void onResponse(OsBaseResult result) {
        saveToken((OsTokenResult) result);
    }
}

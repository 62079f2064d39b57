/*
 * Posts store name, contact person and phone number as a multipart form to the settings endpoint
 * for this device. On success it saves the same three values in MmkvStore and reports true to the
 * StoreCallback. Any error reports false.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.storage.MmkvStore;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class StoreInfoHttpCall extends HttpCall<OsBaseResult, StoreInfoHttpCall.StoreCallback>{
    public interface StoreCallback{
        public void onResult(boolean ok);
    }
    private final String storeName, contactPerson, contactTel;

    public StoreInfoHttpCall( String storeName, String contactPerson, String contactTel) {
        this.storeName = storeName;
        this.contactPerson = contactPerson;
        this.contactTel = contactTel;
    }
    @Override
    public void execute() {
        if (checkToken()) {
            // The device serial goes in the path and the token in the query string; the failure
            // log masks the token.
            String url = String.format("http://api.middleware.example/service/index.php/api/sb_app/set/%s?token=%s",
                    Middleware.getInstance().getDeviceSerial(), getToken());
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("store_name", storeName)
                    .addFormDataPart("store_contact", contactPerson)
                    .addFormDataPart("store_mobile", contactTel)
                    .build();
            // post routes the reply through httpRequestCallback, so parsing, token renewal and
            // error mapping come from HttpCall.
            post(url, requestBody);
        }
    }

    @Override
    public void onResponse(OsBaseResult result) {
        // Saved only after the server accepts the values. contactTel is stored under PHONE_NUMBER
        // and contactPerson under USER_NAME.
        MmkvStore.putString("STORE_NAME", storeName);
        MmkvStore.putString("PHONE_NUMBER", contactTel);
        MmkvStore.putString("USER_NAME", contactPerson);
        callback.onResult(true);
    }

    @Override
    public void onError(ErrorType error) {
        // Every error type, including Token, reports false.
        callback.onResult(false);
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}

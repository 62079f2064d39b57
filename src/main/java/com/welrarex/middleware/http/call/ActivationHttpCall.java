/*
 * Activates a device with its serial number, activation code and store contact details, then
 * starts a device-info query that reports to the same callback. Failures of the activation request
 * reach onResult as numeric codes. A successful activation produces no report of its own, so the
 * caller learns the outcome from the DeviceInfoCallback methods.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.http.ImageUploader;

public class ActivationHttpCall extends HttpCall<OsBaseResult, ActivationHttpCall.ActivationCallback>{
    /**
     * Extends DeviceInfoCallback so one listener receives both activation failure codes and the
     * result or error of the follow-up device-info query.
     */
    public interface ActivationCallback extends DeviceInfoHttpCall.DeviceInfoCallback{
        public void onResult(int errorCode);
    }
    private final String serialNumber, activationCode, store, contactTel, contactPerson, version, pid, vid;

    public ActivationHttpCall( String serialNumber, String activationCode,  String store, String contactTel, String contactPerson,
                              String version, String pid, String vid) {
        this.serialNumber = serialNumber;
        this.activationCode = activationCode;
        this.store = store;
        this.contactTel = contactTel;
        this.contactPerson = contactPerson;

        this.version = version;
        this.pid = pid;
        this.vid = vid;
    }

    @Override
    public void execute() {
        if (checkToken()) {
            ImageUploader.activate(getToken(), serialNumber, activationCode,  store, contactTel, contactPerson,
                    httpRequestCallback);
        }
    }

    @Override
    public void onResponse(OsBaseResult result) {
        // The constructor order is serial, version, vid, pid. The listener passed here gets
        // onDeviceInfo or onError2 from this query.
        DeviceInfoHttpCall infoHttpCall  = new DeviceInfoHttpCall(serialNumber, version, vid, pid);
        infoHttpCall.setHttpCallback(callback);
        infoHttpCall.execute();
    }

    @Override
    public void onError(ErrorType error) {
        // Errors from the server side map to 7: an unparsable reply, ok false, or the
        // type-inconsistent message. Network failures, token failures and any other type map to 4.
        switch (error) {
            case JsonSyntax:
            case NotOk:
            case Inconsistent:
                callback.onResult(7);
                break;
            case Network:
            case Token:
            default:
                callback.onResult(4);
                break;
        }
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}

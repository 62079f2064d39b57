/*
 * Queries the device record for a serial number, version, vid and pid, and forwards either the
 * parsed OsDeviceResult or the error type to a DeviceInfoCallback. Activation and unbind both
 * start this query after their own request succeeds.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.RequestType;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.http.ImageUploader;

/**
 * Uses the raw HttpCall type, so callback is an Object and is cast on delivery. Any callback set
 * here must implement DeviceInfoCallback.
 */
public class DeviceInfoHttpCall extends HttpCall {


    public interface DeviceInfoCallback{
        void onDeviceInfo(OsDeviceResult result);
        void onError2(ErrorType error);
    }
    private final String serialNumber, version, vid, pid;
    public DeviceInfoHttpCall( String serialNumber, String version, String vid, String pid) {
        this.serialNumber = serialNumber;
        this.version = version;
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public void execute() {
        if (checkToken()) {
            ImageUploader.queryDevice(getToken(), serialNumber, version, vid, pid, RequestType.DEVICE,
                    httpRequestCallback);
        }
    }

    @Override
    public void onError(ErrorType error) {
        // If no callback was set, the error is dropped.
        if (callback != null){
            ((DeviceInfoCallback) callback).onError2(error);
        }
    }

    public void onDeviceInfo(OsDeviceResult device) {
        if (callback != null){
            ((DeviceInfoCallback) callback).onDeviceInfo(device);
        }
    }

    @Override
    public Class<OsDeviceResult> getClassT() {
        return OsDeviceResult.class;
    }

    @Override
    public void onResponse(OsBaseResult result) {
        // The cast holds because getClassT tells the shared parser to build an OsDeviceResult.
        onDeviceInfo((OsDeviceResult) result);
    }
}

/*
 * Sends an unbind request identified only by the current token. On success it runs a
 * DeviceInfoHttpCall with the stored serial, version, vid and pid. After a successful unbind, the
 * callback gets true with code 0 whatever that query returns. Unbind failures map error types to
 * false with a numeric code.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.RequestType;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.http.ImageUploader;

public class UnbindHttpCall extends HttpCall<OsBaseResult, UnbindHttpCall.UnbindCallback> {
    public interface UnbindCallback{
        void onResult(boolean ok, int errCode);
    }
    private final String serialNumber, version, vid, pid;
    public UnbindHttpCall( String serialNumber,  String version, String vid, String pid) {
        this.serialNumber = serialNumber;
        this.version = version;
        this.vid = vid;
        this.pid = pid;
    }
    @Override
    public void execute() {
        if (checkToken()) {
            // The serial, version, vid and pid are not sent here; they are used only for the
            // follow-up query.
            String url = String.format("http://api.middleware.example/service/index.php/api/sb_app/jb?token=%s", getToken());
            ImageUploader.getInstance().get(url, httpRequestCallback, RequestType.UNBIND);
        }
    }

    @Override
    public void onResponse(OsBaseResult result) {
        DeviceInfoHttpCall infoHttpCall  = new DeviceInfoHttpCall(serialNumber, version, vid, pid);
        infoHttpCall.setHttpCallback(deviceInfoCallback);
        infoHttpCall.execute();

    }

    /**
     * Both branches report success because the unbind itself already succeeded; the device-info
     * result is discarded.
     */
    private final DeviceInfoHttpCall.DeviceInfoCallback deviceInfoCallback = new DeviceInfoHttpCall.DeviceInfoCallback() {
        @Override
        public void onDeviceInfo(OsDeviceResult result) {
            callback.onResult(true, 0);
        }

        @Override
        public void onError2(ErrorType err) {
            callback.onResult(true, 0);
        }
    };

    @Override
    public void onError(ErrorType error) {
        // Network maps to 4, Token to 12 and Inconsistent to 13. JsonSyntax, NotOk and any other
        // type map to 5.
        switch (error) {
            case Network:
                callback.onResult(false, 4);
                break;
            case Token:
                callback.onResult(false, 12);
                break;
            case Inconsistent:
                callback.onResult(false, 13);
                break;
            case JsonSyntax:
            case NotOk:
            default:
                callback.onResult(false, 5);
                break;
        }
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}

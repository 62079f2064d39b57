/*
 * Activates, unbinds and periodically checks this device against a server, using HTTP calls built
 * from the serial, vid, pid and app version. Every call that takes a callback shares one
 * ActivationResponseHandler. The handler stores the store details, sets or clears the native
 * expiry in NativeFeatureEngine and reports a numeric code through ActivationCallback, so
 * setCallback has to run before a response arrives. When the server fails, isOfflineAllowed
 * compares the last successful contact time against an allowed offline window. startHeartbeat
 * repeats the device-info request every hour until stopHeartbeat cancels it.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.http.call.ActivationHttpCall;
import com.welrarex.middleware.http.call.DeviceInfoHttpCall;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.http.call.UnbindHttpCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.storage.MmkvStore;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.TimeUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

//设备激活
public class DeviceActivator {

    /**
     * onActivateResult receives 0 on a successful device-info check and other codes from the
     * handler; onUnbindResult receives the unbind outcome along with its code.
     */
    public interface ActivationCallback {
        void onActivateResult(int errcode);

        void onUnbindResult(boolean result, int errcode);
    }

    private final String deviceSerial;
    private final String vid;
    private final String pid;
    private final String appVersion;
    //处理服务器响应
    private final ActivationResponseHandler responseHandler;
    private ActivationCallback callback;

    /**
     * This is non-null only while the heartbeat is scheduled, so repeated startHeartbeat calls
     * schedule it only once.
     */
    private ScheduledFuture<?> heartbeatFuture = null;

    public DeviceActivator(Context context, String deviceSerial, String vid, String pid) {
        responseHandler = new ActivationResponseHandler();
        this.deviceSerial = deviceSerial;
        this.vid = vid;
        this.pid = pid;
        this.appVersion = resolveAppVersion(context);
    }

    /**
     * The default "3.3.1" is kept when the package name is empty or the package lookup throws.
     */
    private String resolveAppVersion(Context context) {
        String version = "3.3.1";

        final String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            final PackageManager manager = context.getPackageManager();
            try {
                final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return version;
    }

    //判断能否离线使用
    private boolean isOfflineAllowed() {

        //pid为03时始终允许离线
        if("03".equals(pid)) return true;

        // For example, a stored value of 2 gives 2 × 24 × 3600 × 1000 = 172800000 ms; a stored 0
        // yields 0, which skips the check below.
        int days = MmkvStore.getInt("OFFLINE_MAX_DAY", 1);    //1天
        long maxOfflineTime = days * 24L * 3600 * 1000;    //转成毫秒, 0表示不限制

        if (maxOfflineTime != 0) {
            //和上次的联网时间做比较
            long lastTime = MmkvStore.getLong("OFFLINE_TIME");
            LogcatManager.printLogcat("上次通信时间%d, 允许离线使用%d,当前时间%d", lastTime, maxOfflineTime, System.currentTimeMillis());
            // Offline use is allowed while now is before lastTime plus the window. For example,
            // with lastTime 1000 and a window of 86400000, it is allowed until 86401000.
            return lastTime + maxOfflineTime > System.currentTimeMillis();
        }
        return true;
    }

    public void setCallback(ActivationCallback callback) {
        this.callback = callback;
    }

    //请求设备信息
    public void requestDeviceInfo() {
        // A response reaches the handler's onDeviceInfo, and a failure reaches onError2.
        DeviceInfoHttpCall call = new DeviceInfoHttpCall(deviceSerial, appVersion, vid, pid);
        call.setHttpCallback(responseHandler);
        call.execute();
    }
    //上报设备信息，不处理结果
    public void reportDeviceInfo() {
        //主动上报信息
        DeviceInfoHttpCall call = new DeviceInfoHttpCall(deviceSerial, appVersion, vid, pid);
        // No handler is attached, so this class sees neither the response nor any error, and the
        // stored expiry is untouched here.
        call.execute();
    }

    public String getPid() {
        return pid;
    }

    /**
     * 设备激活
     *
     * @param code       激活码
     * @param storeName  门店名
     * @param userName   联系人
     * @param phone      联系人电话
     */
    public void activate(String code,
                         String storeName,
                         String userName,
                         String phone) {

        //保存配置
        MmkvStore.putString("STORE_NAME", storeName);
        // The details are saved before the request, so they stay stored even if activation fails.
        MmkvStore.putString("USER_NAME", userName);
        MmkvStore.putString("PHONE_NUMBER", phone);

        // The constructor takes phone before userName and pid before vid, unlike this method's
        // parameter order, so a change on either side must keep the two matched.
        ActivationHttpCall call = new ActivationHttpCall(deviceSerial, code, storeName, phone, userName, appVersion, pid, vid);
        call.setHttpCallback(responseHandler);
        call.execute();
    }

    /**
     * 设备解绑
     */
    public void unbind() {
        UnbindHttpCall call = new UnbindHttpCall(deviceSerial, appVersion, vid, pid);
        call.setHttpCallback(responseHandler);
        call.execute();
    }

    //开启心跳包
    public void startHeartbeat(){
        if(heartbeatFuture == null){
            // The first run comes after one hour and then every hour; the task is an inner class,
            // so it uses this activator's fields and shared handler.
            heartbeatFuture = ThreadPoolExecutorUtils.scheduleAtFixedRate(new HeartbeatTask(), 1, 1, TimeUnit.HOURS);
        }
    }
    public void stopHeartbeat(){
        if(heartbeatFuture != null){
            // cancel(false) lets a request that is already running finish, and clearing the field
            // lets startHeartbeat schedule again.
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
        }
    }

    public class HeartbeatTask implements Runnable {
        @Override
        public void run() {
            // This sends the same request as requestDeviceInfo, so each heartbeat passes through
            // onDeviceInfo and can clear the expiry.
            DeviceInfoHttpCall call = new DeviceInfoHttpCall(deviceSerial, appVersion, vid, pid);
            call.setHttpCallback(responseHandler);
            call.execute();
        }
    }

    /**
     * setCallback must run before any response arrives. Unbind results go to onUnbindResult,
     * activation and device-info results to onActivateResult.
     */
    private class ActivationResponseHandler implements ActivationHttpCall.ActivationCallback, UnbindHttpCall.UnbindCallback, DeviceInfoHttpCall.DeviceInfoCallback {
        @Override
        public void onResult(boolean ret, int errorCode) {
            // A successful unbind clears the native expiry before the result is reported.
            if (ret) {
                NativeFeatureEngine.clearExpireTime();
            }
            callback.onUnbindResult(ret, errorCode);
        }

        @Override
        public void onResult(int errorCode) {
            // The activation code from the server is passed through unchanged.
            callback.onActivateResult(errorCode);
        }

        @Override
        public void onError2(HttpCall.ErrorType type) {
            //判断是否能离线使用
            if (!isOfflineAllowed()) {
                NativeFeatureEngine.clearExpireTime();

                //超过离线时间，响应出错信息
                callback.onActivateResult(14);
            } else {
                // Error types with ordinal 0 or 1 report 3, and any other type reports 4, so this
                // mapping depends on the declaration order of HttpCall.ErrorType.
                switch (type.ordinal()) {
                    case 0:
                    case 1:
                        callback.onActivateResult(3);
                        break;

                    default:
                        callback.onActivateResult(4);
                        break;
                }
            }
        }

        @Override
        public void onDeviceInfo(OsDeviceResult result) {
            int err = 0; //0正常使用成功
            // Only code "200" refreshes the stored details and the token; any other code goes to
            // the offline check below.
            if (TextUtils.equals("200", result.data.code)) {
                MmkvStore.putString("STORE_NAME", result.data.store_name);
                MmkvStore.putString("USER_NAME", result.data.store_contact);
                MmkvStore.putString("PHONE_NUMBER", result.data.store_mobile);

                //本地时间不能早于服务器时间
                if (!TextUtils.isEmpty(result.data.token)
                        && System.currentTimeMillis() >= TimeUtil.toMillis(result.data.server_date)) {
                    // The hex token is uppercased, converted to bytes and Base64-encoded without
                    // line breaks before it is handed to the native side.
                    String base64 = Base64.encodeToString(DeviceUtils.hexToBytes(result.data.token.toUpperCase()), Base64.NO_WRAP);
                    NativeFeatureEngine.setExpireTime(base64);
                    //还需验证是否过期
                    if (NativeFeatureEngine.getExpireTime() < System.currentTimeMillis()) {
                        err = 1;
                    } else {
                        //记录通信时间
                        MmkvStore.putLong("OFFLINE_TIME", System.currentTimeMillis());
                        // Only a valid, unexpired token records the contact time and passes the
                        // result on to ModelManager.
                        ModelManager.getInstance().applyDeviceResult(result);
                    }
                } else {
                    NativeFeatureEngine.clearExpireTime();
                    err = 1;
                }
            } else {
                //判断是否能离线使用
                if (!isOfflineAllowed()) {
                    NativeFeatureEngine.clearExpireTime();

                    //超过离线时间，响应出错信息
                    err = 14;
                }
            }
            //需要把结果回调返回
            callback.onActivateResult(err);
        }
    }
}

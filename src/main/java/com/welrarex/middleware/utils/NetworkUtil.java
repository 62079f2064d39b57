/*
 * Reports the active network's type through ConnectivityManager and builds a NetworkInfo that
 * pairs that type with the device's current IPv4 address.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtil {

    public interface NetworkInfo {
        int getNetworkType();

        String getIp();
    }

    /**
     * 没有网络连接时返回-1
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is present but not yet connected counts as none. Otherwise the result is
        // the ConnectivityManager TYPE_ constant, such as TYPE_WIFI.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        // The type is read at this moment and stays fixed in the returned object.
        return new NetworkInfoImpl(getNetworkType(context));
    }
}

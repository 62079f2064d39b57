/*
 * Pairs a network type fixed at construction with an IPv4 address that is looked up again on each
 * getIp call.
 */
package com.welrarex.middleware.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkInfoImpl implements NetworkUtil.NetworkInfo {

    /**
     * Set once in the constructor and not refreshed, unlike the address.
     */
    private final int networkType;

    public NetworkInfoImpl(int networkType) {
        this.networkType = networkType;
    }

    @Override
    public int getNetworkType() {
        return networkType;
    }

    /**
     * 第一个非回环的IPv4地址, 没有时为回环地址
     */
    @Override
    public String getIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped. The first IPv4 address of the
                // first remaining interface, in enumeration order, is returned, and IPv6 addresses
                // are passed over.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and fall through to the loopback value, the same result as finding
            // no address.
            e.printStackTrace();
        }
        return "127.0.0.1";
    }
}

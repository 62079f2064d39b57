/*
 * Reads device identity details: the Bluetooth and wlan0 MAC addresses, an OLD_SERIAL flag in the
 * private middleware_serial preferences that gates use of the old serial form, and a lookup of an
 * attached USB device by product and vendor id.
 */
package com.welrarex.middleware.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.net.NetworkInterface;

public class DeviceUtil {

    private static SharedPreferences getConfig(Context context) {
        // isOldSerialEnabled and resetOldSerialConfig both use this preferences file.
        return context.getSharedPreferences("middleware_serial", Context.MODE_PRIVATE);
    }

    /**
     * 蓝牙mac, 没有时返回null
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getBluetoothMac(Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Any exception becomes null, the same result as a device without an adapter.
            return adapter == null ? null : adapter.getAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * wlan0 的mac, 没有时返回null
     */
    public static String getWlanMac() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // getByName returns null when there is no wlan0 interface, and the hardware address
            // may also be null; both cases return null.
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                if (builder.length() > 0) {
                    builder.append(":");
                }
                // Each byte becomes two upper-case hex digits joined by colons; for example, bytes
                // 0x0A, 0x1B, 0xFF give "0A:1B:FF".
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 旧序列号(不带pid)只在开启旧序列号配置且过期时间未到时使用
     */
    public static boolean isOldSerialEnabled(Context context, long expireTime) {
        // Both conditions must hold: the flag, which is false when absent, and an expiry in epoch
        // milliseconds that is still in the future.
        return getConfig(context).getBoolean("OLD_SERIAL", false) && expireTime > System.currentTimeMillis();
    }

    public static void resetOldSerialConfig(Context context) {
        // Removing the key makes isOldSerialEnabled read the default false.
        getConfig(context).edit().remove("OLD_SERIAL").apply();
    }

    public static UsbDevice findUsbDevice(Context context, int productId, int vendorId) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Returns the first listed device matching both ids, or null. Note that productId comes
        // before vendorId in the parameters.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getProductId() == productId && device.getVendorId() == vendorId) {
                return device;
            }
        }
        return null;
    }
}

package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the UVC camera driver's USB monitor (a device). register() reports each device
 * that the UsbManager lists; requestPermission() connects a device the UsbManager has permission
 * for, else cancels.
 */
public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    public static class UsbControlBlock {
        private final UsbDevice device;

        public UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }

    private final UsbManager usbManager;
    private OnDeviceConnectListener listener;
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public void register() {
        registered = true;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (registered && listener != null) {
                listener.onAttach(device);
            }
        }
    }

    public void requestPermission(UsbDevice device) {
        if (!registered || listener == null) {
            return;
        }
        // The real monitor asks the user through UsbManager when permission is missing, but this
        // stub calls onCancel at once.
        if (usbManager.hasPermission(device)) {
            listener.onConnect(device, new UsbControlBlock(device), true);
        } else {
            listener.onCancel(device);
        }
    }

    public void unregister() {
        registered = false;
    }

    public void destroy() {
        unregister();
        listener = null;
    }
}

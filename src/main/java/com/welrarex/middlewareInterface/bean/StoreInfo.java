package com.welrarex.middlewareInterface.bean;

/**
 * Store name, contact person and phone number as stored on the device.
 */
public class StoreInfo {
    private final String storeName;
    private final String userName;
    private final String phoneNumber;

    public StoreInfo(String storeName, String userName, String phoneNumber) {
        this.storeName = storeName;
        this.userName = userName;
        this.phoneNumber = phoneNumber;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}

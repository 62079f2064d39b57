/*
 * Mutable holder for the middleware's reported state, filled through setters. Its only logic is
 * isActivator, which compares the expiry with the clock on each call, so the same object can stop
 * counting as activated without any setter being called.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * Snapshot of the middleware state; activated while the expiry time lies ahead.
 */
public class MiddlewareInfo {
    private String ver;
    /**
     * Epoch milliseconds; the default 0 reads as not activated.
     */
    private long expireTime;
    private String deviceSerial;
    private String sdk;
    private String cpuArch;
    private String firmware;
    /**
     * Stored as text, not as a number.
     */
    private String featureCount;

    public boolean isActivator() {
        // Evaluated again on every call; an expiry equal to the current millisecond already counts
        // as expired.
        return expireTime > System.currentTimeMillis();
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getCpuArch() {
        return cpuArch;
    }

    public void setCpuArch(String cpuArch) {
        this.cpuArch = cpuArch;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getFeatureCount() {
        return featureCount;
    }

    public void setFeatureCount(String featureCount) {
        this.featureCount = featureCount;
    }

    @Override
    public String toString() {
        // Lists every field, with text values in single quotes; null fields print as null.
        return "MiddlewareInfo{ver='" + ver + "', expireTime=" + expireTime + ", deviceSerial='" + deviceSerial
                + "', sdk='" + sdk + "', cpuArch='" + cpuArch + "', firmware='" + firmware
                + "', featureCount='" + featureCount + "'}";
    }
}

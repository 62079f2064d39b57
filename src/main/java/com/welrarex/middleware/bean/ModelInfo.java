/*
 * Model checksum, URL and version. applyDeviceResult copies these three from a device result and
 * upper-cases the checksum.
 */
package com.welrarex.middleware.bean;

public class ModelInfo {
    public String modelMd5;
    public String modelUrl;
    public int modelVersion;
    public void applyDeviceResult(OsDeviceResult result) {
        // Throws if result.data or model_md5 is null.
        modelMd5 = result.data.model_md5.toUpperCase();
        modelVersion = result.data.model_ver;
        modelUrl = result.data.model_url;
    }
}

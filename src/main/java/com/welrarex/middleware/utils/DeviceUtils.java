/*
 * Static helpers for device facts and file data: the hardware serial and ABI list from Build, an
 * upper-case MD5 of a file, hex and comma-separated float parsing, reading and writing a whole
 * file as UTF-8, and storage stats for external storage. Most failures come back as null or false,
 * after a logged stack trace where one is printed, rather than being thrown.
 */
package com.welrarex.middleware.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DeviceUtils {

    /**
     * 硬件序列号
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId() {
        try {
            // If Build.getSerial throws, for example when access is not granted, the deprecated
            // Build.SERIAL field is returned instead.
            return Build.getSerial();
        } catch (Exception e) {
            return Build.SERIAL;
        }
    }

    public static String getAbiList() {
        // ABIs in the order Build lists them, e.g. "arm64-v8a,armeabi-v7a".
        return String.join(",", Build.SUPPORTED_ABIS);
    }

    /**
     * 大写十六进制MD5, 文件不存在时返回null
     */
    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks so the file is never loaded whole. The 16-byte digest becomes
            // 32 hex characters.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFileMd5ByPath(String path) {
        // A null path gives null; otherwise the rules of getFileMd5 apply.
        return path == null ? null : getFileMd5(new File(path));
    }

    public static byte[] hexToBytes(String hex) {
        // Two characters make one byte, and an odd length drops the last character. Example:
        // "0aFF1" gives {0x0A, (byte) 0xFF}. Non-hex text throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 逗号分隔的特征串, 解析失败返回null
     */
    public static float[] parseFloatArray(String text) {
        if (text == null) {
            return null;
        }
        try {
            // split drops trailing empty parts, so "1,2," gives {1.0, 2.0}. An inner empty part,
            // as in "1,,2", fails to parse and makes the whole result null.
            String[] strings = text.split(",");
            float[] values = new float[strings.length];
            for (int i = 0; i < strings.length; i++) {
                values[i] = Float.parseFloat(strings[i].trim());
            }
            return values;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String readFileText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // A missing file raises an IOException and returns null.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeFile(File file, String text) {
        // FileOutputStream truncates any existing content before the write.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static StatFs getStatFs() {
        try {
            // Any failure yields null, so callers must check the result before reading sizes.
            return new StatFs(Environment.getExternalStorageDirectory().getPath());
        } catch (Exception e) {
            return null;
        }
    }
}

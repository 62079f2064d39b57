/*
 * Static access to a single MMKV store with the id "MIDDLEWARE". initStorage must run before any
 * getter or putter, because they all use the static store, which is null until then. On a store's
 * first run the import flag is missing and reads as true, so known keys are copied from the
 * default MMKV and the flag is set to false. After that, a double MODEL_VERSION is rewritten as an
 * int.
 */
package com.welrarex.middleware.storage;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class MmkvStore {

    private static MMKV store;

    public static void initStorage(Context context, String rootDir) {
        // MMKV is initialized only when it has no root directory yet. If it was already set up,
        // rootDir is ignored.
        if (MMKV.getRootDir() == null) {
            MMKV.initialize(context, rootDir);
        }
        store = MMKV.mmkvWithID("MIDDLEWARE");
        // The default of true makes a new store migrate once. Writing false afterwards stops later
        // calls from copying again.
        boolean isImport = store.decodeBool("import", true);
        if (isImport) {
            migrateLegacyKeys();
            store.encode("import", false);
        }
        // older versions stored the model version as a double
        double modelVersion = store.decodeDouble("MODEL_VERSION", 0d);
        // This runs after the migration, which copies MODEL_VERSION as a double. The cast
        // truncates, so 3.0 becomes 3 and 3.7 also becomes 3. A stored 0 is left as it is.
        if (modelVersion != 0d){
            store.remove("MODEL_VERSION");
            store.encode("MODEL_VERSION", (int) modelVersion);
        }
    }

    /**
     * Copies each listed key only when the default MMKV has it, keeping its type. CROP, TOKEN,
     * ACTIVATION_SERIAL, BLUETOOTH_MAC and WLAN0_MAC are strings, TOKEN_TIME is a long,
     * MODEL_VERSION is a double and the rest are ints. Values already in store are overwritten,
     * and the default MMKV is left unchanged.
     */
    private static void migrateLegacyKeys() {
        MMKV mmkv = MMKV.defaultMMKV();
        if (mmkv.contains("CROP")){
            String value = mmkv.decodeString("CROP");
            store.encode("CROP", value);
        }
        if (mmkv.contains("TOKEN")){
            String value = mmkv.decodeString("TOKEN");
            store.encode("TOKEN", value);
        }
        if (mmkv.contains("TOKEN_TIME")){
            long value = mmkv.decodeLong("TOKEN_TIME");
            store.encode("TOKEN_TIME", value);
        }
        if (mmkv.contains("CAMERA_VID")){
            int value = mmkv.decodeInt("CAMERA_VID");
            store.encode("CAMERA_VID", value);
        }
        if (mmkv.contains("CAMERA_PID")){
            int value = mmkv.decodeInt("CAMERA_PID");
            store.encode("CAMERA_PID", value);
        }
        if (mmkv.contains("MODEL_VERSION")){
            double value = mmkv.decodeDouble("MODEL_VERSION");
            store.encode("MODEL_VERSION", value);
        }
        if (mmkv.contains("CAMERA_TYPE")){
            int value = mmkv.decodeInt("CAMERA_TYPE");
            store.encode("CAMERA_TYPE", value);
        }

        if (mmkv.contains("TRC")){
            int value = mmkv.decodeInt("TRC");
            store.encode("TRC", value);
        }
        if (mmkv.contains("TSRC")){
            int value = mmkv.decodeInt("TSRC");
            store.encode("TSRC", value);
        }
        if (mmkv.contains("BRIGHTNESS")){
            int value = mmkv.decodeInt("BRIGHTNESS");
            store.encode("BRIGHTNESS", value);
        }
        if (mmkv.contains("ACTIVATION_SERIAL")){
            String value = mmkv.decodeString("ACTIVATION_SERIAL");
            store.encode("ACTIVATION_SERIAL", value);
        }
        if (mmkv.contains("BLUETOOTH_MAC")){
            String value = mmkv.decodeString("BLUETOOTH_MAC");
            store.encode("BLUETOOTH_MAC", value);
        }
        if (mmkv.contains("WLAN0_MAC")){
            String value = mmkv.decodeString("WLAN0_MAC");
            store.encode("WLAN0_MAC", value);
        }
    }

    public static String getString(String key, String defaultValue) {
        return store.decodeString(key, defaultValue);
    }

    /**
     * With no default given, MMKV returns null for a missing key.
     */
    public static String getString(String key) {
        return store.decodeString(key);
    }

    public static int getInt(String key, int defaultValue) {
        return store.decodeInt(key, defaultValue);
    }

    /**
     * A missing key reads as MMKV's default of 0.
     */
    public static int getInt(String key) {
        return store.decodeInt(key);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return store.decodeBool(key, defaultValue);
    }

    public static void putString(String key, String value) {
        store.encode(key, value);
    }

    public static void putLong(String key, long value) {
        store.encode(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        store.encode(key, value);
    }

    public static void remove(String key) {
        store.remove(key);
    }

    /**
     * A missing key reads as 0.
     */
    public static long getLong(String key) {
        return store.decodeLong(key);
    }
}

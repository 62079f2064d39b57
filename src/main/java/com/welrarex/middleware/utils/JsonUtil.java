/*
 * Wraps one shared Gson instance that turns objects into JSON and back.
 */
package com.welrarex.middleware.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class JsonUtil {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * 不是合法json时返回null
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return fromJson(json, (Type) classOfT);
    }

    public static <T> T fromJson(String json, Type type) {
        try {
            // Malformed JSON is caught and returned as null, so a null result can mean bad input
            // as well as a JSON null.
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}

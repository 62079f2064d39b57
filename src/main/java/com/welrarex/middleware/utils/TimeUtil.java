/*
 * Formats the current time with a given pattern and parses server timestamps into epoch
 * milliseconds.
 */
package com.welrarex.middleware.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    public static String getTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * 服务器时间 yyyy-MM-dd HH:mm:ss, 无法解析时返回0
     */
    public static long toMillis(String time) {
        try {
            // Parsed in the device's default time zone. Null, or text whose start does not fit the
            // pattern, returns 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}

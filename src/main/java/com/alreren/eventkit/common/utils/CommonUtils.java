/*
 * Small static helpers for a millisecond-precision timestamp string in the default time zone and
 * for reading map values without returning null.
 */
package com.alreren.eventkit.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CommonUtils {

    public static String currentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        return sdf.format(new Date());
    }

    public static String encodeToEmptyStringIfNull(String o) {
        return null == o ? "" : o;
    }

    public static String getEither(Map<String, String> map, String key1, String key2) {

        if (null == map) {
            return "";
        }
        // containsKey, not a null check, picks key1: a key1 mapped to null yields an empty string
        // and key2 is never consulted.
        if (map.containsKey(key1)) {
            return encodeToEmptyStringIfNull(map.get(key1));
        }
        return encodeToEmptyStringIfNull(map.get(key2));
    }

}

package com.velneren.chat.utils;

import java.util.HashMap;

/**
 * Named stopwatches for start-up timing.
 */
public class TimeUtils {

    //冷启动耗时
    public static long sColdStartTime = 0;

    private static final HashMap<String, Long> sCalTimeMap = new HashMap<>();

    /**
     * 开始计时
     */
    public static void beginTimeCalculate(String key) {
        sCalTimeMap.put(key, System.currentTimeMillis());
    }

    /**
     * Milliseconds since beginTimeCalculate(key), or -1 if that was never called.
     */
    public static long getTimeCalculate(String key) {
        Long begin = sCalTimeMap.get(key);
        return begin == null ? -1 : System.currentTimeMillis() - begin;
    }
}

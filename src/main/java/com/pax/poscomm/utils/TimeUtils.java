package com.pax.poscomm.utils;

public class TimeUtils {

    /**
     * 判断是否超时
     *
     * @param startTime 开始时间
     * @param timeout   超时时间
     * @return true/false
     */
    public static boolean isTimeout(long startTime, int timeout) {
        // Strictly greater than: elapsed time equal to timeout is not yet a timeout. Both values
        // are in milliseconds.
        return timeout < System.currentTimeMillis() - startTime;
    }
}

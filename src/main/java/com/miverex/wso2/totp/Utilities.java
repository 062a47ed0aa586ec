/*
 * Converts seconds to milliseconds and back; millisToSeconds truncates, so 1999 gives 1.
 */
package com.miverex.wso2.totp;

public class Utilities {
    public static long secondsToMillis(long seconds) {
        return seconds * 1000;
    }

    public static long millisToSeconds(long millis) {
        return millis / 1000;
    }
}

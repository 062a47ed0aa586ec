package com.miverex.wso2.totp;

/**
 * The time the TOTP codes are computed for.
 */
public class TotpClock {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}

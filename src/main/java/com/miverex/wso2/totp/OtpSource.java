package com.miverex.wso2.totp;

/**
 * Gives the current one-time code of an account.
 */
public interface OtpSource {
    String getNextCode(String accountName) throws OtpSourceException;

    TotpCounter getTotpCounter();

    TotpClock getTotpClock();
}

package com.miverex.wso2.totp;

/**
 * A one-time code could not be computed.
 */
public class OtpSourceException extends Exception {
    public OtpSourceException(String message) {
        super(message);
    }
}

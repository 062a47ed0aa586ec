/*
 * Public holder pairing a totp string with a user string.
 */
package com.miverex.wso2.models;

public class TOTPInfo {
    public String totp, user;

}

// Stand-in for AppAuth's GrantTypeValues, written for this app.
package net.openid.appauth;

public final class GrantTypeValues {
    public static final String AUTHORIZATION_CODE = "authorization_code";
}

// Stand-in for AppAuth's ResponseTypeValues, written for this app.
package net.openid.appauth;

public final class ResponseTypeValues {
    public static final String CODE = "code";
}

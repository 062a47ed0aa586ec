// Stand-in for AppAuth's TokenResponse, written for this app.
package net.openid.appauth;

public class TokenResponse {
    public final String accessToken;

    TokenResponse(String accessToken) {
        this.accessToken = accessToken;
    }
}

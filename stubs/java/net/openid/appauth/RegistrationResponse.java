// Stand-in for AppAuth's RegistrationResponse, written for this app.
package net.openid.appauth;

public class RegistrationResponse {
    public final String clientId;
    public final String clientSecret;

    RegistrationResponse(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}

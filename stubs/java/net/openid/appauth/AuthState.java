// Stand-in for AppAuth's AuthState, written for this app.
package net.openid.appauth;

public class AuthState {
    private final RegistrationResponse registrationResponse;

    public AuthState(RegistrationResponse registrationResponse) {
        this.registrationResponse = registrationResponse;
    }
}

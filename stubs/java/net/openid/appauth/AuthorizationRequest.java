// Stand-in for AppAuth's AuthorizationRequest, written for this app.
package net.openid.appauth;

import android.net.Uri;
import android.util.Base64;

import java.security.SecureRandom;

public class AuthorizationRequest {
    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    public final String responseType;
    public final Uri redirectUri;
    public final String scope;
    public final String codeVerifier;
    public final String codeVerifierChallenge;
    public final String codeVerifierChallengeMethod;
    public final String state;

    private AuthorizationRequest(Builder builder) {
        configuration = builder.configuration;
        clientId = builder.clientId;
        responseType = builder.responseType;
        redirectUri = builder.redirectUri;
        scope = builder.scope;
        codeVerifier = builder.codeVerifier;
        codeVerifierChallenge = builder.codeVerifierChallenge;
        codeVerifierChallengeMethod = builder.codeVerifierChallengeMethod;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        state = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static class Builder {
        private final AuthorizationServiceConfiguration configuration;
        private final String clientId;
        private final String responseType;
        private final Uri redirectUri;
        private String scope;
        private String codeVerifier;
        private String codeVerifierChallenge;
        private String codeVerifierChallengeMethod;

        /**
         * AppAuth's Builder rejects null arguments and starts with a random state and code
         * verifier; this stub checks nothing, leaves the code verifier null unless set, and has no
         * setter for state.
         */
        public Builder(AuthorizationServiceConfiguration configuration, String clientId, String responseType, Uri redirectUri) {
            this.configuration = configuration;
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setCodeVerifier(String codeVerifier, String codeVerifierChallenge, String codeVerifierChallengeMethod) {
            this.codeVerifier = codeVerifier;
            this.codeVerifierChallenge = codeVerifierChallenge;
            this.codeVerifierChallengeMethod = codeVerifierChallengeMethod;
            return this;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(this);
        }
    }
}

// Stand-in for AppAuth's TokenRequest, written for this app.
package net.openid.appauth;

import android.net.Uri;

public class TokenRequest {
    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    public final String grantType;
    public final String authorizationCode;
    public final Uri redirectUri;
    public final String codeVerifier;

    private TokenRequest(Builder builder) {
        configuration = builder.configuration;
        clientId = builder.clientId;
        grantType = builder.grantType;
        authorizationCode = builder.authorizationCode;
        redirectUri = builder.redirectUri;
        codeVerifier = builder.codeVerifier;
    }

    public static class Builder {
        private final AuthorizationServiceConfiguration configuration;
        private final String clientId;
        private String grantType;
        private String authorizationCode;
        private Uri redirectUri;
        private String codeVerifier;

        public Builder(AuthorizationServiceConfiguration configuration, String clientId) {
            this.configuration = configuration;
            this.clientId = clientId;
        }

        public Builder setGrantType(String grantType) {
            this.grantType = grantType;
            return this;
        }

        public Builder setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
            return this;
        }

        public Builder setRedirectUri(Uri redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder setCodeVerifier(String codeVerifier) {
            this.codeVerifier = codeVerifier;
            return this;
        }

        /**
         * AppAuth's build() infers a missing grant type from the authorization code and rejects a
         * code grant without a code or redirect URI; this stub infers and checks nothing.
         */
        public TokenRequest build() {
            return new TokenRequest(this);
        }
    }
}

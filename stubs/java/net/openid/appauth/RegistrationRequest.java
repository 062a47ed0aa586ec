// Stand-in for AppAuth's RegistrationRequest, written for this app.
package net.openid.appauth;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RegistrationRequest {
    public final AuthorizationServiceConfiguration configuration;
    public final List<Uri> redirectUris;
    public final Map<String, String> additionalParameters;
    public final Map<String, String> additionalHeaders;

    private RegistrationRequest(Builder builder) {
        configuration = builder.configuration;
        redirectUris = builder.redirectUris;
        additionalParameters = builder.additionalParameters;
        additionalHeaders = builder.additionalHeaders;
    }

    public static class Builder {
        private final AuthorizationServiceConfiguration configuration;
        private final List<Uri> redirectUris;
        private Map<String, String> additionalParameters = Collections.emptyMap();
        private Map<String, String> additionalHeaders = Collections.emptyMap();

        public Builder(AuthorizationServiceConfiguration configuration, List<Uri> redirectUris) {
            this.configuration = configuration;
            this.redirectUris = redirectUris;
        }

        /**
         * AppAuth rejects additional parameters that repeat a built-in name; this stub takes any
         * map, and such a key then overwrites the built value in the POST body.
         */
        public Builder setAdditionalParameters(Map<String, String> additionalParameters) {
            this.additionalParameters = additionalParameters;
            return this;
        }

        public Builder setAdditionalHeaderParameters(Map<String, String> additionalHeaders) {
            this.additionalHeaders = additionalHeaders;
            return this;
        }

        public RegistrationRequest build() {
            return new RegistrationRequest(this);
        }
    }
}

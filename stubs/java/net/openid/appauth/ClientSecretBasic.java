// Stand-in for AppAuth's ClientSecretBasic, written for this app.
package net.openid.appauth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** HTTP Basic client authentication: base64 of "clientId:clientSecret". */
public class ClientSecretBasic extends ClientAuthentication {
    private final String clientSecret;

    public ClientSecretBasic(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    Map<String, String> getRequestHeaders(String clientId) {
        byte[] credentials = (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8);
        return Collections.singletonMap("Authorization", "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));
    }
}

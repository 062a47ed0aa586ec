// Stand-in for AppAuth's ClientAuthentication, written for this app.
package net.openid.appauth;

import java.util.Map;

public abstract class ClientAuthentication {
    /** The headers that authenticate the client on a token request. */
    abstract Map<String, String> getRequestHeaders(String clientId);
}

// Stand-in for AppAuth's AuthorizationResponse, written for this app.
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

public class AuthorizationResponse {
    public final String authorizationCode;
    public final String state;

    private AuthorizationResponse(String authorizationCode, String state) {
        this.authorizationCode = authorizationCode;
        this.state = state;
    }

    /** Reads the redirect URI that the browser came back with (the intent's data); null when it has no code. */
    public static AuthorizationResponse fromIntent(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null || !uri.isHierarchical() || uri.getQueryParameter("code") == null) {
            return null;
        }
        return new AuthorizationResponse(uri.getQueryParameter("code"), uri.getQueryParameter("state"));
    }
}

// Stand-in for AppAuth's AuthorizationException, written for this app.
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

public class AuthorizationException extends Exception {
    public final String error;
    public final String errorDescription;

    AuthorizationException(String error, String errorDescription) {
        super(error + (errorDescription == null ? "" : ": " + errorDescription));
        this.error = error;
        this.errorDescription = errorDescription;
    }

    /** The error that the redirect URI in the intent's data carries, null when it carries none. */
    public static AuthorizationException fromIntent(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null || !uri.isHierarchical() || uri.getQueryParameter("error") == null) {
            return null;
        }
        return new AuthorizationException(uri.getQueryParameter("error"), uri.getQueryParameter("error_description"));
    }
}

// Stand-in for AppAuth's CodeVerifierUtil (PKCE), written for this app.
package net.openid.appauth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class CodeVerifierUtil {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /** 64 random bytes, base64url without padding (86 characters). */
    public static String generateRandomCodeVerifier() {
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, FLAGS);
    }

    /** The S256 challenge: base64url without padding of SHA-256 of the verifier. */
    public static String deriveCodeVerifierChallenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, FLAGS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

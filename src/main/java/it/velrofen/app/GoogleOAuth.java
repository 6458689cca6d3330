package it.velrofen.app;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Google sign-in with PKCE and the e-mail confirmation callback, both delivered to
 * velrofen://auth/callback.
 */
final class GoogleOAuth {
    /** A sign-in or confirmation older than ten minutes is no longer accepted. */
    private static final long MAX_AGE_MS = 10L * 60L * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private GoogleOAuth() { }

    /** True only for the app's redirect, the redirect_to that beginGoogleSignIn sends. */
    static boolean isCallback(String dataString) {
        if (dataString == null) return false;
        Uri uri = Uri.parse(dataString);
        return "velrofen".equals(uri.getScheme()) && "auth".equals(uri.getAuthority())
                && "/callback".equals(uri.getPath());
    }

    /** The non-blank code query parameter of the callback, or null. */
    static String callbackCode(String dataString) {
        if (!isCallback(dataString)) return null;
        String code = Uri.parse(dataString).getQueryParameter("code");
        return code == null || code.trim().isEmpty() ? null : code;
    }

    /** A start time that is set, not in the future and at most ten minutes old. */
    static boolean fresh(long created, long now) {
        return created > 0L && created <= now && now - created <= MAX_AGE_MS;
    }

    /** 32 random bytes in base64url without padding: 43 characters of the RFC 7636 set. */
    static String newVerifier() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The S256 challenge: base64url of the verifier's SHA-256, without padding. */
    static String challenge(String verifier) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}

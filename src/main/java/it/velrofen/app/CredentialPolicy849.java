package it.velrofen.app;

import android.net.Uri;

/** Which pages may use the password bridge, and which pairs may be saved. */
final class CredentialPolicy849 {
    private CredentialPolicy849() { }

    /**
     * Only the bundled start page is trusted, by the same rule as MainActivity.externalNavigation;
     * the query may vary.
     */
    static boolean isTrustedAssetUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "file".equals(uri.getScheme())
                && (uri.getAuthority() == null || uri.getAuthority().isEmpty())
                && "/android_asset/www/index.html".equals(uri.getPath());
    }

    /** A non-blank, e-mail-shaped id and a non-empty password. */
    static boolean isValidPair(String email, String password) {
        return email != null && email.trim().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
                && password != null && !password.isEmpty();
    }
}

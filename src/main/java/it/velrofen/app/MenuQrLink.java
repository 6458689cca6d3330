package it.velrofen.app;

import java.net.URI;

/** Decides whether a scanned or submitted QR value is a menu link that may be opened. */
final class MenuQrLink {
    private MenuQrLink() { }

    /** The trimmed value when it is an absolute http or https link with a host, else null. */
    static String parse(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) return null;
        try {
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme();
            boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            return web && uri.getHost() != null && !uri.getHost().isEmpty() ? trimmed : null;
        } catch (Exception invalid) {
            return null;
        }
    }
}

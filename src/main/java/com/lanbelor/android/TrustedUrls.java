package com.lanbelor.android;

import java.net.URI;

/** The app's one trusted origin, that of the update manifest: https://updates.example. */
final class TrustedUrls {
    /** True only for https on updates.example with no other port; a malformed URL is false. */
    static boolean sameOrigin(String url) {
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && "updates.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception e) { return false; }
    }
    static boolean apk(String url) { return sameOrigin(url) && URI.create(url).getPath().endsWith(".apk"); }
}

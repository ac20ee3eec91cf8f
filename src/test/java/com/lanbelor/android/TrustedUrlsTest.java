/*
 * Pins down which URLs count as the trusted origin, and which count as update archives on it.
 */
package com.lanbelor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrustedUrlsTest {
    @Test public void onlyHttpsOnTheUpdateHostIsTheSameOrigin() {
        assertTrue(TrustedUrls.sameOrigin("https://updates.example/android/latest.json"));
        assertTrue(TrustedUrls.sameOrigin("https://updates.example:443/"));
        // Each case fails one check: the scheme, the port, the host suffix, a trusted URL hidden
        // in the query, a space that makes URI throw, a missing scheme, and a null that throws and
        // is caught.
        for (String url : new String[] {"http://updates.example/", "https://updates.example:8443/", "https://updates.example.evil/",
                "https://evil.example/?https://updates.example/", "https://updates.example/ bad", "updates.example", null})
            assertFalse(url, TrustedUrls.sameOrigin(url));
    }

    @Test public void apkIsASameOriginPathEndingInApk() {
        assertTrue(TrustedUrls.apk("https://updates.example/the-order-0.1.4.apk"));
        // The path test uses only the path, so .apk.zip fails, and so does a query that ends in
        // .apk; plain http fails sameOrigin first.
        assertFalse(TrustedUrls.apk("https://updates.example/the-order-0.1.4.apk.zip"));
        assertFalse(TrustedUrls.apk("https://updates.example/page?file=the-order.apk"));
        assertFalse(TrustedUrls.apk("http://updates.example/the-order-0.1.4.apk"));
    }
}

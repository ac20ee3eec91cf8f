/*
 * Checks UpdatePayload.copy on a 300,000-byte buffer: that the bytes arrive unchanged, how
 * progress is reported, how the hash is compared, and that cancelling stops the copy.
 */
package com.lanbelor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class UpdatePayloadTest {
    private static final byte[] DATA = new byte[300_000];
    static { Arrays.fill(DATA, (byte) 7); }

    static String sha256(byte[] data) throws Exception {
        // BigInteger drops leading zeros, so %064x pads the result back to 64 lowercase hex
        // digits.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }
    private static List<Integer> copy(long length, String sha256) throws IOException {
        List<Integer> progress = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UpdatePayload.copy(new ByteArrayInputStream(DATA), out, length, sha256, new AtomicBoolean(), progress::add);
        assertArrayEquals(DATA, out.toByteArray());
        return progress;
    }

    @Test public void copiesAndReportsPercentOrUnknownLength() throws Exception {
        String upperCaseHash = sha256(DATA).toUpperCase();
        // With 64 KiB chunks, percent is taken before each read: 0, then 65536·100/300000 = 21,
        // then 43, 65 and 87. At 300000 the value 100 is capped to 99, and the final 100 comes
        // after the stream ends. An uppercase hash still matches.
        assertEquals(Arrays.asList(0, 21, 43, 65, 87, 99, 100), copy(DATA.length, upperCaseHash));
        // A length of 0 counts as unknown, so -1 is reported once and then 100.
        assertEquals(Arrays.asList(-1, 100), copy(0, upperCaseHash));
    }

    @Test public void wrongHashFailsAndCancelStopsTheCopy() throws Exception {
        // The whole copy completes before the hash fails, so the byte check in the helper is never
        // reached.
        assertThrows(IOException.class, () -> copy(DATA.length, sha256(new byte[1])));
        AtomicBoolean cancelled = new AtomicBoolean();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThrows(InterruptedIOException.class, () -> UpdatePayload.copy(new ByteArrayInputStream(DATA), out,
                DATA.length, sha256(DATA), cancelled, percent -> cancelled.set(percent > 0)));
        assertTrue(out.size() < DATA.length);
    }
}

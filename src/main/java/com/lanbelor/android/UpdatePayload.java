package com.lanbelor.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

/** Copies an update while hashing it, so that only the bytes announced by the manifest are kept. */
final class UpdatePayload {
    /**
     * Progress is -1 while the length is unknown (below 1), else the percent done as it changes,
     * and 100 once all bytes are in. The digest is checked last, against hex in either case.
     */
    static void copy(InputStream in, OutputStream out, long length, String sha256, AtomicBoolean cancelled, IntConsumer progress) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        byte[] chunk = new byte[64 * 1024]; long done = 0; int shown = -2, read;
        while (true) {
            if (cancelled.get()) throw new InterruptedIOException("Cancelled");
            int percent = length < 1 ? -1 : (int) Math.min(99, done * 100 / length);
            if (percent != shown) progress.accept(shown = percent);
            if ((read = in.read(chunk)) == -1) break;
            digest.update(chunk, 0, read); out.write(chunk, 0, read); done += read;
        }
        progress.accept(100);
        if (!String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(sha256)) throw new IOException("Wrong update hash");
    }
}

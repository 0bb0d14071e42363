package com.cytalia.campfyre.client;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Campfyre's own link, above anything it rides on: an encrypted duplex byte
 * stream wrapping whatever stream transport found. Secrecy, integrity, and
 * mutual authentication are this layer's job, not the transport's.
 *
 * <p>Handshake (no roles - both sides send a HELLO at once, so it can't
 * deadlock): magic "CFY2" + link version(1) + ephemeral X25519 public key
 * (32) + nonce (16) + HMAC-SHA256 over ("hello"+pubKey+nonce) with a key
 * HKDF-derived from the group key. The group key proves itself without
 * ever being sent, in both directions, so both sides confirm they hold the
 * same invite code - a wrong code never completes a handshake. A peer
 * announcing another link version is turned into a readable refusal.
 *
 * <p>Keys: DH shared secret mixed with the group key through HKDF, salted
 * by both nonces in ascending pub-key order (so both sides derive the same
 * salt); the low pub-key's side sends with the first 32 bytes of the OKM,
 * the high side with the second. The last 32 bytes are a channel binding
 * both sides can compute independently. Directions with distinct keys mean
 * counters can never repeat. Frames: u32 length + AES-GCM(counter as
 * big-endian AAD), coalesced by a 16 KiB buffer.
 */
@Environment(EnvType.CLIENT)
final class CampfyreSecureChannel implements Closeable {
    static final int VERSION = 2;
    private static final byte[] MAGIC = "CFY2".getBytes(StandardCharsets.US_ASCII);
    /**
     * Layout: magic at 0, version at 4, public key at 5..36, nonce at 37..52, MAC at 53..84.
     */
    private static final int HELLO_BYTES = 4 + 1 + 32 + 16 + 32; // 85
    static final int MAX_FRAME = 16 * 1024;
    /**
     * Sealed frames must fit within plaintext plus this slack, or FrameIn rejects them.
     */
    private static final int MAX_WIRE_FRAME = MAX_FRAME + 64; // plaintext + sealing overhead headroom
    private static final byte[] AUTH_INFO = "campfyre-link-auth-v2".getBytes(StandardCharsets.UTF_8);
    private static final byte[] KEY_INFO = "campfyre-link-v2".getBytes(StandardCharsets.UTF_8);

    /**
     * One daemon thread serves every handshake's watchdog and never keeps the JVM alive.
     */
    private static final ScheduledExecutorService TIMEOUTS =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "campfyre-secure-timeouts");
                t.setDaemon(true);
                return t;
            });

    /**
     * The peer announces a link version we don't speak. A definite answer,
     * not a transport failure: which layer should react is the caller's
     * business.
     */
    @Environment(EnvType.CLIENT)
    static final class VersionMismatch extends IOException {
        final int theirVersion;

        VersionMismatch(int theirVersion) {
            super("the other player's Campfyre speaks link version "
                    + theirVersion + ", this one " + VERSION);
            this.theirVersion = theirVersion;
        }
    }

    private final Closeable underlying;
    private final InputStream in;
    private final OutputStream out;
    private final byte[] binding;

    private CampfyreSecureChannel(Closeable underlying, InputStream rawIn, OutputStream rawOut,
                                  byte[] sendKey, byte[] receiveKey, byte[] binding) {
        this.underlying = underlying;
        this.binding = binding;
        this.in = new FrameIn(rawIn, receiveKey);
        this.out = new FrameOut(rawOut, sendKey);
    }

    /**
     * Runs the handshake over the transport streams. {@code underlying} is
     * the object backing them (closed to abort a handshake overdue past
     * {@code timeoutMs} - its read()/write() failures do the rest). On any
     * failure the underlying connection is closed.
     */
    static CampfyreSecureChannel open(InputStream rawIn, OutputStream rawOut,
                                      Closeable underlying, byte[] groupKey,
                                      long timeoutMs) throws IOException {
        // Armed before any I/O, so every blocking read or write in the handshake is bounded by
        // timeoutMs.
        ScheduledFuture<?> watchdog = TIMEOUTS.schedule(() -> closeQuietly(underlying),
                timeoutMs, TimeUnit.MILLISECONDS);
        try {
            byte[] authKey = CampfyreCrypto.hkdfSha256(groupKey, null, AUTH_INFO, 32);

            KeyPair eph = CampfyreCrypto.generateX25519KeyPair();
            byte[] myPub = CampfyreCrypto.rawX25519PublicKey(eph.getPublic());
            byte[] myRandom = new byte[16];
            new SecureRandom().nextBytes(myRandom);

            ByteArrayOutputStream hello = new ByteArrayOutputStream(HELLO_BYTES);
            hello.writeBytes(MAGIC);
            hello.write(VERSION);
            hello.writeBytes(myPub);
            hello.writeBytes(myRandom);
            hello.writeBytes(helloMac(authKey, myPub, myRandom));
            rawOut.write(hello.toByteArray());
            rawOut.flush();

            byte[] theirs = new byte[HELLO_BYTES];
            DataInputStream din = new DataInputStream(rawIn);
            // Check magic and version before committing to a full HELLO:
            // a peer on another version must be refused readably, not
            // silently waited on until the watchdog closes us
            din.readFully(theirs, 0, 5);
            if (!Arrays.equals(Arrays.copyOfRange(theirs, 0, MAGIC.length), MAGIC)) {
                throw new IOException("the other side isn't speaking a Campfyre link");
            }
            // The version byte is read unsigned, so the reported version is 0..255.
            if ((theirs[MAGIC.length] & 0xFF) != VERSION) {
                throw new VersionMismatch(theirs[MAGIC.length] & 0xFF);
            }
            din.readFully(theirs, 5, HELLO_BYTES - 5);
            byte[] theirPub = Arrays.copyOfRange(theirs, 5, 5 + 32);
            byte[] theirRandom = Arrays.copyOfRange(theirs, 37, 37 + 16);
            byte[] theirMac = Arrays.copyOfRange(theirs, 53, HELLO_BYTES);
            // Constant-time comparison of the MACs.
            if (!MessageDigest.isEqual(theirMac, helloMac(authKey, theirPub, theirRandom))) {
                throw new IOException("the other side doesn't hold this campfyre's invite code");
            }

            // Equal keys can only mean our own HELLO came back. Otherwise the sign decides which
            // side sends with the low key and which HKDF salt order is used, so both ends agree
            // without negotiating roles.
            int order = Arrays.compare(myPub, theirPub);
            if (order == 0) {
                throw new IOException("the other side echoed our own handshake back");
            }
            byte[] shared = CampfyreCrypto.x25519SharedSecret(eph.getPrivate(),
                    CampfyreCrypto.x25519PublicKeyFromRaw(theirPub));

            // The salt is always lowPubRandom || highPubRandom, so both sides feed HKDF identical
            // bytes.
            byte[] salt = order < 0 ? concat(myRandom, theirRandom) : concat(theirRandom, myRandom);
            // The 96-byte OKM is split into three 32-byte slices: [0,32) low-side send key,
            // [32,64) high-side send key, [64,96) binding.
            byte[] okm = CampfyreCrypto.hkdfSha256(concat(shared, groupKey), salt, KEY_INFO, 96);
            byte[] low = Arrays.copyOfRange(okm, 0, 32);
            byte[] high = Arrays.copyOfRange(okm, 32, 64);
            byte[] binding = Arrays.copyOfRange(okm, 64, 96);
            byte[] sendKey = order < 0 ? low : high;
            byte[] receiveKey = order < 0 ? high : low;

            // If cancel fails, the watchdog has already closed (or is closing) the transport, so a
            // channel built now would sit on a dead connection.
            if (!watchdog.cancel(false)) {
                throw new IOException("handshake timed out");
            }
            return new CampfyreSecureChannel(underlying, rawIn, rawOut, sendKey, receiveKey, binding);
        } catch (GeneralSecurityException e) {
            watchdog.cancel(false);
            closeQuietly(underlying);
            throw new IOException("handshake crypto failed: " + e.getMessage(), e);
        } catch (IOException | RuntimeException e) {
            // distinguish watchdog's close from a real block: an exception
            // AND a fired watchdog read as timeout; one that beat the
            // watchdog is the real error (wrong peer, closed link...)
            boolean timedOut = !watchdog.cancel(false) && !watchdog.isCancelled();
            closeQuietly(underlying);
            // A VersionMismatch is reported as itself even if the watchdog also fired, so the
            // caller still gets the readable refusal.
            if (timedOut && !(e instanceof VersionMismatch)) {
                throw new IOException("handshake timed out", e);
            }
            throw e;
        }
    }

    InputStream in() {
        return in;
    }

    byte[] binding() {
        // Returns a copy, so callers can't alter the stored binding.
        return binding.clone();
    }

    OutputStream out() {
        return out;
    }

    /**
     * Ends the whole Campfyre link with a stated reason, passed down to the
     * medium when it carries messages; otherwise the connection is simply
     * closed.
     */
    void abandon(String reason) {
        // Nested channels recurse until they reach the medium that can carry the reason.
        if (underlying instanceof CampfyreUdpLink.Session s) {
            s.abandon(reason);
        } else if (underlying instanceof CampfyreSecureChannel inner) {
            inner.abandon(reason);
        } else {
            close();
        }
    }

    Closeable underlying() {
        return underlying;
    }

    @Override
    public void close() {
        closeQuietly(underlying);
    }

    private static byte[] helloMac(byte[] authKey, byte[] pub, byte[] random)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(authKey, "HmacSHA256"));
        mac.update("hello".getBytes(StandardCharsets.US_ASCII));
        mac.update(pub);
        mac.update(random);
        return mac.doFinal();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * The counter is written as 8 big-endian bytes; 258 becomes 00 00 00 00 00 00 01 02. Both ends
     * start at 0 per direction, so a dropped, replayed or reordered frame authenticates against
     * the wrong AAD and fails.
     */
    private static byte[] counterAad(long counter) {
        byte[] aad = new byte[8];
        for (int i = 7; i >= 0; i--) {
            aad[i] = (byte) counter;
            counter >>>= 8;
        }
        return aad;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FrameOut extends OutputStream {
        private final OutputStream raw;
        private final byte[] key;
        private final byte[] buf = new byte[MAX_FRAME];
        private int used;
        private long counter;

        FrameOut(OutputStream raw, byte[] key) {
            this.raw = raw;
            this.key = key;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            // The buffer is sealed lazily, only when another byte arrives or on flush, so every
            // frame carries 1..MAX_FRAME plaintext bytes.
            if (used == buf.length) {
                sendFrame();
            }
            buf[used++] = (byte) b;
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (used == buf.length) {
                    sendFrame();
                }
                int n = Math.min(len, buf.length - used);
                System.arraycopy(b, off, buf, used, n);
                used += n;
                off += n;
                len -= n;
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            if (used > 0) {
                sendFrame();
            }
            raw.flush();
        }

        @Override
        public void close() throws IOException {
            try {
                flush();
            } finally {
                raw.close();
            }
        }

        /**
         * Runs only under the FrameOut lock taken by write or flush, which keeps counter
         * increments and buffer contents consistent.
         */
        private void sendFrame() throws IOException {
            byte[] sealed = CampfyreCrypto.aesGcmEncrypt(key, Arrays.copyOf(buf, used),
                    counterAad(counter++));
            // u32 (big-endian) length prefix, then the ciphertext
            byte[] header = {(byte) (sealed.length >>> 24), (byte) (sealed.length >>> 16),
                    (byte) (sealed.length >>> 8), (byte) sealed.length};
            raw.write(header);
            raw.write(sealed);
            used = 0;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FrameIn extends InputStream {
        private final DataInputStream raw;
        private final byte[] key;
        private byte[] plain = new byte[0];
        private int pos;
        private long counter;
        private boolean ended;

        FrameIn(InputStream raw, byte[] key) {
            this.raw = new DataInputStream(raw);
            this.key = key;
        }

        private boolean fill() throws IOException {
            // The loop skips frames that decrypt to zero bytes. FrameOut never sends those, since
            // flush only seals when used > 0.
            while (pos >= plain.length) {
                if (ended) {
                    return false;
                }
                int len;
                try {
                    len = raw.readInt();
                } catch (EOFException e) {
                    ended = true;
                    return false;
                }
                // 28 is the shortest sealed frame accepted
                if (len < 28 || len > MAX_WIRE_FRAME) {
                    throw new IOException("corrupt frame length " + len);
                }
                byte[] sealed = new byte[len];
                raw.readFully(sealed);
                try {
                    plain = CampfyreCrypto.aesGcmDecrypt(key, sealed, counterAad(counter++));
                } catch (AEADBadTagException e) {
                    throw new IOException("a frame failed its integrity check - the link was tampered with");
                }
                pos = 0;
            }
            return true;
        }

        @Override
        public synchronized int read() throws IOException {
            if (!fill()) {
                return -1;
            }
            return plain[pos++] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (!fill()) {
                return -1;
            }
            int n = Math.min(len, plain.length - pos);
            System.arraycopy(plain, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public synchronized int available() {
            // Counts only decrypted bytes already buffered; it never reads from the transport.
            return plain.length - pos;
        }

        @Override
        public void close() throws IOException {
            raw.close();
        }
    }
}

/*
 * Tests the secure channel between two ends of in-memory pipes. pipes builds a crossed pair so
 * each End reads what the other writes. open runs each handshake on a pool thread, because both
 * ends must run at the same time for either to finish. The tests cover data larger than two frames
 * carried each way with matching keys, mismatched keys failing both sides, a hello with another
 * version number surfacing as VersionMismatch, and one flipped byte in a sealed frame failing the
 * integrity check.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CampfyreSecureChannelTest {
    /**
     * Both ends use this key unless a test passes another.
     */
    private static final byte[] KEY = CampfyreCrypto.deriveGroupKey("GROUP");

    /** One end of a pair of pipes: what the other end writes comes in here. */
    private record End(InputStream in, OutputStream out, Closeable link) {
    }

    private static End[] pipes() throws IOException {
        Pipe ab = Pipe.open();
        Pipe ba = Pipe.open();
        // Both ends get this same Closeable, which closes all four channel ends at once.
        Closeable all = () -> {
            ab.sink().close();
            ab.source().close();
            ba.sink().close();
            ba.source().close();
        };
        // End 0 reads ba and writes ab, while end 1 reads ab and writes ba, so the two directions
        // cross.
        return new End[] {new End(Channels.newInputStream(ba.source()), Channels.newOutputStream(ab.sink()), all),
                new End(Channels.newInputStream(ab.source()), Channels.newOutputStream(ba.sink()), all)};
    }

    /**
     * in is passed apart from end so a test can wrap the incoming stream, as the tamper test does.
     */
    private static CompletableFuture<CampfyreSecureChannel> open(End end, InputStream in, byte[] key) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return CampfyreSecureChannel.open(in, end.out(), end.link(), key, 3_000);
            } catch (IOException e) {
                // supplyAsync takes a Supplier, which cannot throw a checked exception, so the
                // IOException is wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    private static Throwable failure(CompletableFuture<?> f) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> f.get(5, TimeUnit.SECONDS));
        // Two layers are removed: get wraps the task's RuntimeException in ExecutionException, and
        // that RuntimeException wraps the IOException from open.
        return e.getCause().getCause();
    }

    @Test
    void twoEndsAgreeAndCarryDataBothWays() throws Exception {
        End[] e = pipes();
        CompletableFuture<CampfyreSecureChannel> fa = open(e[0], e[0].in(), KEY);
        // fa was started first, so both handshakes are already running while b is awaited.
        CampfyreSecureChannel b = open(e[1], e[1].in(), KEY).get(5, TimeUnit.SECONDS);
        CampfyreSecureChannel a = fa.get(5, TimeUnit.SECONDS);
        // Both sides must compute the same binding bytes.
        assertArrayEquals(a.binding(), b.binding());

        // Longer than two MAX_FRAMEs, so the data cannot fit in two frames.
        byte[] big = new byte[CampfyreSecureChannel.MAX_FRAME * 2 + 100];
        new Random(1).nextBytes(big);
        // Written on another thread because a pipe's buffer is limited, and a large write can
        // block until the reader drains it.
        CompletableFuture<Void> send = CompletableFuture.runAsync(() -> {
            try {
                a.out().write(big);
                a.out().flush();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        assertArrayEquals(big, b.in().readNBytes(big.length));
        send.get(5, TimeUnit.SECONDS);
        // A small reply checks the other direction.
        b.out().write(new byte[] {7, 8, 9});
        b.out().flush();
        assertArrayEquals(new byte[] {7, 8, 9}, a.in().readNBytes(3));
        a.close();
    }

    @Test
    void aWrongInviteCodeNeverCompletes() throws Exception {
        End[] e = pipes();
        CompletableFuture<CampfyreSecureChannel> a = open(e[0], e[0].in(), KEY);
        // The second end's key comes from another code, so both futures must end in IOException.
        CompletableFuture<CampfyreSecureChannel> b = open(e[1], e[1].in(), CampfyreCrypto.deriveGroupKey("OTHER"));
        assertInstanceOf(IOException.class, failure(a));
        assertInstanceOf(IOException.class, failure(b));
    }

    @Test
    void anotherLinkVersionIsAReadableRefusal() throws Exception {
        End[] e = pipes();
        CompletableFuture<CampfyreSecureChannel> a = open(e[0], e[0].in(), KEY);
        // 85 bytes starting with CFY2, with byte 4 set to 3 and the rest zero.
        byte[] hello = new byte[85];
        System.arraycopy("CFY2".getBytes(), 0, hello, 0, 4);
        hello[4] = 3;
        e[1].out().write(hello);
        e[1].out().flush();
        CampfyreSecureChannel.VersionMismatch m =
                assertInstanceOf(CampfyreSecureChannel.VersionMismatch.class, failure(a));
        // The value written at byte 4 comes back as theirVersion.
        assertEquals(3, m.theirVersion);
    }

    @Test
    void aChangedSealedFrameFailsItsIntegrityCheck() throws Exception {
        End[] e = pipes();
        // Flips one byte inside the first sealed frame after the 85-byte hello and its u32 length.
        InputStream tampering = new FilterInputStream(e[1].in()) {
            // Count of bytes passed through so far, across all reads.
            long at;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                for (int i = 0; i < n; i++) {
                    // The byte at stream position 109 (85 + 4 + 20) is flipped; at passes that
                    // value only once, so exactly one byte changes.
                    if (at++ == 85 + 4 + 20) {
                        b[off + i] ^= 1;
                    }
                }
                return n;
            }
        };
        CompletableFuture<CampfyreSecureChannel> fa = open(e[0], e[0].in(), KEY);
        // Only b reads through the tampering stream, and bytes before position 109 pass unchanged,
        // so the handshake still completes.
        CampfyreSecureChannel b = open(e[1], tampering, KEY).get(5, TimeUnit.SECONDS);
        CampfyreSecureChannel a = fa.get(5, TimeUnit.SECONDS);
        a.out().write(new byte[100]);
        a.out().flush();
        IOException x = assertThrows(IOException.class, () -> b.in().read());
        // The message must mention integrity; on failure it is shown as the assertion message.
        assertTrue(x.getMessage().contains("integrity"), x.getMessage());
        a.close();
    }
}

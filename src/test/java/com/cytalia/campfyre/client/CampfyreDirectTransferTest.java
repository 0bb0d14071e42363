/*
 * Syncs a directory over a socket or a Link of streams, with one side sending and the other
 * receiving. The first test gives the receiver an older copy of a big file plus a file the sender
 * lacks, then checks that the result matches, the extra file is gone, and few bytes crossed the
 * wire. The other tests feed hand-built manifest frames to the receiver and expect refusal.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CampfyreDirectTransferTest {
    @TempDir
    Path tmp;

    @Test
    void aChangedBigFileGoesAsPiecesAndDroppedFilesAreRemoved() throws Exception {
        Path src = tmp.resolve("src");
        Path dst = tmp.resolve("dst");
        // 256 KiB of random bytes from seed 7, so the content does not compress and is the same on
        // every run.
        byte[] region = new byte[256 * 1024];
        new Random(7).nextBytes(region);
        write(dst.resolve("region/r.0.0.mca"), region);
        // Exists only at the receiver and must be deleted, since the sender has no such file.
        write(dst.resolve("stale.dat"), new byte[] {1});
        // One flipped bit at byte 100000 makes the sender's copy differ from the receiver's in a
        // single place.
        region[100_000] ^= 1;
        write(src.resolve("region/r.0.0.mca"), region);
        write(src.resolve("level.dat"), new byte[] {2, 3});

        CampfyreDirectTransfer.ReceiveResult result;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Sending runs on another thread because both ends block on the same connection.
            CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) {
                    CampfyreDirectTransfer.sendDirectory(s, src);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                result = CampfyreDirectTransfer.receiveDirectory(s, dst);
            }
            // Rethrows any sender failure, wrapped, and fails if the sender takes more than 10
            // seconds.
            sent.get(10, TimeUnit.SECONDS);
        }
        // mismatch returns -1 only when both files are byte-for-byte equal.
        assertEquals(-1, Files.mismatch(src.resolve("region/r.0.0.mca"), dst.resolve("region/r.0.0.mca")));
        assertEquals(-1, Files.mismatch(src.resolve("level.dat"), dst.resolve("level.dat")));
        assertFalse(Files.exists(dst.resolve("stale.dat")));
        // Two files: the changed region file and the new level.dat.
        assertEquals(2, result.filesTransferred());
        // Random bytes don't compress: only the changed piece can have kept the wire this small.
        assertTrue(result.bytesOnWire() < 32 * 1024, "bytes on wire: " + result.bytesOnWire());
    }

    @Test
    void aManifestWithAnUnsafePathIsRefused() {
        // Covers escapes through .., an absolute path, a backslash, a drive prefix, an empty
        // segment, a reserved device name, the .campfyre-part suffix and a trailing dot.
        for (String path : new String[] {"../evil", "a/../../evil", "/etc/evil", "a\\b", "C:evil", "a//b",
                "nul.txt", "x.campfyre-part", "dot."}) {
            IOException e = assertThrows(IOException.class, () -> receiveFrom(manifest(2, path)), path);
            assertTrue(e.getMessage().contains("unsafe"), e.getMessage());
        }
        // The destination is never created, so each refusal happens before anything is written.
        assertFalse(Files.exists(tmp.resolve("dst")));
    }

    @Test
    void aSenderOfAnotherVersionGetsTheProtocolMessage() {
        // Version 3 must produce exactly the shared protocol mismatch message, naming both
        // versions.
        IOException e = assertThrows(IOException.class, () -> receiveFrom(manifest(3, "level.dat")));
        assertEquals(CampfyreProtocol.versionMismatch("save transfer", 3, CampfyreDirectTransfer.PROTOCOL_VERSION),
                e.getMessage());
    }

    private static void write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    private static byte[] manifest(long version, String path) throws IOException {
        // A one-file manifest whose version and path are the only parts the tests vary.
        byte[] body = Bencode.encode(Map.of("type", "manifest", "v", version,
                "files", Map.of(path, "00:1"), "total", 1L));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4-byte big-endian length, then the bencoded body.
        new DataOutputStream(out).writeInt(body.length);
        out.write(body);
        return out.toByteArray();
    }

    private void receiveFrom(byte[] sent) throws IOException {
        InputStream in = new ByteArrayInputStream(sent);
        OutputStream out = new ByteArrayOutputStream();
        // A Link over in-memory streams; its timeout and close do nothing, since no socket is
        // involved.
        CampfyreDirectTransfer.receiveDirectory(new CampfyreDirectTransfer.Link() {
            @Override public InputStream in() { return in; }
            @Override public OutputStream out() { return out; }
            @Override public void readTimeout(int millis) { }
            @Override public void close() { }
        }, tmp.resolve("dst"), null, null, CampfyreDirectTransfer.NO_PROGRESS);
    }
}

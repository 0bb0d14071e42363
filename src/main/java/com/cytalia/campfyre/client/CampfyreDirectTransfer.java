package com.cytalia.campfyre.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Moves a save folder directly over a single link: the sender sends its
 * manifest, the receiver answers with the files it still needs (plus optional
 * per-block signatures of older local copies), and the sender then streams
 * those files in one deflate-compressed pass. Whole-content SHA-256
 * verification protects integrity.
 *
 * <p>The same exchange runs over a {@link Socket}, a
 * {@link CampfyreSecureChannel}, or a {@link CampfyreUdpLink.Session}.
 */
@Environment(EnvType.CLIENT)
final class CampfyreDirectTransfer {
    static final int PROTOCOL_VERSION = 2;
    private CampfyreDirectTransfer() {}

    /**
     * Offer incremental delta transfer (piece-level partial reuse). On by
     * default; flip to false to force the plain whole-file protocol. The
     * receiver only uses pieces when the sender announces them.
     */
    static volatile boolean offerPieces = true;

    @Environment(EnvType.CLIENT)
    interface Progress {
        /**
         * @param currentFile null before the first file and while reusing local copies
         */
        void onProgress(long bytesDone, long bytesTotal, int filesDone, int filesTotal, String currentFile);

        /** Free-form status line. Null clears. */
        default void onPhase(String status) {}
    }

    static final Progress NO_PROGRESS = (bytesDone, bytesTotal, filesDone, filesTotal, currentFile) -> {};

    // --- Manifests (path -> hash:size) ---

    static Map<String, CampfyreManifestCache.FileMeta> computeManifest(Path dir) throws IOException {
        return CampfyreManifestCache.computeManifest(dir);
    }

    /** Deterministic combined hash of a manifest; stable across save and receive when contents match. */
    static byte[] rootHash(Map<String, CampfyreManifestCache.FileMeta> manifest) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, CampfyreManifestCache.FileMeta> e : manifest.entrySet()) {
            // Only path and hash are hashed, not size. The result depends on the map's iteration
            // order; the parsed remote manifest is a TreeMap, so it is sorted by path.
            sb.append(e.getKey()).append(':').append(e.getValue().hash()).append('\n');
        }
        return sha256(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static long totalBytes(Map<String, CampfyreManifestCache.FileMeta> manifest) {
        long sum = 0;
        for (Map.Entry<String, CampfyreManifestCache.FileMeta> e : manifest.entrySet()) sum += e.getValue().size();
        return sum;
    }

    /** A relative path safe to create under a local target dir - nothing that escapes it or names an off-device location. */
    static boolean isSafePath(String relPath) {
        // 512 characters is at most 2048 UTF-8 bytes, which matches the receiver's MAX_PATH_BYTES
        // bound on streamed path headers.
        if (relPath == null || relPath.isEmpty() || relPath.length() > 512) return false;
        // Any name containing two dots in a row is refused, even inside a segment such as "a..b".
        if (relPath.contains("..") || relPath.contains("\\") || relPath.startsWith("/")) return false;
        // Payload files never end in the part suffix; rejecting names that collide with the
        // in-flight landing names keeps stray-part sweeps from swallowing real files.
        if (relPath.endsWith(PART_SUFFIX)) return false;
        // Windows drive letters / NTFS alternate-data-stream names.
        if (relPath.indexOf(':') >= 0) return false;
        // The -1 limit keeps trailing empty strings, so "a/" and "a//b" are rejected along with a
        // leading slash.
        for (String segment : relPath.split("/", -1)) {
            if (segment.isEmpty()) return false;
            if (!isSafeSegment(segment)) return false;
        }
        return true;
    }

    /** Windows strips a trailing dot or space from names, and reserves device names case-insensitively. */
    private static boolean isSafeSegment(String segment) {
        // The caller has already rejected empty segments, so charAt is in range.
        char last = segment.charAt(segment.length() - 1);
        if (last == '.' || last == ' ') return false;
        // The stem runs up to the first dot, so "nul.txt" and "con.tar.gz" are both refused.
        int dot = segment.indexOf('.');
        String stem = dot < 0 ? segment : segment.substring(0, dot);
        return !RESERVED_DEVICE_NAMES.contains(stem.toUpperCase(Locale.ROOT));
    }

    private static final Set<String> RESERVED_DEVICE_NAMES = Set.of(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");
    static final String PART_SUFFIX = ".campfyre-part";

    // Hard ceiling on the manifest/needed control frame only.
    private static final int MAX_CONTROL_FRAME_BYTES = 64 * 1024 * 1024;
    private static final int MAX_PATH_BYTES = 2048;
    private static final long MAX_FILE_BYTES = 4L * 1024 * 1024 * 1024;
    private static final int STREAM_BUFFER_BYTES = 256 * 1024;
    private static final int SOCKET_BUFFER_BYTES = 1024 * 1024;
    /**
     * Fastest deflate level, which favours throughput over ratio.
     */
    private static final int DEFLATE_LEVEL = Deflater.BEST_SPEED;

    // Piece-level partial reuse (delta transfer): files are diffed block-by-block
    // against the receiver's older copy using 8-byte per-block signatures, so only
    // the blocks that differ are sent.
    static final int BLOCK_BYTES = 4096;
    private static final int BLOCK_SIG_BYTES = 8;
    // Files smaller than this are always sent whole.
    private static final long MIN_DELTA_FILE_BYTES = 65536L;
    private static final byte BLOCK_KEEP = 0; // receiver block == sender block, read locally
    private static final byte BLOCK_NEW = 1; // literal block next on the stream

    /** Read deadline on a socket while the manifests are exchanged. */
    private static final int HANDSHAKE_TIMEOUT_MS = 300000;

    /** Read deadline once the file stream is rolling, so a vanished peer doesn't block the worker forever. */
    private static final int STREAM_IDLE_TIMEOUT_MS = 60000;

    // --- Byte link: plaintext socket, secure channel or UDP session ---

    /**
     * What the exchange moves bytes over: an input stream, an output stream,
     * a read deadline knob plain sockets have and the other links do not, and
     * a lifecycle close.
     */
    @Environment(EnvType.CLIENT)
    interface Link extends Closeable {
        InputStream in() throws IOException;
        OutputStream out() throws IOException;

        /** Swap the read deadline; a no-op for links without one. */
        void readTimeout(int millis);

        /** Mark the link as background traffic; a no-op unless it rides a UDP session. */
        default void background() {}
    }

    static Link of(Socket socket) {
        tuneSocket(socket);
        return new Link() {
            @Override public InputStream in() throws IOException { return socket.getInputStream(); }
            @Override public OutputStream out() throws IOException { return socket.getOutputStream(); }
            @Override public void readTimeout(int millis) {
                // Failing to change the timeout is ignored; the previous deadline stays in effect.
                try { socket.setSoTimeout(millis); } catch (Exception ignored) {}
            }
            @Override public void close() throws IOException { socket.close(); }
        };
    }

    static Link of(CampfyreSecureChannel channel) {
        return new Link() {
            @Override public InputStream in() { return channel.in(); }
            @Override public OutputStream out() { return channel.out(); }
            @Override public void readTimeout(int millis) {}
            @Override public void background() {
                // A secure channel only gets the background flag when it runs over a UDP session.
                if (channel.underlying() instanceof CampfyreUdpLink.Session udpSession) {
                    udpSession.setBackground(true);
                }
            }
            @Override public void close() { channel.close(); }
        };
    }

    static Link of(CampfyreUdpLink.Session session) {
        // Resolved once and handed back on every call.
        final InputStream in = session.getInputStream();
        final OutputStream out = session.getOutputStream();
        return new Link() {
            @Override public InputStream in() { return in; }
            @Override public OutputStream out() { return out; }
            @Override public void readTimeout(int millis) {}
            @Override public void background() { session.setBackground(true); }
            @Override public void close() { session.close(); }
        };
    }

    // --- Socket tuning ---

    private static void tuneSocket(Socket socket) {
        try {
            socket.setTcpNoDelay(true); // small manifest/needed frames shouldn't wait on Nagle
            socket.setSendBufferSize(SOCKET_BUFFER_BYTES);
            socket.setReceiveBufferSize(SOCKET_BUFFER_BYTES);
            // Catch a dead peer instead of blocking forever.
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
        } catch (Exception ignored) {
        }
    }

    // --- Sender ---

    /**
     * Walk {@code dir}, exchange manifests with the peer so only files it
     * doesn't already have are sent, then stream those files, deflate-compressed,
     * in a single forward-only pass.
     */
    static void sendDirectory(Socket socket, Path dir) throws IOException {
        sendDirectory(of(socket), dir, NO_PROGRESS);
    }

    static void sendDirectory(Socket socket, Path dir, Progress progress) throws IOException {
        sendDirectory(of(socket), dir, progress);
    }

    static void sendDirectory(Link link, Path dir, Progress progress) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(link.in(), STREAM_BUFFER_BYTES));
        DataOutputStream control = new DataOutputStream(new BufferedOutputStream(link.out(), STREAM_BUFFER_BYTES));

        Map<String, CampfyreManifestCache.FileMeta> manifest = computeManifest(dir);
        writeControlFrame(control, manifestMessage(manifest));

        Map<String, Object> neededMsg = Bencode.asMap(readControlFrame(in), "needed");
        List<Object> neededList = Bencode.asList(neededMsg.get("needed"), "needed");
        // Piece signatures for the files the receiver has an older copy of -
        // those are sent as deltas against it instead of in full.
        Map<String, byte[]> sigs = new HashMap<>();
        if (neededMsg.containsKey("sigs")) {
            try {
                for (Map.Entry<String, Object> sigEntry : Bencode.asMap(neededMsg.get("sigs"), "sigs").entrySet()) {
                    byte[] sig = Bencode.asBytes(sigEntry.getValue(), "sigs[]");
                    // Each signature list must be a whole number of 8-byte block signatures.
                    if (sig.length % BLOCK_SIG_BYTES != 0) {
                        throw new IOException("Malformed piece list for " + sigEntry.getKey());
                    }
                    sigs.put(sigEntry.getKey(), sig);
                }
            } catch (Bencode.BencodeException malformedSigs) {
                throw new IOException("Malformed piece lists: " + malformedSigs.getMessage());
            }
        }

        // Reject anything unsafe up front, before any bytes of the stream have been written.
        List<String> needed = new ArrayList<>(neededList.size());
        long bytesTotal = 0;
        for (Object rawPath : neededList) {
            String relPath = Bencode.asUtf8String(rawPath, "needed[]");
            // Only paths from our own manifest can be requested, so the peer cannot make this side
            // read arbitrary files under dir.
            if (!isSafePath(relPath)) throw new IOException("Peer requested an unsafe path: " + relPath);
            CampfyreManifestCache.FileMeta meta = manifest.get(relPath);
            if (meta == null) throw new IOException("Peer requested a file that isn't in our manifest: " + relPath);
            needed.add(relPath);
            // Delta files count at their full size here and in progress, even though fewer bytes
            // go out.
            bytesTotal += meta.size();
        }

        Deflater deflater = new Deflater(DEFLATE_LEVEL);
        try {
            // Everything written after this point is compressed, while the manifest and needed
            // frames before it went out as plain length-prefixed frames; the receiver switches to
            // inflating at the same boundary.
            DeflaterOutputStream deflated = new DeflaterOutputStream(control, deflater, STREAM_BUFFER_BYTES);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(deflated, STREAM_BUFFER_BYTES));
            out.writeInt(needed.size());
            byte[] buffer = new byte[STREAM_BUFFER_BYTES];
            long bytesDone = 0;
            int filesDone = 0;
            long lastReportMs = 0;
            progress.onProgress(0, bytesTotal, 0, needed.size(), null);

            for (String relPath : needed) {
                Path file = dir.resolve(relPath);
                // The promised size comes from the manifest, not the file as it is now: a file
                // that grew is cut at this size and one that shrank is padded with zeros, so the
                // receiver's stream stays aligned. The receiver's hash check catches the change.
                long size = manifest.get(relPath).size();

                byte[] pathBytes = relPath.getBytes(StandardCharsets.UTF_8);
                out.writeInt(pathBytes.length);
                out.write(pathBytes);
                out.writeLong(size);

                byte[] sig = sigs.get(relPath);
                if (sig != null) {
                    sendDelta(out, file, size, sig);
                    bytesDone += size;
                    filesDone++;
                    progress.onProgress(bytesDone, bytesTotal, filesDone, needed.size(), relPath);
                    continue;
                }

                long written = 0;
                try (InputStream fileIn = new BufferedInputStream(Files.newInputStream(file), STREAM_BUFFER_BYTES)) {
                    int read;
                    // Bounded by the declared size so a grown file never spills past its frame.
                    while (written < size && (read = fileIn.read(buffer, 0, (int) Math.min(buffer.length, size - written))) > 0) {
                        out.write(buffer, 0, read);
                        written += read;
                        bytesDone += read;
                        long now = System.currentTimeMillis();
                        // Progress is reported at most once every 100 ms during a file, and always
                        // once at the end of each file.
                        if (now - lastReportMs >= 100) {
                            lastReportMs = now;
                            progress.onProgress(bytesDone, bytesTotal, filesDone, needed.size(), relPath);
                        }
                    }
                }
                if (written < size) {
                    // File shrank since the manifest was computed - pad with zeros so the
                    // frame length still matches what this header declared.
                    Arrays.fill(buffer, (byte) 0);
                    while (written < size) {
                        int chunk = (int) Math.min(buffer.length, size - written);
                        out.write(buffer, 0, chunk);
                        written += chunk;
                        bytesDone += chunk;
                    }
                }
                filesDone++;
                progress.onProgress(bytesDone, bytesTotal, filesDone, needed.size(), relPath);
            }
            out.flush();
            // finish(), not close(): closing would also close the link's output stream;
            // only the deflate stream itself needs terminating.
            deflated.finish();
            // finish() writes the deflate trailer into the buffered control stream, so it still
            // has to be flushed for the trailer to reach the link.
            control.flush();
        } finally {
            // The deflater was passed in explicitly, so the stream does not end it; end() releases
            // its native memory even when sending fails.
            deflater.end();
        }
    }

    /**
     * One delta file body: per block, a marker byte - {@link #BLOCK_KEEP} when the
     * block's truncated SHA-256 matches the receiver's signature for it, otherwise
     * {@link #BLOCK_NEW} followed by the real block bytes. The receiver copies its
     * own blocks locally and patches in the rest; the full-content hash verified
     * after receive still covers the result.
     */
    private static void sendDelta(DataOutputStream out, Path file, long size, byte[] sig) throws IOException {
        int theirBlocks = sig.length / BLOCK_SIG_BYTES;
        byte[] block = new byte[BLOCK_BYTES];
        MessageDigest digest = newSha256();
        long written = 0;
        int index = 0;
        try (InputStream fileIn = new BufferedInputStream(Files.newInputStream(file), STREAM_BUFFER_BYTES)) {
            while (written < size) {
                int len = (int) Math.min(BLOCK_BYTES, size - written);
                int got = fileIn.readNBytes(block, 0, len);
                // A block cut short is zero-padded to the promised length so the receiver still
                // reads exactly len bytes; the final hash check catches the change.
                if (got < len) Arrays.fill(block, got, len, (byte) 0); // file shrank since the manifest
                boolean same = false;
                // Blocks past the end of the receiver's signature list, for example when the file
                // grew, are always sent as literals.
                if (index < theirBlocks) {
                    digest.reset();
                    digest.update(block, 0, len);
                    // Only the first 8 bytes of the block's SHA-256 are compared, against the
                    // receiver's 8-byte slice for the same block index.
                    same = Arrays.equals(digest.digest(), 0, BLOCK_SIG_BYTES, sig, index * BLOCK_SIG_BYTES, (index + 1) * BLOCK_SIG_BYTES);
                }
                if (same) {
                    out.writeByte(BLOCK_KEEP);
                } else {
                    out.writeByte(BLOCK_NEW);
                    out.write(block, 0, len);
                }
                written += len;
                index++;
            }
        }
    }

    /**
     * Per-{@link #BLOCK_BYTES} truncated sha-256 signatures of a local file - the
     * piece list offered in a needed reply so a host with an older world copy
     * only re-sends the changed blocks. Throws if the file is too large to
     * fingerprint or shrinks mid-read (the receiver then asks for the whole file).
     */
    static byte[] blockSignatures(Path file) throws IOException {
        long size = Files.size(file);
        if (size > MAX_FILE_BYTES) throw new IOException("Too large to fingerprint: " + file);
        // Ceiling division: 10,000 bytes gives 3 blocks and a 24-byte signature, and an empty file
        // gives an empty one. The 4 GiB cap keeps this at most 1,048,576 blocks, so 8 MiB of
        // signatures, which fits an int.
        int blocks = (int) ((size + BLOCK_BYTES - 1) / BLOCK_BYTES);
        byte[] sig = new byte[blocks * BLOCK_SIG_BYTES];
        byte[] block = new byte[BLOCK_BYTES];
        MessageDigest digest = newSha256();
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file), STREAM_BUFFER_BYTES)) {
            for (int i = 0; i < blocks; i++) {
                // Only the last block may be shorter, for example 10,000 - 2 * 4096 = 1808 bytes.
                int len = (int) Math.min(BLOCK_BYTES, size - (long) i * BLOCK_BYTES);
                if (in.readNBytes(block, 0, len) < len) {
                    throw new IOException("File shrank while being read: " + file);
                }
                digest.reset();
                digest.update(block, 0, len);
                System.arraycopy(digest.digest(), 0, sig, i * BLOCK_SIG_BYTES, BLOCK_SIG_BYTES);
            }
        }
        return sig;
    }

    // --- Receiver ---

    /** Outcome of a receive: the received folder's root hash, plus exactly what was copied vs reused so the UI can say so. */
    @Environment(EnvType.CLIENT)
    record ReceiveResult(byte[] rootHash, int filesTransferred, int filesReused, long bytesTransferred, long bytesOnWire) {}

    /**
     * Read the sender's manifest, tell it which files we still need (so files we
     * already match aren't re-sent), then read the files it streams back and
     * write them to {@code targetDir}. Verifies each file's content hash against
     * the sender's own published hash before moving it in place. Call from a
     * background thread. Deletes any files present locally but absent from the
     * sender's manifest, so the folder ends up an exact mirror.
     */
    static ReceiveResult receiveDirectory(Socket socket, Path targetDir) throws IOException {
        return receiveDirectory(of(socket), targetDir, null, null, NO_PROGRESS);
    }

    static ReceiveResult receiveDirectory(Socket socket, Path targetDir, byte[] expectedRootHash) throws IOException {
        return receiveDirectory(of(socket), targetDir, expectedRootHash, null, NO_PROGRESS);
    }

    static ReceiveResult receiveDirectory(Socket socket, Path targetDir, byte[] expectedRootHash, Path reuseSourceDir, Progress progress) throws IOException {
        return receiveDirectory(of(socket), targetDir, expectedRootHash, reuseSourceDir, progress);
    }

    /**
     * {@code reuseSourceDir} lets unchanged files be copied from another local
     * folder instead of the network. Reused files don't count toward "bytes
     * transferred", which means bytes actually crossing the network.
     */
    static ReceiveResult receiveDirectory(Link link, Path targetDir, byte[] expectedRootHash, Path reuseSourceDir, Progress progress) throws IOException {
        // Count bytes actually crossing the link - the decoded-byte figure hides
        // the compression ratio.
        long[] bytesRead = new long[1];
        InputStream rawIn = link.in();
        InputStream counting = new FilterInputStream(rawIn) {
            @Override public int read() throws IOException {
                int b = super.read();
                if (b >= 0) bytesRead[0]++;
                return b;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) bytesRead[0] += n;
                return n;
            }
        };
        // The counting filter sits under the buffer, so it tallies compressed bytes as pulled off
        // the link, including read-ahead, not the inflated bytes.
        DataInputStream control = new DataInputStream(new BufferedInputStream(counting, STREAM_BUFFER_BYTES));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(link.out(), STREAM_BUFFER_BYTES));

        Map<String, Object> manifestMsg = Bencode.asMap(readControlFrame(control), "manifest");
        // Peers predating the version tag are v1.
        long senderVersion = manifestMsg.containsKey("v") ? Bencode.asLong(manifestMsg.get("v"), "v") : 1L;
        if (senderVersion != PROTOCOL_VERSION) {
            throw new IOException(CampfyreProtocol.versionMismatch("save transfer", senderVersion, PROTOCOL_VERSION));
        }
        Map<String, CampfyreManifestCache.FileMeta> remoteManifest = parseManifestMessage(manifestMsg);

        // Pin check before any local file is requested, reused or touched.
        if (expectedRootHash != null && expectedRootHash.length > 0
                && !Arrays.equals(expectedRootHash, rootHash(remoteManifest))) {
            throw new IOException("Sender's manifest doesn't match the expected pinned content hash - refusing to request or touch any local files");
        }

        Map<String, CampfyreManifestCache.FileMeta> localManifest = computeManifest(targetDir);

        Files.createDirectories(targetDir);

        // Index the reuse source by content hash, so files whose bytes are already
        // on this PC (possibly under another path) are copied locally instead of
        // fetched. Each copy is re-verified against the expected hash.
        Map<String, Path> reusableByHash = indexByHash(reuseSourceDir);

        // Piece-level partial reuse: when the sender announces pieces, files big
        // enough get a piece signature list from their older local copy, so the
        // sender only streams the changed blocks.
        boolean senderDoesPieces = manifestMsg.containsKey("blocks")
                && Bencode.asLong(manifestMsg.get("blocks"), "blocks") == BLOCK_BYTES;
        List<Object> needed = new ArrayList<>();
        Map<String, Path> toCopyLocally = new LinkedHashMap<>();
        Map<String, Path> pieceBases = new HashMap<>();
        // Sorted by key, as bencode dictionaries require.
        Map<String, Object> sigs = new TreeMap<>();
        long bytesTotal = 0;
        for (Map.Entry<String, CampfyreManifestCache.FileMeta> entry : remoteManifest.entrySet()) {
            CampfyreManifestCache.FileMeta local = localManifest.get(entry.getKey());
            // Files whose local hash already matches are neither fetched nor copied.
            if (local != null && local.hash().equals(entry.getValue().hash())) continue;
            Path reusable = reusableByHash.get(entry.getValue().hash());
            if (reusable != null) {
                toCopyLocally.put(entry.getKey(), reusable);
                continue;
            }
            needed.add(entry.getKey());
            bytesTotal += entry.getValue().size();
            // Files under 64 KiB, which is 16 blocks, are always requested whole.
            if (senderDoesPieces && entry.getValue().size() >= MIN_DELTA_FILE_BYTES) {
                Path base = olderCopy(targetDir, reuseSourceDir, entry.getKey());
                if (base != null) {
                    try {
                        sigs.put(entry.getKey(), blockSignatures(base));
                        pieceBases.put(entry.getKey(), base);
                    } catch (IOException ignored) {
                        // Base unreadable - the file is sent whole instead
                    }
                }
            }
        }
        Map<String, Object> neededReply = new LinkedHashMap<>();
        neededReply.put("type", "needed");
        neededReply.put("needed", needed);
        // Omitted when empty; the sender only looks for signatures when the key is present.
        if (!sigs.isEmpty()) neededReply.put("sigs", sigs);
        writeControlFrame(out, neededReply);
        // From here on the sender is streaming; a long silence means the peer is gone.
        link.readTimeout(STREAM_IDLE_TIMEOUT_MS);

        // None of these count toward bytesTransferred - no network bytes.
        int copiedLocally = 0;
        if (!toCopyLocally.isEmpty()) {
            progress.onPhase("Reusing " + toCopyLocally.size() + " file(s) already on this PC...");
            progress.onProgress(0, 0, 0, toCopyLocally.size(), null);
            for (Map.Entry<String, Path> entry : toCopyLocally.entrySet()) {
                String expectedHash = remoteManifest.get(entry.getKey()).hash();
                if (copyLocally(entry.getValue(), targetDir.resolve(entry.getKey()), expectedHash)) {
                    copiedLocally++;
                    progress.onProgress(0, 0, copiedLocally, toCopyLocally.size(), null);
                } else {
                    // The file changed between indexing and reuse - fail the whole receive.
                    throw new IOException("Local reuse of '" + entry.getKey() + "' failed verification - retry will fetch it over the network");
                }
            }
        }
        // Counts both files already matching here and files copied from the reuse source.
        int reused = remoteManifest.size() - needed.size();

        Inflater inflater = new Inflater();
        long bytesDone = 0;
        int fileCount;
        try {
            // The inflater must wrap the same buffered control stream the manifest was read from,
            // not the raw link, because that buffer may already hold the first compressed bytes
            // read ahead past the manifest frame.
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new InflaterInputStream(control, inflater, STREAM_BUFFER_BYTES), STREAM_BUFFER_BYTES));
            fileCount = in.readInt();
            progress.onPhase(null);
            // A negative count, or more files than we asked for, means the stream cannot be
            // trusted.
            if (fileCount < 0 || fileCount > needed.size()) throw new IOException("Sender offered " + fileCount + " files but we asked for " + needed.size());

            progress.onProgress(0, bytesTotal, 0, fileCount, null);
            byte[] buffer = new byte[STREAM_BUFFER_BYTES];
            long lastReportMs = 0;
            for (int i = 0; i < fileCount; i++) {
                int pathLen = in.readInt();
                // Bound the path length before allocating for it.
                if (pathLen < 0 || pathLen > MAX_PATH_BYTES) throw new IOException("Bad path length " + pathLen);
                byte[] pathBytes = new byte[pathLen];
                in.readFully(pathBytes);
                String relPath = new String(pathBytes, StandardCharsets.UTF_8);
                if (!isSafePath(relPath)) throw new IOException("Peer sent an unsafe path: " + relPath);
                // Reject anything the sender never put in its manifest.
                CampfyreManifestCache.FileMeta expected = remoteManifest.get(relPath);
                if (expected == null) throw new IOException("Peer sent a file that wasn't in its own manifest: " + relPath);

                long contentLen = in.readLong();
                // Same 4 GiB ceiling the sender's fingerprinting uses.
                if (contentLen < 0 || contentLen > MAX_FILE_BYTES) throw new IOException("Bad content length " + contentLen);

                Path dest = targetDir.resolve(relPath);
                // Paths ending in the part suffix are refused by isSafePath, so a partial name
                // never collides with a real destination file.
                Path partial = dest.resolveSibling(dest.getFileName() + PART_SUFFIX);
                // The parent is never null here, because relPath is non-empty and resolved under
                // targetDir.
                Files.createDirectories(dest.getParent());
                MessageDigest digest = newSha256();
                Path base = pieceBases.get(relPath);
                if (base != null) {
                    // A file arrives as a delta exactly when this side sent a signature list for
                    // it, and the sender uses delta mode exactly when that list is present, so
                    // both sides agree on the body format for each path.
                    receiveDelta(in, base, partial, contentLen, digest);
                    bytesDone += contentLen;
                } else {
                    try (OutputStream fileOut = new BufferedOutputStream(Files.newOutputStream(partial), STREAM_BUFFER_BYTES)) {
                        long remaining = contentLen;
                        while (remaining > 0) {
                            int chunk = (int) Math.min(buffer.length, remaining);
                            in.readFully(buffer, 0, chunk);
                            fileOut.write(buffer, 0, chunk);
                            digest.update(buffer, 0, chunk);
                            remaining -= chunk;
                            bytesDone += chunk;
                            long now = System.currentTimeMillis();
                            if (now - lastReportMs >= 100) {
                                lastReportMs = now;
                                progress.onProgress(bytesDone, bytesTotal, i, fileCount, relPath);
                            }
                        }
                    }
                }
                // Always verified against the sender's published hash, delta or not.
                String actualHash = toHex(digest.digest());
                if (!actualHash.equals(expected.hash())) {
                    // A mismatching partial is deleted before failing, so it is never moved into
                    // place.
                    Files.deleteIfExists(partial);
                    throw new IOException("Content of '" + relPath
                            + "' doesn't match the hash the sender published for it - the transfer was corrupted or the sender's copy changed mid-send");
                }
                // The destination is only replaced once the full content has verified; a failed
                // transfer leaves any earlier copy in place.
                Files.move(partial, dest, StandardCopyOption.REPLACE_EXISTING);
                progress.onProgress(bytesDone, bytesTotal, i + 1, fileCount, relPath);
            }
        } finally {
            inflater.end();
        }

        // Sender's manifest is authoritative - anything here it doesn't list should not linger.
        for (String localPath : new ArrayList<>(localManifest.keySet())) {
            if (!remoteManifest.containsKey(localPath)) {
                Files.deleteIfExists(targetDir.resolve(localPath));
            }
        }

        // Sweep leftover part files from earlier cancels/failures so nothing accumulates.
        deleteStrayPartFiles(targetDir);

        // filesTransferred counts only streamed files; bytesTransferred is decoded content and
        // bytesOnWire is compressed link traffic.
        return new ReceiveResult(rootHash(remoteManifest), fileCount, reused, bytesDone, bytesRead[0]);
    }

    /**
     * The file's older local copy: the target folder first, else the same path
     * in the reuse source. Null when neither exists - the file is sent whole.
     */
    private static Path olderCopy(Path targetDir, Path reuseSourceDir, String relPath) {
        Path inTarget = targetDir.resolve(relPath);
        if (Files.isRegularFile(inTarget)) return inTarget;
        if (reuseSourceDir != null) {
            Path inSource = reuseSourceDir.resolve(relPath);
            if (Files.isRegularFile(inSource)) return inSource;
        }
        return null;
    }

    /** Apply one delta file body to {@code partial}: assemble from {@code base}'s blocks plus the streamed literals. */
    private static void receiveDelta(DataInputStream in, Path base, Path partial, long size, MessageDigest digest) throws IOException {
        byte[] block = new byte[BLOCK_BYTES];
        // A FileChannel allows positional reads at each kept block's offset without seeking a
        // stream.
        try (FileChannel old = FileChannel.open(base, StandardOpenOption.READ);
             OutputStream fileOut = new BufferedOutputStream(Files.newOutputStream(partial), STREAM_BUFFER_BYTES)) {
            long done = 0;
            long index = 0;
            while (done < size) {
                // Block length must be computed exactly as the sender does (full 4096 bytes,
                // shorter last block) or the stream falls out of step; for example a 10,000-byte
                // file gives blocks of 4096, 4096 and 1808.
                int len = (int) Math.min(BLOCK_BYTES, size - done);
                byte kind = in.readByte();
                if (kind == BLOCK_NEW) {
                    in.readFully(block, 0, len);
                } else if (kind == BLOCK_KEEP) {
                    ByteBuffer view = ByteBuffer.wrap(block, 0, len);
                    // The offset is taken from the block index in the older copy, so a kept block
                    // always comes from the same position; index is a long so index * 4096 cannot
                    // overflow past 2 GiB.
                    long at = index * BLOCK_BYTES;
                    while (view.hasRemaining()) {
                        // Positional reads leave the channel position alone and may return fewer
                        // bytes than asked, hence the loop until the block is full.
                        if (old.read(view, at + view.position()) < 0) {
                            throw new IOException("Our older copy of " + base.getFileName() + " is shorter than its piece list said");
                        }
                    }
                } else {
                    throw new IOException("Unknown piece marker " + kind);
                }
                fileOut.write(block, 0, len);
                digest.update(block, 0, len);
                done += len;
                index++;
            }
        }
    }

    /** SHA-256 hex -> path of the first file with that content under dir. */
    private static Map<String, Path> indexByHash(Path sourceDir) throws IOException {
        Map<String, Path> index = new HashMap<>();
        if (sourceDir == null || !Files.isDirectory(sourceDir)) return index;
        for (Map.Entry<String, CampfyreManifestCache.FileMeta> e : computeManifest(sourceDir).entrySet()) {
            // putIfAbsent keeps the first path seen for a hash; any copy works because copyLocally
            // re-verifies the content.
            index.putIfAbsent(e.getValue().hash(), sourceDir.resolve(e.getKey()));
        }
        return index;
    }

    /**
     * Copies a local file verified against the expected hash, or not at all -
     * never installs a file whose bytes don't match the sender's published hash
     * for it, same bar as a streamed file. Returns false when the source can't
     * be read or doesn't match.
     */
    private static boolean copyLocally(Path source, Path dest, String expectedHash) throws IOException {
        Files.createDirectories(dest.getParent());
        Path partial = dest.resolveSibling(dest.getFileName() + PART_SUFFIX);
        MessageDigest digest = newSha256();
        byte[] buffer = new byte[STREAM_BUFFER_BYTES];
        try (InputStream in = new BufferedInputStream(Files.newInputStream(source), STREAM_BUFFER_BYTES);
                OutputStream fileOut = new BufferedOutputStream(Files.newOutputStream(partial), STREAM_BUFFER_BYTES)) {
            int read;
            // read returns -1 at end of file; a zero-length read cannot happen with a non-empty
            // buffer.
            while ((read = in.read(buffer)) > 0) {
                fileOut.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
        } catch (IOException sourceChanged) {
            Files.deleteIfExists(partial);
            return false;
        }
        if (!toHex(digest.digest()).equals(expectedHash)) {
            Files.deleteIfExists(partial);
            return false;
        }
        Files.move(partial, dest, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** Sweep `.campfyre-part` files anywhere under the target folder. */
    private static void deleteStrayPartFiles(Path targetDir) throws IOException {
        if (!Files.isDirectory(targetDir)) return;
        // Collected first, deleted after the walk stream is closed.
        List<Path> strays = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(targetDir)) {
            stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(PART_SUFFIX))
                    .forEach(strays::add);
        }
        for (Path p : strays) Files.deleteIfExists(p);
    }

    // --- Wire formats ---

    private static Map<String, Object> manifestMessage(Map<String, CampfyreManifestCache.FileMeta> manifest) {
        Map<String, Object> files = new LinkedHashMap<>();
        for (Map.Entry<String, CampfyreManifestCache.FileMeta> entry : manifest.entrySet()) {
            // Size follows the last colon, which is where parseManifestMessage splits it.
            files.put(entry.getKey(), entry.getValue().hash() + ":" + entry.getValue().size());
        }
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "manifest");
        msg.put("v", (long) PROTOCOL_VERSION);
        // Offered only when the piece path is enabled: receivers gate delta
        // reuse on seeing this marker.
        if (offerPieces) msg.put("blocks", (long) BLOCK_BYTES);
        msg.put("files", files);
        msg.put("total", totalBytes(manifest));
        return msg;
    }

    private static Map<String, CampfyreManifestCache.FileMeta> parseManifestMessage(Map<String, Object> msg) throws IOException {
        Map<String, Object> files = Bencode.asMap(msg.get("files"), "files");
        Map<String, CampfyreManifestCache.FileMeta> manifest = new TreeMap<>();
        for (Map.Entry<String, Object> entry : files.entrySet()) {
            // Validated up front, before any file content is read/written off
            // this peer's say-so - never trust sender-provided paths blindly.
            if (!isSafePath(entry.getKey())) {
                throw new IOException("Sender's manifest names an unsafe path: " + entry.getKey());
            }
            String value = Bencode.asUtf8String(entry.getValue(), "files[" + entry.getKey() + "]");
            // lastIndexOf, so only the final colon separates hash from size.
            int split = value.lastIndexOf(':');
            if (split < 0) throw new IOException("Malformed manifest entry for " + entry.getKey());
            try {
                manifest.put(entry.getKey(), new CampfyreManifestCache.FileMeta(
                        value.substring(0, split),
                        Long.parseLong(value.substring(split + 1))));
            } catch (NumberFormatException e) {
                throw new IOException("Malformed size in manifest entry for " + entry.getKey());
            }
        }
        return manifest;
    }

    private static void writeControlFrame(DataOutputStream out, Object message) throws IOException {
        byte[] encoded = Bencode.encode(message);
        out.writeInt(encoded.length);
        out.write(encoded);
        // Flushed per frame, because the peer blocks until it has the whole frame.
        out.flush();
    }

    private static Object readControlFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        // The declared length is checked against 64 MiB before the buffer is allocated.
        if (length < 0 || length > MAX_CONTROL_FRAME_BYTES) {
            throw new IOException("Direct transfer control frame length " + length + " out of bounds");
        }
        byte[] buf = new byte[length];
        in.readFully(buf);
        return Bencode.decode(buf);
    }

    // --- Hashing helpers ---

    /**
     * Full-content SHA-256, streamed - never holds the whole file in memory.
     * Hex-encoded.
     */
    static String hashFileStreaming(Path file) throws IOException {
        MessageDigest digest = newSha256();
        byte[] buffer = new byte[STREAM_BUFFER_BYTES];
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file), STREAM_BUFFER_BYTES)) {
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static byte[] sha256(byte[] data) {
        return newSha256().digest(data);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Lowercase hex digits; verification compares hash strings exactly, so published
            // hashes must use the same case.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16))
              .append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}

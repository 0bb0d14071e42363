package com.cytalia.campfyre.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One round of gossip-log sync over a stream, run by both ends at the same time.
 *
 * <p>Each end writes the hashes it knows and reads the other's, then writes the events the other
 * lacks and reads the ones it lacks. Both ends do the same, so after one round both logs hold the
 * union. Frames are a u32 length and a bencoded body, bounded like the mesh's.
 */
@Environment(EnvType.CLIENT)
final class CampfyreGossipSync {
    private CampfyreGossipSync() {
    }

    /** The largest frame read, as on the mesh: 1 MiB. */
    private static final int MAX_FRAME = 1 << 20;

    /**
     * Runs one round against the other end. Events that fail to decode or verify are skipped.
     */
    static void syncOnce(InputStream in, OutputStream out, CampfyreGossipLog log) throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        DataOutputStream dataOut = new DataOutputStream(out);

        writeFrame(dataOut, new ArrayList<Object>(log.knownHashes()));
        Set<String> theirs = new HashSet<>();
        try {
            for (Object hash : Bencode.asList(readFrame(dataIn), "hashes")) {
                theirs.add(Bencode.asUtf8String(hash, "hash"));
            }
        } catch (Bencode.BencodeException e) {
            throw new IOException("unreadable hashes: " + e.getMessage());
        }

        List<Object> missing = new ArrayList<>();
        for (CampfyreGossipLog.GroupEvent e : log.missingFrom(theirs)) {
            missing.add(CampfyreGossipLog.encode(e));
        }
        writeFrame(dataOut, missing);

        List<Object> events;
        try {
            events = Bencode.asList(readFrame(dataIn), "events");
        } catch (Bencode.BencodeException e) {
            throw new IOException("unreadable events: " + e.getMessage());
        }
        for (Object raw : events) {
            try {
                log.addIfValid(CampfyreGossipLog.decode(Bencode.asBytes(raw, "event")));
            } catch (Bencode.BencodeException skipped) {
                // One bad event doesn't spoil the rest.
            }
        }
    }

    private static void writeFrame(DataOutputStream out, Object body) throws IOException {
        byte[] bytes = Bencode.encode(body);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static Object readFrame(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len <= 0 || len > MAX_FRAME) {
            throw new IOException("sync frame of " + len + " bytes");
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return Bencode.decode(bytes);
    }
}

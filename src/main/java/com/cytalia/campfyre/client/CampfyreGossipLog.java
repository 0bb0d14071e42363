package com.cytalia.campfyre.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The shared, replicated log.
 *
 * <p>Events are signed by the player identity and stored by hash. Peers sync by
 * exchanging the hashes they know and sending each other whatever is missing.
 *
 * <p>The group state is derived by replaying the log in timestamp order (ties broken
 * by hash). The first key this log takes in for a player is pinned; events from that player
 * signed with another key are ignored. Timestamps are the signer's own word, so the pin goes by
 * arrival, and the log keeps its events in arrival order for the file and for peers.
 */
@Environment(EnvType.CLIENT)
final class CampfyreGossipLog {
    @Environment(EnvType.CLIENT)
    enum EventType {
        JOIN,
        LEAVE,
        CLAIM_HOST,
        HOST_TIMEOUT,
        SAVE_COMMITTED,
        WORLD_SETTINGS
    }

    @Environment(EnvType.CLIENT)
    record GroupEvent(EventType type, String playerId, String playerName, long timestampMs, long saveVersion,
                      byte[] contentHash, byte[] payload, byte[] prevHash, byte[] signerPublicKeyRaw, byte[] signature) {
        private static final byte[] EMPTY = new byte[0];

        /**
         * The signed fields, bencoded in a fixed order.
         */
        byte[] canonicalBytesWithoutSignature() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", type.name());
            m.put("player", playerId);
            m.put("name", playerName == null ? "" : playerName);
            m.put("ts", timestampMs);
            m.put("sv", saveVersion);
            m.put("hash", contentHash == null ? EMPTY : contentHash);
            m.put("payload", payload == null ? EMPTY : payload);
            m.put("prev", prevHash == null ? EMPTY : prevHash);
            m.put("pub", signerPublicKeyRaw);
            return Bencode.encode(m);
        }

        byte[] hash() {
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.update(canonicalBytesWithoutSignature());
                sha256.update(signature);
                return sha256.digest();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-256 unavailable", e);
            }
        }

        boolean verifySignature() {
            try {
                PublicKey pub = CampfyreCrypto.ed25519PublicKeyFromRaw(signerPublicKeyRaw);
                return CampfyreCrypto.verify(pub, canonicalBytesWithoutSignature(), signature);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return false;
            }
        }
    }

    /**
     * Builds and signs a new event.
     */
    static GroupEvent createEvent(EventType type, String playerId, String playerName, long timestampMs,
                                  long saveVersion, byte[] contentHash, byte[] payload, byte[] prevHash, KeyPair signerIdentity)
            throws GeneralSecurityException {
        byte[] pubRaw = CampfyreCrypto.rawEd25519PublicKey(signerIdentity.getPublic());
        GroupEvent unsigned = new GroupEvent(type, playerId, playerName, timestampMs, saveVersion, contentHash, payload,
                prevHash, pubRaw, new byte[0]);
        byte[] signature = CampfyreCrypto.sign(signerIdentity.getPrivate(), unsigned.canonicalBytesWithoutSignature());
        return new GroupEvent(type, playerId, playerName, timestampMs, saveVersion, contentHash, payload, prevHash,
                pubRaw, signature);
    }

    static byte[] encode(GroupEvent e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", e.type().name());
        m.put("player", e.playerId());
        m.put("name", e.playerName() == null ? "" : e.playerName());
        m.put("ts", e.timestampMs());
        m.put("sv", e.saveVersion());
        m.put("hash", e.contentHash() == null ? new byte[0] : e.contentHash());
        m.put("payload", e.payload() == null ? new byte[0] : e.payload());
        m.put("prev", e.prevHash() == null ? new byte[0] : e.prevHash());
        m.put("pub", e.signerPublicKeyRaw());
        m.put("sig", e.signature());
        return Bencode.encode(m);
    }

    /**
     * Strict: malformed input or an unknown event type throws.
     */
    static GroupEvent decode(byte[] bytes) {
        Map<String, Object> m = Bencode.asMap(Bencode.decode(bytes), "gossip event");
        EventType type;
        try {
            type = EventType.valueOf(Bencode.asUtf8String(m.get("type"), "type"));
        } catch (IllegalArgumentException e) {
            throw new Bencode.BencodeException("Unknown gossip event type");
        }
        return new GroupEvent(type, Bencode.asUtf8String(m.get("player"), "player"),
                Bencode.asUtf8String(m.get("name"), "name"), Bencode.asLong(m.get("ts"), "ts"),
                Bencode.asLong(m.get("sv"), "sv"), Bencode.asBytes(m.get("hash"), "hash"),
                Bencode.asBytes(m.get("payload"), "payload"), Bencode.asBytes(m.get("prev"), "prev"),
                Bencode.asBytes(m.get("pub"), "pub"), Bencode.asBytes(m.get("sig"), "sig"));
    }

    /**
     * The log replayed.
     */
    @Environment(EnvType.CLIENT)
    record GroupState(Set<String> members, List<String> queue, String hostId, long saveVersion, byte[] contentHash,
                      String committerId, String ownerId, byte[] worldSettings, String nextHostId) {
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof GroupState o) {
                return saveVersion == o.saveVersion && Objects.equals(members, o.members)
                        && Objects.equals(queue, o.queue) && Objects.equals(hostId, o.hostId)
                        && Objects.equals(committerId, o.committerId) && Objects.equals(ownerId, o.ownerId)
                        && Objects.equals(nextHostId, o.nextHostId) && Arrays.equals(contentHash, o.contentHash)
                        && Arrays.equals(worldSettings, o.worldSettings);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(members, queue, hostId, saveVersion, committerId, ownerId, nextHostId,
                    Arrays.hashCode(contentHash), Arrays.hashCode(worldSettings));
        }
    }

    /**
     * Payload for a SAVE_COMMITTED by a host who is stepping down: a leading {@code 1},
     * optionally followed by the UTF-8 id of the named successor.
     */
    static byte[] steppingDownPayload(String successorId) {
        if (successorId == null || successorId.isBlank()) {
            return new byte[]{1};
        }
        byte[] id = successorId.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[1 + id.length];
        out[0] = 1;
        System.arraycopy(id, 0, out, 1, id.length);
        return out;
    }

    static boolean isSteppingDown(byte[] payload) {
        return payload != null && payload.length > 0 && payload[0] == 1;
    }

    /**
     * May be null.
     */
    static String successorFromPayload(byte[] payload) {
        if (!isSteppingDown(payload) || payload.length <= 1) {
            return null;
        }
        String id = new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
        return id.isBlank() ? null : id;
    }

    private final Map<String, GroupEvent> eventsByHash = new LinkedHashMap<>();
    /** Per player, the key of the first non-timeout event taken in. */
    private final Map<String, byte[]> pinnedKeys = new HashMap<>();

    /**
     * Adds the event if it is new and correctly signed.
     */
    synchronized boolean addIfValid(GroupEvent event) {
        String key = hex(event.hash());
        if (eventsByHash.containsKey(key)) {
            return false;
        }
        if (!event.verifySignature()) {
            return false;
        }
        eventsByHash.put(key, event);
        if (event.type() != EventType.HOST_TIMEOUT) {
            pinnedKeys.putIfAbsent(event.playerId(), event.signerPublicKeyRaw());
        }
        return true;
    }

    synchronized Set<String> knownHashes() {
        return new HashSet<>(eventsByHash.keySet());
    }

    /**
     * A response: everything the requester doesn't have yet.
     */
    synchronized List<GroupEvent> missingFrom(Set<String> theirKnownHashes) {
        List<GroupEvent> missing = new ArrayList<>();
        for (Map.Entry<String, GroupEvent> e : eventsByHash.entrySet()) {
            if (!theirKnownHashes.contains(e.getKey())) {
                missing.add(e.getValue());
            }
        }
        return missing;
    }

    synchronized int size() {
        return eventsByHash.size();
    }

    /**
     * The identity key of the first non-timeout event this log took in for a player, or
     * {@code null} if it has none.
     */
    synchronized byte[] pinnedKeyOf(String playerId) {
        return pinnedKeys.get(playerId);
    }

    /**
     * Folds the log into current group state.
     */
    synchronized GroupState deriveState() {
        List<GroupEvent> ordered = new ArrayList<>(eventsByHash.values());
        ordered.sort(Comparator.comparingLong(GroupEvent::timestampMs).thenComparing(e -> hex(e.hash())));
        long honestVersionCeiling = 0L;
        for (GroupEvent e : ordered) {
            if (e.type() == EventType.SAVE_COMMITTED) {
                honestVersionCeiling++;
            }
        }

        LinkedHashSet<String> members = new LinkedHashSet<>();
        String hostId = null;
        long saveVersion = 0L;
        byte[] contentHash = new byte[0];
        String committerId = null;
        String ownerId = null;
        byte[] worldSettings = null;
        String nextHostId = null;

        for (GroupEvent e : ordered) {
            // Events signed by any key but the one pinned for their player are skipped.
            if (e.type() != EventType.HOST_TIMEOUT
                    && !Arrays.equals(pinnedKeys.get(e.playerId()), e.signerPublicKeyRaw())) {
                continue;
            }
            switch (e.type()) {
                case JOIN -> {
                    members.add(e.playerId());
                    if (ownerId == null) {
                        ownerId = e.playerId();
                    }
                }
                case LEAVE -> {
                    members.remove(e.playerId());
                    if (e.playerId().equals(hostId)) {
                        hostId = null;
                    }
                    if (e.playerId().equals(nextHostId)) {
                        nextHostId = null;
                    }
                }
                case CLAIM_HOST -> {
                    if (hostId == null && members.contains(e.playerId())) {
                        hostId = e.playerId();
                        // They're hosting now: the handoff is spent.
                        nextHostId = null;
                    }
                }
                case HOST_TIMEOUT -> {
                    if (hostId != null && hostId.equals(e.playerId())) {
                        hostId = null;
                    }
                }
                case SAVE_COMMITTED -> {
                    if (e.saveVersion() <= honestVersionCeiling && e.saveVersion() >= saveVersion) {
                        saveVersion = e.saveVersion();
                        contentHash = e.contentHash();
                        committerId = e.playerId();

                        if (isSteppingDown(e.payload())) {
                            if (e.playerId().equals(hostId)) {
                                hostId = null;
                            }
                            // The named successor, but ONLY if it's a real member who isn't them.
                            String named = successorFromPayload(e.payload());
                            nextHostId = (named != null && members.contains(named) && !named.equals(e.playerId()))
                                    ? named : null;
                        }
                    }
                }
                case WORLD_SETTINGS -> worldSettings = e.payload();
                default -> {
                }
            }
        }
        return new GroupState(members, new ArrayList<>(members), hostId, saveVersion, contentHash, committerId,
                ownerId, worldSettings, nextHostId);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

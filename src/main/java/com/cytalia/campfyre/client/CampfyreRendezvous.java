package com.cytalia.campfyre.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.crypto.AEADBadTagException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The encrypted rendezvous record: the host's current connection candidates,
 * published to the DHT under a key with two independent layers of secrecy.
 *
 * <p><b>Address:</b> the BEP 44 mutable item is signed by a *seed-derived*
 * Ed25519 key — anyone who knows the group id derives the same address.
 *
 * <p><b>Content:</b> the payload is AES-GCM encrypted under the group key, with
 * the group id as associated data, so tampering is detected by the GCM tag.
 * The item's seq is the publish time.
 */
@Environment(EnvType.CLIENT)
final class CampfyreRendezvous {

    /** The record format version this client can parse. */
    static final int RECORD_VERSION = 1;

    private CampfyreRendezvous() {
    }

    /** A dialable host endpoint. */
    @Environment(EnvType.CLIENT)
    record CandidateAddress(String kind, String host, int port) {
    }

    /**
     * The decoded rendezvous payload. {@code formatVersion} is the publisher's
     * record version lifted out of the optional header prefix ({@code vN@<ts>|<pid>}).
     * A record with a version this client cannot parse comes back with empty
     * {@code addresses} and its version tag.
     */
    @Environment(EnvType.CLIENT)
    record CandidateSet(List<CandidateAddress> addresses, long publishedAtMs, String publisherId,
                        int formatVersion) {
    }

    private static final byte[] RENDEZVOUS_SALT = "campfyre-rendezvous-salt-v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] RENDEZVOUS_INFO = "campfyre-rendezvous-v1".getBytes(StandardCharsets.UTF_8);

    /** The maximum age (ms) of a record we accept; 30 seconds. */
    private static final long FRESH_ENOUGH_MS = 30_000;

    /** Total number of lookup attempts made by {@link #discover}. */
    private static final int DISCOVER_ATTEMPTS = 4;

    /** Delay between attempts — keeps the DHT request rate polite. */
    private static final long DISCOVER_RETRY_DELAY_MS = 3_000;

    /** The group's rendezvous keypair — derived from the group key so it is
     *  recomputable by any member and never needs storing. */
    static KeyPair rendezvousKeyPair(String groupId) throws GeneralSecurityException {
        // Without portable derivation, members would compute different keypairs and so publish and
        // read at different DHT addresses.
        if (!CampfyreCrypto.deterministicDerivationIsPortable()) {
            throw new GeneralSecurityException(CampfyreCrypto.derivationBrokenMessage());
        }
        byte[] groupKey = CampfyreCrypto.deriveGroupKey(groupId);
        // The fixed salt and info keep this 32-byte Ed25519 seed distinct from the group key it
        // comes from.
        byte[] seed = CampfyreCrypto.hkdfSha256(groupKey, RENDEZVOUS_SALT, RENDEZVOUS_INFO, 32);
        return CampfyreCrypto.deterministicEd25519KeyPair(seed);
    }

    /** The BEP 44 salt — scopes the item to one player, giving every member its own slot under the group
     *  keypair. */
    private static byte[] playerSalt(String playerId) {
        // BEP 44 caps the salt at 64 bytes, so the UTF-8 player id must fit in that.
        return playerId.getBytes(StandardCharsets.UTF_8);
    }

    /** Publish the record with no explicit publisher id. Returns the result of the DHT put. */
    static int publish(CampfyreDht dht, String groupId, String playerId,
                       List<CandidateAddress> addresses, Duration timeout)
            throws GeneralSecurityException {
        // An empty publisher id writes no '|' segment, and decode then reports "".
        return publish(dht, groupId, playerId, addresses, timeout, "");
    }

    /** Publish with an explicit publisher id stamped into the record header. */
    static int publish(CampfyreDht dht, String groupId, String playerId,
                       List<CandidateAddress> addresses, Duration timeout,
                       String publisherId)
            throws GeneralSecurityException {
        byte[] groupKey = CampfyreCrypto.deriveGroupKey(groupId);
        KeyPair rendezvousKeyPair = rendezvousKeyPair(groupId);
        byte[] salt = playerSalt(playerId);
        long publishedAtMs = System.currentTimeMillis();
        byte[] plaintext = encode(addresses, publishedAtMs, publisherId);
        // The group id is associated data, so a record from another group fails the tag check.
        byte[] ciphertext = CampfyreCrypto.aesGcmEncrypt(groupKey, plaintext, groupId.getBytes(StandardCharsets.UTF_8));
        // Readers filter on their own clock minus 30 s, so a publisher clock running 30 s behind
        // makes even a fresh record look stale.
        long seq = publishedAtMs; // the publish time doubles as the BEP 44 sequence number
        return dht.putMutable(rendezvousKeyPair.getPublic(), rendezvousKeyPair.getPrivate(), salt, ciphertext, seq, timeout);
    }

    /** A single lookup with no retries. A record that fails to decrypt under this group's key
     *  is reported absent rather than thrown; see {@link #lookup}. */
    static Optional<CandidateSet> discoverOnce(CampfyreDht dht, String groupId, String playerId,
                                               Duration timeout)
            throws GeneralSecurityException {
        return lookup(dht, groupId, playerId, timeout);
    }

    /** The get → decrypt body behind {@link #discoverOnce}. A record this group's AES-GCM key
     *  does not open ({@link AEADBadTagException}) is treated as absent, not propagated as an
     *  error. */
    private static Optional<CandidateSet> lookup(CampfyreDht dht, String groupId, String playerId,
                                                 Duration timeout)
            throws GeneralSecurityException {
        byte[] groupKey = CampfyreCrypto.deriveGroupKey(groupId);
        KeyPair rendezvousKeyPair = rendezvousKeyPair(groupId);
        byte[] pubRaw = CampfyreCrypto.rawEd25519PublicKey(rendezvousKeyPair.getPublic());
        byte[] salt = playerSalt(playerId);
        // Minimum seq is now - 30000. With now = 1_000_030_000, items below 1_000_000_000 are not
        // returned.
        Optional<CampfyreDht.MutableItem> item = dht.getMutable(pubRaw, salt, timeout, freshEnoughSeq());
        if (item.isPresent()) {
            try {
                // Only a bad tag maps to empty. Other GeneralSecurityExceptions from decryption
                // propagate.
                byte[] plaintext = CampfyreCrypto.aesGcmDecrypt(groupKey, item.get().v(), groupId.getBytes(StandardCharsets.UTF_8));
                return Optional.of(decode(plaintext));
            } catch (AEADBadTagException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /** The minimum seq (ms since epoch) passed to the DHT get: records older than
     *  {@link #FRESH_ENOUGH_MS} are not accepted. */
    private static long freshEnoughSeq() {
        return System.currentTimeMillis() - FRESH_ENOUGH_MS;
    }

    /** Retrying lookup: up to {@link #DISCOVER_ATTEMPTS} attempts with
     *  {@link #DISCOVER_RETRY_DELAY_MS} between them. */
    static Optional<CandidateSet> discover(CampfyreDht dht, String groupId, String playerId, Duration timeout)
            throws GeneralSecurityException {
        byte[] groupKey = CampfyreCrypto.deriveGroupKey(groupId);
        KeyPair rendezvousKeyPair = rendezvousKeyPair(groupId);
        byte[] pubRaw = CampfyreCrypto.rawEd25519PublicKey(rendezvousKeyPair.getPublic());
        byte[] salt = playerSalt(playerId);
        // Keys are derived once, and the freshness bound is recomputed every attempt. Worst case
        // is 4 gets plus 3 × 3 s of sleep.
        for (int attempt = 1; attempt <= DISCOVER_ATTEMPTS; attempt++) {
            Optional<CampfyreDht.MutableItem> item = dht.getMutable(pubRaw, salt, timeout, freshEnoughSeq());
            if (item.isPresent()) {
                // AES-GCM is authenticated - a tampered blob decrypts to nothing instead of
                // bad addresses, so a poisoner can deny discovery, not redirect the session.
                try {
                    byte[] plaintext = CampfyreCrypto.aesGcmDecrypt(groupKey, item.get().v(), groupId.getBytes(StandardCharsets.UTF_8));
                    return Optional.of(decode(plaintext));
                } catch (AEADBadTagException tampered) {
                    // A record we cannot open - fall through to a retry, or give up after
                    // the last attempt.
                }
            }
            if (attempt < DISCOVER_ATTEMPTS) {
                try {
                    Thread.sleep(DISCOVER_RETRY_DELAY_MS);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and stops retrying, so the caller gets empty.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Layout is "<ts>[|<pid>];kind,host,port;..." and a v<N>@ prefix is never written. For
     * example, 1234, "p1" and (k, h, 25565) give "1234|p1;k,h,25565;". Kind and host must not
     * contain ';' or ',', and publisherId must not contain ';'.
     */
    static byte[] encode(List<CandidateAddress> addresses, long publishedAtMs, String publisherId) {
        StringBuilder sb = new StringBuilder();
        sb.append(publishedAtMs);
        if (publisherId != null && !publisherId.isEmpty()) {
            sb.append('|').append(publisherId);
        }
        sb.append(';');
        for (CandidateAddress address : addresses) {
            sb.append(address.kind()).append(',').append(address.host())
                    .append(',').append(address.port()).append(';');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static CandidateSet decode(byte[] plaintext) {
        String text = new String(plaintext, StandardCharsets.UTF_8);
        // A limit of -1 keeps trailing empty strings. The empty part after the final ';' is
        // skipped as blank below.
        String[] parts = text.split(";", -1);
        if (parts.length < 1) {
            return new CandidateSet(List.of(), 0L, "", RECORD_VERSION);
        }
        // Header: `[v<N>@]<timestamp>[|<publisherId>]`. Records without a `v<N>@`
        // prefix decode as version 1; a non-numeric timestamp fails closed.
        String[] header = parts[0].split("\\|", 2);
        String stamp = header[0];
        int formatVersion = 1;
        int at = stamp.indexOf('@');
        // "v@..." reaches parseInt with "" and is rejected as a malformed tag.
        if (at > 0 && stamp.charAt(0) == 'v') {
            try {
                formatVersion = Integer.parseInt(stamp.substring(1, at));
            } catch (NumberFormatException malformedTag) {
                // A malformed tag or timestamp yields no candidates, timestamp 0 and version
                // RECORD_VERSION.
                return new CandidateSet(List.of(), 0L, "", RECORD_VERSION);
            }
            stamp = stamp.substring(at + 1);
        }
        long publishedAtMs;
        try {
            publishedAtMs = Long.parseLong(stamp);
        } catch (NumberFormatException malformedTimestamp) {
            return new CandidateSet(List.of(), 0L, "", RECORD_VERSION);
        }
        // Checked after the timestamp parse, so an unknown version still reports its publish time.
        if (formatVersion != RECORD_VERSION) {
            // A format this client cannot parse: surface the tag with no candidates.
            return new CandidateSet(List.of(), publishedAtMs, "", formatVersion);
        }
        String publisherId = header.length > 1 ? header[1] : "";
        List<CandidateAddress> addresses = new ArrayList<>();
        // parts[0] is the header; candidates start at index 1.
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isBlank()) continue;
            // Limit 3 leaves any extra commas in the port field: "k,h,1,2" fails parseInt and only
            // that candidate is dropped.
            String[] fields = parts[i].split(",", 3);
            if (fields.length != 3) continue;
            try {
                addresses.add(new CandidateAddress(fields[0], fields[1], Integer.parseInt(fields[2])));
            } catch (NumberFormatException ignored) {
                // Skip one bad candidate, keep the rest of the record.
            }
        }
        return new CandidateSet(addresses, publishedAtMs, publisherId, formatVersion);
    }
}

/*
 * Builds signed events with createEvent and checks which of them addIfValid and deriveState let
 * change the group. Each id's first signing key is pinned, and later keys are ignored. Only a
 * member can claim host, and only while nobody hosts. Step-down commits can name only a member,
 * and save versions are capped. A shared helper signs each event, adds it to the one log and
 * returns it.
 */
package com.cytalia.campfyre.client;

import static com.cytalia.campfyre.client.CampfyreGossipLog.EventType.CLAIM_HOST;
import static com.cytalia.campfyre.client.CampfyreGossipLog.EventType.JOIN;
import static com.cytalia.campfyre.client.CampfyreGossipLog.EventType.LEAVE;
import static com.cytalia.campfyre.client.CampfyreGossipLog.EventType.SAVE_COMMITTED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CampfyreGossipLogTest {
    /**
     * Three identities generated once and shared by all tests.
     */
    private static final KeyPair A = CampfyreCrypto.generateIdentity();
    private static final KeyPair B = CampfyreCrypto.generateIdentity();
    private static final KeyPair C = CampfyreCrypto.generateIdentity();

    private final CampfyreGossipLog log = new CampfyreGossipLog();

    /**
     * The id fills both id arguments. The one-byte array holding sv is what the commit test later
     * reads back as contentHash.
     */
    private CampfyreGossipLog.GroupEvent add(CampfyreGossipLog.EventType type, String id, long ts, long sv,
                                             byte[] payload, KeyPair key) throws Exception {
        CampfyreGossipLog.GroupEvent e = CampfyreGossipLog.createEvent(type, id, id, ts, sv,
                new byte[] {(byte) sv}, payload, null, key);
        log.addIfValid(e);
        return e;
    }

    @Test
    void theFirstKeyIsPinnedAndALaterKeyIgnored() throws Exception {
        add(JOIN, "a", 1, 0, null, A);
        // B signs events for "a" after A's join has pinned A. The claim and the leave must change
        // nothing.
        add(CLAIM_HOST, "a", 2, 0, null, B);
        add(LEAVE, "a", 3, 0, null, B);
        CampfyreGossipLog.GroupState s = log.deriveState();
        assertEquals(Set.of("a"), s.members());
        assertNull(s.hostId());
        assertArrayEquals(CampfyreCrypto.rawEd25519PublicKey(A.getPublic()), log.pinnedKeyOf("a"));
    }

    @Test
    void anEarlierEventUnderAnotherKeyTakesNoPlayerOver() throws Exception {
        add(JOIN, "b", 10, 0, null, B);
        // C's join has the smaller timestamp but arrives second, so it must not take the pin from
        // B.
        add(JOIN, "b", 1, 0, null, C);
        add(CLAIM_HOST, "b", 20, 0, null, B);
        CampfyreGossipLog copy = new CampfyreGossipLog();
        // With an empty known set, missingFrom yields the whole log. Replaying it into a fresh log
        // must reach the same pin and host.
        log.missingFrom(Set.of()).forEach(copy::addIfValid);
        for (CampfyreGossipLog l : new CampfyreGossipLog[] {log, copy}) {
            assertArrayEquals(CampfyreCrypto.rawEd25519PublicKey(B.getPublic()), l.pinnedKeyOf("b"));
            assertEquals("b", l.deriveState().hostId());
        }
    }

    @Test
    void onlyAMemberClaimsTheHostAndOnlyWhenNobodyHosts() throws Exception {
        add(JOIN, "a", 1, 0, null, A);
        // "b" has not joined yet, so its claim is ignored.
        add(CLAIM_HOST, "b", 2, 0, null, B);
        assertNull(log.deriveState().hostId());
        add(CLAIM_HOST, "a", 3, 0, null, A);
        add(JOIN, "b", 4, 0, null, B);
        // "b" is now a member, but "a" already hosts, so the claim changes nothing.
        add(CLAIM_HOST, "b", 5, 0, null, B);
        assertEquals("a", log.deriveState().hostId());
    }

    @Test
    void commitsNameOnlyMembersAndStayUnderTheHonestCeiling() throws Exception {
        add(JOIN, "a", 1, 0, null, A);
        add(JOIN, "c", 2, 0, null, C);
        add(CLAIM_HOST, "a", 3, 0, null, A);
        // A commit at version 1 whose step-down names a non-member. Hosting ends, but no next host
        // is set.
        add(SAVE_COMMITTED, "a", 4, 1, CampfyreGossipLog.steppingDownPayload("stranger"), A);
        CampfyreGossipLog.GroupState s = log.deriveState();
        assertNull(s.hostId());
        assertNull(s.nextHostId());
        assertEquals(1, s.saveVersion());

        // Naming "c", a member, does set the next host.
        add(SAVE_COMMITTED, "a", 5, 2, CampfyreGossipLog.steppingDownPayload("c"), A);
        assertEquals("c", log.deriveState().nextHostId());
        // Three commits in the log: version 9 is past what they could honestly have reached.
        add(SAVE_COMMITTED, "c", 6, 9, null, C);
        s = log.deriveState();
        assertEquals(2, s.saveVersion());
        // The content hash is the byte add() built from save version 2.
        assertArrayEquals(new byte[] {2}, s.contentHash());
        assertEquals("a", s.committerId());
    }

    @Test
    void decodeRefusesAnUnknownTypeAndTheLogAForgedEvent() throws Exception {
        CampfyreGossipLog.GroupEvent e = add(JOIN, "a", 1, 0, null, A);
        // Decodes the encoded event and copies its map under key "e" into a mutable map so fields
        // can be edited.
        Map<String, Object> m = new LinkedHashMap<>(Bencode.asMap(Bencode.decode(CampfyreGossipLog.encode(e)), "e"));
        m.put("type", "EXPLODE");
        // An unknown event type fails at decode time with BencodeException.
        assertThrows(Bencode.BencodeException.class, () -> CampfyreGossipLog.decode(Bencode.encode(m)));
        m.put("type", "JOIN");
        // With a valid type but a field changed after signing, the event decodes, yet addIfValid
        // refuses it.
        m.put("name", "mallory");
        assertFalse(log.addIfValid(CampfyreGossipLog.decode(Bencode.encode(m))));
    }
}

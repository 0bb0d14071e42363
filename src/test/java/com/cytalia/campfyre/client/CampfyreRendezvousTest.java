/*
 * Tests publishing and finding a group's candidate addresses through two DHT nodes. After the
 * reader pings the publisher, the publisher stores a record under the group code and its publisher
 * id, and discover must return the same addresses and publisher id. A second record is then
 * written by hand at the same group's rendezvous key, but sealed with the key of another group
 * code. discoverOnce must find nothing for that record.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CampfyreRendezvousTest {
    /**
     * Time limit handed to each publish, discover and put call.
     */
    private static final Duration WAIT = Duration.ofSeconds(3);

    @Test
    void aRecordIsFoundByAnotherMemberButNotUnderAnotherGroupsKey() throws Exception {
        CampfyreDht publisher = CampfyreDhtTest.node();
        CampfyreDht reader = CampfyreDhtTest.node();
        try {
            // The ping makes the two nodes known to each other; get caps the wait at five seconds.
            reader.ping(CampfyreDhtTest.at(publisher)).get(5, TimeUnit.SECONDS);
            List<CampfyreRendezvous.CandidateAddress> here =
                    List.of(new CampfyreRendezvous.CandidateAddress("lan", "127.0.0.1", 25565));
            assertTrue(CampfyreRendezvous.publish(publisher, "GROUP", "host", here, WAIT, "host") > 0);
            CampfyreRendezvous.CandidateSet found =
                    CampfyreRendezvous.discover(reader, "GROUP", "host", WAIT).orElseThrow();
            assertEquals(here, found.addresses());
            assertEquals("host", found.publisherId());

            // A record at this group's address, sealed under another group's key, reads as absent.
            KeyPair address = CampfyreRendezvous.rendezvousKeyPair("GROUP");
            byte[] sealed = CampfyreCrypto.aesGcmEncrypt(CampfyreCrypto.deriveGroupKey("OTHER"),
                    CampfyreRendezvous.encode(here, System.currentTimeMillis(), ""),
                    "OTHER".getBytes(StandardCharsets.UTF_8));
            assertTrue(publisher.putMutable(address.getPublic(), address.getPrivate(),
                    "guest".getBytes(StandardCharsets.UTF_8), sealed, System.currentTimeMillis(), WAIT) > 0);
            assertFalse(CampfyreRendezvous.discoverOnce(reader, "GROUP", "guest", WAIT).isPresent());
        } finally {
            publisher.close();
            reader.close();
        }
    }
}

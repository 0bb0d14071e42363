/*
 * Tests that a system property overrides seed addresses: the test expects
 * CampfyreDht.defaultBootstrapNodes to parse a comma list, and HolePuncher.testOverride to return
 * the given fallback when the property is blank.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HolePuncherTest {
    @Test
    void testOverrideFeedsTheDhtSeeds() {
        String[] fallback = {"fallback:1"};
        try {
            // Spaces around entries are trimmed and the empty entry between the two commas is
            // dropped, so two addresses remain.
            System.setProperty("campfyre.test.dhtSeeds", " 127.0.0.1:6881 ,, 127.0.0.1:6882");
            assertEquals(List.of(new InetSocketAddress("127.0.0.1", 6881), new InetSocketAddress("127.0.0.1", 6882)),
                    CampfyreDht.defaultBootstrapNodes());
            System.setProperty("campfyre.test.dhtSeeds", "  ");
            assertEquals(Arrays.asList(fallback),
                    Arrays.asList(HolePuncher.testOverride("campfyre.test.dhtSeeds", fallback)));
        } finally {
            // Cleared in finally so that a failed assertion leaves no override behind for later
            // tests in the same JVM.
            System.clearProperty("campfyre.test.dhtSeeds");
        }
    }
}

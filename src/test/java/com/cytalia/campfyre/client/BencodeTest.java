/*
 * Checks the bencode codec both ways and its refusals. A nested frame with raw bytes, a UTF-8
 * string and a negative integer must encode to one exact byte string, decode back through the
 * typed accessors, and re-encode to the same bytes. Each malformed input, each wrong-type read and
 * each value with no bencode form must raise BencodeException.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BencodeTest {
    /**
     * ISO-8859-1 maps each char to one byte, so these test strings are exactly the bytes handed to
     * the decoder.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void nestedFrameRoundTripsWithSortedKeys() {
        // Keys go in as t, st, evs, n, but the expected output lists evs, n, st, t, so the encoder
        // sorts keys instead of keeping map order.
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("t", "status");
        frame.put("st", Map.of("playing", 1));
        frame.put("evs", List.of(new byte[]{0, (byte) 0xFF}, "é"));
        frame.put("n", -42L);
        byte[] bytes = Bencode.encode(frame);
        assertEquals("d3:evsl2:\0\u00ff2:\u00c3\u00a9e1:ni-42e2:std7:playingi1ee1:t6:statuse",
                new String(bytes, StandardCharsets.ISO_8859_1));

        Map<String, Object> back = Bencode.asMap(Bencode.decode(bytes), "frame");
        assertEquals("status", Bencode.asUtf8String(back.get("t"), "t"));
        assertEquals(1L, Bencode.asLong(Bencode.asMap(back.get("st"), "st").get("playing"), "playing"));
        assertEquals(-42L, Bencode.asLong(back.get("n"), "n"));
        List<Object> evs = Bencode.asList(back.get("evs"), "evs");
        assertArrayEquals(new byte[]{0, (byte) 0xFF}, Bencode.asBytes(evs.get(0), "ev"));
        assertEquals("é", Bencode.asUtf8String(evs.get(1), "ev"));
        // The decoded map must re-encode to identical bytes, so decoding keeps everything the
        // encoder needs.
        assertArrayEquals(bytes, Bencode.encode(back));
    }

    @Test
    void malformedAndTrailingInputAndWrongTypesAreRefused() {
        // Each case breaks one rule. i01e and 03:abc have leading zeros, i-0e is negative zero,
        // i12, l and li1e are unterminated, 5:abc promises more bytes than follow, di1ei2ee has a
        // non-string key, the long integer overflows, and i1ei2e and 4:spam! leave data after a
        // complete value.
        for (String bad : List.of("", "i01e", "i-0e", "ie", "i1x2e", "i12", "i99999999999999999999e", "5:abc",
                "03:abc", "-1:", "l", "li1e", "d1:ae", "di1ei2ee", "x", "i1ei2e", "4:spam!")) {
            assertThrows(Bencode.BencodeException.class, () -> Bencode.decode(ascii(bad)), bad);
        }
        // The message must carry the name passed in, here seq, so a failure points at the field
        // that was wrong.
        assertTrue(assertThrows(Bencode.BencodeException.class, () -> Bencode.asLong(new byte[0], "seq"))
                .getMessage().contains("seq"));
        assertThrows(Bencode.BencodeException.class, () -> Bencode.asMap(new ArrayList<>(), "r"));
        // A double has no bencode form, so encoding one is refused.
        assertThrows(Bencode.BencodeException.class, () -> Bencode.encode(List.of(1.5)));
    }
}

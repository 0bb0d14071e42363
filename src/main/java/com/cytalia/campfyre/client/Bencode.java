/*
 * Converts between Java values and bencoded bytes in both directions. `encode` walks a value tree
 * recursively through `write`, which emits length-prefixed byte strings, `i…e` integers, `l…e`
 * lists and `d…e` dictionaries. `decode` is a recursive descent through `read`, which shares a
 * one-element int array as the cursor so every helper advances the same position, and then rejects
 * trailing bytes. The `as*` helpers cast a decoded value to the expected type, or throw a
 * `BencodeException` that names the field.
 */
package com.cytalia.campfyre.client;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Bencoding, the wire format of mesh frames, DHT packets, gossip events and transfer control frames.
 *
 * <p>Encoding takes String (written as UTF-8), byte[], Long, Integer, List, and Map with String
 * keys, whose keys are written in sorted byte order. Decoding gives byte[] for strings, Long for
 * integers, List, and Map&lt;String, Object&gt; with keys read as UTF-8. Decoding is strict: anything
 * malformed, and any bytes left over, throw {@link BencodeException}.
 */
@Environment(EnvType.CLIENT)
final class Bencode {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private Bencode() {
    }

    /** Malformed input, or a value that is not of the expected type. */
    @Environment(EnvType.CLIENT)
    static final class BencodeException extends RuntimeException {
        BencodeException(String message) {
            super(message);
        }
    }

    /**
     * Writes into an in-memory buffer, so the only failure is a `BencodeException` for an
     * unsupported type or key. For example, a map of b→1 and a→"x" encodes as `d1:a1:x1:bi1ee`.
     */
    static byte[] encode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    /**
     * Null and every type not listed fall through to the last branch and throw.
     */
    private static void write(ByteArrayOutputStream out, Object value) {
        if (value instanceof String s) {
            writeBytes(out, s.getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[] b) {
            writeBytes(out, b);
        } else if (value instanceof Long || value instanceof Integer) {
            // Both Integer and Long print as plain decimal, so -5 becomes `i-5e`. Decoding always
            // hands back a Long.
            out.writeBytes(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (value instanceof List<?> list) {
            out.write('l');
            for (Object item : list) {
                write(out, item);
            }
            out.write('e');
        } else if (value instanceof Map<?, ?> map) {
            // Keys are compared as raw UTF-8 bytes, unsigned, as the format requires.
            List<Map.Entry<byte[], Object>> entries = new ArrayList<>(map.size());
            // A single non-String key aborts the whole encode. Each key is converted to bytes
            // once, so the sort compares byte arrays.
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!(e.getKey() instanceof String key)) {
                    throw new BencodeException("Dictionary key is not a string: " + e.getKey());
                }
                entries.add(Map.entry(key.getBytes(StandardCharsets.UTF_8), e.getValue()));
            }
            // Unsigned order matters for non-ASCII keys: UTF-8 multi-byte sequences start at 0xC0
            // or above, and a signed compare would put them before ASCII keys.
            entries.sort((a, b) -> Arrays.compareUnsigned(a.getKey(), b.getKey()));
            out.write('d');
            for (Map.Entry<byte[], Object> e : entries) {
                writeBytes(out, e.getKey());
                write(out, e.getValue());
            }
            out.write('e');
        } else {
            throw new BencodeException("Can't bencode " + (value == null ? "null" : value.getClass().getSimpleName()));
        }
    }

    /**
     * The length counts bytes, not characters. "spam" becomes `4:spam`, and an empty array becomes
     * `0:`.
     */
    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        out.writeBytes((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(bytes);
    }

    /** The one value {@code bytes} holds; nothing may follow it. */
    static Object decode(byte[] bytes) {
        // The cursor is an array so that nested `read` calls and helpers move one shared position.
        int[] pos = {0};
        Object value = read(bytes, pos);
        // Leftover input fails the decode: for example, `i1ex` leaves 1 byte over.
        if (pos[0] != bytes.length) {
            throw new BencodeException((bytes.length - pos[0]) + " bytes left over after the value");
        }
        return value;
    }

    private static Object read(byte[] in, int[] pos) {
        if (pos[0] >= in.length) {
            throw new BencodeException("Input ends where a value should start");
        }
        byte b = in[pos[0]];
        if (b == 'i') {
            pos[0]++;
            // Passing true allows a minus sign here; string lengths are parsed unsigned.
            return number(in, pos, 'e', true);
        }
        if (b == 'l') {
            pos[0]++;
            List<Object> list = new ArrayList<>();
            // `peek` throws at end of input, so a list missing its closing `e` fails instead of
            // reading past the array.
            while (peek(in, pos) != 'e') {
                list.add(read(in, pos));
            }
            pos[0]++;
            return list;
        }
        if (b == 'd') {
            pos[0]++;
            // Keys stay in wire order; when a key repeats, the later value replaces the earlier
            // one.
            Map<String, Object> map = new LinkedHashMap<>();
            while (peek(in, pos) != 'e') {
                // Only byte strings may be keys, so anything not starting with a digit is refused
                // here.
                if (peek(in, pos) < '0' || peek(in, pos) > '9') {
                    throw new BencodeException("Dictionary key is not a string at byte " + pos[0]);
                }
                String key = new String(string(in, pos), StandardCharsets.UTF_8);
                map.put(key, read(in, pos));
            }
            pos[0]++;
            return map;
        }
        if (b >= '0' && b <= '9') {
            return string(in, pos);
        }
        // `& 0xFF` reports the byte as 0 to 255 rather than as a negative number.
        throw new BencodeException("Unexpected byte " + (b & 0xFF) + " at " + pos[0]);
    }

    private static byte peek(byte[] in, int[] pos) {
        if (pos[0] >= in.length) {
            throw new BencodeException("Input ends inside a list or dictionary");
        }
        return in[pos[0]];
    }

    private static byte[] string(byte[] in, int[] pos) {
        long length = number(in, pos, ':', false);
        // Compared as longs, so a declared length such as 99999999999 is refused here, before the
        // int casts below.
        if (length > in.length - pos[0]) {
            throw new BencodeException("String of " + length + " bytes runs past the input");
        }
        byte[] s = Arrays.copyOfRange(in, pos[0], pos[0] + (int) length);
        pos[0] += (int) length;
        return s;
    }

    /** Decimal digits up to {@code end}: no leading zeros, no "-0", a sign only where {@code signed}. */
    private static long number(byte[] in, int[] pos, char end, boolean signed) {
        int start = pos[0];
        while (pos[0] < in.length && in[pos[0]] != end) {
            pos[0]++;
        }
        if (pos[0] >= in.length) {
            throw new BencodeException("Number at byte " + start + " is not terminated");
        }
        String text = new String(in, start, pos[0] - start, StandardCharsets.US_ASCII);
        pos[0]++;
        // With `signed`, one leading minus is stripped for the digit checks but kept in `text` for
        // parsing.
        String digits = signed && text.startsWith("-") ? text.substring(1) : text;
        // Rejects "", "-", "1a", "03" and "-0"; a lone "0" passes.
        if (digits.isEmpty() || !digits.chars().allMatch(c -> c >= '0' && c <= '9')
                || (digits.length() > 1 && digits.charAt(0) == '0') || text.equals("-0")) {
            throw new BencodeException("Bad number \"" + text + "\" at byte " + start);
        }
        try {
            // More than 19 digits, or a value past the long range, lands in the catch below.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new BencodeException("Number out of range at byte " + start);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value, String what) {
        if (value instanceof Map<?, ?> map) {
            // The cast is unchecked; `decode` always builds maps with String keys.
            return (Map<String, Object>) map;
        }
        throw expected("a dictionary", what);
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object value, String what) {
        if (value instanceof List<?> list) {
            return (List<Object>) list;
        }
        throw expected("a list", what);
    }

    static byte[] asBytes(Object value, String what) {
        if (value instanceof byte[] bytes) {
            return bytes;
        }
        throw expected("a string", what);
    }

    static long asLong(Object value, String what) {
        // Only Long passes, matching what `decode` produces; an Integer put in by hand is refused.
        if (value instanceof Long l) {
            return l;
        }
        throw expected("an integer", what);
    }

    static String asUtf8String(Object value, String what) {
        return new String(asBytes(value, what), StandardCharsets.UTF_8);
    }

    /**
     * Returns rather than throws, so callers can write `throw expected(...)` and the compiler sees
     * the method end.
     */
    private static BencodeException expected(String type, String what) {
        return new BencodeException("Expected " + type + " for " + what);
    }
}

package com.cytalia.campfyre.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Identity key generation, signing, and verification, plus key derivation, AES-GCM, X25519 key
 * agreement, and invite codes.
 */
@Environment(EnvType.CLIENT)
final class CampfyreCrypto {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private CampfyreCrypto() {
    }

    private static final String ED25519 = "Ed25519";

    /**
     * One shared generator supplies both the AES-GCM nonces and the invite-code characters.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final int ED25519_RAW_KEY_BYTES = 32;

    /** Generates a fresh identity keypair. */
    static KeyPair generateIdentity() {
        try {
            return KeyPairGenerator.getInstance(ED25519).generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Ed25519 unavailable on this JVM", e);
        }
    }

    static String encodePublicKey(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    static String encodePrivateKey(PrivateKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    static PublicKey decodePublicKey(String base64) throws GeneralSecurityException {
        byte[] der = Base64.getDecoder().decode(base64);
        return KeyFactory.getInstance(ED25519).generatePublic(new X509EncodedKeySpec(der));
    }

    static PrivateKey decodePrivateKey(String base64) throws GeneralSecurityException {
        byte[] der = Base64.getDecoder().decode(base64);
        return KeyFactory.getInstance(ED25519).generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    static byte[] sign(PrivateKey privateKey, byte[] message) {
        try {
            Signature sig = Signature.getInstance(ED25519);
            sig.initSign(privateKey);
            sig.update(message);
            return sig.sign();
        } catch (GeneralSecurityException e) {
            // A failed signing means our identity key is unusable.
            throw new IllegalStateException("Failed to sign with Ed25519 identity", e);
        }
    }

    /**
     * Any provider failure, including a malformed key or signature bytes, becomes false, so
     * callers only ever see a rejection and never an exception.
     */
    static boolean verify(PublicKey publicKey, byte[] message, byte[] signatureBytes) {
        try {
            Signature sig = Signature.getInstance(ED25519);
            sig.initVerify(publicKey);
            sig.update(message);
            return sig.verify(signatureBytes);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * X.509 {@code SubjectPublicKeyInfo} prefix for an Ed25519 key: an AlgorithmIdentifier of
     * OID 1.3.101.112 followed by the 32 raw key bytes.
     */
    private static final byte[] ED25519_X509_PREFIX = new byte[]{
            0x30, 0x2a,              // SEQUENCE, 42 bytes
            0x30, 0x05,              // SEQUENCE (AlgorithmIdentifier), 5 bytes
            0x06, 0x03, 0x2b, 0x65, 0x70,   // OID 1.3.101.112 (Ed25519)
            0x03, 0x21, 0x00         // BIT STRING, 33 bytes, 0 unused bits; then 32 key bytes
    };

    /** Raw 32-byte Ed25519 public key of the given identity (no ASN.1 wrapping). */
    static byte[] rawEd25519PublicKey(PublicKey key) {
        // Relies on the X.509 encoding ending in the 32 raw key bytes, after a 12-byte prefix (44
        // bytes in all).
        byte[] der = key.getEncoded();
        return Arrays.copyOfRange(der, der.length - ED25519_RAW_KEY_BYTES, der.length);
    }

    /** Builds an Ed25519 public key from its raw 32-byte form. */
    static PublicKey ed25519PublicKeyFromRaw(byte[] raw32) throws GeneralSecurityException {
        if (raw32.length != ED25519_RAW_KEY_BYTES) {
            throw new IllegalArgumentException("Expected a 32-byte raw Ed25519 public key, got " + raw32.length);
        }
        // 12 prefix bytes plus 32 key bytes make 44, which matches the outer SEQUENCE length of
        // 0x2a (42) after its two header bytes.
        byte[] der = new byte[ED25519_X509_PREFIX.length + ED25519_RAW_KEY_BYTES];
        System.arraycopy(ED25519_X509_PREFIX, 0, der, 0, ED25519_X509_PREFIX.length);
        System.arraycopy(raw32, 0, der, ED25519_X509_PREFIX.length, ED25519_RAW_KEY_BYTES);
        return KeyFactory.getInstance(ED25519).generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Derives an Ed25519 keypair <em>deterministically</em> from a 32-byte seed by replaying the
     * seed through the JDK's normal generation API as its source of randomness.
     */
    static KeyPair deterministicEd25519KeyPair(byte[] seed32) throws GeneralSecurityException {
        if (seed32.length != 32) {
            throw new IllegalArgumentException("Ed25519 seed must be 32 bytes, got " + seed32.length);
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(ED25519);
        // The fixed random source hands the seed to the provider instead of fresh entropy.
        kpg.initialize(new NamedParameterSpec(ED25519), new FixedSecureRandom(seed32));
        // Gives the same keypair for the same seed only if the provider draws its randomness
        // through nextBytes.
        return kpg.generateKeyPair();
    }

    /**
     * A known seed (bytes 0..31) and the hex public key it must derive to, checked before
     * derivation is relied on.
     */
    private static final byte[] KNOWN_ANSWER_SEED = new byte[32];
    private static final String KNOWN_ANSWER_PUBLIC_KEY =
            "03a107bff3ce10be1d70dd18e74bc09967e4d6309ba50d5f1ddc8664125531b8";
    static {
        // Fills the seed with 0, 1, ..., 31.
        for (int i = 0; i < KNOWN_ANSWER_SEED.length; i++) {
            KNOWN_ANSWER_SEED[i] = (byte) i;
        }
    }

    /**
     * Null means the check has not run yet.
     */
    private static volatile Boolean derivationIsPortable;

    /**
     * Whether deterministic derivation from a seed yields the expected key on this JVM's
     * provider, established by checking a known answer. The result is computed once and cached.
     */
    static boolean deterministicDerivationIsPortable() {
        // Read once into a local. Concurrent first calls may each run the check, but the result is
        // deterministic, so they store the same value and no lock is needed.
        Boolean cached = derivationIsPortable;
        if (cached != null) {
            return cached;
        }
        boolean result;
        try {
            KeyPair deterministic = deterministicEd25519KeyPair(KNOWN_ANSWER_SEED);
            // Compares the hex of the raw 32-byte public key, without ASN.1 wrapping, against the
            // expected answer.
            result = KNOWN_ANSWER_PUBLIC_KEY.equals(toHex(rawEd25519PublicKey(deterministic.getPublic())));
        } catch (GeneralSecurityException | RuntimeException e) {
            // A provider that cannot derive at all counts as not portable.
            result = false;
        }
        derivationIsPortable = result;
        return result;
    }

    /** What to tell the player when derivation is not portable. */
    static String derivationBrokenMessage() {
        return "Campfyre can't find other players on this installation, because something else in "
                + "it has replaced Java's built-in cryptography. Usually that is another mod. "
                + "Campfyre would look for your friends in the wrong place and never find them, so "
                + "it stops here rather than leaving you waiting. Removing the other mod fixes it.";
    }

    /**
     * The number of random bytes the installed provider's Ed25519 generator requests, measured
     * by generating one keypair from the known seed.
     */
    static int providerSeedRequestLength() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(ED25519);
        FixedSecureRandom probe = new FixedSecureRandom(KNOWN_ANSWER_SEED);
        kpg.initialize(new NamedParameterSpec(ED25519), probe);
        kpg.generateKeyPair();
        // This is the length of the last request. It stays -1 if the generator never called
        // nextBytes.
        return probe.requestedLength;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * A {@link SecureRandom} that always supplies {@code seed}, sized to whatever the provider
     * requests: the seed itself when the lengths match, otherwise a SHA-512 expansion of it.
     */
    @Environment(EnvType.CLIENT)
    private static final class FixedSecureRandom extends SecureRandom {
        /**
         * Held by reference and not copied, so the caller must not change the array while the
         * generator is in use.
         */
        private final byte[] seed;
        /** Length the provider last asked for; -1 if it never asked. */
        private volatile int requestedLength = -1;

        FixedSecureRandom(byte[] seed) {
            this.seed = seed;
        }

        /**
         * Only nextBytes is overridden. Any other way of drawing randomness bypasses the seed, and
         * the known-answer check then reports derivation as not portable.
         */
        @Override
        public void nextBytes(byte[] bytes) {
            requestedLength = bytes.length;
            // A 32-byte request gets the seed verbatim.
            if (bytes.length == seed.length) {
                System.arraycopy(seed, 0, bytes, 0, seed.length);
                return;
            }
            // Stretch the seed deterministically with SHA-512.
            byte[] material = expand(seed, bytes.length);
            System.arraycopy(material, 0, bytes, 0, bytes.length);
        }

        private static byte[] expand(byte[] seed, int length) {
            try {
                MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
                byte[] out = new byte[0];
                while (out.length < length) {
                    // Round k hashes the seed followed by all output so far: block 1 is
                    // SHA-512(seed), block 2 is SHA-512(seed || block 1). digest() resets the hash
                    // between rounds.
                    sha512.update(seed);
                    sha512.update(out);
                    byte[] block = sha512.digest();
                    byte[] grown = new byte[out.length + block.length];
                    System.arraycopy(out, 0, grown, 0, out.length);
                    System.arraycopy(block, 0, grown, out.length, block.length);
                    out = grown;
                }
                return out;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-512 unavailable", e);
            }
        }
    }

    private static final String HMAC_SHA256 = "HmacSHA256";
    private static final int HASH_LEN = 32;

    /** HKDF-Extract: a fixed-length pseudorandom key from input key material. */
    static byte[] hkdfExtract(byte[] salt, byte[] ikm) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            // A null or empty salt becomes HASH_LEN zero bytes, as HKDF specifies for an absent
            // salt.
            byte[] saltKey = (salt == null || salt.length == 0) ? new byte[HASH_LEN] : salt;
            mac.init(new SecretKeySpec(saltKey, HMAC_SHA256));
            return mac.doFinal(ikm);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 unavailable", e);
        }
    }

    /** HKDF-Expand: stretches a pseudorandom key into {@code length} bytes. */
    static byte[] hkdfExpand(byte[] prk, byte[] info, int length) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(prk, HMAC_SHA256));
            byte[] okm = new byte[length];
            // T(0) is empty, so the first block is HMAC(prk, info || 0x01).
            byte[] block = new byte[0];
            int offset = 0;
            int counter = 1;
            // A length of 0 returns an empty array without computing any HMAC.
            while (offset < length) {
                mac.reset();
                mac.update(block);
                if (info != null) {
                    mac.update(info);
                }
                // The counter is written as a single byte, so it must stay within 1..255. With
                // 32-byte blocks, that bounds length at 8160.
                mac.update((byte) counter);
                block = mac.doFinal();
                // Only the last block is truncated. For example, a length of 40 takes 32 bytes
                // from block 1 and 8 from block 2.
                int toCopy = Math.min(block.length, length - offset);
                System.arraycopy(block, 0, okm, offset, toCopy);
                offset += toCopy;
                counter++;
            }
            return okm;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 unavailable", e);
        }
    }

    /** Convenience: full HKDF with SHA-256 producing {@code length} bytes. */
    static byte[] hkdfSha256(byte[] ikm, byte[] salt, byte[] info, int length) {
        return hkdfExpand(hkdfExtract(salt, ikm), info, length);
    }

    /**
     * Changing either label string changes every derived group key, so peers would no longer
     * agree.
     */
    private static final byte[] GROUP_KEY_SALT =
            "campfyre-groupkey-salt-v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] GROUP_KEY_INFO =
            "campfyre-groupkey-v1".getBytes(StandardCharsets.UTF_8);

    static byte[] deriveGroupKey(String groupId) {
        // The key depends only on the group id, so everyone holding the same id derives the same
        // 32 bytes.
        return hkdfSha256(groupId.getBytes(StandardCharsets.UTF_8), GROUP_KEY_SALT, GROUP_KEY_INFO, 32);
    }

    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final int GCM_NONCE_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;

    /** Encrypts with a random 12-byte nonce, returning <code>nonce || ciphertext||tag</code>. */
    static byte[] aesGcmEncrypt(byte[] key32, byte[] plaintext, byte[] aad) {
        try {
            // A fresh random nonce is drawn per call, so encrypting the same plaintext twice gives
            // different output.
            byte[] nonce = new byte[GCM_NONCE_BYTES];
            SECURE_RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key32, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, nonce));
            if (aad != null) {
                cipher.updateAAD(aad);
            }
            byte[] ciphertext = cipher.doFinal(plaintext);
            // Output is 12 + plaintext + 16 bytes. For example, 100 bytes of plaintext give 128
            // bytes.
            byte[] out = new byte[nonce.length + ciphertext.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(ciphertext, 0, out, nonce.length, ciphertext.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM unavailable", e);
        }
    }

    /**
     * Decrypts a blob produced by {@link #aesGcmEncrypt}. A failed tag check (wrong key or
     * tampered data) surfaces as {@link AEADBadTagException} so the caller can tell
     * a mismatch apart from an internal failure.
     */
    static byte[] aesGcmDecrypt(byte[] key32, byte[] nonceAndCiphertext, byte[] aad)
            throws AEADBadTagException {
        // Blobs shorter than 12 bytes fail here as invalid input, not as a tag mismatch.
        if (nonceAndCiphertext.length < GCM_NONCE_BYTES) {
            throw new IllegalArgumentException("Ciphertext too short to contain a nonce");
        }
        byte[] nonce = Arrays.copyOfRange(nonceAndCiphertext, 0, GCM_NONCE_BYTES);
        byte[] ciphertext = Arrays.copyOfRange(nonceAndCiphertext, GCM_NONCE_BYTES, nonceAndCiphertext.length);
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key32, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, nonce));
            // Must receive the same aad that was passed when encrypting, or the tag check fails.
            if (aad != null) {
                cipher.updateAAD(aad);
            }
            return cipher.doFinal(ciphertext);
        } catch (AEADBadTagException e) {
            // Rethrown as-is so it stays distinct from a generic failure.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM unavailable", e);
        }
    }

    private static final String X25519 = "X25519";

    /** Generates an X25519 keypair for key agreement. */
    static KeyPair generateX25519KeyPair() {
        try {
            return KeyPairGenerator.getInstance(X25519).generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 unavailable on this JVM", e);
        }
    }

    static byte[] x25519SharedSecret(PrivateKey ourPrivate, PublicKey theirPublic)
            throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance(X25519);
        ka.init(ourPrivate);
        // True because there is exactly one peer, so this is the last phase.
        ka.doPhase(theirPublic, true);
        return ka.generateSecret();
    }

    /** X509 prefix for an X25519 key: AlgorithmIdentifier OID 1.3.101.110 + 32 raw key bytes. */
    private static final byte[] X25519_X509_PREFIX = new byte[]{
            0x30, 0x2a,
            0x30, 0x05,
            0x06, 0x03, 0x2b, 0x65, 0x6e,
            0x03, 0x21, 0x00
    };

    static byte[] rawX25519PublicKey(PublicKey key) {
        byte[] der = key.getEncoded();
        return Arrays.copyOfRange(der, der.length - 32, der.length);
    }

    static PublicKey x25519PublicKeyFromRaw(byte[] raw32) throws GeneralSecurityException {
        if (raw32.length != 32) {
            throw new IllegalArgumentException("Expected a 32-byte raw X25519 public key, got " + raw32.length);
        }
        byte[] der = new byte[X25519_X509_PREFIX.length + 32];
        System.arraycopy(X25519_X509_PREFIX, 0, der, 0, X25519_X509_PREFIX.length);
        System.arraycopy(raw32, 0, der, X25519_X509_PREFIX.length, 32);
        return KeyFactory.getInstance(X25519).generatePublic(new X509EncodedKeySpec(der));
    }

    /** Avoids ambiguous characters (0/O, 1/I) so a shared group id is easy to read and type. */
    private static final String GROUP_ID_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final int DEFAULT_GROUP_ID_LENGTH = 16;

    /** Generates a fresh invite code: a random body followed by one check character. */
    static String generateGroupId() {
        // A 16-character body plus the check character gives the 17 that checkCode treats as
        // VALID.
        String body = generateGroupId(DEFAULT_GROUP_ID_LENGTH);
        return body + checksumCharacter(body);
    }

    /** What a pasted invite code turned out to be, as far as this game can tell. */
    @Environment(EnvType.CLIENT)
    enum CodeCheck {
        /** Right length, and the check character matches. */
        VALID,
        /** Only valid characters, but not the length of a code with a check character. */
        LEGACY,
        /** Right length, but the check character does not match. */
        TYPO,
        /** Empty, or containing characters outside the alphabet. */
        MALFORMED
    }

    static CodeCheck checkCode(String code) {
        // Null and empty codes are both MALFORMED.
        if (code == null || code.isEmpty()) {
            return CodeCheck.MALFORMED;
        }
        // The alphabet is checked before length, so a bad character always yields MALFORMED,
        // whatever the length.
        for (int i = 0; i < code.length(); i++) {
            if (GROUP_ID_ALPHABET.indexOf(code.charAt(i)) < 0) {
                return CodeCheck.MALFORMED;
            }
        }
        // Any length other than 17, including a bare 16-character body, is LEGACY.
        if (code.length() != DEFAULT_GROUP_ID_LENGTH + 1) {
            return CodeCheck.LEGACY;
        }
        String body = code.substring(0, DEFAULT_GROUP_ID_LENGTH);
        return code.charAt(DEFAULT_GROUP_ID_LENGTH) == checksumCharacter(body)
                ? CodeCheck.VALID : CodeCheck.TYPO;
    }

    /** What to tell the player when a typed code fails its check. */
    static String typoMessage() {
        return "That code has a typo in it. Check it against the one you were sent, especially "
                + "any character you might have read wrong, and try again.";
    }

    /**
     * A position-weighted sum mod the alphabet size, so swapping two characters usually
     * changes it.
     */
    private static char checksumCharacter(String body) {
        // n is 31: 23 letters plus the digits 2 to 9.
        int n = GROUP_ID_ALPHABET.length();
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            // Worst case is 30 × (1 + ... + 16) = 4080, far from int overflow.
            sum += (i + 1) * GROUP_ID_ALPHABET.indexOf(body.charAt(i));
        }
        // floorMod keeps the index in 0..30 even if a character outside the alphabet gave indexOf
        // -1.
        return GROUP_ID_ALPHABET.charAt(Math.floorMod(sum, n));
    }

    static String generateGroupId(int length) {
        int n = GROUP_ID_ALPHABET.length();
        // Reject bytes at or above the largest multiple of n not exceeding 256 to keep the index
        // distribution uniform (no modulo bias).
        int limit = 256 - (256 % n);
        StringBuilder sb = new StringBuilder(length);
        byte[] randomBytes = new byte[length];
        while (sb.length() < length) {
            // Rejected bytes leave the builder short, so another full buffer is drawn.
            SECURE_RANDOM.nextBytes(randomBytes);
            for (byte b : randomBytes) {
                int v = b & 0xFF;
                if (v < limit) {
                    sb.append(GROUP_ID_ALPHABET.charAt(v % n));
                    // Stops once full. The rest of the buffer is discarded.
                    if (sb.length() == length) {
                        break;
                    }
                }
            }
        }
        return sb.toString();
    }
}

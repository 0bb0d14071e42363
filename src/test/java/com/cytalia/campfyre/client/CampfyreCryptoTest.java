/*
 * Checks invite-code classification, a known-answer key derivation and AES-GCM sealing, all
 * through static calls on CampfyreCrypto. The code test takes one freshly generated code and
 * derives every variant from it, so it holds for whatever random code appears.
 */
package com.cytalia.campfyre.client;

import static com.cytalia.campfyre.client.CampfyreCrypto.CodeCheck.LEGACY;
import static com.cytalia.campfyre.client.CampfyreCrypto.CodeCheck.MALFORMED;
import static com.cytalia.campfyre.client.CampfyreCrypto.CodeCheck.TYPO;
import static com.cytalia.campfyre.client.CampfyreCrypto.CodeCheck.VALID;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;

class CampfyreCryptoTest {
    @Test
    void inviteCodesAreToldApart() {
        // A new random code each run; the check below must call it VALID.
        String code = CampfyreCrypto.generateGroupId();
        assertEquals(VALID, CampfyreCrypto.checkCode(code));
        // Any one character changed, the check character included, is a typo.
        String alphabet = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < code.length(); i++) {
            // Shifting the alphabet index by 1+i, modulo its 31 characters, gives a different
            // character as long as i stays below 30. For example, an 'A' at position 2 becomes
            // 'D'.
            char swapped = alphabet.charAt((alphabet.indexOf(code.charAt(i)) + 1 + i) % alphabet.length());
            String changed = code.substring(0, i) + swapped + code.substring(i + 1);
            assertEquals(TYPO, CampfyreCrypto.checkCode(changed), changed);
        }
        // Well-formed codes of another length count as LEGACY, not TYPO: a 16-character prefix,
        // and the code with one extra character.
        assertEquals(LEGACY, CampfyreCrypto.checkCode(code.substring(0, 16)));
        assertEquals(LEGACY, CampfyreCrypto.checkCode(code + "A"));
        // The lowercase copy shows that case is not folded. 'O' and '1' are left out of the
        // alphabet, so either one makes a code MALFORMED.
        for (String bad : new String[] {null, "", code.toLowerCase(), code.substring(1) + "O", "1" + code.substring(1)}) {
            assertEquals(MALFORMED, CampfyreCrypto.checkCode(bad), bad);
        }
    }

    @Test
    void knownAnswerDerivationHoldsOnThisJvm() {
        assertTrue(CampfyreCrypto.deterministicDerivationIsPortable());
    }

    @Test
    void aesGcmRefusesWrongKeyChangedBytesAndOtherData() throws Exception {
        // The same string must give the same key each time, or the first round trip could not
        // decrypt.
        byte[] key = CampfyreCrypto.deriveGroupKey("one");
        byte[] aad = "group".getBytes(StandardCharsets.UTF_8);
        byte[] plain = "candidates".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = CampfyreCrypto.aesGcmEncrypt(key, plain, aad);
        assertArrayEquals(plain, CampfyreCrypto.aesGcmDecrypt(key, sealed, aad));

        assertThrows(AEADBadTagException.class,
                () -> CampfyreCrypto.aesGcmDecrypt(CampfyreCrypto.deriveGroupKey("two"), sealed, aad));
        // Flips one bit at the first byte, at byte 12 and at the last byte. Each change alone must
        // fail the tag check.
        for (int i : new int[] {0, 12, sealed.length - 1}) {
            byte[] changed = sealed.clone();
            changed[i] ^= 1;
            assertThrows(AEADBadTagException.class, () -> CampfyreCrypto.aesGcmDecrypt(key, changed, aad));
        }
        // Same key and bytes but different associated data must also fail authentication.
        assertThrows(AEADBadTagException.class, () -> CampfyreCrypto.aesGcmDecrypt(key, sealed, new byte[1]));
        // An 11-byte input is refused with IllegalArgumentException rather than reaching the tag
        // check.
        assertThrows(IllegalArgumentException.class, () -> CampfyreCrypto.aesGcmDecrypt(key, new byte[11], aad));
    }
}

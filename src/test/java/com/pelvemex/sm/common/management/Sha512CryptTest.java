/*
 * Checks Sha512Crypt: a fresh hash has valid format and verifies only the exact password, since a
 * one-letter case change fails. Two hashes of the same password differ, so hashes are checked with
 * verifyPassword, not by comparing strings. A stored value that is not in hash format, or is null,
 * never verifies, even against identical text.
 */
package com.pelvemex.sm.common.management;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Sha512CryptTest {

    @Test
    public void checksRightAndWrongPassword() {
        String hash = Sha512Crypt.crypt("Adm1n!pw");

        assertTrue(hash, Sha512Crypt.verifyHashTextFormat(hash));
        assertTrue(Sha512Crypt.verifyPassword("Adm1n!pw", hash));
        assertFalse(Sha512Crypt.verifyPassword("adm1n!pw", hash));
        // Two hashes of the same password give different text.
        assertNotEquals(hash, Sha512Crypt.crypt("Adm1n!pw"));
    }

    @Test
    public void malformedStoredHashNeverMatches() {
        assertFalse(Sha512Crypt.verifyHashTextFormat("plain-text"));
        assertFalse(Sha512Crypt.verifyPassword("plain-text", "plain-text"));
        // A null stored hash gives false instead of an exception.
        assertFalse(Sha512Crypt.verifyPassword("x", null));
    }
}

/*
 * Tests that JceEncryption takes its key from the system property named by KEY_SETTING. The same
 * key turns a ciphertext back into the password, and a different key makes decrypt throw
 * GeneralSecurityException. With no key set, encrypt throws IllegalStateException.
 */
package com.pelvemex.util.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.junit.After;
import org.junit.Test;

public class JceEncryptionTest {

    /**
     * Runs after each test, so a key set by the round-trip test cannot leak into the no-key test,
     * whose expectation needs the property absent.
     */
    @After
    public void clearKey() {
        System.clearProperty(JceEncryption.KEY_SETTING);
    }

    @Test
    public void passwordRoundTripsAndOnlyTheSameKeyOpensIt() throws Exception {
        System.setProperty(JceEncryption.KEY_SETTING, "first test secret");
        String encrypted = JceEncryption.encrypt("vc-admin-pässword");

        // The password includes a non-ASCII character, so the round trip covers more than plain
        // ASCII text.
        assertNotEquals("vc-admin-pässword", encrypted);
        assertEquals("vc-admin-pässword", JceEncryption.decrypt(encrypted));

        System.setProperty(JceEncryption.KEY_SETTING, "second test secret");
        try {
            JceEncryption.decrypt(encrypted);
            fail("decrypted with another key");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test(expected = IllegalStateException.class)
    public void noKeySettingNoEncryption() throws Exception {
        JceEncryption.encrypt("secret");
    }
}

package com.pelvemex.sm.common.management;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.Sha2Crypt;

/**
 * SHA-512 password crypt in the "$6$salt$hash" form of the system's shadow file, so the same
 * hash serves the appliance's local accounts and the database.
 */
public class Sha512Crypt {
    private static final Pattern HASH_TEXT_FORMAT =
            Pattern.compile("^\\$6\\$(rounds=[0-9]+\\$)?[./0-9A-Za-z]{1,16}\\$[./0-9A-Za-z]{86}$");

    /**
     * Crypts the password with a new random salt.
     */
    public static String crypt(String password) {
        return Sha2Crypt.sha512Crypt(password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True when the password crypted with the hash's own salt gives the hash.
     */
    public static boolean verifyPassword(String password, String cryptedPassword) {
        if (password == null || !verifyHashTextFormat(cryptedPassword)) {
            return false;
        }
        String crypted = Sha2Crypt.sha512Crypt(password.getBytes(StandardCharsets.UTF_8), cryptedPassword);
        return MessageDigest.isEqual(crypted.getBytes(StandardCharsets.UTF_8),
                cryptedPassword.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean verifyHashTextFormat(String cryptedPassword) {
        return cryptedPassword != null && HASH_TEXT_FORMAT.matcher(cryptedPassword).matches();
    }
}

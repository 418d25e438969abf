package com.pelvemex.util.crypt;

import com.pelvemex.util.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords that are stored in the databases and configuration files: AES-256 in
 * GCM mode with a random IV per value, given as Base64 of the IV followed by the ciphertext. The
 * key is the SHA-256 of the secret in the setting KEY_SETTING, which both programs that share
 * the databases must be given.
 */
public class JceEncryption {
    public static final String KEY_SETTING = "pelvemex.password.encryption.key";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final String CHARSET = "UTF-8";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A null value stays null.
     */
    public static String encrypt(String value) throws UnsupportedEncodingException, GeneralSecurityException {
        if (value == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(CHARSET));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * A null value stays null. A value that encrypt did not make with the same key fails with
     * GeneralSecurityException.
     */
    public static String decrypt(String value) throws GeneralSecurityException, IOException {
        if (value == null) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encrypted value", e);
        }
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted value");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), CHARSET);
    }

    private static SecretKeySpec key() throws GeneralSecurityException, UnsupportedEncodingException {
        String secret = Constants.get(KEY_SETTING);
        if (secret.isEmpty()) {
            throw new GeneralSecurityException("The setting " + KEY_SETTING + " is empty");
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(CHARSET));
        return new SecretKeySpec(key, "AES");
    }
}

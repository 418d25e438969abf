package com.pelvemex.license;

/**
 * Helpers for reading licence keys.
 */
public class LicenseUtil {
    /**
     * Two characters of hexChars per byte, high nibble first.
     */
    public static String bytesToHex(byte[] bytes, char[] hexChars) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = hexChars[v >>> 4];
            out[i * 2 + 1] = hexChars[v & 0x0F];
        }
        return new String(out);
    }
}

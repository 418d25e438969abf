/*
 * Groups shared license string and size constants. The class is abstract, so it cannot be
 * instantiated directly.
 */
package com.pelvemex.license;

public abstract class LicenseConstants {

    public static final String EVAL_CODE = "EV";
    public static final String SECRET = "<LICENSE_SECRET>";
    public static final String SEPARATOR = "-";

    /**
     * Uppercase hex digits, so a value from 0 to 15 indexes straight to its character.
     */
    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static final int NUM_OCTETS = 5;
    public static final int MIN_OCTET_LENGTH = 4;
}

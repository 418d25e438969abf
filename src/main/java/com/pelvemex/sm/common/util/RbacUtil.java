/*
 * Checks user passwords against fixed complexity rules and generates random passwords.
 * validatePasswordStrictness runs its checks in order and throws an RbacException for the first
 * one that fails, and each message ends with the full list of rules. generatePassword draws 14
 * letters and digits repeatedly until the result matches a pattern requiring a lower case letter,
 * an upper case letter and a digit.
 */
package com.pelvemex.sm.common.util;

import com.pelvemex.rbac.RbacException;

import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;

public class RbacUtil {
    protected static Logger logger = Logger.getLogger("rbac");

    public static final int MAX_PASSWORD_LENGTH = 40;
    public static final int MIN_PASSWORD_LENGTH = 8;

    // blurred regex to match winbind default password requirements
    private static final Pattern winbindPasswordPattern = Pattern.compile("^.*(?=.{14,})(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).*$");

    /**
     * Validate password strictness.
     * @throws RbacException according to validating failure
     * Password complexity:
     * Min 8 chars, max 40 chars
     * at least one lower case character
     * at least one upper case character
     * at least one digit
     * at least one special character from  [_@#$%!.-]
     */
    public static void validatePasswordStrictness(String password) throws RbacException {
        String validPasswordMsg =
                "User password must contain: \n 1) Between " + MIN_PASSWORD_LENGTH + " - " + MAX_PASSWORD_LENGTH + " characters\n 2) at"
                        + " least one lower case character\n 3) at"
                        + " least one upper case character\n 4) at least one digit\n 5) at least one special"
                        + " character from [ _ @ # $ % ! . - ]\n"
                        + " 6) must not be same as the old password";

        // Length counts UTF-16 chars, and a null password throws NullPointerException here.
        if (password.length() < MIN_PASSWORD_LENGTH || password.length() > MAX_PASSWORD_LENGTH) {
            String errMsg = "Too few or too many characters. " + validPasswordMsg;
            throw new RbacException(errMsg);
        }

        // Each class check strips everything outside the class and fails if nothing remains, e.g.
        // "abcdefg1!" passes this check but fails the upper case check next.
        if ((password.replaceAll("[^a-z]", "")).length() == 0) {
            String errMsg = "Missing a lower case character [a-z]. " + validPasswordMsg;
            throw new RbacException(errMsg);
        }

        if ((password.replaceAll("[^A-Z]", "")).length() == 0) {
            String errMsg = "Missing an upper case character [A-Z]. " + validPasswordMsg;
            throw new RbacException(errMsg);
        }

        if ((password.replaceAll("[^\\d]", "")).length() == 0) {
            String errMsg = "Missing a digit [0-9]. " + validPasswordMsg;
            throw new RbacException(errMsg);
        }

        if ((password.replaceAll("[^_@#$%!.-]", "")).length() == 0) {
            String errMsg = "Missing a special character [ _ @ # $ % ! . - ] " + validPasswordMsg;
            throw new RbacException(errMsg);
        }

        // Removing every allowed character leaves only the rejected ones, so "Passw0rd! x" reports
        // ' '.
        String illegal = password.replaceAll("[a-zA-Z0-9_@#$%!.-]", "");
        if (illegal.length() > 0) {
            String errMsg = "Illegal character(s) specified: '" + illegal + "' " + validPasswordMsg;
            throw new RbacException(errMsg);
        }
    }

    public static String generatePassword() {
        // SecureRandom keeps the generated passwords unpredictable
        SecureRandom random = new SecureRandom();
        String password = "";
        // The loop starts from an empty string, which never matches, so at least one draw always
        // runs; a draw lacking any required class is discarded and redrawn.
        while (!winbindPasswordPattern.matcher(password).matches()) {
            password = RandomStringUtils.random(14, 0, 0, true, true, null, random);
        }
        return password;
    }
}

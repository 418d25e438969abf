/*
 * Splits a delimited string into trimmed pieces collected in a set, so repeated pieces appear
 * once.
 */
package com.pelvemex.util;

import java.util.HashSet;
import java.util.Set;

public class PelvemexStringUtils {

    public static Set<String> createTrimmedSet(final String delimitedString, String delimiter) {
        // split treats the delimiter as a regular expression.
        String[] strings = delimitedString.split(delimiter);
        Set<String> stringSet = new HashSet<>();
        for (String str : strings) {
            stringSet.add(str.trim());
        }
        return stringSet;
    }
}

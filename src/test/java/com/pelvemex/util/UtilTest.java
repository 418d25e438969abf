/*
 * Checks that empty and null VM names are dropped from the quoted, comma-separated list, and that
 * zero is rejected as a count.
 */
package com.pelvemex.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class UtilTest {

    @Test
    public void aListOfOnlyEmptyVmNamesPrintsAsNothing() {
        assertEquals("", Util.prettyPrintVmString(Arrays.asList("", null)));
        assertEquals("'vm1', 'vm2'", Util.prettyPrintVmString(Arrays.asList("vm1", "", "vm2")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void zeroIsNotGreaterThanZero() {
        Util.checkGreaterThanZero("clone count", 0);
    }
}

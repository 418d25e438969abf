/*
 * Checks that a result built from null gives an empty list of object contents, not null.
 */
package com.pelvemex.util.vmware;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigatorResultTest {

    @Test
    public void aResultWithoutObjectContentsListsNone() {
        assertTrue(new NavigatorResult(null).getObjectContentList().isEmpty());
    }
}

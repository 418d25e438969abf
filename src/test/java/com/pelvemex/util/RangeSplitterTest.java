/*
 * Checks the text a range splitter builds from names split at "-": per prefix, runs of consecutive
 * numbers merge into [first-last], duplicates are dropped, names without a number stay whole,
 * entries come out sorted, and a limit of 10 cuts the rest to "...".
 */
package com.pelvemex.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.junit.Test;

public class RangeSplitterTest {

    private static final Logger LOG = Logger.getLogger(RangeSplitterTest.class);

    @Test
    public void mergesConsecutiveSuffixesPerPrefix() {
        // vm-2 appears twice yet counts once, and vm-5 stays apart because vm-4 is absent.
        RangeSplitter rs = new RangeSplitter(Arrays.asList("vm-3", "vm-1", "db-7", "vm-2", "vm-5", "vm-2"), 100, "-", LOG);
        assertEquals("db-7,vm-[1-3],vm-5", rs.toString());
    }

    @Test
    public void namesWithoutNumberStayWholeAndLimitCutsTheRest() {
        assertEquals("alpha,vm-[1-2]", new RangeSplitter(Arrays.asList("vm-1", "vm-2", "alpha"), 100, "-", LOG).toString());
        // With a limit of 10 the entry x gives way to "...".
        assertEquals("vm-[1-3],...", new RangeSplitter(Arrays.asList("vm-1", "vm-2", "vm-3", "x"), 10, "-", LOG).toString());
        assertEquals("", new RangeSplitter(Arrays.<String>asList(), 10, "-", LOG).toString());
    }

    @Test
    public void unnumberedNamesStayBesideNumberedOnes() {
        assertEquals("vm,vm-0", new RangeSplitter(Arrays.asList("vm", "vm-0"), 100, "-", LOG).toString());
        // An empty suffix after the separator counts as no number, so the name stays whole.
        assertEquals("vm-", new RangeSplitter(Arrays.asList("vm-"), 100, "-", LOG).toString());
    }
}

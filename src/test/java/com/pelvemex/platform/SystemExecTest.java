package com.pelvemex.platform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Platform runs the appliance's OS scripts through SystemExec and hands on their output.
 */
public class SystemExecTest {

    @Test(timeout = 30000)
    public void aCommandThatReadsItsInputToTheEndFinishes() throws Exception {
        // nothing is written to the command's input, so it ends at once
        assertEquals("done", SystemExec.exec("sh", "-c", "cat; echo done"));
    }
}

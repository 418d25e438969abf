/*
 * Logs a message first and then expects a wait for that same message, with a limit of 500, to
 * report it found.
 */
package com.pelvemex.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccumulatedLogTest {

    @Test
    public void aMessageLoggedBeforeTheWaitIsFound() {
        AccumulatedLog log = new AccumulatedLog();
        log.log(Log.Message.TEST_ACCUMULATED_LOG, "done");
        assertTrue(log.waitForMessage(Log.Message.TEST_ACCUMULATED_LOG, 500));
    }
}

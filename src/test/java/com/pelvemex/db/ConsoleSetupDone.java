package com.pelvemex.db;

import com.pelvemex.management.PelvemexSystem;

import org.junit.rules.ExternalResource;

/**
 * Test helper (a rule): the console's first-run setup done (EULA accepted, setup completed), as it
 * must be before anyone logs in; the states found are put back afterwards.
 */
public final class ConsoleSetupDone extends ExternalResource {

    private final PelvemexSystem system = new PelvemexSystem();
    private boolean eulaAccepted;
    private boolean oobCompleted;

    @Override
    protected void before() throws Exception {
        eulaAccepted = system.isEulaAccepted();
        oobCompleted = system.isConsoleOobCompleted();
        system.setConsoleStates(true, true);
    }

    @Override
    protected void after() {
        try {
            system.setConsoleStates(eulaAccepted, oobCompleted);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

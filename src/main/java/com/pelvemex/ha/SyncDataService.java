/*
 * Ties the HA data sync to server lifecycle events: at start it starts SyncData only when HA is
 * enabled and otherwise just logs non-HA mode, and at stop it destroys SyncData between stopping
 * and stopped messages.
 */
package com.pelvemex.ha;

import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;

import org.apache.log4j.Logger;

public class SyncDataService implements ManagementService {

    private static final Logger logger = Logger.getLogger("ha");

    public static final String SERVICE_NAME = "SyncDataService";

    @Override
    public void onServerStart() {
        if (HaManager.isHaEnabled()) {
            Log.log(Log.Message.SERVICE_STARTING, new Object[]{SERVICE_NAME});
            SyncData.getInstance().start();
            Log.log(Log.Message.SERVICE_STARTED, new Object[]{SERVICE_NAME});
        } else {
            logger.info("Non-HA mode");
        }
    }

    @Override
    public void onServerStop() {
        Log.log(Log.Message.SERVICE_STOPPING, new Object[]{SERVICE_NAME});
        // Runs with no HA check, so destroy is called even when start skipped SyncData.
        SyncData.getInstance().destroy();
        Log.log(Log.Message.SERVICE_STOPPED, new Object[]{SERVICE_NAME});
    }
}

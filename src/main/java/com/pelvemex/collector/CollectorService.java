/*
 * Starts and stops the collector together with the server.
 */
package com.pelvemex.collector;

import com.pelvemex.ha.HaManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;

import org.apache.log4j.Logger;

public class CollectorService implements ManagementService {

    public static final String SERVICE_NAME = "CollectorService";
    private static final Logger logger = Logger.getLogger("collector");

    @Override
    public void onServerStart() {
        Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);
        // With HA enabled the collector is only prepared, not started; otherwise a start failure
        // is logged with its message and swallowed, so server start continues without
        // SERVICE_STARTED.
        if (HaManager.isHaEnabled()) {
            Collector.getCollector().prepare();
            Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
        } else {
            try {
                Collector.getCollector().start();
                Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
            } catch (Exception e) {
                Log.log(Log.Message.STATS_COLLECTOR_FAILED, e.getMessage());
            }
        }
    }

    @Override
    public void onServerStop() {
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
        // Stop runs whatever the HA mode and whether start succeeded.
        Collector.getCollector().stop();
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }
}

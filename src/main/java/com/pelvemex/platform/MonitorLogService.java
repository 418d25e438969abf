/*
 * Management-service hooks that start the MonitorLog timers on server start only when HA is
 * disabled, and cancel them on stop.
 */
package com.pelvemex.platform;

import static com.pelvemex.util.Log.log;

import com.pelvemex.ha.HaManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log.Message;

public class MonitorLogService implements ManagementService {

    public static final String SERVICE_NAME = "MonitorLogService";

    @Override
    public void onServerStart() {
        log(Message.SERVICE_STARTING, SERVICE_NAME);
        if (!HaManager.isHaEnabled()) {
            MonitorLog.getInstance().start();
        }
        log(Message.SERVICE_STARTED, SERVICE_NAME);
    }

    @Override
    public void onServerStop() {
        log(Message.SERVICE_STOPPING, SERVICE_NAME);
        // Runs even when start was skipped for HA, because destroy just logs and returns when
        // nothing is scheduled.
        MonitorLog.getInstance().destroy();
        log(Message.SERVICE_STOPPED, SERVICE_NAME);
    }

}

/*
 * Lazily created singleton service that starts the log parser and then the log rotator on server
 * start, stops them in the same order on server stop, and logs the lifecycle messages around each
 * step.
 */
package com.pelvemex.platform;

import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;

import java.io.IOException;

/**
 * LogParsingService : Log parsing service interface
 */
public class LogParsingService implements ManagementService {

    public static final String SERVICE_NAME = "LogParsingService";
    private static LogParsingService theInstance = null;

    protected LogParsingService() {}

    public synchronized static LogParsingService getInstance() {
        if (theInstance == null) {
            theInstance = new LogParsingService();
        }
        return theInstance;
    }

    @Override
    public void onServerStart() throws IOException {
        Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);
        // The parser starts first, and its start reads any backup file synchronously before the
        // rotator is scheduled.
        LogParser.getInstance().start();
        LogRotator.getInstance().start();
        Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
    }

    @Override
    public void onServerStop() {
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
        LogParser.getInstance().destroy();
        LogRotator.getInstance().destroy();
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }
}

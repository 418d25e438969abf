/*
 * Starts and stops the alert subsystem as a managed server service held in a lazily created,
 * synchronized singleton. On start it schedules a one-shot task one second ahead on a
 * single-thread scheduler; the task initializes AlertServiceInitializer for the SNMP configuration
 * and then starts the SnmpNotificationReader, and the caller blocks until it finishes. If the task
 * fails, the same two steps run again directly on the calling thread. On stop only the initializer
 * is told to stop.
 */
package com.pelvemex.platform;

import com.pelvemex.alertmgmt.alert.AlertServiceInitializer;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.snmp.SnmpApplicationConfig;
import com.pelvemex.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/*
 * AlertService : Alert service interface
 */
public class AlertService implements ManagementService {

    public static Logger logger = Logger.getLogger("snmpagent");

    public static final String SERVICE_NAME = "AlertService";
    private static AlertService theInstance = null;

    protected AlertService() {
    }

    public synchronized static AlertService getInstance() {
        if (theInstance == null) {
            theInstance = new AlertService();
        }
        return theInstance;
    }

    @Override
    public void onServerStart() throws Exception {
        Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);
        // The executor is local to this call and is shut down right after scheduling; by default
        // shutdown still lets an already scheduled delayed task run.
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
        ScheduledFuture<?> future;
        future = executorService.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                AlertServiceInitializer asInitializer = AlertServiceInitializer.getInstance(SnmpApplicationConfig.class);
                asInitializer.onServerStart();
                SnmpNotificationReader snmpNotificationReader = SnmpNotificationReader.getInstance(SnmpApplicationConfig.class);
                snmpNotificationReader.start();
                return null;
            }
        }, 1, TimeUnit.SECONDS);
        executorService.shutdown();
        try {
            future.get();    // throws an exception if an error occurred while executing the scheduled task
        } catch (InterruptedException e) {
            // An interrupt while waiting is only logged, and startup goes on to report
            // SERVICE_STARTED without knowing whether the task ran.
            logger.error(e);
        } catch (ExecutionException e) {
            // schedule failed, initialize directly.
            logger.error("Error during alert service initialization", e);
            // Repeats the task's order, initializer first and reader second; an exception thrown
            // here leaves onServerStart, so SERVICE_STARTED is not logged.
            AlertServiceInitializer asInitializer = AlertServiceInitializer.getInstance(SnmpApplicationConfig.class);
            asInitializer.onServerStart();
            SnmpNotificationReader snmpNotificationReader = SnmpNotificationReader.getInstance(SnmpApplicationConfig.class);
            snmpNotificationReader.start();
        }
        Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
    }

    @Override
    public void onServerStop() {
        // Only the alert service's mailing stops here; the notification reader keeps running.
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
        AlertServiceInitializer.getInstance(SnmpApplicationConfig.class).onServerStop();
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }
}

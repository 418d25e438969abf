package com.pelvemex.vm;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.log.AlertMessage;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Constants;
import com.pelvemex.util.LimitedLoggingDelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Encapsulates the "refresh" logic, to be run either from a background task
 * or manually.
 */
public class RefreshScheduler {
    /**
     * Value is in milliseconds. It is the first delay when the start is not immediate, and also
     * the fixed delay between runs.
     */
    private long interval;
    /**
     * Counts failure alerts actually logged since the last success or stop. A success while this
     * is non-zero also logs VCACHE_REFRESH_SUCCESS.
     */
    private int alertCount = 0;
    private static final Logger logger = Logger.getLogger("vcentercache");
    private ScheduledExecutorService executor = null;
    private VirtualMachineManager manager;

    private LimitedLoggingDelayLogThrottler delayLogThrotter;

    public RefreshScheduler(VirtualMachineManager m) {
        manager = m;

        delayLogThrotter = new LimitedLoggingDelayLogThrottler();
        
        // init interval
        interval = getRefreshInterval(m);
        
        // refresh delay throttler, register any key that we'll throttle
        registerDelayThrottlerKeys();
    }
    
    /**
     * Register keys with the delay throttler
     */
    private void registerDelayThrottlerKeys() {

        // Registered once per scheduler, using the configured notice delay in milliseconds.
        delayLogThrotter.register(
                Log.Message.VCACHE_REFRESH_CONNECTION_ERROR_AS_NOTICE.getIdentifier(), 
                Log.Message.VCACHE_REFRESH_CONNECTION_ERROR_AS_NOTICE, 
                getDelayBeforeReportingNoticeInMs(), 
                Long.MAX_VALUE, 
                true
                );        
    }
    
    /** Resets the "wait before reporting error" tracker of the connection error key.
     */
    private void resetDelayThrottlerKeys() {
        debug("called resetDelayThrottlerKeys");
        delayLogThrotter.reset(Log.Message.VCACHE_REFRESH_CONNECTION_ERROR_AS_NOTICE.getIdentifier());
    }
    
    public LimitedLoggingDelayLogThrottler getDelayLogThrotter() {
        return delayLogThrotter;
    }
    
    /**
     * 
     * @param vmm
     * @return refresh interval in milliseconds
     */
    private long getRefreshInterval(VirtualMachineManager vmm) {
        switch (vmm.getType()) {
        case VCENTER:
            // Incremental vCenter updates default to on, which uses the vCenter interval.
            // Otherwise the default is 9 minutes, i.e. 540000 ms, unless overridden.
            if (Constants.getAsBoolean("pelvemex.enable.incremental.vCenter.update", true)) {
                return Constants.getVCenterRefreshIntervalInMs();
            }
            return Constants.getAsLong("pelvemex.hypervisor.refresh.interval.ms", 9 * 60 * 1000); // 9 minutes
            
        default:
            return Constants.getAsLong("pelvemex.hypervisor.refresh.interval.ms", 9 * 60 * 1000); // 9 minutes
        }
    }
    
    /**
     * @param scheduleRefreshImmediately: whether to schedule first refresh immediately
     */
    public synchronized void start(boolean scheduleRefreshImmediately) {
        // An immediate start gives a delay of 0. Otherwise the first run waits a full interval,
        // e.g. 540000 ms.
        long delay = scheduleRefreshImmediately ? 0 : interval;
        if (delay > 0) {
            logger.info("delaying the first hypervisor refresh for " + manager.managerName() + " by : " + delay + " ms");
        }
        // A second start while an executor exists does nothing, so only one refresh task is
        // scheduled per executor.
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("RefreshScheduler-" + manager.managerName()));
            // The manager should already be registered with HypervisorMultiplexor. A null result
            // is caught only by the task's assert.
            HypervisorMultiplexor.Hypervisor hypervisor = HypervisorMultiplexor.getInstance().getHypervisorForManager(manager.managerName());
            executor.scheduleWithFixedDelay(new HypervisorRefreshTask(hypervisor), delay, interval, TimeUnit.MILLISECONDS);
        }
    }
    
    public synchronized void stop() {
        alertCount = 0;
        if (executor != null) {
            // shutdown lets a running refresh finish but stops later runs. Clearing the field
            // makes the next start build a new executor.
            executor.shutdown();
            executor = null;
        }

        // we are stopping this manager
        resetDelayThrottlerKeys();
    }
    
    public synchronized void rescheduleImmediately() {
        // Runs under the same lock. It drops the pending delay, zeroes alertCount and runs the
        // first refresh at once.
        this.stop();
        this.start(true);
    }
    
    /**
     * Attempts to refresh the VMM.
     * 
     * Note: You can trigger a VMM refresh from outside the scheduler.
     */
    public synchronized void attemptRefresh() {
        // The method is synchronized, so a manual call and the scheduled task never refresh this
        // manager at the same time.
        try {
            Log.log(Log.Message.DISCOVERY_BEGAN, new Object[]{manager.displayName()});
            manager.refresh();
            // A refresh that returns without throwing but leaves the manager not ready is recorded
            // as an internal error.
            if (manager.ready()) {
                recordSuccess();
            } else {
                Log.log(Log.Message.VCACHE_REFRESH_NOT_READY, new Object[]{manager.displayName()});
                recordFailure(null, Log.Message.VCACHE_REFRESH_INTERNAL_ERROR, manager.displayName());
            }
        }
        catch (VirtualMachineManager.InvalidCredentials ic) {
            recordFailure(ic, Log.Message.VCACHE_REFRESH_CREDENTIAL_ERROR, manager.displayName(), manager.managerName());
        }
        catch (VirtualMachineManager.ConnectionError ce) {
            delayLogThrotter.dumpCache("before");
            // A non-null result means the throttler logged the lower-severity notice, so no alert
            // is raised this time.
            String messageLogged = delayLogThrotter.log(Log.Message.VCACHE_REFRESH_CONNECTION_ERROR_AS_NOTICE.getIdentifier(), manager.displayName());
            if(messageLogged == null) {
                // only record failure if we didn't lower severity
                recordFailure(ce, Log.Message.VCACHE_REFRESH_CONNECTION_ERROR, manager.displayName(), manager.managerName());
            }
            delayLogThrotter.dumpCache("after");   
        }
        catch (VirtualMachineManager.FileOperationError e) {
            // The key includes the manager name, so each manager is throttled separately. These
            // errors leave alertCount unchanged.
            String key = Log.Message.HYPERVISOR_REFRESH_FILE_OPERATION_ERROR.getIdentifier() + "-" + manager.managerName();
            if (LogThrottler.canLog(key, false)) {
                LogThrottler.logDaily(key, Log.Message.HYPERVISOR_REFRESH_FILE_OPERATION_ERROR, manager.displayName());
            }
        }
        catch (VirtualMachineManager.ProcessingError pe) {
            recordFailure(pe, Log.Message.VCACHE_REFRESH_INTERNAL_ERROR, manager.displayName());
        }
        catch (Throwable t) {
            // Anything else counts as an internal error. Nothing is rethrown to the refresh task.
            recordFailure(t, Log.Message.VCACHE_REFRESH_INTERNAL_ERROR, manager.displayName());
        }
    }

    /**
     * Record failure.
     * 
     * @param t exception.  Can be null.
     * @return true if actually recorded.  false if throttled.
     */
    protected boolean recordFailure(Throwable t, Log.Message message, Object... args) {
        // With no message or no args nothing is logged and false is returned.
        if (message != null && args.length > 0) {
            // args[0] must be a String. It is used as the alert's source name as well as a message
            // argument.
            String managerName = (String) args[0];
            String messageLogged = Log.logWithDetails(message, args, AlertMessage.AlertState.TRIGGERED, managerName, "", "");
            if(messageLogged != null) {
                // messageLogged isn't null, so we logged. 
                alertCount++;
                if (t != null)
                    logger.debug(Log.backtrace(t));
            }

            debug(manager.managerName() + ", alertCount after record failure: " + alertCount);
            
            return messageLogged != null;
        } 
        else
            return false;
    }

    protected void recordSuccess() {
        // The ready alert is cleared on every success, even when no failure came before it.
        Log.logWithDetails(Log.Message.VCACHE_REFRESH_READY, new Object[]{manager.displayName()}, AlertMessage.AlertState.CLEARED, manager.displayName(), "", "");

        if (alertCount > 0) {
            alertCount = 0;
            Log.logWithDetails(Log.Message.VCACHE_REFRESH_SUCCESS, new Object[]{manager.displayName()}, AlertMessage.AlertState.CLEARED, manager.displayName(), "", "");
        }
        
        // the refresh succeeded.
        // Reset "modal tracker" so if a fault occurs again, we'll throttle it
        // for a few minutes
        resetDelayThrottlerKeys();
    }
    
    /**
     * @return how many milliseconds to wait before we report a "VCACHE_REFRESH_CONNECTION_ERROR_AS_NOTICE" instead of an alert
     */
    private long getDelayBeforeReportingNoticeInMs() {
        long delayInMinutes = Constants.getAsLong("vc.connection.error.notice.delay.minutes");
        // Converts minutes to ms, e.g. 5 minutes gives 300000 ms.
        return delayInMinutes * 60 * 1000;
    }
    
    /**
     *  Wrapper method just to reduce text.
     * @param message
     */
    void debug(String message) {
        // Output needs both the delay-throttler setting and debug level enabled.
        if(Constants.getDelayLogThrottler()) {
            logger.debug(message);
        }
    }

    @VisibleForTesting
    public ScheduledExecutorService getRefreshExecutor() {
        return executor;
    }
}

/*
 * Keeps one PropertyCollectorThread running per vCenter on a cached thread pool held in a
 * singleton. Starting a collector builds it, submits it, and records both the runnable and its
 * Future under the vCenter key. A monitor thread sweeps the futures and resubmits the same
 * runnable when a collector stops because of an interrupt. It also resubmits after an exception,
 * but only once a rate-limited probe login succeeds. Stopping a collector removes its entries and
 * cancels its future, which leaves the monitor with nothing to restart.
 */
package com.pelvemex.vm.vcenter;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.log.AlertMessage;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.vmware.PropertyCollectorThread;
import com.pelvemex.util.vmware.VCenterCredentialsProvider;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
 * Property Collector Thread Pool Singleton
 *
 * Singleton thread pool for PropertyCollector objects
 *
 */
public class PropertyCollectorThreadPool {
    private static final Logger logger = Logger.getLogger("vcentercache");
    /**
     * Created lazily by getInstance and cleared by resetInstance; both are synchronized on the
     * class.
     */
    private static PropertyCollectorThreadPool theInstance;

    private ExecutorService executor;
    private Map<VmwareVCenterAdv, PropertyCollectorThread> pcThreadMap;
    /**
     * Holds the most recent Future for each collector. A restart replaces this entry while the
     * runnable stays the same in pcThreadMap.
     */
    private Map<VmwareVCenterAdv, Future<?>> pcFuturesMap;
    /**
     * Maps a vCenter manager name to the epoch-millisecond time of its last probe login; the shown
     * code never removes entries.
     */
    private ConcurrentHashMap<String, Long> lastLoginAttemptedMap;

    private PropertyCollectorThreadPool() {
        this.executor = Executors
                .newCachedThreadPool(new NamedThreadFactory("PropertyCollectorThreadPool"));
        this.pcThreadMap = new ConcurrentHashMap<>();
        this.pcFuturesMap = new ConcurrentHashMap<>();
        this.lastLoginAttemptedMap = new ConcurrentHashMap<>();

        // Each constructed pool starts its own monitor, so a resetInstance followed by getInstance
        // starts another one. The loop has no exit, and an interrupt during its sleep is only
        // logged.
        Thread monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    for (Map.Entry<VmwareVCenterAdv, Future<?>> entry : pcFuturesMap
                            .entrySet()) {
                        Future<?> future = entry.getValue();
                        // A future that finished normally returns from get() and is left as it is,
                        // so only a collector that failed gets restarted. Cancelled futures come
                        // from stopPropertyCollectorThread and are skipped.
                        if (future.isDone() && !future.isCancelled()) {
                            try {
                                // The future is already done, so get() does not block; it rethrows
                                // the collector's failure as an ExecutionException.
                                future.get();
                            } catch (InterruptedException e) {
                                // An interrupt restarts the collector at once, with no login
                                // check.
                                restartPropertyCollectorThread(entry.getKey());
                            } catch (ExecutionException e) {
                                VmwareVCenterAdv vCenterInstance = entry.getKey();
                                LogThrottler.logEveryTenMins(Log.Message.VCACHE_PROPERTY_COLLECTOR_EXCEPTION,
                                        vCenterInstance.managerName(), e.getCause().toString());
                                // When the probe is too soon or fails, the done future stays in
                                // the map and is checked again on every later pass. It is
                                // restarted only after a login succeeds.
                                if (canLogin(vCenterInstance)) {
                                    restartPropertyCollectorThread(vCenterInstance);
                                }
                            }
                        }
                    }

                    try {
                        // The delay defaults to 30000 ms and is looked up again on every pass.
                        Thread.sleep(Constants.getAsLong(
                                "pelvemex.vcentercache.propertycollector.monitoring.delay.in.ms",
                                30000L));
                    } catch (InterruptedException e) {
                        logger.warn("Exception in Property Collector thread pool monitor", e);
                    }
                }
            }
            
            // Returns true only when vcc is non-null and login(false) returns a ServiceInstance.
            // Each login failure is logged at a throttled rate and raises a TRIGGERED alert keyed
            // by the vCenter name.
            private boolean canLogin(VmwareVCenterAdv vCenterInstance) {
                ServiceInstance serviceInstance = null;
                String vCenterName = vCenterInstance.managerName();

                Long lastLoginTimestamp = lastLoginAttemptedMap.get(vCenterName);
                if (loginAttemptTooSoon(lastLoginTimestamp)) {
                    return false;
                }
                // The attempt time is stored before the login, so a failed login also holds off
                // the next attempt for a full interval.
                lastLoginAttemptedMap.put(vCenterName, System.currentTimeMillis());
                Log.log(Log.Message.VCACHE_VCENTER_LOGIN_RETRY, new Object[]{vCenterName});
                try {
                    if (vCenterInstance.vcc != null
                            && (serviceInstance = vCenterInstance.vcc.login(false)) != null) {
                        return true;
                    }
                } catch (VirtualMachineManager.InvalidCredentials ic) {
                    LogThrottler.logEveryTenMins(Log.Message.VCACHE_LOGIN_FAILED, vCenterName, Log.backtrace(ic));
                    LogThrottler.logWithDetails(vCenterName, Log.Message.VCACHE_REFRESH_CREDENTIAL_ERROR, new Object[]{vCenterName}, AlertMessage.AlertState.TRIGGERED, vCenterName, "", "");
                } catch (VirtualMachineManager.ConnectionError ce) {
                    LogThrottler.logEveryTenMins(Log.Message.VCACHE_LOGIN_FAILED, vCenterInstance.managerName(), Log.backtrace(ce));
                    LogThrottler.logWithDetails(vCenterName, Log.Message.VCACHE_REFRESH_CONNECTION_ERROR, new Object[]{vCenterName}, AlertMessage.AlertState.TRIGGERED, vCenterName, "", "");
                } catch (VirtualMachineManager.RefreshError re) {
                    LogThrottler.logEveryTenMins(Log.Message.VCACHE_LOGIN_FAILED, vCenterInstance.managerName(), Log.backtrace(re));
                    LogThrottler.logWithDetails(vCenterName, Log.Message.VCACHE_REFRESH_INTERNAL_ERROR, new Object[]{vCenterName}, AlertMessage.AlertState.TRIGGERED, vCenterName, "", "");
                } finally {
                    // The session is opened only to prove that login works, so it is logged out
                    // whether the probe succeeded or failed.
                    if (serviceInstance != null && serviceInstance.getServerConnection() != null) {
                        serviceInstance.getServerConnection().logout();
                    }
                }
                return false;
            }

        });

        monitorThread.start();
    }

    public static synchronized PropertyCollectorThreadPool getInstance() {
        if (theInstance == null) {
            theInstance = new PropertyCollectorThreadPool();
        }
        return theInstance;
    }

    @VisibleForTesting
    public static synchronized void resetInstance() {
        theInstance = null;
    }

    @VisibleForTesting
    public boolean loginAttemptTooSoon(Long lastLoginTimestamp) {
        long currentTimeInMillis = System.currentTimeMillis();

        if (lastLoginTimestamp != null && lastLoginTimestamp > 0) {
            long loginInterval = Constants.getAsLong("pelvemex.vcentercache.login.interval.in.ms", 600000L);
            if (currentTimeInMillis - lastLoginTimestamp < loginInterval) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the manager name with LogThrottler at a ten-minute interval and only builds the
     * collector; it runs once initPropertyCollectorThread submits it.
     */
    public synchronized PropertyCollectorThread createPropertyCollectorThread(VmwareVCenterAdv vCenter) {
        LogThrottler.register(vCenter.managerName(), LogInterval.TEN_MIN);

        final VCenterCredentialsProvider vCenterCredentials = vCenter.vcc
                .getCredentialsProvider();
        String vCenterHostname = vCenterCredentials.getVCenterHostname();
        logger.info("Starting property collector thread for vCenter: " + vCenterHostname);
        return new PropertyCollectorThread(vCenter);
    }

    protected synchronized PropertyCollectorThread initPropertyCollectorThread(
            VmwareVCenterAdv vCenter, PropertyCollectorThread pcThread) {
        // The future is stored before the runnable, which is harmless because restart returns when
        // either entry is missing. A second start for the same vCenter replaces both entries, and
        // the earlier future is then no longer tracked.
        Future<?> pcFuture = executor.submit(pcThread);
        pcFuturesMap.put(vCenter, pcFuture);
        pcThreadMap.put(vCenter, pcThread);
        return pcThread;
    }

    public synchronized PropertyCollectorThread startPropertyCollectorThread(
            VmwareVCenterAdv vCenter) {
        PropertyCollectorThread pcThread = createPropertyCollectorThread(vCenter);
        return initPropertyCollectorThread(vCenter, pcThread);
    }

    @VisibleForTesting
    public synchronized PropertyCollectorThread startPropertyCollectorThreadForTest(
            VmwareVCenterAdv vCenter, VimPortType mockVimPort, boolean controlledWaitForUpdate) {
        PropertyCollectorThread pcThread = createPropertyCollectorThread(vCenter);
        pcThread.setVimPort(mockVimPort);
        if (controlledWaitForUpdate) {
            // Only when controlledWaitForUpdate is true is waitForUpdateRun set to a one-permit
            // Semaphore.
            pcThread.waitForUpdateRun = new Semaphore(1);
        }
        return initPropertyCollectorThread(vCenter, pcThread);
    }

    public synchronized void stopPropertyCollectorThread(VmwareVCenterAdv vCenter) {
        // A null vCenter does nothing.
        if (vCenter != null) {
            logger.info("Stopping property collector thread for vCenter: "
                    + vCenter.vcc.getCredentialsProvider().getVCenterHostname());
            pcThreadMap.remove(vCenter);

            // The future leaves the map before it is cancelled. The monitor skips cancelled
            // futures and restarts only a collector still in the maps.
            Future<?> pcFuture = pcFuturesMap.remove(vCenter);
            if (pcFuture != null) {
                // cancel(true) interrupts the collector if it is already running.
                pcFuture.cancel(true);
            }
        }
    }

    private synchronized void restartPropertyCollectorThread(VmwareVCenterAdv vCenter) {
        logger.info("Restarting property collector thread for vCenter: "
                + vCenter.managerName());

        PropertyCollectorThread pcThread = pcThreadMap.get(vCenter);
        Future<?> currentFuture = pcFuturesMap.get(vCenter);
        // Returns without resubmitting when the collector was stopped in the meantime or its
        // current future is still running, so restart never runs the same collector twice at once.
        // The same runnable is resubmitted, so its state carries over.
        if (pcThread == null || currentFuture == null || !currentFuture.isDone()) {
            return;
        }
        Future<?> pcFuture = executor.submit(pcThread);
        pcFuturesMap.put(vCenter, pcFuture);
    }

    public synchronized PropertyCollectorThread getPropertyCollectorThread(
            VmwareVCenterAdv vCenter) {
        // Returns null for a vCenter that was never started or has been stopped.
        return pcThreadMap.get(vCenter);
    }

}

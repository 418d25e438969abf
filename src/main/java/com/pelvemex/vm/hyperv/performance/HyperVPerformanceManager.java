/*
 * Runs one collection round each time the scheduler calls it, and only on the HA primary. It
 * submits a HyperVStatsCollector for each Hyper-V host manager whose WMI wrapper allows remote
 * shell use, sending it to the shared pool in HyperVPerformanceService and recording each future
 * by manager name. A daemon Monitor thread then waits on those futures and cancels any still
 * running after its time budget. Errors are logged, not rethrown; a ScheduledExecutorService stops
 * a fixed-rate task after it throws.
 */
package com.pelvemex.vm.hyperv.performance;

import com.pelvemex.ha.HaManager;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;

public class HyperVPerformanceManager implements Runnable
{
    private PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("hyperv");

    public HyperVPerformanceManager()
    {
    }

    @Override
    public void run()
    {
        try {
            Thread.currentThread().setName("hyperv-perf-manager");
            // Non-primary nodes return normally, so the schedule keeps firing and a later tick
            // collects once isPrimary is true.
            if (!HaManager.isPrimary()) {
                return;
            }

            // send the work to the pool
            ExecutorService threadPool = HyperVPerformanceService.getInstance().getStatsCollectorThreadPool();
            Map<String, Future<?>> monitors = new HashMap<>();
            Collection<VirtualMachineManager> hosts = HypervisorMultiplexor.getInstance().getRealManagers(VirtualMachineManager.Type.HYPERV);
            if (CollectionUtils.isEmpty(hosts)) {
                return;
            }
            for (VirtualMachineManager host : hosts) {
                HyperVVirtualMachineManager hvHost = (HyperVVirtualMachineManager) host;
                if (canUseRemoteShell(hvHost)) {
                    // The collector constructor can throw MalformedURLException; the outer catch
                    // then ends the whole round, so later hosts and the Monitor are skipped.
                    Future<?> monitor = threadPool.submit(new HyperVStatsCollector(hvHost));
                    monitors.put(hvHost.managerName(), monitor);
                } else {
                    LogThrottler.logHourly(Log.Message.HYPERV_STATS_COLLECTION_RS_DISABLED, hvHost.displayName());
                }
            }

            // Waiting runs on a separate daemon thread so run() returns at once, the scheduler
            // thread is free for its next tick, and the waiter never keeps the JVM alive.
            Thread monitorThread = new Thread(new Monitor(monitors));
            monitorThread.setDaemon(true);
            monitorThread.start();
        } catch (Exception e) {
            logger.error("An error has occurred while collecting HyperV stats", e);
        }
    }

    private boolean canUseRemoteShell(HyperVVirtualMachineManager hvMgr)
    {
        WMIWrapper wmi = hvMgr.getHyperVmSource().getWMIWrapper();
        if (wmi != null) {
            return wmi.canUseRemoteShell();
        }

        return false;
    }

    private class Monitor implements Runnable
    {
        private Map<String, Future<?>> monitors;

        private int maxRunCount;

        private int perRunDelayMs;

        Monitor(Map<String, Future<?>> monitors)
        {
            this.monitors = monitors;
            // With the defaults there are 2 checks 60000 ms apart, a budget of 120000 ms per
            // round.
            this.maxRunCount = Constants.getAsInt("pelvemex.hyperv.perf.collection.monitor.run.count", 2);
            this.perRunDelayMs = Constants.getAsInt("pelvemex.hyperv.perf.collection.monitor.per.run.delay", 60000);
        }

        @Override
        public void run()
        {
            try {
                Thread.currentThread().setName("hyperv-perfcollector-monitor");

                for (int i = 0; i < maxRunCount; i++) {
                    // Sleeps before each check, so the earliest exit is one delay after start even
                    // if every collector has finished; an empty map also exits there.
                    Thread.sleep(perRunDelayMs);
                    boolean allCompleted = true;
                    for (Map.Entry<String, Future<?>> monitor : monitors.entrySet()) {
                        if (!monitor.getValue().isDone()) allCompleted = false;
                    }
                    if (allCompleted) {
                        break;
                    }
                }

                // A future can only be unfinished here after every check has run, because a break
                // means all were done; cancel(true) interrupts the collector's thread.
                for (Map.Entry<String, Future<?>> monitor : monitors.entrySet()) {
                    Future<?> futureResult = monitor.getValue();
                    if (!futureResult.isDone()) {
                        logger.debug("Canceling collector thread for host " + monitor.getKey()
                                + " because it exceeded the max allowed run time " + perRunDelayMs * maxRunCount
                                + "ms");
                        futureResult.cancel(true);
                    }
                }
            } catch (Exception e) {
                // An interrupt during the sleep lands here, and the cancellation pass is skipped.
                logger.error("An error has occurred while monitoring HyperV stats", e);
            }
        }
    }
}

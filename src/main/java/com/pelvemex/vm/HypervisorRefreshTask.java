/*
 * Wraps one hypervisor's refresh so a scheduled executor can run it as a Runnable, or a caller can
 * submit it as a Callable and read a Boolean result. Both entry points go through refresh, which
 * renames the current thread after the manager and then hands off to the hypervisor's scheduler.
 */
package com.pelvemex.vm;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Encapsulates the "doRefresh" logic, to be run either from a background
 * Executor or manually.
 */
public class HypervisorRefreshTask implements Callable<Boolean>, Runnable {
    private static final Logger logger = Logger.getLogger("vmManager");
    private HypervisorMultiplexor.Hypervisor hypervisor;

    public HypervisorRefreshTask(HypervisorMultiplexor.Hypervisor hypervisor) {
        assert (hypervisor != null) : ("hypervisor is null.");
        this.hypervisor = hypervisor;
    }

    @Override
    public void run() {
        refresh();
    }

    @Override
    public Boolean call() throws Exception {
        return refresh();
    }

    // Returns false if the refresh threw anything.
    private Boolean refresh() {
        // Catching Throwable keeps any failure inside the task, because a fixed-delay schedule
        // stops all later runs once a run throws.
        try {
            logger.debug("attempt to refresh starts: " + hypervisor.manager.managerName() + " hypervisorType = "
                    + (hypervisor.manager.getHypervisorType() != null ? hypervisor.manager.getHypervisorType().getName() : "null"));
            // The new name stays on the pooled thread after this returns.
            Thread.currentThread().setName("HypervisorRefreshTask-" + hypervisor.manager.managerName());

            hypervisor.scheduler.attemptRefresh();

            logger.debug("attempt to refresh finishes: " + hypervisor.manager.managerName());
            return true;
        } catch (Throwable t) {
            logger.warn("Exception caught in RefreshTask", t);
        }
        return false;
    }
}

/*
 * Brings the management server up on a background thread when the web application starts, and
 * takes it down when the application is destroyed. contextInitialized loads properties and starts
 * the start thread. startServer waits for the databases, then starts the event service, the job
 * scheduler and the deadlock detector, and then calls startServices. Each service that create or
 * start tracks is pushed onto a shared deque, which contextDestroyed drains last-in first-out. The
 * static serverState moves from STARTING through WAITING_FOR_DB and STARTING_SERVICES to RUNNING,
 * or to FAILED, and contextDestroyed sets STOPPING.
 */
package com.pelvemex.util;

import com.pelvemex.api.perfmon.ApiPerformanceMonitoringService;
import com.pelvemex.collector.CollectorService;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.event.EventService;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ha.SyncDataService;
import com.pelvemex.histogram.HistogramManagerImpl;
import com.pelvemex.ipc.server.ThriftServerStarter;
import com.pelvemex.job.JobProgressDeletionService;
import com.pelvemex.job.JobScheduler;
import com.pelvemex.job.JobService;
import com.pelvemex.job.snapshot.CloudSnapshotDeletionService;
import com.pelvemex.job.snapshot.SnapshotDeletionService;
import com.pelvemex.job.snapshot.SnapshotHighFrequencyService;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.nfsaccess.NFSAccessManager;
import com.pelvemex.oms.StorageObjectDeletionService;
import com.pelvemex.platform.MonitorLogService;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.SystemExecResult;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.dataTransfer.PelvemexAppServerState;
import com.pelvemex.platform.shelf.impl.ShelfConfigManagerImpl;
import com.pelvemex.profiler.phasetimer.PhaseTimerManagerImpl;
import com.pelvemex.qos.QoSManagerImpl;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.recovery.SraManagerImpl;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.sm.common.diag.DeadLockDetector;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.snmp.SnmpManager;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.tps.TPSService;
import com.pelvemex.vm.SyncReplSecondaryUuidUpdatesService;
import com.pelvemex.vm.VCenterCacheService;
import com.pelvemex.vm.config.VmConfigManagerImpl;
import com.pelvemex.vm.hyperv.SmisIndicationManagerImpl;
import com.pelvemex.vm.hyperv.performance.HyperVPerformanceService;
import com.pelvemex.vm.rhev.OvfFileDeletionService;
import com.pelvemex.vm.vcenter.UuidGarbageCollectionService;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Starts and stops the management server's services with the web application. The start runs on
 * its own thread, so that the web services report the state (wsGetAppServerState) while the
 * databases and the services come up.
 */
public class PelvemexAppContextListener implements ServletContextListener {
    private static final Logger logger = Logger.getLogger("management");

    /**
     * Pause between two database checks in waitForDatabases.
     */
    private static final long DB_POLL_INTERVAL_MS = 2000L;
    /**
     * contextDestroyed waits at most this long for the start thread; if it is still running after
     * that, shutdown goes on anyway.
     */
    private static final long START_THREAD_JOIN_MS = 30000L;

    /**
     * Static and volatile, so other threads see each change of state without locking; it reads
     * STARTING even before contextInitialized runs.
     */
    private static volatile PelvemexAppServerState serverState = PelvemexAppServerState.STARTING;

    /**
     * The services that were created or started, stopped in reverse order.
     */
    private final Deque<ManagementService> services = new ArrayDeque<ManagementService>();
    /**
     * The next three are written on the start thread and read in contextDestroyed, hence volatile;
     * each stays null if startup failed before it was set, which the stop steps check.
     */
    private volatile EventService eventService;
    private volatile JobScheduler jobScheduler;
    private volatile JobService jobService;
    private Thread startThread;
    /**
     * Kept so contextDestroyed can interrupt the detector.
     */
    private volatile Thread detectorThread;

    public static PelvemexAppServerState getServerState() {
        return serverState;
    }

    protected static void setServerState(PelvemexAppServerState state) {
        serverState = state;
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        final ServletContext servletContext = sce.getServletContext();
        // The state is static and shared by every instance of this listener, so it is reset at
        // each start.
        setServerState(PelvemexAppServerState.STARTING);
        Log.log(Log.Message.STARTUP);

        // The context parameters of web.xml become system properties before any Constants read.
        SystemPropertiesUtil props = SystemPropertiesUtil.getInstance();
        props.setServletContext(servletContext);
        props.loadDefaultTomcatWebXml();
        props.loadAndSetTruProperties();
        props.createCustomPropertiesIfNotExists();
        props.loadAndSetCustomProperties();

        // Runs on its own thread so contextInitialized returns at once and the container is not
        // blocked while the databases are awaited.
        startThread = NamedThreadFactory.create(new Runnable() {
            @Override
            public void run() {
                startServer(servletContext);
            }
        }, "server-start");
        startThread.start();
    }

    protected void startServer(ServletContext servletContext) {
        try {
            setServerState(PelvemexAppServerState.WAITING_FOR_DB);
            // On timeout no service is created, the deque stays empty, and contextDestroyed has
            // only the null checks to pass.
            if (!waitForDatabases()) {
                setServerState(PelvemexAppServerState.FAILED);
                return;
            }
            DbPasswordUtil.selectivelyEncryptPasswords();
            HaManager.initHAConfig();

            setServerState(PelvemexAppServerState.STARTING_SERVICES);
            // First: nothing is dispatched to a subscriber until the event-q thread runs.
            eventService = EventService.getInstance();
            eventService.onServerStart();
            jobScheduler = JobScheduler.getInstance();
            jobScheduler.start();
            // Daemon, so this thread does not keep the JVM alive.
            Thread detector = new Thread(new DeadLockDetector(logger, Constants.getDeadlockDetectorIntervalMs()));
            detector.setDaemon(true);
            detectorThread = detector;
            detector.start();

            startServices(servletContext);

            // Without HA nothing else makes this controller primary; with HA the platform does,
            // through SystemManagement.becomePrimary on the Thrift server.
            if (!HaManager.isHaEnabled()) {
                HaManager.becomePrimary();
            }
            // Reached even when single services failed, because create and start log such failures
            // and return normally.
            setServerState(PelvemexAppServerState.RUNNING);
            Log.log(Log.Message.STARTED);
        } catch (InterruptedException e) {
            logger.info("server start interrupted");
        } catch (Throwable t) {
            setServerState(PelvemexAppServerState.FAILED);
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "PelvemexAppContextListener", Log.backtrace(t));
        }
    }

    /**
     * Polls the configuration database, and the performance database on a dual-database model,
     * until both answer or pelvemex.db.ready.maxwaittime has passed.
     */
    protected boolean waitForDatabases() throws Exception {
        // The deadline is fixed once. For example, a 60000 ms limit with 2000 ms pauses allows
        // about 31 checks, fewer if a check itself takes time.
        long deadline = System.currentTimeMillis() + Constants.getDbReadyMaxWaitMs();
        boolean dualDb = Platform.get().isDualDb();
        int attempt = 0;
        while (true) {
            // The performance database is asked only on a dual-database model, and only after the
            // configuration database answered.
            if (isUp(Platform.get().getConfDbVersion()) && (!dualDb || isUp(Platform.get().getPerfDbVersion()))) {
                return true;
            }
            // The deadline is checked only after a failed check, so a database that answers on the
            // last try still counts.
            if (System.currentTimeMillis() >= deadline) {
                Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, "Database",
                        "no answer after " + Constants.getDbReadyMaxWaitMs() + " ms");
                return false;
            }
            // The attempt count rides along in a message throttled to one per minute.
            LogThrottler.logMessage(Log.Message.UTIL_SERVICE_STARTUP_RETRY, LogInterval.ONE_MIN, "Database", attempt++);
            Thread.sleep(DB_POLL_INTERVAL_MS);
        }
    }

    /**
     * A null result counts as down; only exit value 0 counts as up.
     */
    private static boolean isUp(SystemExecResult result) {
        return result != null && result.getExitValue() == 0;
    }

    /**
     * Creates the event-driven managers, so that they subscribe before HA_BECOME_PRIMARY is
     * published, and starts the services that run on their own timers.
     */
    protected void startServices(final ServletContext servletContext) {
        // Push order is stop order reversed: the services pushed last are stopped first.
        create("FSThriftServerStartupWaiter", FSThriftServerStartupWaiter::getInstance);
        create("ReplManager", ReplManager::getInstance);
        create("RecoveryManager", RecoveryManagerImpl::getInstance);
        create("ServiceGroupManager", ServiceGroupManagerImpl::getInstance);
        create("LicenseManager", LicenseManager::getInstance);
        create("RbacManager", RbacManagerImpl::getInstance);
        // Null when the instance could not be made, and contextDestroyed then skips
        // jobService.stop.
        jobService = (JobService) create("JobService", JobService::getInstance);
        create("SnapshotManager", SnapshotManager::getInstance);
        create("SnapshotInventory", SnapshotInventoryImpl::getInstance);
        create("NFSAccessManager", NFSAccessManager::getInstance);
        create("HistogramManager", HistogramManagerImpl::getInstance);
        create("PhaseTimerManager", PhaseTimerManagerImpl::getInstance);
        create("RPOSnapshotManager", RPOSnapshotManagerImpl::getInstance);
        create("SnmpManager", SnmpManager::getInstance);
        create("VmConfigManager", VmConfigManagerImpl::getInstance);
        create("ApplianceManager", ApplianceManagerImpl::getInstance);
        create("ShelfConfigManager", ShelfConfigManagerImpl::getInstance);
        create("QoSManager", QoSManagerImpl::getInstance);
        create("SraManager", SraManagerImpl::getInstance);
        create("SmisIndicationManager", SmisIndicationManagerImpl::getInstance);
        create("StorageObjectDeletionService", StorageObjectDeletionService::getInstance);
        create("WarehouseManagerService", WarehouseManagerService::getInstance);
        create("SyncReplSecondaryUuidUpdatesService", SyncReplSecondaryUuidUpdatesService::getInstance);
        create("OvfFileDeletionService", OvfFileDeletionService::getInstance);

        // Unlike create, start calls onServerStart before the push, so a service whose
        // onServerStart throws is never pushed and never stopped.
        start("VCenterCacheService", VCenterCacheService::new);
        start("CollectorService", CollectorService::new);
        start("TPSService", TPSService::new);
        // As in HaManager: the legacy e-mail monitor runs only when the alert service is off.
        if (!Constants.getAsBoolean("pelvemex.alert.service.enabled", true)) {
            start("MonitorLogService", MonitorLogService::new);
        }
        start("SyncDataService", SyncDataService::new);
        start("SnapshotHighFrequencyService", SnapshotHighFrequencyService::getInstance);
        start("UuidGarbageCollectionService", UuidGarbageCollectionService::getInstance);
        start("JobProgressDeletionService", JobProgressDeletionService::getInstance);
        // The garbage collectors' loops wait for their managers, which nothing else hands them.
        SnapshotDeletionService.getInstance().setSnapshotManager(SnapshotManager.getInstance());
        SnapshotDeletionService.getInstance().setReplManager(ReplManager.getInstance());
        CloudSnapshotDeletionService.getInstance().setReplManager(ReplManager.getInstance());
        CloudSnapshotDeletionService.getInstance().setSnapshotInventory(SnapshotInventoryImpl.getInstance());
        start("SnapshotDeletionService", SnapshotDeletionService::getInstance);
        start("CloudSnapshotDeletionService", CloudSnapshotDeletionService::getInstance);
        start("PlatformCleanupService", PlatformCleanupService::getInstance);
        start("PerformanceDbMonitorService", PerformanceDbMonitorService::getInstance);
        start("SnapshotMonitorService", SnapshotMonitorService::getInstance);
        start("ApiPerformanceMonitoringService", ApiPerformanceMonitoringService::getInstance);
        start("HyperVPerformanceService", HyperVPerformanceService::getInstance);
        // An anonymous Callable, because the constructor needs the servlet context.
        start("SessionCleanupService", new Callable<ManagementService>() {
            @Override
            public ManagementService call() {
                return new SessionCleanupService(servletContext);
            }
        });
        // Last: the platform's HA monitor and the SNMP agent call in on port 9091.
        start("ThriftServerStarter", ThriftServerStarter::new);
    }

    /**
     * The instance is returned whatever its type, but only a ManagementService is tracked for
     * shutdown; on failure the error is logged and null is returned.
     */
    private Object create(String name, Callable<?> getInstance) {
        try {
            Object service = getInstance.call();
            if (service instanceof ManagementService) {
                addService((ManagementService) service);
            }
            return service;
        } catch (Throwable t) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, name, Log.backtrace(t));
            return null;
        }
    }

    private void start(String name, Callable<? extends ManagementService> factory) {
        try {
            ManagementService service = factory.call();
            service.onServerStart();
            addService(service);
        } catch (Throwable t) {
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, name, Log.backtrace(t));
        }
    }

    private void addService(ManagementService service) {
        // Locked because the start thread pushes while contextDestroyed may already poll, which
        // can happen when the join times out.
        synchronized (services) {
            services.push(service);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // The interrupt first ends a pending sleep in waitForDatabases, so the join rarely waits
        // its full time.
        if (startThread != null) {
            startThread.interrupt();
            try {
                startThread.join(START_THREAD_JOIN_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the shutdown goes on.
                Thread.currentThread().interrupt();
            }
        }
        // after the start thread has ended, so that its last state does not overwrite this one
        setServerState(PelvemexAppServerState.STOPPING);
        if (detectorThread != null) {
            detectorThread.interrupt();
        }

        // poll takes the most recently pushed service, so the services stop in reverse order of
        // their start; a failure is logged and the loop goes on.
        while (true) {
            ManagementService service;
            synchronized (services) {
                // The lock is held only for the poll, not while onServerStop runs.
                service = services.poll();
            }
            if (service == null) {
                break;
            }
            try {
                service.onServerStop();
            } catch (Throwable t) {
                logger.error("failed to stop " + service.getClass().getSimpleName(), t);
            }
        }

        // The job service, the job scheduler and the event service are stopped after the tracked
        // services, in reverse order of their start, each on its own so that one failure does not
        // skip the rest.
        try {
            if (jobService != null) {
                jobService.stop();
            }
        } catch (Throwable t) {
            logger.error("failed to stop JobService", t);
        }
        try {
            if (jobScheduler != null) {
                jobScheduler.stop();
            }
        } catch (Throwable t) {
            logger.error("failed to stop JobScheduler", t);
        }
        try {
            if (eventService != null) {
                eventService.onServerStop();
            }
        } catch (Throwable t) {
            logger.error("failed to stop EventService", t);
        }
        Log.log(Log.Message.SHUTDOWN);
    }
}

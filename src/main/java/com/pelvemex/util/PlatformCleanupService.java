/*
 * Runs one background thread that sleeps for an interval and then performs a fixed series of
 * housekeeping steps. The steps restart the SNMP agent under the platform lock, drop replication
 * configs through the license manager, trim heap dump and APM log files, purge notification,
 * message, snapshot and VM records, detach FLR disks, refresh the VM name tracker, check host
 * certificate expiry on the primary node, and purge soft-deleted service groups. Each step has its
 * own try block, so one step's failure is logged and later steps still run. onServerStart
 * subscribes to thread-dump events and starts the thread; accept writes the dump when such an
 * event arrives.
 */
package com.pelvemex.util;

import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.cert.CertManagerImpl;
import com.pelvemex.config.ApplicationConfig;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.PurgeDeletedSnapshots;
import com.pelvemex.db.transactions.PurgeNotifications;
import com.pelvemex.db.transactions.PurgePersistentVmRecords;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.HaManager;
import com.pelvemex.job.syncvm.SyncVmFlrAutoDetachDisks;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.platform.Platform;
import com.pelvemex.sm.common.diag.ThreadDumper;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.vm.HypervisorMultiplexor;

import org.apache.log4j.Logger;

public class PlatformCleanupService implements ManagementService, EventSubscriber, Runnable {

    public static final String SERVICE_NAME = "PlatformCleanupService";

    /**
     * Given in minutes; run multiplies it by 60000L, so the default 60 becomes an interval of
     * 3,600,000 ms.
     */
    private static final int DEFAULT_WAIT_TIME_IN_MINTUES = 60;

    /**
     * Passed as the limit to FileUtil.purgeFiles for the core file directory on every pass.
     */
    private static final int MAX_HEAP_DUMP_FILES = 3;

    /**
     * Read once when the class loads, with 7 as the default if the property is not set.
     */
    private static final int MAX_GLOWROOT_LOG_FILES = Constants.getAsInt("com.pelvemex.apm.glowroot.logfiles.max", 7);

    private static Logger logger = Logger.getLogger("util");

    /**
     * Created lazily by getInstance; no other code assigns it.
     */
    private static PlatformCleanupService instance;

    private Thread workerThread;
    /**
     * Volatile so that clearing it in onServerStop, which runs on another thread, is seen by the
     * worker loop's next check.
     */
    private volatile boolean isRunnable;

    /**
     * Synchronized so that two threads making the first call together still create only one
     * instance.
     */
    public synchronized static PlatformCleanupService getInstance() {
        if (instance == null) {
            instance = new PlatformCleanupService();
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to get the service.
     */
    private PlatformCleanupService() {
    }

    @Override
    public void onServerStart() throws Exception {
        Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);

        final EventSelector filter = new EventSelector();
        filter.select(EventType.GENERATE_TOMCAT_THREADDUMP);
        // The subscription is not tied to the worker loop: thread-dump requests go to accept even
        // while the loop is asleep.
        EventService.getInstance().subscribe(this, filter, null);

        this.workerThread = new Thread(this);
        this.workerThread.setName("platform-cleanup");
        // Set before start so that the loop condition is already true when the new thread checks
        // it.
        this.isRunnable = true;
        this.workerThread.start();

        Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
    }

    @Override
    public void onServerStop() throws Exception {
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);

        // The worker is not interrupted here. If it is asleep, it wakes at the end of its
        // interval, runs one more full pass, and only then sees the flag and exits.
        this.isRunnable = false;

        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }

    @Override
    public void run() {
        // Read once when the thread starts, so a changed property is not seen until the service
        // restarts.
        final long waitTimeInMs = Constants.getAsLong("pelvemex.platform.cleanup.service.internal.in.ms", DEFAULT_WAIT_TIME_IN_MINTUES * 60000L);
        logger.info("interval(ms): " + waitTimeInMs);
        // The sleep comes first, so the first cleanup pass happens one full interval after the
        // service starts.
        while (this.isRunnable) {
            try {
                // The catch below takes any Throwable, so an interrupt only cuts the sleep short
                // and the pass still runs.
                Thread.sleep(waitTimeInMs);
            } catch (Throwable ex) {
                logger.debug("PlatformCleanupService interrupted");
                logger.debug(Log.backtrace(ex));
            }

            // The lock is taken outside the try, so the finally block releases it only after it
            // has actually been acquired.
            Platform.acquireLock();
            try {
                logger.info("Try starting SNMP agent in case it is down starts");
                Platform.get().startSnmp();
                logger.info("Try starting SNMP agent in case it is down end");
            } catch (Throwable e) {
                Log.log(Log.Message.SNMP_AGENT_START_FAILED, com.pelvemex.api.rest.util.Util.toString(e), Log.backtrace(e));
            }
            finally {
                Platform.releaseLock();
            }

            try {
                logger.info("cleanup job for aysnc and syncrepl configs on license expiration starts.");
                // If the license manager is not ready, the step is skipped for this pass and tried
                // again one interval later.
                if (LicenseManager.getInstance().isReady()) {
                    LicenseManager.getInstance().removeReplConfigOnLicenseExpiryOrRemovalOfREPL();
                }
                logger.info("cleanup job for aysnc and syncrepl config on license expiration ends.");
            } catch (Throwable ex) {
                logger.debug("Failed to cleanup aysnc and syncrepl config on license expiration :" + Log.backtrace(ex));
            }
            // This step has its own try, separate from the previous one, so a failure there does
            // not skip this cloud cleanup.
            try {
                logger.info("cleanup job for cloud repl configs on license expiration starts.");
                if (LicenseManager.getInstance().isReady()) {
                    LicenseManager.getInstance().removeReplConfigOnLicenseExpiryOrRemovalOfCLDR();
                }
                logger.info("cleanup job for cloud repl configs on license expiration ends.");
            } catch (Throwable ex) {
                logger.debug("Failed to cleanup cloud repl configs on license expiration :" + Log.backtrace(ex));
            }
            try {
                logger.info("FileUtil.purgeFiles starts: java_pid");
                // Passes the directory, the file name pattern and the MAX_HEAP_DUMP_FILES limit;
                // any failure is logged only at debug level.
                FileUtil.purgeFiles("/var/corefiles", "java_pid", MAX_HEAP_DUMP_FILES);
                logger.info("FileUtil.purgeFiles ends.");
            } catch (Throwable ex) {
                logger.debug(Log.backtrace(ex));
            }
            try {
                logger.info("FileUtil.purgeFiles starts: glowroot");
                FileUtil.purgeFiles("/var/pgsql/apm/glowroot/logs", "glowroot.", MAX_GLOWROOT_LOG_FILES);
                logger.info("FileUtil.purgeFiles ends.");
            } catch (Throwable ex) {
                logger.debug(Log.backtrace(ex));
            }
            // All three purges share one try block, so if PurgeNotifications throws, the support
            // and SNMP notification purges are skipped until the next pass.
            try {
                logger.info("PurgeNotifications starts.");
                new PurgeNotifications().execute();
                SupportNotificationsDAOImpl.getInstance(ApplicationConfig.class).purge();
                SnmpNotificationsDAOImpl.getInstance(ApplicationConfig.class).purge();
                logger.info("PurgeNotifications ends.");
            } catch (PersistenceException e) {
                logger.error("PurgeNotifications failed:" + Log.backtrace(e));
            } catch (Throwable ex) {
                logger.debug(Log.backtrace(ex));
            }
            // Only Exception is caught here, whereas the steps around it catch Throwable, so an
            // Error from this purge is not absorbed by this step.
            try {
                logger.info("Purge user messages starts");
                UserMessagesDAOImpl.getInstance(ApplicationConfig.class).purge();
                logger.info("Purge user messages ends");
            } catch (Exception e) {
                logger.error("Purging records from user messages failed : ", e);
            }
            try {
                logger.info("Purge support messages starts");
                SupportMessagesDAOImpl.getInstance(ApplicationConfig.class).purge();
                logger.info("Purge support messages ends");
            } catch (DAOException e) {
                logger.error("Purging records from support messages failed : ", e);
            } catch (Throwable ex) {
                logger.error("Purging records from support messages failed : ", ex);
            }
            try {
                logger.info("PurgeDeletedSnapshots starts.");
                new PurgeDeletedSnapshots().execute();
                logger.info("PurgeDeletedSnapshots ends.");
            } catch (PersistenceException e) {
                logger.error("PurgeDeletedSnapshots failed:" + Log.backtrace(e));
            } catch (Throwable ex) {
                logger.debug(Log.backtrace(ex));
            }
            try {
                // Unlike the steps around it, this step writes no start or end log line; only a
                // failure is logged.
                new PurgePersistentVmRecords().execute();
            } catch (PersistenceException e) {
                logger.error("PurgePersistentVmRecords failed:" + Log.backtrace(e));
            } catch (Throwable ex) {
                logger.debug(Log.backtrace(ex));
            }
            try {
                logger.info("SyncVmFlrAutoDetachDisks starts.");
                new SyncVmFlrAutoDetachDisks().run();
                logger.info("SyncVmFlrAutoDetachDisks ends.");
            } catch (Throwable ex) {
                logger.debug(Log.backtrace(ex));
            }
            try {
                logger.info("refreshVmNameUuidTracker starts.");
                HypervisorMultiplexor.getInstance().refreshVmNameUuidTracker();
                logger.info("refreshVmNameUuidTracker ends.");
            } catch (Throwable ex) {
                logger.info("Failed to VmNameUuidTracker" + Log.backtrace(ex));
            }
            // The role is checked on every pass, so a node that becomes primary starts checking
            // certificate expiry on its next pass.
            if (HaManager.isPrimary()) {
                try {
                    logger.info("Check host certificate expiration starts.");
                    ((CertManagerImpl) CertManagerImpl.getInstance()).checkHostCertExpirationThreshold();
                    logger.info("Check host certificate expiration ends.");
                } catch (Throwable ex) {
                    logger.error("Failed to check host certiicate expiration: " + Log.backtrace(ex));
                }
            }

            // Last step of the pass; after it the loop checks isRunnable again before sleeping.
            try {
                logger.info("purgeSoftDeletedServiceGroups starts.");
                ServiceGroupManagerImpl.getInstance().purgeSoftDeletedServiceGroups();
                logger.info("purgeSoftDeletedServiceGroups ends.");
            } catch (Throwable ex) {
                logger.debug("Failed to purgeSoftDeletedServiceGroups" + Log.backtrace(ex));
            }
        }
    }

    @Override
    public void accept(Event event, Object handback) {
        final EventType type = event.getType();
        // Only the thread-dump event type is handled; the filter in onServerStart subscribes to
        // that type alone.
        if (type == EventType.GENERATE_TOMCAT_THREADDUMP) {
            try {
                // Logs the event's user data, or "n/a" when the user data is null.
                logger.info("Generate tomcat thread dump for: " + (event.getUserData() != null ? event.getUserData() : "n/a"));
                ThreadDumper.dumpThreadsToFile();
            } catch (Throwable t) {
                logger.error("Failed to generate tomcat thread dump, reason: " + t.toString());
            }
        }
    }

}

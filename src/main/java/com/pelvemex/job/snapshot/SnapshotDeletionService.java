/*
 * Runs a background thread that scans every local snapshot on each pass, classifies it by kind,
 * clone references, deletion policy, replication state and age, and asks the SnapshotManager to
 * delete the ones that qualify. onServerStart starts the thread and waits on a handshake flag
 * until run() is live. Between passes the thread sleeps on sleepLock, and events received in
 * accept() wake it either at once or through a delayed timer. No scan happens until an
 * HA_BECOME_PRIMARY event sets enableIPC. Each pass publishes SNAPSHOT_DELETED events for the
 * affected VMs and then removes custom schedules of VMs that are no longer found and whose tracked
 * schedule is older than a purge time. Expired local snapshots that still have more than one clone
 * reference are recorded in a bounded cache, which callers can read or clear under mapLock.
 */
package com.pelvemex.job.snapshot;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.ServiceGroup;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

/**
 * Snapshot deletion service.
 * 
 * A background thread periodically scans all local snapshots, picks the expired and unreferenced ones and passes
 * them to the snapshot manager for deletion. It also cleans up orphan snapshot schedules of VMs that no longer exist.
 * The thread is woken early when snapshots are created, snapshot jobs are updated or a run is requested explicitly.
 */
public class SnapshotDeletionService implements ManagementService, Runnable, EventSubscriber {

    /**
     * Name used in the service starting and started log messages.
     */
    public static final String SERVICE_NAME = "SnapshotDeletionService";

    /**
     * Throttle key registered below with an hourly interval; it limits how often the detailed
     * per-snapshot listing is written after a successful deletion pass.
     */
    public static final String THROTTLED_SNAPSHOT_DELETION_LOGGER_KEY = "throttledFailedSnapshotDeletionLoggerKey";

    /**
     * Read again from configuration on every onServerStart. When false, handleSnapshotDeletion
     * returns an empty list without scanning, so the thread keeps looping but deletes nothing.
     */
    private static boolean SNAPSHOT_DELETION_SERVICE_ENABLED = true;

    /**
     * Sleep interval in milliseconds once a pass has completed: 1000 * 60 * 30 = 1,800,000 ms,
     * which is thirty minutes.
     */
    protected static final int LONG_WAIT = 1000 * 60 * 30;
    /**
     * Delay between a snapshot-created or job-updated event and the wake-up it triggers; events
     * that arrive during this delay share that single wake-up.
     */
    protected static final long SNAPSHOT_CREATED_DELAY_MS = 1000 * 60 * 5; // five minutes

    /**
     * Shared formatter for the creation and expiration dates printed in the deletion listing.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

    private final static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("job");
    static {
        // Registered once at class load, so that LogThrottler.canLog applies the hourly interval
        // to the detailed deletion listing.
        LogThrottler.register(THROTTLED_SNAPSHOT_DELETION_LOGGER_KEY, LogInterval.HOUR);
    }

    /**
     * Singleton created lazily in getInstance. It is also the monitor for the start handshake
     * between onServerStart and run, so both methods must run on this same object.
     */
    protected static SnapshotDeletionService instance = null;

    /**
     * Collector thread started in onServerStart; gcStarted is set by run() and watched by
     * onServerStart until it becomes true.
     */
    private Thread gc;
    private boolean gcStarted;
    /**
     * Collaborators injected through the setters. run() logs an exception and skips scanning on
     * each loop while any of sm, replManager or snapshotInventory is null.
     */
    private SnapshotManager sm = null;
    private ReplManager replManager = null;
    private SnapshotInventory snapshotInventory = null;
    /**
     * Set to true only by HA_BECOME_PRIMARY in accept(); until then every pass only sleeps.
     * Nothing in this class sets it back to false.
     */
    AtomicBoolean enableIPC;
    /**
     * True while a delayed wake-up timer is pending; compareAndSet in processSnapshotEvent uses it
     * so that only one timer exists at a time.
     */
    private AtomicBoolean processingSnapshotEvent;
    /**
     * Sleep time in milliseconds for the next pass: a random 20 to 139 seconds before the first
     * pass, and LONG_WAIT after a pass reaches the end of its processing.
     */
    int waitTime;
    /**
     * Expired local delete-on-expiration snapshots kept because they have more than one clone
     * reference, keyed by snapshot id; constructed with a capacity of 5000.
     */
    protected LRUCache<Long, ExpiredSnapshotNotDeletedInfo> expSsNotDelMap = new LRUCache<Long, ExpiredSnapshotNotDeletedInfo>(5000); // todo:make max length configurable
    /**
     * Every read, write and clear of expSsNotDelMap takes this lock, because the collector thread
     * writes the cache while the public accessors may run on other threads.
     */
    protected final Object mapLock = new Object();

    protected SnapshotDeletionService() {
        init();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized SnapshotDeletionService getInstance() {
        if (instance == null) {
            instance = new SnapshotDeletionService();
        }
        return instance;
    }

    protected void init() {
        // Both flags start false, and the inventory defaults to the shared instance;
        // setSnapshotInventory can replace it later.
        enableIPC = new AtomicBoolean(false);
        processingSnapshotEvent = new AtomicBoolean(false);
        this.snapshotInventory = SnapshotInventoryImpl.getInstance();
    }

    @Override
    public void onServerStart() throws Exception {

        Log.log(Log.Message.SERVICE_STARTING, SERVICE_NAME);

        // Re-read on each start; handleSnapshotDeletion checks the flag at the beginning of every
        // pass.
        SNAPSHOT_DELETION_SERVICE_ENABLED = Constants.getAsBoolean("pelvemex.snapshot.deletion.enabled");

        Random random = new Random();
        // For example, nextInt(120) returning 45 gives 65 seconds, which is converted below to
        // 65,000 ms for sleep().
        waitTime = random.nextInt(120) + 20; // 20 seconds + up to 119 seconds.
        logger.debug("initial wait time=" + waitTime + " sec");
        waitTime *= 1000;

        // start snapshot garbage collector thread
        gc = new Thread(this);
        gc.setName("tt-snapshot-gc");

        // Reset before start, so the loop below waits for this thread's run(), which sets the flag
        // to true and calls notify.
        gcStarted = false;
        gc.start();

        // wait() here and notify() in run() both act on this object, which is the singleton when
        // the service is obtained through getInstance. The while loop covers spurious wake-ups and
        // the case where run() has already set the flag.
        synchronized (instance) {
            while (!gcStarted) {
                wait();
            }
        }

        // subscribe to events
        EventSelector selector = new EventSelector();
        // Subscription happens only after the handshake, so events reach accept() only once the
        // collector thread is running.
        selector.select(EventType.HA_BECOME_PRIMARY);
        selector.select(EventType.SNAPSHOT_CREATED);
        selector.select(EventType.SNAPSHOT_JOB_UPDATED);
        selector.select(EventType.SNAPSHOT_DELETION_RUN_NOW);
        EventService.getInstance().subscribe(this, selector, null);

        Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
    }

    @Override
    public void onServerStop() throws Exception {
        // Only logs; nothing here stops the collector thread.
        logger.debug("Snapshot deletion service shutting down");
    }

    /**
     * The setters must be called before any pass can scan, because run() checks each collaborator
     * for null on every iteration.
     */
    public void setSnapshotManager(SnapshotManager manager) {
        sm = manager;
    }

    public void setSnapshotInventory(SnapshotInventory manager) {
        snapshotInventory = manager;
    }

    public void setReplManager(ReplManager manager) {
        replManager = manager;
    }

    /**
     * Basic snapshot information (snapshot id, creation time and VM id) of an
     * expired snapshot candidate. Fields are set during construction.
     */
    private class BasicVmSnapshotInfo {
        private SnapshotGlobalIdWrapper snapshotId;
        /**
         * Compared in handleSnapshotDeletion with the newest creation time seen for the same VM,
         * which decides whether the VM's latest expired snapshot is kept.
         */
        private long creationTime;
        private String vmId;

        protected BasicVmSnapshotInfo(SnapshotGlobalIdWrapper snapshotId, long creationTime, String vmId) {
            this.snapshotId = snapshotId;
            this.creationTime = creationTime;
            this.vmId = vmId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Snapshot( " + snapshotId.toString() + " ), ");
            sb.append(" VM (id = " + vmId);
            return sb.toString();
        }
    }

    private final Object sleepLock = new Object();

    /**
     * Blocks the collector for at most waitTime ms and returns early when wake() notifies
     * sleepLock. An interrupt is logged and treated like an early wake-up.
     */
    protected void sleep() {
        synchronized (sleepLock) {
            try {
                logger.trace("SnapshotDeletionService sleep for " + waitTime + " ms");
                // wait(0) would block until a notify arrives; as set in this class, waitTime is
                // always at least 20,000 when the thread first sleeps.
                sleepLock.wait(waitTime);
                logger.trace("done sleeping");
            } catch (InterruptedException e) {
                logger.debug("gc interrupted sleep");
            }
        }
    }

    /**
     * notify() only releases a thread that is currently inside sleepLock.wait, so a call made
     * while a pass is running does not shorten the sleep that follows.
     */
    protected void wake() {
        synchronized (sleepLock) {
            sleepLock.notify();
        }
    }

    /**
     * Snapshot garbage collector loop: sleeps until an event wakes it or the
     * wait time runs out, then deletes expired local and replica snapshots and
     * cleans up orphan snapshot schedules.
     */
    @Override
    public void run() {

        logger.debug("snapshot gc started");
        // Handshake with onServerStart: the flag is set and notify is called under the same
        // monitor that onServerStart waits on.
        synchronized (instance) {
            gcStarted = true;
            notify();
        }

        while (true) {
            try {
                // Each missing collaborator throws, the catch below logs the exception, and the
                // loop starts over; no scanning happens until all three are set.
                if (sm == null) {
                    logger.debug("SnapshotManager is not available, do nothing.");
                    throw new IllegalArgumentException("SnapshotManager is null.");
                } else if (replManager == null) {
                    logger.debug("ReplManager is not available, do nothing.");
                    throw new IllegalArgumentException("ReplManager is null.");
                } else if (snapshotInventory == null) {
                    logger.debug("SnapshotInventory is not available, do nothing.");
                    throw new IllegalArgumentException("SnapshotInventory is null.");
                }

                // The sleep comes before the work, so the random initial delay passes before the
                // first scan.
                sleep();

                // True only after HA_BECOME_PRIMARY; before that, each wake-up loops back to sleep
                // with waitTime unchanged.
                if (enableIPC.get()) {

                    Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap = new HashMap<SnapshotGlobalIdWrapper, String>();
                    // handleSnapshotDeletion fills the map with the VM of each snapshot chosen for
                    // deletion. The returned list is null when attributes could not be read, and
                    // rebuildSnapshotInfoHandler accepts null.
                    List<SnapshotGlobalIdWrapper> deletedSnapshotIds = handleSnapshotDeletion(snapshotIdToVmIdMap);

                    // Make a call to rebuild snapshot info data structures in replication service
                    rebuildSnapshotInfoHandler(deletedSnapshotIds, snapshotIdToVmIdMap);
                    // Schedule cleanup runs after snapshot deletion on every enabled pass, even
                    // when nothing was deleted.
                    cleanupSnapshotSchedule();
                }
            } catch (Throwable tx) {
                // Catches everything, including errors, so a failing pass does not end the thread;
                // the trace goes to standard output and to the debug log.
                System.out.print(Calendar.getInstance().getTime());
                tx.printStackTrace();
                logger.debug("runtime exception:" + Log.backtrace(tx));
            }
        }
    }

    /*
     * Cleans up user-created schedules of VMs that are gone:
     * 1) find VMs whose schedule is older than the purge time and that are no
     * longer known to the hypervisor <br>
     * 2) delete their non-default schedules and keep the default one <br>
     * 3) update the warehouse and drop the orphan schedule tracking entries.
     */
    List<SnapshotJob> cleanupSnapshotSchedule() {
        logger.debug("ORPHAN_SCHEDULE_PURGE_TIME_MS: " + getOrphanSchedulePurgeTimeInMs());
        // Holds the non-default jobs handed to deleteJobs; it is also the return value.
        List<SnapshotJob> snapshotsToDelete = new ArrayList<SnapshotJob>();
        // Orphan detection depends on hypervisor lookups, so until the multiplexor is ready the
        // cleanup returns an empty list.
        if (!HypervisorMultiplexor.getInstance().ready()) {
            logger.debug("HypervisorMultiplexor is not ready, skip snapshot schedule cleanup.");
            return snapshotsToDelete;
        }

        // Step 1
        Set<String> deleteCandidate = findDeletableOrphanSchedules();
        if (!deleteCandidate.isEmpty()) {
            try {
                Set<String> vmUUIDs = Sets.newHashSet();
                // All jobs keyed by VM id; only the jobs of candidate VMs are taken from it.
                Map<String, List<SnapshotJob>> allJobs = sm.getAllJobsAsMap();
                for (String vmId : deleteCandidate) {
                    List<SnapshotJob> jobs = allJobs.get(vmId);
                    if (CollectionUtils.isEmpty(jobs)) { // Defensive check, jobs should not be null/empty for a tracked VM.
                        continue;
                    }
                    for (SnapshotJob job : jobs) {
                        // Jobs that target the default service group are kept. A VM id enters
                        // vmUUIDs only when at least one of its jobs is selected for deletion.
                        if (ServiceGroup.DEFAULT.getUUID().equals(job.getTarget().getUUID())) {
                            continue;
                        }
                        snapshotsToDelete.add(job);
                        vmUUIDs.add(vmId);
                    }
                }

                if (!snapshotsToDelete.isEmpty()) {
                    // If this call or a later step throws, the catch below logs it and the list
                    // built so far is still returned.
                    sm.deleteJobs(snapshotsToDelete, false);
                    logger.debug("Deleted custom schedule: " + snapshotsToDelete);
                }

                // delete obsolete vm's config in warehouse
                if (!vmUUIDs.isEmpty()) {
                    // need to refresh cache before checking whether vm's config still valid
                    SnapshotManager.getInstance().getWarehouseManagerService().refreshVm(vmUUIDs);
                    SnapshotManager.getInstance().getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmUUIDs);
                }

                for (SnapshotJob job : snapshotsToDelete) {
                    // Drops the orphan tracking entry keyed by each deleted job's target UUID. An
                    // exception in any earlier step skips this loop.
                    SnapshotManager.getInstance().removeOrphanSnapshotSchedule(job.getTarget().getUUID());
                }

            } catch (Exception ex) {
                logger.warn("Failed to cleanup ss schedule. " + Log.backtrace(ex));
            }
        }
        logger.debug("Deleted orphan schedules: " + snapshotsToDelete.size());
        return snapshotsToDelete;
    }

    /**
     * Converts configured minutes to milliseconds: 60 minutes gives 60 * 1000 * 60 = 3,600,000 ms.
     * The long literal keeps the product in long arithmetic.
     */
    public long getOrphanSchedulePurgeTimeInMs() {
        return Constants.getOrphanSnapshotSchedulePurgeTimeInMinutes() * 1000L * 60;
    }

    /**
     * Returns the VM ids whose tracked schedule is older than the purge time and whose VM the
     * hypervisor no longer finds; both conditions are needed. With a 60-minute purge time, an
     * entry created 90 minutes ago for a VM that virtualMachineByUuid returns null for is a
     * candidate. The same entry for a VM that is still found, or one created 30 minutes ago, is
     * not.
     */
    Set<String> findDeletableOrphanSchedules() {

        long now = Calendar.getInstance().getTimeInMillis();
        Set<String> deleteCandidate = new HashSet<String>();
        Set<String> vmKeySet = this.sm.getSnapshotJobInfoKeySet();
        for (String vmId : vmKeySet) {
            OrphanSnapshotJobTracker jobInfo = sm.getSnapshotJobInfo(vmId);

            if (jobInfo == null) {
                logger.debug("No SnapshotJobInfo, problem with internal cache.");
                continue;
            }

            boolean createTimeIsOld = false;
            boolean notInVcenterCache = false;

            // If too long old job
            if (now - jobInfo.getCreateTime() > getOrphanSchedulePurgeTimeInMs()) {
                createTimeIsOld = true;
            }

            // If the vm is deleted
            if (HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId) == null) {
                notInVcenterCache = true;
            }

            if (createTimeIsOld && notInVcenterCache) { // add the orphan schedule's vm into candidate
                deleteCandidate.add(vmId);
                logger.debug("Added to delete candidate, vmId: " + vmId);
                logger.debug(jobInfo);
            }
        }

        logger.debug("Found delete candidate size: " + deleteCandidate.size());

        if (!deleteCandidate.isEmpty()) {
            logger.debug("Deletable candidates: " + deleteCandidate);
        }
        return deleteCandidate;

    }

    /**
     * Records when an expired snapshot was seen still held by clones. A later pass overwrites the
     * entry for the same id with a new timestamp, and a null deletion policy is stored as an empty
     * string.
     */
    private void addSnapshotToExpSsMap(long nowMillis, SnapshotAttributes attr) {
        ExpiredSnapshotNotDeletedInfo info = new ExpiredSnapshotNotDeletedInfo();
        info.snapshotId = attr.snapshotId;
        info.timestamp = new Date(nowMillis);
        info.deletePolicy = attr.deletionPolicy != null ? attr.deletionPolicy.name() : "";
        synchronized (mapLock) {
            expSsNotDelMap.put(attr.snapshotId, info);
        }
    }

    /**
     * Called after a successful deletion, so a snapshot that has actually gone no longer appears
     * as expired but kept.
     */
    private void removeExpSsNotDeletedIfExists(long snapshotId) {
        synchronized (mapLock) {
            expSsNotDelMap.remove(snapshotId);
        }
    }

    /**
     * Entries come back on later passes for snapshots that are still expired and held by more than
     * one clone.
     */
    public void clearExpiredSnapshotsNotDeletedMap() {
        synchronized (mapLock) {
            expSsNotDelMap.clear();
        }
    }

    /**
     * Returns a copy of the values taken under the lock.
     */
    public Collection<ExpiredSnapshotNotDeletedInfo> getExpiredSnapshotsNotDeleted() {
        synchronized (mapLock) {
            // The copy lets callers iterate without holding mapLock while the collector keeps
            // updating the cache.
            return new ArrayList<ExpiredSnapshotNotDeletedInfo>(expSsNotDelMap.values());
        }
    }

    /**
     * These objects are used to track snapshots that have expired but were not deleted
     * it's just a bean to track snapshotId, the time it was seen and its deletion policy
     *
     */
    public class ExpiredSnapshotNotDeletedInfo {

        private long snapshotId;
        private Date timestamp;
        private String deletePolicy;

        @Override
        public String toString() {
            // Builds a JSON string from the bean's fields through Gson.
            Gson gson = new Gson();
            return gson.toJson(this);
        }

        public long getSnapshotId() {
            return this.snapshotId;
        }

        public void setSnapshotId(long snapshotId) {
            this.snapshotId = snapshotId;
        }

        public Date getTimestamp() {
            return this.timestamp;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        public String getDeletePolicy() {
            return this.deletePolicy;
        }

        public void setDeletePolicy(String deletePolicy) {
            this.deletePolicy = deletePolicy;
        }

    }

    /**
     * Function returns true if the given replica snapshot is expired. Only replica
     * snapshot should call this function.
     * 
     * @throws TException
     * @throws PelvemexThriftException
     */
    protected boolean replicaExpired(SnapshotAttributes attr) throws PelvemexThriftException, TException {

        // Step 1:
        // replication vm
        if (attr.isReplica) {

            // Without a VM id no replication config can be looked up, so the snapshot is reported
            // as not expired and is kept.
            if (StringUtils.isBlank(attr.getVcenterInstanceUUID())) {
                logger.error("VmId is null or empty. ss attr: " + attr.toString());
                return false;
            }

            // Step 2:
            // check expiration and replication time constraint
            ReplVmConfiguration replVmConfig = this.replManager.findIncomingReplVmConfiguration(attr.getVcenterInstanceUUID());
            // Zero means no known replication time. The value comes from the incoming replication
            // config; when the config holds no positive time, the inventory's latest replicated
            // snapshot is used. With no config at all the value stays zero and is not used.
            long fsLastReplSnapshotCreateTime = 0L;
            if (replVmConfig == null) {
                LogThrottler.logHourly(Log.Message.NO_INCOMING_REPL_CONFIG_FOUND_FOR_VM, attr.getVcenterInstanceUUID());
            } else if (replVmConfig.getFsLastReplicatonSnapshotCreationTimeInMs() <= 0L) {
                LogThrottler.logHourly(Log.Message.NO_OUTGOING_OR_INCOMING_LAST_REPL_SNAPSHOT_CREATE_TIME_FOR_VM, attr.getVcenterInstanceUUID());
                Date latestReplSnapshotCreateTime = this.snapshotInventory.getLatestReplicatedSnapshotCreationTime(attr.getVcenterInstanceUUID());
                fsLastReplSnapshotCreateTime = latestReplSnapshotCreateTime != null ? latestReplSnapshotCreateTime.getTime() : 0L;

                if (fsLastReplSnapshotCreateTime == 0L) {
                    LogThrottler.logHourly(Log.Message.NO_OUTGOING_OR_INCOMING_LAST_REPL_SNAPSHOT_FOR_VM, attr.getVcenterInstanceUUID());
                }
            } else {
                fsLastReplSnapshotCreateTime = replVmConfig.getFsLastReplicatonSnapshotCreationTimeInMs();
            }

            // Expiration time from the snapshot manager; -1 means it cannot be calculated.
            long expTime = sm.getExpirationTimeInMs(attr);

            // no repl configured, return true directly if the snapshot expires already
            final boolean hasReplConfigured = replVmConfig != null;
            // Without a replication config the decision depends only on time: an expTime of 1,000
            // with the current time at 2,000 gives true.
            if (!hasReplConfigured) {
                if (expTime <= System.currentTimeMillis()) {
                    return true;
                } else {
                    return false;
                }
            }

            // If the snapshot is already replicated, then we can delete it.
            if (expTime <= fsLastReplSnapshotCreateTime && expTime != -1l) {
                return true;
            }
        }
        // Non-replica snapshots always get false here.
        return false;
    }

    /** publishes a snapshot deleted event for the VMs of the deleted snapshots */
    private void rebuildSnapshotInfoHandler(List<SnapshotGlobalIdWrapper> deletedSnapshotIds,
            Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap) {
        Set<String> vmIds = new HashSet<String>();

        // A null list comes from a failed attribute read in handleSnapshotDeletion; a null or
        // empty list publishes nothing.
        if ((deletedSnapshotIds != null) && (deletedSnapshotIds.size() > 0)) {
            for (SnapshotGlobalIdWrapper snapshotId : deletedSnapshotIds) {
                // Every candidate id was put into snapshotIdToVmIdMap during classification, so
                // deleted ids normally have an entry. When assertions are off, ids without one are
                // skipped.
                String vmId = snapshotIdToVmIdMap.get(snapshotId);
                assert vmId != null;
                if (vmId != null) {
                    vmIds.add(vmId);
                }
            }

            // Make a call to rebuild snapshot info data structures in replication service
            Set<String> vmIdsToUpdate = new HashSet<String>(vmIds);
            final SnapshotEventInfo eventInfo = new SnapshotEventInfo();
            eventInfo.setVmIds(vmIdsToUpdate);
            // A second SNAPSHOT_DELETED event, carrying only VM ids and LOW priority, after the
            // one handleSnapshotDeletion publishes with both VM and snapshot ids.
            final Event event = new Event(EventType.SNAPSHOT_DELETED, eventInfo, EventPriority.LOW);
            EventService.getInstance().publish(event);
        }
    }

    /**
     * Decides which delete results count as failures. The listed codes are success or expected
     * refusals; any other code is logged under a daily throttle and, for expiration candidates,
     * counted as failed.
     */
    private boolean retryDeleteOperation(SnapshotErrorCode err) {
        switch (err) {
        case NO_ERROR:
        case DELETION_IN_PROGRESS:
        case SNAPSHOT_NOT_FOUND:
        case CANNOT_DELETE_SNAPSHOT_NEEDED_FOR_REPLICATION:
        case CANNOT_DELETE_SNAPSHOT_RESERVED_FOR_CLONING:
            // no need to retry delete operation for snapshots to be replicated, or snapshots used for clones/replica
            return false;

        default:
            return true;
        }
    }

    /**
     * The method will scan the snapshot tables and delete any expired snapshot
     * in a batch. The method returns the list of snapshots which were deleted
     * successfully, or null if the snapshot attributes could not be read.
     */
    protected synchronized List<SnapshotGlobalIdWrapper> handleSnapshotDeletion(Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap) {
        // Checked first, so disabling deletion also skips the scan. waitTime is left unchanged on
        // this path.
        if (!SNAPSHOT_DELETION_SERVICE_ENABLED) {
            Log.logDebug(logger, Log.Message.SNAPSHOT_DELETION_SERVICE_DISABLED.getFormattedMessage());
            return new ArrayList<SnapshotGlobalIdWrapper>();
        }

        List<SnapshotGlobalIdWrapper> deletedSnapshotIds = new ArrayList<SnapshotGlobalIdWrapper>();
        // Expired snapshots that RecoveryManagerImpl does not release; they are only counted and
        // listed in the log.
        List<SnapshotGlobalIdWrapper> srmSkipDeletionSnapshotIds = new ArrayList<SnapshotGlobalIdWrapper>();

        PhaseTimer timer = null;

        try {
            timer = new PhaseTimer(logger, "SnapshotDeletion");
            timer.nextPhase("starting", true);

            // Same gate as in run(); when it is off, only waitTime is reset.
            if (enableIPC.get()) {
                logger.debug("ipc is on");

                List<SnapshotGlobalIdWrapper> zeroCloneIds = new ArrayList<SnapshotGlobalIdWrapper>();
                List<BasicVmSnapshotInfo> expiredSnapshotInfos = new ArrayList<BasicVmSnapshotInfo>();

                logger.debug("expire list is unset, calling realstore to build the list");
                // Attributes of expiration candidates, used only for the throttled listing after
                // deletion.
                Map<SnapshotGlobalIdWrapper, SnapshotAttributes> snapshotIdtoAttrInfoMap = new HashMap<SnapshotGlobalIdWrapper, SnapshotAttributes>();
                // Newest creation time per VM across every classified snapshot, including those
                // that are not candidates; used to keep each VM's latest expired snapshot.
                Map<String, Long> latestSnapshotMap = Maps.newHashMap();
                // Ids are read in batches of this size, with 2000 passed as the default.
                int batchSize = Constants.getSnapshotBatchSize(2000);

                // One timestamp for the whole scan, so the expiration and age checks in this
                // method compare against the same instant.
                long now = System.currentTimeMillis();

                try {
                    timer.nextPhase("reading all snapshot IDs", true);

                    List<SnapshotGlobalIdWrapper> snapIds = snapshotInventory.getAllLocalSnapshotIds();
                    logger.debug("total ss Ids: " + snapIds.size());
                    int totalSize = snapIds.size();
                    int leftLen = totalSize;

                    timer.nextPhase("scaning and classify all snapshot attributes", true);

                    while (leftLen > 0) {
                        int size = Math.min(leftLen, batchSize);

                        // Window over snapIds starting at offset totalSize - leftLen. With 4,500
                        // ids and a batch of 2,000, the calls cover 0 to 2,000, 2,000 to 4,000 and
                        // 4,000 to 4,500.
                        List<SnapshotGlobalIdWrapper> callIds = snapIds.subList(totalSize - leftLen, totalSize - leftLen + size);
                        logger.debug5("call size is " + size + " calling realstore from index " + (totalSize - leftLen));

                        List<SnapshotAttributes> attrs = snapshotInventory.getSnapshotAttributes(callIds);
                        logger.debug5("snapshotAttributes count: " + attrs.size());

                        for (int i = 0; i < attrs.size(); i++) {
                            // Only attributes that have a global id with a positive creator
                            // snapshot id are classified; the others are logged in the final else
                            // branch using their position i within the batch.
                            SnapshotAttributes attr = attrs.get(i);
                            // TODO: remove query for snapshots that are not ready or not in the process of deleted.
                            if ((attr != null) && (attr.getSnapshotGlobalId() != null) && (attr.getSnapshotGlobalId().getCreatorSnapshotId() > 0)) {
                                SnapshotDeletionPolicy policy = attr.getDeletionPolicy();
                                SnapshotGlobalIdWrapper snapshotGlobalId = new SnapshotGlobalIdWrapper(attr.getSnapshotGlobalId());

                                if (attr.getVcenterInstanceUUID() == null || attr.getVcenterInstanceUUID().isEmpty()) {
                                    logger.error("handleSnapshotDeletion(): snapshot attribute has vmId that is null or empty. " + attr.toString());
                                }

                                if (attr.getVcenterInstanceUUID() != null) {
                                    Long latestSnapshotCreationTimeInMs = latestSnapshotMap.get(attr.getVcenterInstanceUUID());
                                    // Keeps the maximum: creation times 100, then 300, then 200
                                    // for the same VM leave 300.
                                    if ((latestSnapshotCreationTimeInMs == null) || (latestSnapshotCreationTimeInMs < attr.creationTimeMs)) {
                                        latestSnapshotMap.put(attr.getVcenterInstanceUUID(), attr.creationTimeMs);
                                    }
                                }

                                if (attr.deletionState == null) {
                                    logger.debug("snapshot " + snapshotGlobalId.toString() + " has a null deletion state.");
                                }

                                boolean isDeleteOnExpirePolicy = (policy == SnapshotDeletionPolicy.DELETE_ON_EXPIRATION);

                                SnapshotKind ssKind = attr.getSnapshotKind();
                                boolean isManuallyGeneratedSnapshotKind = (ssKind == SnapshotKind.USER_GENERATED_SNAPSHOT);
                                boolean isVaaiOrOdxKind = (SnapshotKind.VAAI_GENERATED_SNAPSHOT == ssKind || SnapshotKind.ODX_GENERATED_SNAPSHOT == ssKind);
                                // First branch keeps the snapshot with no action: VAAI or ODX
                                // snapshots with more than one clone, Hyper-V share and sync-repl
                                // resync snapshots, user-generated snapshots, snapshots with a
                                // clone reference and a valid sync-repl id, and VAAI or ODX
                                // snapshots with exactly one clone whose VM is live.
                                if ((isVaaiOrOdxKind && attr.getNumCloneReferences() > 1) || (SnapshotKind.HYPERV_SHARE_SNAPSHOT == ssKind)
                                        || SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT == ssKind || isManuallyGeneratedSnapshotKind
                                        || (((attr.getNumCloneReferences() >= 1) && (getServiceGroupManagerImpl().isSyncReplIdValid(attr.getSyncReplId()))))
                                        // a VAAI/ODX snapshot with a single clone reference that is mapped to a live
                                        // VM is not deleted, otherwise the VM could end up being impacted
                                        || ((isVaaiOrOdxKind && (attr.getNumCloneReferences() == 1)) && (getHypervisorMultiplexor()
                                                .liveVirtualMachineByUuid(attr.getVcenterInstanceUUID()) != null))) {

                                    //Don't delete temporary/manually/VAAI created/CloneReferenced snapshots
                                } else if (attr.getNumCloneReferences() > 1) {
                                    // With more than one clone reference the snapshot is never
                                    // deleted here. A local delete-on-expiration snapshot already
                                    // past its expiration time is recorded in the expired-but-kept
                                    // cache.
                                    if (isDeleteOnExpirePolicy) {
                                        // non cbrc snapshot or cbrc disk snapshot.
                                        if (!attr.isReplica) {
                                            // add the snapshotId that has a clone reference but has expired to expiredSnapshotMap
                                            if (attr.getExpirationTimeMs() < now) {
                                                addSnapshotToExpSsMap(now, attr);
                                            }
                                            continue; // snapshot has children so partition it from the rest of the expired snapshots here 
                                        }
                                    }
                                } else if ((!attr.isReplica || (!isDeleteOnExpirePolicy || replicaExpired(attr)))
                                        && (!getServiceGroupManagerImpl().isSyncReplSecondary(attr.getSyncReplId()))) {
                                    // Reached with at most one clone reference and no sync-repl
                                    // secondary. A replica gets here only when its policy is not
                                    // delete-on-expiration or replicaExpired returned true;
                                    // replicaExpired is evaluated only for replicas under that
                                    // policy.
                                    if (isDeleteOnExpirePolicy) {
                                        // Can we calculate the expiration time or not?
                                        long attrExpireTime = sm.getExpirationTimeInMs(attr);
                                        assert attrExpireTime >= -1l : "Invalid attrExpireTime";

                                        // (attrExpireTime == -1) signals that the expiration time cannot be calculated
                                        if ((attrExpireTime <= now) && (attrExpireTime != -1l)) {
                                            // Recovery manager veto: the id goes to the skip log
                                            // only and is not added to snapshotIdToVmIdMap.
                                            if (!RecoveryManagerImpl.getInstance().isSnapshotDeletionOk(snapshotGlobalId)) {
                                                srmSkipDeletionSnapshotIds.add(snapshotGlobalId);
                                                continue;
                                            }

                                            // snapshots that can expire. Create VmSnapshot
                                            expiredSnapshotInfos.add(new BasicVmSnapshotInfo(snapshotGlobalId, attr.creationTimeMs, attr
                                                    .getVcenterInstanceUUID()));
                                            // The attribute map feeds only the deletion listing;
                                            // the VM map feeds the rebuild event in run().
                                            snapshotIdtoAttrInfoMap.put(snapshotGlobalId, attr);
                                            snapshotIdToVmIdMap.put(snapshotGlobalId, attr.getVcenterInstanceUUID());
                                        }
                                    } else {
                                        // auto-generated snapshot with 0 ref count: delete it once it is older than the wait threshold
                                        logger.trace("snapshot " + snapshotGlobalId.toString() + " is an auto-generated cloning snapshot");

                                        // Local and replica snapshots use different thresholds. A
                                        // snapshot qualifies when it was created before now minus
                                        // the threshold: with a one-hour threshold and now at
                                        // 10:00, a snapshot from 8:59 qualifies and one from 9:30
                                        // does not.
                                        long zeroCloneThreshold = Constants.getSnapshotZeroRefCountLocalWaitTimeInMs();
                                        if (attr.isIsReplica()) {
                                            zeroCloneThreshold = Constants.getSnapshotZeroRefCountReplicaWaitTimeInMs();
                                        }

                                        if (attr.getCreationTimeMs() < now - zeroCloneThreshold) {
                                            // snapshot has zero-clone reference. Add it to deletion list.
                                            logger.trace("snapshot " + snapshotGlobalId.toString()
                                                    + " has 0 reference and is older than threshold, adding it to deletion list");
                                            zeroCloneIds.add(snapshotGlobalId);
                                            snapshotIdToVmIdMap.put(snapshotGlobalId, attr.getVcenterInstanceUUID());
                                        }
                                    }
                                }
                            } else {  // attribute or its snapshot id is missing
                                if (attr == null) {
                                    logger.debug("SS was not found in inventory to determine deletion state for snapshotId " + i);
                                } else {
                                    logger.debug("SS ID information missing to determine deletion state for snapshotId " + i + ", SnapshotAttributes: "
                                            + attr.toString());
                                }
                            }
                        }
                        // Advances past the batch; the loop ends once every id has been covered.
                        leftLen -= size;
                    }
                    logger.trace("total scheduled snapshots with 0 ref:" + expiredSnapshotInfos.size());
                    logger.trace("auto-gen snapshots with 0 ref to be deleted:" + zeroCloneIds.size());
                } catch (PelvemexThriftException t) {
                    logger.debug("failure to get snapshot attributes:" + Log.backtrace(t));
                    // A failed attribute read ends the pass with null before anything is deleted.
                    // waitTime keeps its previous value, so the next attempt follows the same
                    // interval.
                    return null;
                } catch (TException t) {
                    logger.debug("failure to get snapshot attributes:" + Log.backtrace(t));
                    return null;
                }

                // Per-VM custom schedule flags plus the system default schedule setting; together
                // they decide whether a VM's latest expired snapshot is kept.
                final Map<String, Boolean> vmWithCustomSchedules = sm.vmWithCustomSchedules();
                final boolean isDefaultSnapshotScheduleEnabled = sm.isSystemDefaultScheduleEnabled();

                /* Process snapshots
                 * 1) skip latest local snapshot scheduler 
                 * 2) delete scheduled snapshot that has 0 ref clone count
                 */
                final List<SnapshotGlobalIdWrapper> expiredSnapshotIds = Lists.newArrayList();
                // Expiration candidates kept back as their VM's newest snapshot; they are only
                // logged.
                final List<BasicVmSnapshotInfo> skippedSnapshotInfos = Lists.newArrayList();
                for (BasicVmSnapshotInfo expiredSnapshotInfo : expiredSnapshotInfos) {
                    assert StringUtils.isNotBlank(expiredSnapshotInfo.vmId) : "handleSnapshotDeletion: Found blank vmId for expired snapshot";
                    assert expiredSnapshotInfo.snapshotId != null : "handleSnapshotDeletion: SnapshotId should not be null for VM (id=" + expiredSnapshotInfo.vmId
                            + ")";

                    // A candidate is kept when skipping applies, its VM is live, and it is the
                    // VM's newest scanned snapshot. If VM A has expired snapshots from 100 and 200
                    // and nothing newer, 200 is kept and 100 is deleted. If a non-expired snapshot
                    // from 300 also exists, both are deleted.
                    boolean skipSnapshot = false;
                    // A VM listed in the map follows its own flag and ignores the default; an
                    // unlisted VM follows the default schedule setting.
                    if (vmWithCustomSchedules.containsKey((expiredSnapshotInfo.vmId))) {
                        if (vmWithCustomSchedules.get(expiredSnapshotInfo.vmId) == true) {
                            skipSnapshot = true;
                        }
                    } else if (isDefaultSnapshotScheduleEnabled) {
                        skipSnapshot = true;
                    }

                    // skip the latest local snapshot if there is a valid snapshot scheduler
                    if (skipSnapshot
                            && (getHypervisorMultiplexor().liveVirtualMachineByUuid(expiredSnapshotInfo.vmId) != null)
                            && (expiredSnapshotInfo.creationTime >= latestSnapshotMap.get(expiredSnapshotInfo.vmId))) {
                        skippedSnapshotInfos.add(expiredSnapshotInfo);
                        continue;
                    }

                    expiredSnapshotIds.add(expiredSnapshotInfo.snapshotId);
                }

                // Log all snapshots we are skipping 
                if (!skippedSnapshotInfos.isEmpty()) {
                    logger.debug("Skipped the deletion of expired lastest local snapshots: " + Util.printableString(skippedSnapshotInfos, 10));
                }
                latestSnapshotMap.clear();
                vmWithCustomSchedules.clear();

                // Expiration candidates come first, then age-based ones; the result codes below
                // are matched to ids by this order.
                List<SnapshotGlobalIdWrapper> deleteIds = new ArrayList<>();
                deleteIds.addAll(expiredSnapshotIds);
                deleteIds.addAll(zeroCloneIds);
                Set<SnapshotGlobalIdWrapper> successfullyDeletedSnapshotIds = new HashSet<SnapshotGlobalIdWrapper>();
                // this is the list of VmIds that are affected by snapshot deletion.
                Set<String> affectedVmIds = new HashSet<String>();

                List<SnapshotGlobalIdWrapper> deletedFailed = new ArrayList<SnapshotGlobalIdWrapper>();
                timer.nextPhase("deleting expired snapshots", true);
                if (deleteIds.size() > 0) {
                    try {
                        // One result code per id, matched by index; the loop reads as many codes
                        // as were returned.
                        List<SnapshotErrorCode> infos = sm.deleteSnapshot(deleteIds, false);
                        for (int i = 0; i < infos.size(); i++) {
                            SnapshotErrorCode err = infos.get(i);
                            SnapshotGlobalIdWrapper ssGlobalIdWrapper = deleteIds.get(i);
                            if (retryDeleteOperation(err)) {
                                // A throttle key per error code and snapshot, registered with a
                                // daily interval, so repeated failures of the same snapshot are
                                // not logged on every pass.
                                String key = err + "-" + ssGlobalIdWrapper.toString();
                                LogThrottler.register(key, LogInterval.DAY);
                                LogThrottler.logDebug(logger, key,
                                        String.format("Failed to delete snapshot %s. Error: %s", ssGlobalIdWrapper.toString(), err));
                                // Only expiration candidates count as failed; age-based ones are
                                // scanned again on later passes.
                                if (!zeroCloneIds.contains(ssGlobalIdWrapper)) {
                                    deletedFailed.add(ssGlobalIdWrapper);
                                }
                            } else if (SnapshotErrorCode.NO_ERROR.equals(err)) {
                                // The VM id is read back from the inventory rather than from
                                // snapshotIdToVmIdMap; a blank result leaves that VM out of the
                                // event.
                                String vmId = snapshotInventory.getVmUuid(ssGlobalIdWrapper);
                                if (!StringUtils.isBlank(vmId)) {
                                    affectedVmIds.add(vmId);
                                }

                                successfullyDeletedSnapshotIds.add(ssGlobalIdWrapper);
                                // Removes any expired-but-kept entry under the creator snapshot
                                // id.
                                removeExpSsNotDeletedIfExists(ssGlobalIdWrapper.getCreatorSnapshotId());
                            }
                        }
                        logger.debug("failed delete snapshots count:" + deletedFailed.size());
                    } catch (Exception t) {
                        // Results processed before the exception are kept; processing continues
                        // below and waitTime still moves to LONG_WAIT.
                        logger.debug("ipc failed to delete snapshot:" + Log.backtrace(t));
                    }

                }

                timer.nextPhase("logging deleted snapshots", true);

                // notify listeners about the successfully deleted snapshots and their vms
                if (!successfullyDeletedSnapshotIds.isEmpty()) {
                    // Default-priority event carrying both VM and snapshot ids; run() then
                    // publishes a second, low-priority event with VM ids only.
                    SnapshotEventInfo eventInfo = new SnapshotEventInfo();
                    eventInfo.setVmIds(affectedVmIds);
                    eventInfo.setSnapshotIds(successfullyDeletedSnapshotIds);
                    Event event = new Event(EventType.SNAPSHOT_DELETED, eventInfo);
                    EventService.getInstance().publish(event);
                }

                if (CollectionUtils.isNotEmpty(srmSkipDeletionSnapshotIds)) {
                    Log.logDebug(logger, "SNAPSHOT_DELETION_SERVICE skipped deletion of " + srmSkipDeletionSnapshotIds.size()
                            + " snapshots protected by SRM.  SnapshotIds: [ " + StringUtils.join(srmSkipDeletionSnapshotIds, ",") + "]");
                }

                if (CollectionUtils.isNotEmpty(successfullyDeletedSnapshotIds)) {
                    deletedSnapshotIds.addAll(successfullyDeletedSnapshotIds);
                    // log the expired snapshot candidates only, the others might flood the logs.

                    if ((snapshotIdtoAttrInfoMap.size() > 0) && LogThrottler.canLog(THROTTLED_SNAPSHOT_DELETION_LOGGER_KEY)) {
                        // The listing is written only when at least one deletion succeeded and the
                        // hourly throttle allows it; it covers every expiration candidate in the
                        // attribute map.
                        String nowStr = format.format(new Date(now));
                        Log.logDebug(
                                logger,
                                "SNAPSHOT_DELETION_SERVICE deleted " + snapshotIdtoAttrInfoMap.size() + " snapshots " + "at exp time " + nowStr
                                        + " [ssId,vmId,create,expire,delState,isRepl,delPolicy,kind]");
                        for (SnapshotGlobalIdWrapper snapshotGlobalId : snapshotIdtoAttrInfoMap.keySet()) {
                            SnapshotAttributes snapAttr = snapshotIdtoAttrInfoMap.get(snapshotGlobalId);
                            // Expiration is recomputed through the snapshot manager for the log
                            // line.
                            long attrExpireTime = sm.getExpirationTimeInMs(snapAttr);
                            String calcExpireDateStr = format.format(new Date(attrExpireTime));
                            String createDateStr = format.format(new Date(snapAttr.creationTimeMs));
                            String isRepl = snapAttr.isReplica ? "isrepl" : "isnotrepl";
                            String delState = snapAttr.getDeletionState() != null ? snapAttr.getDeletionState().name() : "ssDelStateNotAvail";
                            String delPolicy = snapAttr.getDeletionPolicy() != null ? snapAttr.getDeletionPolicy().name() : "ssDelPolNotAvail";
                            String snapshotKind = snapAttr.getSnapshotKind() != null ? snapAttr.getSnapshotKind().name() : "ssKindNotAvail";
                            String attrStr = "{" + snapshotGlobalId + "," + snapAttr.getVcenterInstanceUUID() + ",create:" + createDateStr + ",exp:"
                                    + calcExpireDateStr + "," + delState + "," + isRepl + "," + delPolicy + "," + snapshotKind + "}";
                            Log.logDebug(logger, attrStr);
                        }
                        snapshotIdtoAttrInfoMap = null;
                    }
                }

                // Only a pass that gets this far switches to the thirty-minute interval.
                waitTime = LONG_WAIT;
            } else {
                logger.debug("ipc is not enabled, sleep");
                waitTime = LONG_WAIT;
            }
        } catch (Throwable tx) {

            // Any other failure is logged, and the method still returns the ids gathered so far,
            // possibly none.
            logger.debug("runtime exception:" + Log.backtrace(tx));
        } finally {
            if (timer != null) {
                timer.done(true);
            }
        }

        return deletedSnapshotIds;
    }

    /*
     * Hook for subclasses, does nothing here.
     */
    protected void sharedSnapshotDeletion(SnapshotAttributes attr) {
    }

    /**
     * Merges bursts of snapshot events. The first call starts a one-shot timer that wakes the
     * collector after the delay; calls during that delay find the flag set and do nothing. With a
     * five-minute delay, events at 0 s and 120 s produce one wake-up at 300 s.
     */
    public void processSnapshotEvent() {
        if (processingSnapshotEvent.compareAndSet(false, true)) {
            logger.debug("starting SnapshotCreated timer");
            final Timer timer = new Timer("Snapshot-created-timer");

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        wake();
                    } finally {
                        // Reset in finally, so a later event can start a new timer even if wake()
                        // throws; cancel ends this timer's own thread.
                        processingSnapshotEvent.set(false);
                        timer.cancel();
                    }
                }
            }, getProcessingSnapshotEventWaitTimeInMs());
        }
    }

    /**
     * Public and non-final, so a subclass can override the five-minute default.
     */
    public long getProcessingSnapshotEventWaitTimeInMs() {
        return SNAPSHOT_CREATED_DELAY_MS;
    }

    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        logger.trace("received event:" + type);

        // Becoming primary turns scanning on and wakes the thread at once instead of waiting out
        // the current sleep.
        if (type == EventType.HA_BECOME_PRIMARY) {
            logger.debug("activate ipc and interrupt gc");
            enableIPC.set(true);
            wake();
        } else if ((type == EventType.SNAPSHOT_CREATED) || (type == EventType.SNAPSHOT_JOB_UPDATED)) {
            logger.debug("Received scheduled snapshot event ");
            // Delayed through processSnapshotEvent rather than waking the thread at once.
            processSnapshotEvent();
        } else if (type == EventType.SNAPSHOT_DELETION_RUN_NOW) {
            logger.debug("Got SNAPSHOT_DELETION_RUN_NOW event, for automation test, run deletion next.");
            // Immediate wake-up that does not change enableIPC, so a run-now request before
            // HA_BECOME_PRIMARY still performs no scan.
            wake();
        } else {
            logger.debug("unregistered event");
        }
    }

    /**
     * Returns the shared instances through overridable methods, so a subclass can supply other
     * ones.
     */
    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    public ServiceGroupManagerImpl getServiceGroupManagerImpl() {
        return ServiceGroupManagerImpl.getInstance();
    }
}

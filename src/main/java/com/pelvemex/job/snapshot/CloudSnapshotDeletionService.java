/*
 * Runs a background thread that periodically deletes expired cloud snapshots from each cloud
 * replication repository, then removes orphan cloud snapshot records, and publishes one
 * SNAPSHOT_DELETED event naming the affected VM instance ids. Work happens only after enableIPC is
 * switched on by an HA_BECOME_PRIMARY event; a CLOUD_SNAPSHOT_DELETION_RUN_NOW event only cuts the
 * current sleep short. setReplManager and setSnapshotInventory must be called before the loop can
 * do anything. onServerStart then starts the thread, waits for it to signal that it is running,
 * and subscribes to events; onServerStop unsubscribes and raises the shutdown flag. The waitTime
 * field is shared: it starts as a random delay and becomes LONG_WAIT after a pass.
 */
package com.pelvemex.job.snapshot;

import com.google.common.collect.Sets;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.Util;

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
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * GC thread for taking care of removing cloud snapshot which the cloud snapshot has pass its expiration date.
 */
public class CloudSnapshotDeletionService implements ManagementService, Runnable, EventSubscriber
{
    /**
     * Registers the throttling key so the deletion summary in handleSnapshotDeletion can be rate
     * limited hourly. The key is a compile-time constant String, so it is usable here even though
     * it is declared further down.
     */
    static
    {
        LogThrottler.register(CloudSnapshotDeletionService.THROTTLED_CLOUD_SNAPSHOT_DELETION_LOGGER_KEY, LogInterval.HOUR);
    }

    // -------------------------------------------------------------------------
    // Constants

    /** Key used in the LogThrottler configuration */
    public static final String THROTTLED_CLOUD_SNAPSHOT_DELETION_LOGGER_KEY =
            "com.pelvemex.job.snapshot.CloudSnapshotDeletionService.throttledFailedCloudSnapshotDeletionLoggerKey";

    /**
     * Not final because onServerStart reads the property again without a default;
     * handleSnapshotDeletion checks it for each repository.
     */
    private static boolean CLOUD_SNAPSHOT_DELETION_SERVICE_ENABLED = Constants.getAsBoolean("pelvemex.cloud.snapshot.deletion.enabled", true);

    /**
     * Interval in milliseconds used after a pass or a failure; the default 3600 seconds gives
     * 3,600,000 ms. A configured value of 0 makes it 0, and sleepLock.wait(0) then blocks until
     * wake() is called.
     */
    protected static final int LONG_WAIT = 1000 * Constants.getAsInt("pelvemex.cloud.snapshot.deletion.waittime.second", 60 * 60); //one hour in miliseconds

    private static SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");


	private static Logger logger = Logger.getLogger("job");

    //-------------------------------------------------------------------------
    // Static member variables

    /** Singleton instance **/
    protected static CloudSnapshotDeletionService instance;

    //-------------------------------------------------------------------------
    // Member variables

    private Thread gc;
    private boolean gcStarted;
    /**
     * Gates all deletion work. It starts false, and this class sets it to true only on
     * HA_BECOME_PRIMARY and never resets it.
     */
    public AtomicBoolean enableIPC;
    /**
     * Checked only at the top of each loop iteration in run, so the thread can stay in sleep() for
     * up to waitTime after shutdown is requested.
     */
    AtomicBoolean isShuttingDown;
    /**
     * Milliseconds passed to sleepLock.wait; written by onServerStart and by
     * handleSnapshotDeletion, and read by the gc thread.
     */
    int waitTime;
    private ReplManager replManager = null;
    private SnapshotInventory snapshotInventory = null;
    protected final Object mapLock = new Object();

    //-------------------------------------------------------------------------
    // Constructors

    protected CloudSnapshotDeletionService()
    {
        init();
    }

    /**
     * Lazily creates the single instance; the method is synchronized so concurrent first calls
     * cannot create two.
     */
    public static synchronized CloudSnapshotDeletionService getInstance()
    {
        if (instance == null)
        {
            instance = new CloudSnapshotDeletionService();
        }
        return instance;
    }

    /**
     * Called from the constructor, so both flags exist before any event or thread can touch them.
     */
    protected void init()
    {
        enableIPC = new AtomicBoolean(false);
        isShuttingDown = new AtomicBoolean(false);
    }

    //-------------------------------------------------------------------------
    // Public methods

    @Override
    public void accept(final Event event, final Object handback)
    {

        EventType type = event.getType();
        logger.debug("received event:" + type);
        // Becoming primary enables deletion and wakes the thread so the first pass does not wait
        // for the full sleep.
        if (type == EventType.HA_BECOME_PRIMARY)
        {
            logger.debug("activate ipc and interrupt gc");
            enableIPC.set(true);
            wake();
        }
        else if (type == EventType.CLOUD_SNAPSHOT_DELETION_RUN_NOW)
        {
            logger.debug("Got CLOUD_SNAPSHOT_DELETION_RUN_NOW event, for automation test, run deletion next.");
            wake();
        }
        else
        {
            logger.debug("unregistered event");
        }
    }

    /**
     * Main loop: validate collaborators, sleep, then (if enabled) process every repository, then
     * orphans, then publish one combined event. Any error is logged and the loop starts over.
     */
    @Override
    public void run()
    {
        logger.debug("cloud snapshot gc started");
        // Handshake with onServerStart, which waits on the same monitor until gcStarted becomes
        // true.
        synchronized (instance)
        {
            gcStarted = true;
            notify();
        }
        while (!isShuttingDown.get())
        {
            try
            {
                // The exception lands in the catch at the bottom of the loop, so the loop simply
                // tries again on its next iteration.
                if (replManager == null)
                {
                    logger.debug("ReplManager is not available, do nothing.");
                    throw new IllegalArgumentException("ReplManager is null.");
                }
                if (snapshotInventory == null)
                {
                    logger.debug("SnapshotInventory is not available, do nothing.");
                    throw new IllegalArgumentException("SnapshotInventory is null.");
                }

                // Sleeping comes before the work, so the first pass starts only after the random
                // start-up delay or an early wake().
                sleep();
                if (enableIPC.get())
                {

                    // The snapshot deleted set after cloud expiro snapshot iteration
                    Set<String> deletedVmInstanceIds = Sets.newHashSet();

                    String uploaderFilesystemUuid = Util.getFileSystemUUID();
                    // A set, so several links pointing to the same repository lead to only one
                    // deletion pass for it.
                    Set<String> repositoryIds = new HashSet<>();

                    Collection<ReplLink> cloudReplLinks = replManager.getCloudReplLinks();
                    if (CollectionUtils.isNotEmpty(cloudReplLinks))
                    {
                        for (ReplLink replLink : cloudReplLinks)
                        {
                            repositoryIds.add(replLink.getCloudReplLinkDestination().getRepoId());
                        }
                    }

                    // For each repositoryIds, do deletion expired snapshots
                    for (String repositoryId : repositoryIds)
                    {
                        handleSnapshotDeletion(deletedVmInstanceIds, uploaderFilesystemUuid, repositoryId);
                    }
                    // Runs even when there are no cloud links, because orphan records are read
                    // from the inventory and not per repository.
                    deleteOrphanSnapshots(deletedVmInstanceIds);

                    publishSnapshotDeletedEvent(deletedVmInstanceIds);
                }
            }
            catch (Throwable tx)
            {
                System.out.print(Calendar.getInstance().getTime());
                tx.printStackTrace();
                logger.debug("runtime exception:" + Log.backtrace(tx));
            }
        }
    }

    @Override
    public void onServerStart() throws Exception
    {
        Log.log(Log.Message.SERVICE_STARTING, "CloudSnapshotDeletionService");
        CLOUD_SNAPSHOT_DELETION_SERVICE_ENABLED = Constants.getAsBoolean("pelvemex.cloud.snapshot.deletion.enabled");
        // nextInt(120) yields 0 to 119, so the start-up delay is 20 to 139 seconds; for example,
        // 45 + 20 = 65 s becomes 65,000 ms below.
        waitTime = new Random().nextInt(120) + 20;
        logger.debug("initial wait time=" + waitTime + " sec");
        waitTime *= 1000;
        gc = new Thread(this);
        gc.setName("tt-cloud-snapshot-gc");
        gcStarted = false;
        gc.start();
        // Blocks the starting thread until run() has set gcStarted, so this method returns only
        // after the gc thread is running.
        synchronized (instance)
        {
            while (!gcStarted)
            {
                wait();
            }
        }
        // Subscribing only after the thread is running means a wake() triggered by an event
        // reaches a thread that exists.
        EventSelector selector = new EventSelector();
        selector.select(EventType.HA_BECOME_PRIMARY);
        selector.select(EventType.CLOUD_SNAPSHOT_DELETION_RUN_NOW);
        eventSubscription = EventService.getInstance().subscribe(this, selector, null);
        Log.log(Log.Message.SERVICE_STARTED, "CloudSnapshotDeletionService");
    }

    @Override
    public void onServerStop() throws Exception
    {
        logger.debug("Cloud snapshot deletion service shutting down");
        // Stops new events first; the flag then ends the loop when the current iteration finishes.
        EventService.getInstance().unsubscribe(eventSubscription);
        isShuttingDown.set(true);
    }

    /**
     * Handle returned by subscribe in onServerStart and needed to unsubscribe in onServerStop.
     */
    private int eventSubscription;

    /**
     * Set the snapshot inventory manager component.
     * @param manager
     */
    public void setSnapshotInventory(SnapshotInventory manager)
    {
        this.snapshotInventory = manager;
    }

    /**
     * Set a REPL manager component.
     * @param manager
     */
    public void setReplManager(ReplManager manager)
    {
        this.replManager = manager;
    }

    /**
     * Dedicated monitor for the timed sleep, so wake() can cut it short without contending with
     * other locks.
     */
    private final Object sleepLock = new Object();

    protected void sleep()
    {
        synchronized (sleepLock)
        {
            try
            {
                logger.debug("Cloud SnapshotDeletionService sleep for " + waitTime + " ms");
                // Returns on timeout, on wake(), on an interrupt, or on a spurious wakeup; in
                // every case the loop then continues normally.
                sleepLock.wait(waitTime);
            }
            catch (InterruptedException e)
            {
                logger.debug("cloud snapshot deletion gc interrupted sleep");
            }
        }
    }

    protected void wake()
    {
        synchronized (sleepLock)
        {
            // notify wakes one waiter, and the gc thread is the only code that waits on sleepLock.
            sleepLock.notify();
        }
    }

    /**
     * Publish a SNAPSHOT_DELETED event, only if some VMs were deleted.
     *
     * @param vmInstanceIds collection of VM instance UUIDs
     */
    private void publishSnapshotDeletedEvent(Set<String> vmInstanceIds)
    {
        // An empty or null set publishes nothing, so a pass that deleted nothing sends no event.
        if (CollectionUtils.isNotEmpty(vmInstanceIds))
        {
            SnapshotEventInfo eventInfo = new SnapshotEventInfo();
            eventInfo.setVmIds(vmInstanceIds);
            Event event = new Event(EventType.SNAPSHOT_DELETED, eventInfo, EventPriority.LOW);
            EventService.getInstance().publish(event);
        }
    }

    protected void deleteOrphanSnapshots(Set<String> deletedVmInstanceIds)
    {
        // Find orphane snapshots
        try
        {
            List<SnapshotAttributes> orphanCloudSnapshots = snapshotInventory.getOrphanCloudSnapshots();
            if (CollectionUtils.isNotEmpty(orphanCloudSnapshots))
            {
                Set<String> vmInstanceIds = new HashSet<>();
                for (SnapshotAttributes attr : orphanCloudSnapshots)
                {
                    // Collected into a set, so several orphan snapshots of the same VM produce one
                    // id.
                    vmInstanceIds.add(attr.vcenterInstanceUUID);
                }
                // The ids are added to the caller's set only if this database delete returns
                // without throwing; on a PersistenceException none are added.
                snapshotInventory.deleteOrphanCloudSnapshotsFromDb(vmInstanceIds);
                deletedVmInstanceIds.addAll(vmInstanceIds);
            }
        }
        catch (PersistenceException e)
        {
            logger.error("Failed to deleteOrphanSnapshots: " + Log.backtrace(e));
        }
    }

    /**
     * Deletes expired snapshots for one uploader filesystem and repository in two steps: read and
     * group the attributes in batches, then delete per VM. It returns the ids that were deleted
     * successfully, an empty list when the service is disabled or the ids are invalid, and null
     * when reading attributes fails. It is synchronized, so passes never overlap.
     */
    protected synchronized List<SnapshotGlobalIdWrapper> handleSnapshotDeletion(Set<String> deletedVmInstanceIds, String uploaderFsId, String repositoryId)
    {
        if (!CLOUD_SNAPSHOT_DELETION_SERVICE_ENABLED)
        {
            Log.logDebug(logger, Log.Message.SNAPSHOT_DELETION_SERVICE_DISABLED.getFormattedMessage());
            return new ArrayList<SnapshotGlobalIdWrapper>();
        }
        // Blank or "local" ids make the method return an empty list, so no inventory call is made
        // with them.
        if (StringUtils.isBlank(uploaderFsId) || StringUtils.isBlank(repositoryId))
        {
            logger.error("Invalid uploaderFsId or repositoryId.  UploaderFsId= " + uploaderFsId + ", repositoryId=" + repositoryId);
            return new ArrayList<SnapshotGlobalIdWrapper>();
        }
        if ("local".equals(uploaderFsId) || "local".equals(repositoryId))
        {
            logger.error("Invalid uploaderFsId or repositoryId.  UploaderFsId= " + uploaderFsId + ", repositoryId=" + repositoryId);
            return new ArrayList<SnapshotGlobalIdWrapper>();
        }

        // Filled alongside the grouping map but never read after that.
        Map<SnapshotGlobalIdWrapper, String> snapshotIdToVmIdMap = new HashMap<>();

        //vmId to pelvemex snapshotId
        Map<String, List<SnapshotGlobalIdWrapper>> vmPelvemexIdToSnapshotIdsMap = new HashMap<>();
        List<SnapshotGlobalIdWrapper> successfullyDeletedSnapshotIds = new ArrayList<>();
        PhaseTimer timer = null;
        try
        {
            timer = new PhaseTimer(logger, "CloudSnapshotDeletion");
            timer.nextPhase("starting", true);
            if (enableIPC.get())
            {
                logger.debug("ipc is on");
                //step # 1
                Map<SnapshotGlobalIdWrapper, SnapshotAttributes> snapshotIdtoAttrInfoMap = new HashMap<>();
                // Caps how many ids go into one getSnapshotAttributes call; 2000 is the default
                // passed to the lookup.
                int batchSize = Constants.getSnapshotBatchSize(2000);
                // Captured once, so the logged deletion time is the same for every snapshot in
                // this pass.
                long now = System.currentTimeMillis();
                try
                {
                    timer.nextPhase("reading all expired cloud snapshot IDs for uploaderFsId: " + uploaderFsId + ", repoId: " + repositoryId, true);
                    List<SnapshotGlobalIdWrapper> expiredSnapshotIds = snapshotInventory.getExpiredCloudSnapshotIds(uploaderFsId, repositoryId);

                    logger.debug("total snapshot Ids found for uploaderFsId: : " + uploaderFsId + ", repoId: " + repositoryId + " = " + expiredSnapshotIds.size());
                    int totalSize = expiredSnapshotIds.size();
                    int leftLen = totalSize;
                    int size;
                    timer.nextPhase("scaning and classify all snapshot attributes for uploaderFsId: " + uploaderFsId + ", repoId: " + repositoryId, true);
                    // Walks the id list in slices. For example, with 4500 ids and a batch of 2000,
                    // leftLen goes 4500, 2500, 500, 0 and the slices are [0,2000), [2000,4000) and
                    // [4000,4500).
                    while (leftLen > 0)
                    {
                        size = Math.min(leftLen, batchSize);
                        List<SnapshotGlobalIdWrapper> callIds = expiredSnapshotIds.subList(totalSize - leftLen, totalSize - leftLen + size);
                        logger.trace("call size is " + size + " calling realstore from index " + (totalSize - leftLen));
                        List<SnapshotAttributes> attrs = snapshotInventory.getSnapshotAttributes(callIds);
                        logger.trace("snapshotAttributes count for uploaderFsId: " + uploaderFsId + ", repoId:" + repositoryId + attrs.size());
                        for (int i = 0; i < attrs.size(); i++)
                        {
                            SnapshotAttributes attr = attrs.get(i);

                            // Only snapshots with a valid creator snapshot ID are considered for deletion
                            if (attr != null && attr.getSnapshotGlobalId() != null && attr.getSnapshotGlobalId().getCreatorSnapshotId() > 0)
                            {
                                // Rebuilt with this pass's uploader and repository ids, so every
                                // id handed to the delete call refers to this repository.
                                SnapshotGlobalIdWrapper snapshotGlobalId = new SnapshotGlobalIdWrapper(attr.getSnapshotGlobalId().creatorFilesystemUUID,
                                        attr.getSnapshotGlobalId().creatorSnapshotId, uploaderFsId, repositoryId);

                                // Snapshots without a vCenter instance id are logged and skipped,
                                // so they are never deleted in this pass.
                                if (attr.getVcenterInstanceUUID() != null && !attr.getVcenterInstanceUUID().isEmpty())
                                {
                                    snapshotIdtoAttrInfoMap.put(snapshotGlobalId, attr);

                                    //for just logging
                                    snapshotIdToVmIdMap.put(snapshotGlobalId, attr.getVcenterInstanceUUID());

                                    // Groups ids by attr.getVmId(), because the delete call below
                                    // takes one VM id and its list of snapshots.
                                    List<SnapshotGlobalIdWrapper> vmSnapshotIds = vmPelvemexIdToSnapshotIdsMap.get(attr.getVmId());

                                    if (vmSnapshotIds == null)
                                    {
                                        vmSnapshotIds = new ArrayList<>();
                                    }
                                    vmSnapshotIds.add(snapshotGlobalId);
                                    vmPelvemexIdToSnapshotIdsMap.put(attr.getVmId(), vmSnapshotIds);
                                }
                                else
                                {
                                    logger.error("handleSnapshotDeletion(): snapshot attribute has vmId that is null or empty. SnapshotAttributes= " + attr.toString());
                                }
                            }
                            else if (attr == null)
                            {
                                // i is the index within the current batch, not within the full
                                // expired list.
                                logger.debug("SnapshotAttributes was not found in inventory to determine deletion state for snapshotId " + i);
                            }
                            else
                            {
                                logger.debug("Snapshot ID information missing to determine deletion state for snapshotId " + i + ", SnapshotAttributes: "
                                        + attr.toString());
                            }
                        }
                        leftLen -= size;
                    }
                }
                catch (Exception t)
                {
                    logger.error("failure to get snapshot attributes:" + Log.backtrace(t));
                    // A read failure anywhere stops the pass for this repository before anything
                    // is deleted; it returns null, and run ignores the result.
                    waitTime = LONG_WAIT;
                    return null;
                }
                //step # 2
                Set<String> affectedVmIds = new HashSet<>();
                List<SnapshotGlobalIdWrapper> deletedFailed = new ArrayList<>();
                timer.nextPhase("deleting expired snapshots", true);
                // One delete call per VM, with its own try, so a failure for one VM is logged and
                // the other VMs are still processed.
                for (Map.Entry<String, List<SnapshotGlobalIdWrapper>> entry : vmPelvemexIdToSnapshotIdsMap.entrySet())
                {
                    String vmPelvemexId = entry.getKey();
                    List<SnapshotGlobalIdWrapper> expiredSnapshotIdsPerVm = entry.getValue();
                    try
                    {
                        // Once we made all informations ready to send to delete API, actually do the deletion here
                        if (CollectionUtils.isNotEmpty(expiredSnapshotIdsPerVm) && StringUtils.isNotBlank(vmPelvemexId))
                        {
                            List<CloudReplErrorCode> infos = snapshotInventory.deleteRemoteSnapshots(expiredSnapshotIdsPerVm, vmPelvemexId, false);
                            // The result codes are paired with the requested ids by position, so
                            // infos.get(i) is taken as the outcome for
                            // expiredSnapshotIdsPerVm.get(i).
                            for (int i = 0; i < infos.size(); ++i)
                            {
                                CloudReplErrorCode err = infos.get(i);
                                SnapshotGlobalIdWrapper ssGlobalIdWrapper = expiredSnapshotIdsPerVm.get(i);
                                if (CloudReplErrorCode.CloudReplErrNoError.equals(err))
                                {
                                    // The snapshot counts as deleted even if no VM uuid is found;
                                    // only a non-blank uuid is added to the event set.
                                    String vmId = snapshotInventory.getVmUuid(ssGlobalIdWrapper);

                                    if (!StringUtils.isBlank(vmId))
                                    {
                                        affectedVmIds.add(vmId);
                                    }
                                    //deleted
                                    successfullyDeletedSnapshotIds.add(ssGlobalIdWrapper);
                                }
                                else
                                {
                                    deletedFailed.add(ssGlobalIdWrapper);
                                }
                            }
                        }
                    }
                    catch (Exception t)
                    {
                        logger.debug(
                                "ipc failed to delete snapshot for vmId= " + vmPelvemexId + ", and snapshot list=" + SnapshotGlobalIdWrapper.convertIdsToString(expiredSnapshotIdsPerVm) + ". Exception: "
                                        + Log.backtrace(t));
                    }
                }
                logger.debug("failed delete cloud snapshots count:" + deletedFailed.size());
                logger.debug("successfully delete cloud snapshots count:" + successfullyDeletedSnapshotIds.size());
                timer.nextPhase("logging deleted snapshots", true);
                // Logged only when something was deleted and the hourly throttler allows it; the
                // count and the list come from all snapshots that were read, not only from those
                // whose deletion succeeded.
                if (CollectionUtils.isNotEmpty(successfullyDeletedSnapshotIds) && snapshotIdtoAttrInfoMap.size() > 0
                        && LogThrottler.canLog(THROTTLED_CLOUD_SNAPSHOT_DELETION_LOGGER_KEY))
                {
                    String nowStr = format.format(new Date(now));
                    Log.logDebug(logger, "CLOUD_SNAPSHOT_DELETION_SERVICE" + " deleted " + snapshotIdtoAttrInfoMap.size() + " snapshots at exp time " + nowStr
                            + " [ssId,vmId,create,expire]");
                    for (SnapshotGlobalIdWrapper snapshotGlobalId : snapshotIdtoAttrInfoMap.keySet())
                    {
                        SnapshotAttributes snapAttr = snapshotIdtoAttrInfoMap.get(snapshotGlobalId);
                        long attrExpireTime = snapAttr.getExpirationTimeMs();
                        String calcExpireDateStr = format.format(new Date(attrExpireTime));
                        String createDateStr = format.format(new Date(snapAttr.creationTimeMs));
                        String attrStr = "{" + snapshotGlobalId + "," + snapAttr.getVcenterInstanceUUID() + ",create:" + createDateStr + ",exp:" + calcExpireDateStr
                                + "}";
                        Log.logDebug(logger, attrStr);
                    }
                    // Dropping the reference lets the map be collected before the rest of the
                    // method runs.
                    snapshotIdtoAttrInfoMap = null;
                }

                if (CollectionUtils.isNotEmpty(affectedVmIds)) // In case we have some snapshot deletions
                {
                    deletedVmInstanceIds.addAll(affectedVmIds);
                }
                // After a completed pass the next sleep uses the long interval, replacing the
                // random start-up delay.
                waitTime = LONG_WAIT;
            }
            else
            {
                logger.debug("ipc is not enabled, keeps on sleeping ....zzzzzz");
                waitTime = LONG_WAIT;
            }
        }
        catch (Throwable tx)
        {
            // Swallowed here, so the caller still gets the ids deleted before the error, and the
            // finally block still closes the timer.
            logger.debug("runtime exception:" + Log.backtrace(tx));
        }
        finally
        {
            if (timer != null)
            {
                timer.done(true);
            }
        }
        return successfullyDeletedSnapshotIds;
    }

}

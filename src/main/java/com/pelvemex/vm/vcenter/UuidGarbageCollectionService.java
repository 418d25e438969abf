/*
 * Keeps an in-memory record of when each instance UUID and Pelvemex UUID pair was last seen by an
 * inventory pass, and periodically deletes the associations that have gone unseen too long.
 * Callers feed VM lists into trackVisits, which adds or refreshes one VmmVisit per pair under the
 * shared lock. Once an HA_BECOME_PRIMARY event arrives, a daemon timer runs GarbageCollectionTask,
 * which backfills entries for every stored association, picks the stale ones by create or visit
 * time, and removes them from the map, the sync replication log and the association store. Periods
 * come from system properties or static setters and are read again each time an instance is built.
 */
package com.pelvemex.vm.vcenter;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Tracks when each instance UUID / Pelvemex UUID pair was last seen in an inventory pass, and
 * periodically removes UUID associations that have not been seen for a configured period. The
 * periodic task only starts once this node becomes HA primary.
 */
public class UuidGarbageCollectionService implements ManagementService, EventSubscriber {
    public static final String SERVICE_NAME = "UuidGarbageCollectionService";

    private static long MILLISECONDS_IN_HOUR = 3600000;
    /**
     * getFileOperationService returns this if it is already non-null and only asks ServiceFactory
     * when it is null, so assigning it beforehand replaces the factory lookup.
     */
    protected static FileOperations.Iface fileOperationsService;
    /**
     * 24 × 3,600,000 = 86,400,000 ms; it is also the default collection periodicity.
     */
    private static long DEFAULT_NO_USAGE_PERIOD = 24 * MILLISECONDS_IN_HOUR;
    private static long DEFAULT_INITIAL_WAIT_PERIOD = 1 * MILLISECONDS_IN_HOUR;
    /**
     * Marks a VmmVisit that has been created but never refreshed by trackVisit, so
     * canBeGarbageCollected measures its age from createTime instead.
     */
    private static long NO_VISIT_OCCURED_YET = -1;
    /**
     * Stored as vmmName when the VM has no manager or the manager name is blank.
     */
    private static String VMM_NOT_AVAILABLE = "Vmm name not available";

    private static final Logger logger = Logger.getLogger("vcentercache");

    /**
     * Volatile so the unlocked first null check in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile UuidGarbageCollectionService singletonInstance;
    /**
     * Guards both singleton creation in getInstance and the garbageCollectionTimer field in accept
     * and onServerStop.
     */
    private static ReentrantLock classLevelCommonLock = new ReentrantLock();

    /**
     * 14 × 86,400,000 = 1,209,600,000 ms by default; used only for never-visited entries while the
     * hypervisor multiplexor is not ready.
     */
    private static long VC_NOT_CONNECT_NO_USAGE_PERIOD = 14 * DEFAULT_NO_USAGE_PERIOD;
    private static long NO_USAGE_PERIOD = DEFAULT_NO_USAGE_PERIOD;
    private static long INITIAL_WAIT_PERIOD = DEFAULT_INITIAL_WAIT_PERIOD;
    private static long GARBAGE_COLLECION_PERIODICITY = DEFAULT_NO_USAGE_PERIOD;

    public static final String UUID_ASSOC_GARBAGE_COLLECTION_NOUSAGE_PERIOD = "uuid.assoc.garbage.collection.nousage.period";
    public static final String UUID_ASSOC_GARBAGE_COLLECTION_VC_NOTCONNECT_NOUSAGE_PERIOD
            = "uuid.assoc.garbage.collection.vcnotconnect.nousage.period";
    public static final String UUID_ASSOC_GARBAGE_COLLECTION_PERIOD = "uuid.assoc.garbage.collection.period";
    public static final String UUID_ASSOC_GARBAGE_COLLECTION_INITIAL_WAIT_PERIOD = "uuid.assoc.garbage.collection.initial.wait.period";

    /**
     * The static setters are overwritten by readParameters when the first instance is built: with
     * no property set, NO_USAGE_PERIOD, INITIAL_WAIT_PERIOD and periodicity go back to defaults,
     * whereas VC_NOT_CONNECT_NO_USAGE_PERIOD keeps the value already set.
     */
    public static void setNoUsagePeriod(long newValue) {
        NO_USAGE_PERIOD = newValue;
    }

    public static void setVcNotConnectNoUsagePeriod(long newValue) {
    	VC_NOT_CONNECT_NO_USAGE_PERIOD = newValue;
    }

    public static long getVcNotConnectNoUsagePeriod() {
    	return VC_NOT_CONNECT_NO_USAGE_PERIOD;
    }

    /**
     * Initial wait and periodicity are read only when accept schedules the timer, so changing them
     * later does not alter a running schedule.
     */
    public static void setInitialWaiPeriod(long newValue) {
        INITIAL_WAIT_PERIOD = newValue;
    }

    public static void setGarbageCollectionPeriodicity(long newValue) {
        GARBAGE_COLLECION_PERIODICITY = newValue;
    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from each building one.
     */
    public static UuidGarbageCollectionService getInstance() {
        if (singletonInstance == null) {
            classLevelCommonLock.lock();
            try {
                if (singletonInstance == null) {
                    singletonInstance = new UuidGarbageCollectionService();
                }
            } finally {
                classLevelCommonLock.unlock();
            }
        }
        return singletonInstance;
    }

    // TODO: Should really be a per UUID lock perhaps?
    protected final Object lock = new Object();

    /**
     * Null until the first HA_BECOME_PRIMARY event; onServerStop cancels it and sets it back to
     * null so a later event can create a fresh one.
     */
    private Timer garbageCollectionTimer;

    /**
     * Keyed by instance UUID, so one instance UUID can hold several visits with different Pelvemex
     * UUIDs. VmmVisit does not override equals, so entries are distinct by identity; getVisitVM is
     * what keeps one entry per pair.
     */
    private Multimap<String, VmmVisit> lastVisitMap;

    /**
     * Only reachable through getInstance; calling readParameters here resets the static periods
     * from system properties each time a new instance is built.
     */
    private UuidGarbageCollectionService() {
        lastVisitMap = HashMultimap.create();
        readParameters();
    }

    /**
     * For each property, a value below 1 falls back to a default, except for the vc-not-connect
     * period, which keeps its current value on an invalid or absent setting. A non-numeric value
     * makes Long.parseLong throw; the Throwable is caught and logged, and properties after it in
     * this sequence keep whatever values they already had.
     */
    public void readParameters() {

        try {
            String valueStr = System.getProperty(UUID_ASSOC_GARBAGE_COLLECTION_NOUSAGE_PERIOD);
            if (valueStr != null) {
                NO_USAGE_PERIOD = Long.parseLong(valueStr);
                if (NO_USAGE_PERIOD < 1) {
                    logger.info("Found invalid value, using default NO_USAGE_PERIOD value: " + DEFAULT_NO_USAGE_PERIOD);
                    NO_USAGE_PERIOD = DEFAULT_NO_USAGE_PERIOD;
                } else {
                    logger.info ("Using NO_USAGE_PERIOD value " + NO_USAGE_PERIOD);
                }
            } else {
                logger.info("No custom value found, using default NO_USAGE_PERIOD value: " + DEFAULT_NO_USAGE_PERIOD);
                NO_USAGE_PERIOD = DEFAULT_NO_USAGE_PERIOD;
            }

            valueStr = System.getProperty(UUID_ASSOC_GARBAGE_COLLECTION_VC_NOTCONNECT_NOUSAGE_PERIOD);
            if (valueStr != null) {
                long newValue = Long.parseLong(valueStr);
                if (newValue < 1) {
                    logger.info("Found invalid value, using default VC_NOT_CONNECT_NO_USAGE_PERIOD value: "
                            + VC_NOT_CONNECT_NO_USAGE_PERIOD);
                } else {
                    logger.info ("Using new VC_NOT_CONNECT_NO_USAGE_PERIOD value " + newValue);
                    VC_NOT_CONNECT_NO_USAGE_PERIOD = newValue;
                }
            } else {
                logger.info("No custom value found, using default VC_NOT_CONNECT_NO_USAGE_PERIOD value: "
                        + VC_NOT_CONNECT_NO_USAGE_PERIOD);
            }

            valueStr = System.getProperty(UUID_ASSOC_GARBAGE_COLLECTION_PERIOD);
            if (valueStr != null) {
                GARBAGE_COLLECION_PERIODICITY = Long.parseLong(valueStr);
                if (GARBAGE_COLLECION_PERIODICITY < 1) {
                    logger.info("Found invalid value, using default GARBAGE_COLLECION_PERIODICITY value: " + DEFAULT_NO_USAGE_PERIOD);
                    GARBAGE_COLLECION_PERIODICITY = DEFAULT_NO_USAGE_PERIOD;
                } else {
                    logger.info ("Using GARBAGE_COLLECION_PERIODICITY value " + GARBAGE_COLLECION_PERIODICITY);
                }
            } else {
                logger.info("No custom value found, using default GARBAGE_COLLECION_PERIODICITY value: " + DEFAULT_NO_USAGE_PERIOD);
                GARBAGE_COLLECION_PERIODICITY = DEFAULT_NO_USAGE_PERIOD;
            }

            valueStr = System.getProperty(UUID_ASSOC_GARBAGE_COLLECTION_INITIAL_WAIT_PERIOD);
            if (valueStr != null) {
                INITIAL_WAIT_PERIOD = Long.parseLong(valueStr);
                if (INITIAL_WAIT_PERIOD < 1) {
                    logger.info("Found invalid value, using default INITIAL_WAIT_PERIOD value: " + DEFAULT_INITIAL_WAIT_PERIOD);
                    INITIAL_WAIT_PERIOD = DEFAULT_INITIAL_WAIT_PERIOD;
                } else {
                    logger.info ("Using INITIAL_WAIT_PERIOD value " + INITIAL_WAIT_PERIOD);
                }
            } else {
                logger.info("No custom value found, using default INITIAL_WAIT_PERIOD value: " + DEFAULT_INITIAL_WAIT_PERIOD);
                INITIAL_WAIT_PERIOD = DEFAULT_INITIAL_WAIT_PERIOD;
            }
        } catch (Throwable t) {
            logger.error("Error in reading default system property values for Garbage Collection Constants: " + t.toString());
        }
    }

    /**
     * Keep the UUID association of valid VMs, so the other UUID association won't get garbage collected.
     * @param vms list of VMs visited.
     */
    public void trackVisits(Collection<VirtualMachine> vms) {
        // The size is read before and after, each under the lock, only to decide whether the
        // change is worth logging; other threads may add or remove entries in between.
        int beforeCount = 0;

        synchronized (lock) {
            beforeCount = lastVisitMap.size();
        }

        // Each trackVisit takes the lock on its own, so the pass over the collection is not atomic
        // and a collection run may interleave with it.
        for (VirtualMachine aVm : vms) {
            trackVisit (aVm);
        }

        synchronized (lock) {
            if (beforeCount != lastVisitMap.size()) {
                logger.debug("trackVisit, lastVisitMap size: " + lastVisitMap.size());
            }
        }

        // The dump is built only when trace is enabled because it walks the whole map under the
        // lock.
        if (logger.isTraceEnabled()) {
            logger.trace("Dump visit map ==> \n" + dumpVisitMap() + "<==\n");
        }
    }

    private String dumpVisitMap() {
        StringBuffer sb = new StringBuffer();
        synchronized (lock) {
            // TODO: This could be a huge string. Shortcut?
            for (String u : lastVisitMap.keySet()) {
                // Each value collection prints through VmmVisit.toString, so one line lists every
                // Pelvemex UUID held for that instance UUID.
                sb.append("instance uuid: " + u + " visit: " + lastVisitMap.get(u) + "\n");
            }
        }
        return sb.toString();
    }

    public boolean isGarbageCollectionTimerNull() {
        if (garbageCollectionTimer != null) {
            return false;
        }
        return true;
    }

    @Override
    public void accept(Event event, Object handback) {
        // Only HA_BECOME_PRIMARY, the one type selected in onServerStart, starts anything; any
        // other event is just logged.
        final EventType type = event.getType();
        logger.debug("received event:" + type);
        if (type == EventType.HA_BECOME_PRIMARY) {
            classLevelCommonLock.lock();
            try {
                // A second primary event while the timer exists leaves the current schedule alone,
                // so only one collection task ever runs.
                if (garbageCollectionTimer == null) {
                    // A daemon Timer does not keep the JVM alive at shutdown.
                    garbageCollectionTimer = new Timer(true);
                    logger.info("Garbage Collection will start after " + INITIAL_WAIT_PERIOD + " with periodicity " +
                            GARBAGE_COLLECION_PERIODICITY + ". It will consider Assoc Record stale if it older than " +
                            NO_USAGE_PERIOD);
                    // Example with defaults: the first run comes 3,600,000 ms after the event,
                    // then one every 86,400,000 ms.
                    garbageCollectionTimer.schedule(new GarbageCollectionTask(), INITIAL_WAIT_PERIOD, GARBAGE_COLLECION_PERIODICITY);
                }
            } finally {
                classLevelCommonLock.unlock();
            }
        } else {
            logger.debug("unregistered event");
        }
    }

    @Override
    public void onServerStart() throws Exception {
        // Subscribing here means no collection can start until the server has started and this
        // node is told it is primary.
        EventSelector selector = new EventSelector();
        selector.select(EventType.HA_BECOME_PRIMARY);
        EventService.getInstance().subscribe(this, selector, null);
    }

    @Override
    public void onServerStop() throws Exception {
        Log.log(Log.Message.SERVICE_STOPPING, SERVICE_NAME);
        // Locking matches accept so a stop cannot interleave with timer creation.
        classLevelCommonLock.lock();
        try {
            if (garbageCollectionTimer !=null) {
                garbageCollectionTimer.cancel();
                garbageCollectionTimer = null;
            }
        } finally {
            classLevelCommonLock.unlock();
        }
        Log.log(Log.Message.SERVICE_STOPPED, SERVICE_NAME);
    }

    /**
     * Returns null for a VM without a Pelvemex UUID, and also when no entry matches both the
     * instance UUID and the Pelvemex UUID.
     */
    protected VmmVisit getVisitVM(VirtualMachine vm) {
        // An empty Pelvemex UUID can never match, so returning early avoids the lock and the map
        // lookup.
        if (vm == null || StringUtils.isEmpty(vm.getPelvemexUuid())) {
            return null;
        }

        // The lock is reentrant for the same thread, which is why trackVisit can call this while
        // already holding it.
        synchronized (lock) {
            Collection<VmmVisit> lastVisitVMs = lastVisitMap.get(vm.uuid());
            if (lastVisitVMs != null) {
                for (VmmVisit vvm : lastVisitVMs) {
                    // Matching needs both keys: the map supplies the instance UUID and this test
                    // the Pelvemex UUID, so the same instance UUID with a new Pelvemex UUID gets a
                    // separate entry.
                    if ((vvm != null) && !StringUtils.isEmpty(vvm.pelvemexUuid) && (vvm.pelvemexUuid.equals(vm.getPelvemexUuid()))) {
                        return vvm;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Skips null VMs, a blank instance UUID or an empty Pelvemex UUID, so every stored entry has
     * both keys set.
     */
    private void trackVisit(VirtualMachine vm) {
        if (vm == null) {
            logger.debug("Encountered blank VM while tracking UUID association information.");
            return;
        }

        final String instanceUuid = vm.uuid();

        if (StringUtils.isBlank(instanceUuid) ) {
            logger.debug("Instance UUID is blank, nothing to track for UUID association.");
            return;
        }

        if (StringUtils.isEmpty(vm.getPelvemexUuid())) {
            logger.debug("Pelvemex UUID is blank, nothing to track for UUID association.");
            return;
        }

        // Lookup and insert happen under one hold of the lock so two threads tracking the same
        // pair cannot both miss and add duplicates.
        synchronized (lock) {
            VmmVisit vvm = getVisitVM(vm);
            if (vvm == null) {
                logger.trace("New VmmVisit with Pelvemex UUID " + vm.getPelvemexUuid());
                vvm = new VmmVisit (vm.getPelvemexUuid(), vm.uuid());
                lastVisitMap.put(instanceUuid, vvm);

                // Name and manager are captured only when the entry is created; later visits do
                // not refresh them.
                vvm.vmName = vm.name();
                if (vm.manager() != null) {
                    vvm.vmmName = vm.manager().managerName();
                }
                if (StringUtils.isBlank(vvm.vmmName)) {
                    Log.log(Log.Message.VCACHE_UUID_NO_MANAGER_NAME, vm.uuid(), vm.getPelvemexUuid());
                    vvm.vmmName = VMM_NOT_AVAILABLE;
                }
                logger.debug("Added to cache: " + vm.uuid() + ", " + vm.getPelvemexUuid());
            }
            // The sub mount and visit time are refreshed on every visit, new or existing; setting
            // visitTime moves the entry from the create-time rule to the visit-time rule in
            // canBeGarbageCollected.
            vvm.subMount = ServiceGroupHelper.getSyncReplSubMountForVm(instanceUuid);
            vvm.visitTime = System.currentTimeMillis();
            logger.trace ("Tracked visit: " + vvm);
        }
    }

    /**
     * Counts entries, one per pair, not distinct instance UUIDs.
     */
    public int getCachedSize() {
        int size;
        synchronized (lock) {
            size = lastVisitMap.size();
        }
        return size;
    }

    /**
     * Inner class, so it reads the outer class's statics and, for canBeGarbageCollected, the outer
     * instance's getHypervisorMultiplexor.
     */
    private class VmmVisit {
        private String vmName;
        private String vmmName;
        private long visitTime;
        /**
         * Set at construction, so entries backfilled by the collection task start their age from
         * that run.
         */
        private long createTime = System.currentTimeMillis();
        private String subMount;
        private String pelvemexUuid;
        private String instanceUuid;

        private VmmVisit(String pelvemexUuid, String instanceUuid) {
            this.visitTime = NO_VISIT_OCCURED_YET;
            this.pelvemexUuid = pelvemexUuid;
            this.instanceUuid = instanceUuid;
        }

        /**
         * Checks whether a valid visit has been recorded for this entry.
         * @return true if no visit has occurred yet or the visit time precedes the create time, false otherwise
         */
        private boolean notVisitedYet() {
          if (this.visitTime == NO_VISIT_OCCURED_YET) {
              return true;
          }
          // Any real visit recorded by trackVisit comes after construction, so this is the usual
          // visited case.
          if (this.visitTime >= this.createTime) {
              return false;
          }

          // Impossible
          logger.error("Encountered visitTime: " + this.visitTime + " earlier than createTime: " + this.createTime);
          // A visit time earlier than the create time is treated as not visited, so the stricter
          // create-time rule decides.
          return true;
        }

        /**
         * Never visited, multiplexor ready, created at T: collectable once now > T + 86,400,000.
         * Multiplexor not ready: once now > T + 1,209,600,000. Visited at V: collectable once now
         * > V + NO_USAGE_PERIOD, whatever the readiness.
         */
        private boolean canBeGarbageCollected() {
            boolean result = false;

            if (notVisitedYet()) {
                long noUsagePeriod = NO_USAGE_PERIOD;
                if (!getHypervisorMultiplexor().ready()) {
                    noUsagePeriod = VC_NOT_CONNECT_NO_USAGE_PERIOD;
                }

                if ((this.createTime + noUsagePeriod) < System.currentTimeMillis()) {
                    result = true;
                }
            } else {
                if (((this.visitTime + NO_USAGE_PERIOD) < System.currentTimeMillis())) {
                    result = true;
                }
            }

            return result;
        }

        public String getPelvemexUuid() {
            return pelvemexUuid;
        }

        public String getInstanceUuid() {
            return instanceUuid;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("(vmName: " + this.vmName);
            sb.append(" vmmName: " + this.vmmName);
            sb.append(" subMount: " + this.subMount);
            sb.append(" instanceUuid: " + this.instanceUuid);
            sb.append(" pelvemexUuid: " + this.pelvemexUuid);
            sb.append(" visitTime: " + this.visitTime);
            sb.append(" createTime: " + this.createTime + ") ");
            return sb.toString();
        }

    }

    /**
     * One run holds the lock for the backfill, selection and removal steps so trackVisit cannot
     * refresh an entry between its selection and its deletion.
     */
    class GarbageCollectionTask extends TimerTask {
        @Override
        public void run() {
            try {
                int deletionCount = 0;
                int pelvemexUuidsCount = 0;
                List<String> pelvemexUuidsToBeDeleted = new ArrayList<>();
                Map<String, String> syncReplVmIdsToBeDeleted = new HashMap<>();
                List<VmmVisit> deleteVisitVmList = new ArrayList<>();

                synchronized (lock) {
                    // The association store is the source of truth; every stored Pelvemex UUID is
                    // checked whether or not an inventory pass has seen it.
                    Set<String> allPelvemexUuids = getUuidAssociation().getAllPelvemexUuids();
                    pelvemexUuidsCount = allPelvemexUuids.size();

                    Multimap<String, VmmVisit> cachedVisitMap = singletonInstance.lastVisitMap;

                    logger.info("Start, total PelvemexUuid: " + pelvemexUuidsCount +
                            ", VmmVisit map size: " + cachedVisitMap.size());

                    // An association no pass has tracked gets a fresh unvisited entry, so its
                    // create-time clock starts now and it is collected only after a full no-usage
                    // period.
                    for (String tu : allPelvemexUuids) {
                        String iu = getUuidAssociation().getInstanceUuid(tu);
                        Collection<VmmVisit> visitVms = cachedVisitMap.get(iu);
                        boolean tracked = false;
                        // HashMultimap.get returns an empty collection for an unknown key, so an
                        // untracked instance UUID simply leaves tracked false.
                        for (VmmVisit v : visitVms) {
                            if (tu.equals(v.getPelvemexUuid())) {
                                tracked = true;
                                break;
                            }
                        }
                        if (!tracked) {
                            VmmVisit vvm = new VmmVisit(tu, iu);
                            vvm.subMount = ServiceGroupHelper.getSyncReplSubMountForVm(iu);
                            cachedVisitMap.put(iu, vvm);
                        }
                    }

                    // Stale entries are only collected here, not removed, because removing from
                    // the multimap while iterating its views would throw
                    // ConcurrentModificationException.
                    for (String key : cachedVisitMap.keySet()) {
                        Collection<VmmVisit> visitVms = cachedVisitMap.get(key);
                        for (VmmVisit vvm: visitVms) {
                            if (vvm.canBeGarbageCollected()) {
                                deleteVisitVmList.add(vvm);
                                pelvemexUuidsToBeDeleted.add(vvm.getPelvemexUuid());
                                // Only entries with a sub mount go to the sync replication
                                // cleanup, keyed by Pelvemex UUID.
                                if (!StringUtils.isBlank(vvm.subMount)) {
                                    syncReplVmIdsToBeDeleted.put(vvm.getPelvemexUuid(), vvm.subMount);
                                }
                                logger.trace("Removing " + vvm);
                            } else {
                                logger.trace("Not removing " + vvm);
                            }
                        }
                    }

                    for (VmmVisit vvm: deleteVisitVmList) {
                        // Removes only this exact pair. Other Pelvemex UUIDs under the same instance
                        // UUID stay.
                        cachedVisitMap.remove(vvm.getInstanceUuid(), vvm);
                        deletionCount++;
                        logger.debug("Removing from cache:... " + vvm.getInstanceUuid() + ":" + vvm.toString());
                    }

                    // Called even when the map is empty; the store decides what an empty request
                    // does.
                    getUuidAssociation().removeUuidAssociationFromSyncReplLog(syncReplVmIdsToBeDeleted);

                    // The store removal is skipped when nothing is stale.
                    if (!pelvemexUuidsToBeDeleted.isEmpty()) {
                        getUuidAssociation().removeUuidAssociation(pelvemexUuidsToBeDeleted);
                        logger.debug ("deleted PelvemexUuid: " + pelvemexUuidsToBeDeleted.size());
                    }
                }

                // getCachedSize takes the lock again, after the removal block has released it.
                logger.info("Finish, total PelvemexUuid: " + pelvemexUuidsCount +
                        ", VmmVisit map size: " + getCachedSize() +
                        ", deleted VmmVisit: " + deletionCount +
                        ", deleted PelvemexUuid: " + pelvemexUuidsToBeDeleted.size() +
                        ", deleted syncReplvmIds: " + syncReplVmIdsToBeDeleted.size());

                // Clean up temporary UUID association regeneration files.
                deleteTemporaryPelvemexUuidRegenerationFile();
            } catch (Throwable t) {
                // Catching Throwable keeps the task from escaping, since an exception thrown out
                // of a TimerTask ends the Timer thread and stops every later run.
                logger.error("Error encountered while running the garbage collection " + Log.backtrace(t));
            }
        }
    }

    /**
     * canBeGarbageCollected uses its ready() to choose between the normal and the longer no-usage
     * period.
     */
    public VirtualMachineManager getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    public UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    /**
     * Clears the singleton so the next getInstance builds a new one, and restores three periods to
     * defaults; GARBAGE_COLLECION_PERIODICITY is left as is until that constructor's
     * readParameters sets it.
     */
    public static void resetInstance() {
        singletonInstance = null;
        VC_NOT_CONNECT_NO_USAGE_PERIOD = 14 * DEFAULT_NO_USAGE_PERIOD;
        NO_USAGE_PERIOD = DEFAULT_NO_USAGE_PERIOD;
        INITIAL_WAIT_PERIOD = DEFAULT_INITIAL_WAIT_PERIOD;
    }

    /**
     * Deletes all entries of the temporary UUID regeneration directory.
     */
    public void deleteTemporaryPelvemexUuidRegenerationFile() {
        // A relative path handed straight to the file operations service.
        String tempFileDir = ".pelvemex-sm/.pelvemex-uuidTemp";
        FileOperationsReaddirResult readResult;
        try {
            readResult = getFileOperationService().readdir(tempFileDir);
            // Any error code other than NO_ERROR, such as a missing directory, ends the cleanup
            // silently.
            if (readResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                final List<FileAttr> fileList = readResult.dirEntries;

                if (CollectionUtils.isNotEmpty(fileList)) {
                    for (FileAttr fileAttr : fileList) {
                        // The listing includes the directory's self and parent entries, which must
                        // not be deleted recursively.
                        if (!fileAttr.getName().equals(".") && !fileAttr.getName().equals("..")) {
                            getFileOperationService().recursiveDelete(fileAttr.getPath());
                            logger.debug("Deleting temporary uuid association file " + fileAttr.getPath());
                        }
                    }
                }
            }
        } catch (PelvemexThriftException | TException e) {
            logger.debug("Failed to get file attributes for path: " + tempFileDir + " error: " + e.toString());
        }
    }

    /**
     * Lazy lookup without locking; concurrent first callers may each call the factory, and the
     * last assignment wins.
     */
    protected static FileOperations.Iface getFileOperationService() {
        if (fileOperationsService == null) {
            fileOperationsService = ServiceFactory.getFileOperationsService();
        }
        return fileOperationsService;
    }
}

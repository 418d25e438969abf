/*
 * Keeps VMs on the secondary side of sync repl service groups current with the UUID association
 * records stored on each group's submount. A single scheduled thread periodically lists the sync
 * repl groups and skips any group that is primary or has no config state. It hands each remaining
 * group to a ten-thread pool, which reads that group's records and refreshes the matching VMs. A
 * record is acted on only when its instance UUID is in the static parked set, which park fills and
 * unpark drains, or when the UUID association reports a Pelvemex UUID change. Events start the
 * scan when this server becomes HA primary, remove deleted VMs from the parked set, and trigger an
 * immediate manager refresh when a group turns primary.
 */
package com.pelvemex.vm;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.persist.Updatable;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.event.ServiceGroupStateChangedEvent;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.SyncReplPersistanceService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Periodically scans sync repl service groups where this side is secondary, reads their UUID
 * association records from the group's submount, and refreshes each VM that is parked or whose
 * Pelvemex UUID changed on the primary.
 */
public class SyncReplSecondaryUuidUpdatesService implements ManagementService, EventSubscriber {

    private static Logger logger = Logger.getLogger("server");
    /**
     * Created by init and cleared by onServerStop; it is the null value that lets init schedule
     * the scan again after a stop.
     */
    private ScheduledExecutorService executor = null;
    /**
     * Kept so onServerStop can also shut down the worker pool owned by the scan task, which the
     * scheduled executor's shutdown does not reach.
     */
    private ScanSyncReplSecTask scanTask = null;

    private final static String LOG_PREFIX = "SR-UUID - ";
    /**
     * Instance UUIDs waiting for a refresh, shared across the JVM and guarded by the class monitor
     * through the static synchronized park, unpark and isParked.
     */
    private static Set<String> parkedInstanceUuids = new HashSet<>();
    private static SyncReplSecondaryUuidUpdatesService instance = null;

    /**
     * Both timings are read once, when the class loads; with the defaults the first scan runs 120
     * seconds after init and each later scan starts 180 seconds after the previous run returns.
     */
    private static final int INITIAL_DELAY_IN_SEC = Constants
            .getAsInt("com.pelvemex.vm.syncrepl.sec.uuid.service.delay.sec", 2 * 60);
    private static final int INTERVAL_BETWEEN_RUNS_IN_SEC = Constants
            .getAsInt("com.pelvemex.vm.syncrepl.sec.uuid.service.interval.sec", 3 * 60);

    /**
     * Because the subscription happens here, the event handlers are live as soon as getInstance
     * first builds the singleton, before onServerStart schedules any scan.
     */
    protected SyncReplSecondaryUuidUpdatesService() {
        EventSelector selector = new EventSelector();
        selector.select(EventType.HA_BECOME_PRIMARY);
        selector.select(EventType.VM_DELETED);
        selector.select(EventType.SYNC_REPL_STATE_CHANGED);
        EventService.getInstance().subscribe(this, selector, null);
    }

    /**
     * Synchronized so that concurrent first calls build and subscribe only one instance.
     */
    public static synchronized SyncReplSecondaryUuidUpdatesService getInstance() {
        if (instance == null) {
            instance = new SyncReplSecondaryUuidUpdatesService();
        }
        return instance;
    }

    @Override
    public void onServerStart() throws Exception {
        Log.log(Log.Message.SERVICE_STARTING, new Object[]{"SyncReplSecondaryUuidUpdates"});
        init();
        Log.log(Log.Message.SERVICE_STARTED, new Object[]{"SyncReplSecondaryUuidUpdates"});
    }

    @Override
    public void onServerStop() throws Exception {
        logger.debug(LOG_PREFIX + " SyncReplSecondaryUuidUpdates service sto on onServerStop");
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (scanTask != null) {
            scanTask.threadPoolExe.shutdown();
            scanTask = null;
        }
    }

    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        try {
            if (type == EventType.HA_BECOME_PRIMARY) {
                try {
                    logger.debug(LOG_PREFIX + " Got HA_BECOME_PRIMARY event, so starting the SyncReplSecondaryUuidUpdates..");
                    // A second HA_BECOME_PRIMARY without a stop in between adds no second scan,
                    // because init does nothing while the executor exists.
                    onServerStart();
                } catch (Throwable t) {
                    logger.error(LOG_PREFIX + " Error starting the SyncReplSecondaryUuidUpdates. Reason:  " + t.getLocalizedMessage());
                }
            } else if (type == EventType.VM_DELETED) {
                @SuppressWarnings("unchecked")
                Set<DeletedVmRecord> deletedRecords = (Set<DeletedVmRecord>) event.getUserData();
                if (CollectionUtils.isNotEmpty(deletedRecords)) {
                    logger.debug(LOG_PREFIX + "SyncReplSecondaryUuidUpdates received a VM_DELETED event.");
                    for (DeletedVmRecord record : deletedRecords) {
                        unpark(record.getVcenterUuid());
                    }
                }
            } else if (type == EventType.SYNC_REPL_STATE_CHANGED) {
                ServiceGroupStateChangedEvent syncReplChangedEvent = (ServiceGroupStateChangedEvent)event;
                // Other states of a changed group are ignored here; the periodic scan covers
                // secondaries.
                if (syncReplChangedEvent.getState() == ServiceGroupStateChangedEvent.State.PRIMARY) {
                    //Refreshing immediately when a sync repl service group becomes primary
                    refreshVMs(event);
                }
            }
        } catch (Exception e) {
            logger.debug(LOG_PREFIX + "Error during accept( ) , event : " + type, e);
        }
    }

    /**
     * Runs the refresh on a throwaway single thread so the event callback returns at once;
     * shutdown still lets the queued task run and then lets the thread end.
     */
    private void refreshVMs(Event event) {
        ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
        refreshExecutor.execute(new RefreshVMs(event));
        refreshExecutor.shutdown();
    }

    /**
     * Walks the members of each group named in the event and refreshes the manager of each member
     * in turn; a RefreshError moves on to the next member.
     */
    private class RefreshVMs implements Runnable {
        Event event;

        public RefreshVMs(Event event) {
            this.event = event;
        }

        @Override
        public void run() {
            assert event.getUserData() != null : "Invalid user data for the event " + event.getType();
            @SuppressWarnings("unchecked")
            Collection<String> svgs = (ArrayList<String>)event.getUserData();

            if (CollectionUtils.isNotEmpty(svgs)) {
                for (String svgId : svgs) {
                    ServiceGroup svg = getServiceGroupManager().getServiceGroup(svgId);
                    // Assumes every ID resolves to a GenericServiceGroup; asserts run only when
                    // the JVM enables them.
                    assert svg instanceof GenericServiceGroup : "Sync repl service group is not instance of generic service group";
                    GenericServiceGroup gSvg = (GenericServiceGroup) svg;
                    Collection<ServiceGroupMember> mems = gSvg.getMembershipManager().getAllMembers();
                    if (CollectionUtils.isNotEmpty(mems)) {
                        for (ServiceGroupMember m : mems) {
                            assert m.getInstanceUuid() != null : "ServiceGroupMember instanceId is null";
                            if (StringUtils.isNotBlank(m.getInstanceUuid())) {
                                VirtualMachineManager vmm = getHypervisorMultiplexor().getManagerForVM(m.getInstanceUuid());
                                if (vmm != null) {
                                    try {
                                        vmm.refresh();
                                        // Returning here ends the whole run, including any
                                        // remaining groups, so at most one manager refresh
                                        // completes per event.
                                        return;
                                    } catch (VirtualMachineManager.RefreshError e) {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the scheduler at most once per start; the scan task comes from an overridable
     * factory method, so a subclass can supply its own.
     */
    private void init() {
        if (executor == null) {
            logger.debug(LOG_PREFIX + "delaying the first execution of the SyncReplSecondaryUuidUpdates by : " + INITIAL_DELAY_IN_SEC + " seconds");
            executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("SyncReplSecCheckTask"));
            scanTask = getNewScanSyncReplSecTask();
            // The fixed delay is measured from the end of a run, but run returns once it has
            // handed work to the pool, so pool tasks from one scan may still be running when the
            // next scan starts. An exception escaping run would suppress all later executions,
            // which is why run catches every Exception.
            executor.scheduleWithFixedDelay(scanTask, INITIAL_DELAY_IN_SEC, INTERVAL_BETWEEN_RUNS_IN_SEC, TimeUnit.SECONDS);
        }
    }

    protected ScanSyncReplSecTask getNewScanSyncReplSecTask() {
        return new ScanSyncReplSecTask();
    }

    class ScanSyncReplSecTask implements Runnable {
        /**
         * Bounded to ten threads, so groups beyond that wait in the pool's queue. The pool belongs
         * to this task instance and is shut down separately in onServerStop.
         */
        ExecutorService threadPoolExe = Executors.newFixedThreadPool(10);
        @Override
        public void run() {
            logger.debug(LOG_PREFIX + "Starting ScanSyncReplSecTask run");
            try {
                Collection<GenericServiceGroup> svgs = getServiceGroupManager().refreshAndGetSyncReplServiceGroups();
                if (CollectionUtils.isNotEmpty(svgs)) {
                    for (GenericServiceGroup svg : svgs) {
                        if (svg != null) {
                            SyncReplConfigState state = getServiceGroupManager().getSyncReplConfigState(svg.getId());
                            if (state == null || state.getIsPrimary()) {
                                //Only secondaries with a known config state are updated.
                                continue;
                            }
                            final UpdateSyncReplSecUuidAssocTask sec = getUpdateSyncReplSecUuidAssocTask(svg);
                            // Each group runs inside a wrapper that logs its exception together
                            // with the submount, so one failing group does not stop the others.
                            threadPoolExe.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        sec.run();
                                    } catch (Exception e) {
                                        logger.error(LOG_PREFIX + "Sync Repl Sec Uuid update exception on " + sec.svg.getSyncReplSubmount(), e);
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(LOG_PREFIX + "Sync Repl Sec Uuid update exception", e);
            }
        }
        /**
         * Overridable factory, so a subclass can substitute the per-group task.
         */
        protected UpdateSyncReplSecUuidAssocTask getUpdateSyncReplSecUuidAssocTask(GenericServiceGroup svg) {
            return new UpdateSyncReplSecUuidAssocTask(svg);
        }
    }

    /**
     * Processes one secondary group's association records; a new instance is created for each
     * group on each scan, so none is reused across runs.
     */
    class UpdateSyncReplSecUuidAssocTask implements Runnable {
        GenericServiceGroup svg;
        public UpdateSyncReplSecUuidAssocTask(GenericServiceGroup svg) {
            this.svg = svg;
        }
        @Override
        public void run() {
            // An empty or null record list means there is nothing to do for this group.
            List<Updatable> uuids = getSyncReplPersistenceService().readUuidAssocRecordsFromFile(svg.getSyncReplSubmount());
            if (CollectionUtils.isNotEmpty(uuids)) {
                for (Updatable u : uuids) {
                    // Every record is cast to UuidAssocRecord; any other type throws, the scan
                    // wrapper logs it, and the rest of this group's records wait for the next
                    // scan.
                    UuidAssociation.UuidAssocRecord uuid = (UuidAssociation.UuidAssocRecord)u;
                    // A record is handled only if its VM is parked or its Pelvemex UUID changed. A
                    // blank instance UUID never counts as parked.
                    if (isParked(uuid.getInstanceUuid()) || hasPrimaryVmPelvemexUuidChanged(uuid) ) {
                        assert StringUtils.isNotBlank(uuid.getHypervisorId()) : "HypervisorManagertID is empty " + uuid.toString();
                        logger.debug(LOG_PREFIX + "Found " + uuid.getInstanceUuid() + " parked VM on sync repl secondary submount "
                                + svg.getSyncReplSubmount());
                        // The record's hypervisor ID selects the manager; a null manager skips the
                        // cache update and the refresh, but the VM is still unparked below.
                        VirtualMachineManager vmm = getHypervisorMultiplexor().getManagerByUuid(uuid.getHypervisorId());
                        if (vmm != null) {
                            // Caches are updated from the record before the VM refresh, so the
                            // refresh sees the new association; the update stays in place even
                            // when the refresh then finds no VM.
                            getUuidAssociation().updateCaches(uuid);
                            logger.debug(LOG_PREFIX + "Issing Sync Repl Sec VM refresh on " + uuid.getInstanceUuid());
                            VirtualMachine vm = vmm.refreshVm(uuid.getInstanceUuid());
                            if (vm != null) {
                                logger.debug(LOG_PREFIX + "Sync Repl Sec VM refreshed " + uuid.getInstanceUuid());
                                //Refresh the VM in the warehouse
                                getWarehouseManagerService().refreshVm(new ArrayList<>(Arrays.asList(uuid.getInstanceUuid())));
                                getSyncReplPersistenceService().updateToSyncReplUuidMap(svg.getSyncReplSubmount(), uuid);
                            } else {
                                logger.debug(LOG_PREFIX + "VM is null for ID : " + uuid.getInstanceUuid());
                            }
                        } else {
                            logger.debug(LOG_PREFIX + "VMM is null for ID : " + uuid.getHypervisorId());
                        }
                        // The VM is unparked whatever the refresh outcome. It is only retried if
                        // the Pelvemex UUID change is still detected or park is called again.
                        unpark(uuid.getInstanceUuid());
                    }
                }
            }
        }

        protected SyncReplPersistanceService getSyncReplPersistenceService() {
            return SyncReplPersistanceService.getInstance();
        }
    }

    /**
     * Static and synchronized on the class, like park and unpark, so checks and updates from scan
     * workers and event threads are serialized.
     */
    protected static synchronized boolean isParked(String instanceId) {
        if (StringUtils.isBlank(instanceId)) {
            return false;
        }
        return parkedInstanceUuids.contains(instanceId);
    }

    protected static synchronized void unpark(String instanceId) {
        // Removing an absent ID does nothing; the log line appears only when the ID was actually
        // parked.
        if (parkedInstanceUuids.remove(instanceId)) {
            logger.debug(LOG_PREFIX +"Unparking sync repl secondary VM " + instanceId);
        }
    }

    /**
     * Public entry point that marks a VM for handling on the next scan; adding an ID that is
     * already parked changes nothing and logs nothing.
     */
    public static synchronized void park(String instanceId) {
        if (parkedInstanceUuids.add(instanceId)) {
            logger.debug(LOG_PREFIX + "Parking sync repl secondary VM " + instanceId);
        }
    }

    /**
     * Delegates the comparison to the UUID association singleton and only adds a debug log when it
     * reports a change.
     */
    protected boolean hasPrimaryVmPelvemexUuidChanged(UuidAssociation.UuidAssocRecord uuid) {
        if (getUuidAssociation().hasPelvemexUuidChange(uuid)) {
            logger.debug(LOG_PREFIX + "Pelvemex UUID changed - primary VM : " + uuid.toString());
            return true;
        }
        return false;
    }

    @VisibleForTesting
    protected synchronized int getParkedInstanceSizeForTesting() {
        return parkedInstanceUuids.size();
    }

    @VisibleForTesting
    protected synchronized void getParkedInstanceClearForTesting() {
        parkedInstanceUuids.clear();
    }

    /**
     * The collaborator singletons are looked up on each call through overridable methods, so a
     * subclass can substitute any of them.
     */
    protected HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    protected ServiceGroupManagerImpl getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    protected UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    public WarehouseManagerService getWarehouseManagerService() {
        return WarehouseManagerService.getInstance();
    }
}

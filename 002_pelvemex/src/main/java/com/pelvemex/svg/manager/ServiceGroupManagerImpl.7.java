package com.pelvemex.svg.manager;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.generated.SyncReplConfigStatus;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.sm.common.util.LRUCache;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.syncrepl.QuorumServerState;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.syncrepl.model.SyncReplError;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.thrift.TException;

/**
 * Keeps the synchronous replication state of each service group. It polls the file system for
 * state, keeps a short history per group, persists changed states and publishes events when the
 * state or this VMstore's primary role changes.
 */
public class ServiceGroupManagerImpl implements ServiceGroupManager, ManagementService, EventSubscriber {

    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("svg");
    /**
     * Held while the three state maps below are updated, and when reading a state by submount.
     */
    protected static final Object stateLock = new Object();
    /**
     * This is a fair lock. Single-group pause/resume takes the read lock, so calls for different
     * groups can overlap. Pause/resume-all and the persisting of polled states take the write lock
     * and exclude each other and every single-group call.
     */
    private static ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock(true);

    /**
     * For each service group ID, a history of polled states keyed by their timestamp in
     * milliseconds. Its capacity comes from getSyncReplConfigStatesCacheSize().
     */
    protected Map<String, LRUCache<Long, SyncReplConfigState>> svgStates = new HashMap<>();
    /**
     * The last state seen for each service group ID. Change detection compares against it, and it
     * is the base state when the file system cannot be queried.
     */
    protected Map<String, SyncReplConfigState> latestSvgStates = new HashMap<>();
    /**
     * The same latest states, keyed by the group's sync replication submount instead of its ID.
     */
    protected Map<String, SyncReplConfigState> latestSvgStatesBySubmounts = new HashMap<>();
    PerformanceTimer pTimer = new PerformanceTimer("getSyncReplConfigStates");

    @VisibleForTesting
    protected void validateSyncReplFailoverRequest(String svgId, String newPrimaryIp) {
        GenericServiceGroup sg = (GenericServiceGroup) getServiceGroup(svgId);
        if (sg == null) {
            throw new IllegalArgumentException("Can not find this service group: " + svgId
                    + ". Please make sure the service group does exist.");
        }
        SyncReplConfig config = sg.getSyncReplConfig();
        if (config == null) {
            throw new IllegalArgumentException(
                    "There is no synchronous replication configuration associated with this service group: " + sg
                            .getName() + ". Please pick a service group with synchronous replication configuration.");
        }
        SyncReplConfigState syncReplConfigState = getSyncReplConfigState(svgId);
        if ((syncReplConfigState != null) && (syncReplConfigState.getState()
                .equals(SyncReplConfigStatus.Paused.name()))) {
            throw new IllegalArgumentException(
                    "This synchronous replication configuration is paused. Please resume then try "
                            + "manual failover again.");
        }

        boolean foundIp = false;
        // The label lets the match inside the loop leave the whole block at once.
        foo: {
            if (!config.getThisVmStoreInfo().getIpAddress().equalsIgnoreCase(newPrimaryIp)) {
                for (SyncReplVmStoreInfo vms : config.getOtherVmStoresInfo()) {
                    if (vms.getIpAddress().equalsIgnoreCase(newPrimaryIp)) {
                        foundIp = true;
                        break foo;
                    }
                }
            } else {
                foundIp = true;
            }
        }

        if (!foundIp) {
            throw new IllegalArgumentException("New Primary IP " + newPrimaryIp
                    + " does not belong to this synchronous replication configuration. Please enter IP of a "
                    + "participating VMstore");
        }
    }

    @Override
    public SyncReplError pauseSyncRepl(String svgId)
            throws ServiceGroupException, TException, InterruptedException {
        logger.debug("Received pauseSyncRepl request for service group ID=" + svgId);
        return pauseOrResumeSyncRepl(svgId, true);
    }

    @Override
    public SyncReplError resumeSyncRepl(String svgId)
            throws ServiceGroupException, TException, InterruptedException {
        logger.debug("Received resumeSyncRepl request for service group ID=" + svgId);
        return pauseOrResumeSyncRepl(svgId, false);
    }

    /**
     * Takes the global read lock, then this group's semaphore, and the finally block releases
     * both. Only one ID is sent, so the first error code is the result for this group.
     */
    private SyncReplError pauseOrResumeSyncRepl(String svgId, boolean isPause)
            throws ServiceGroupException, TException, InterruptedException {
        Semaphore semaphore = getServiceGroupSemaphore(svgId);
        try {
            globalLock.readLock().lock();

            semaphore.acquire();
            ServiceGroup sg = getServiceGroup(svgId);
            if (sg == null) {
                throw new ServiceGroupException(
                        "There is no service group associated with this ID: " + svgId
                                + ". Please make sure the service group does exist.");
            }
            SyncReplConfig syncReplConfig = sg.getSyncReplConfig();
            if (syncReplConfig == null) {
                throw new ServiceGroupException(
                        "There is no synchronous replication configuration on this service group: " + svgId
                                + ". Please pick a service group with synchronous replication configuration and "
                                + "try again.");
            }
            List<Long> ids = new ArrayList<>();
            long syncReplId = syncReplConfig.getSyncReplId();
            ids.add(syncReplId);
            List<SyncReplErrorCode> errors;
            if (isPause) {
                // The second argument is true to pause and false to resume.
                errors = getSyncReplService().pauseSyncReplConfigs(ids, true);
            } else {
                errors = getSyncReplService().pauseSyncReplConfigs(ids, false);
            }

            return ServiceGroupHelper.adaptSyncReplError(sg.getId(), sg.getName(), errors.get(0));

        } catch (ServiceGroupException | TException | InterruptedException e) {
            logger.debug(Log.backtrace(e));
            logger.error(
                    "Pausing/Resuming syncrepl config failed, please retry. Error = " + ExceptionUtils.getMessage(e));
            throw e;
        } finally {
            semaphore.release();
            globalLock.readLock().unlock();
        }
    }

    @Override
    public List<SyncReplError> pauseAllSyncRepl() throws ServiceGroupException {
        logger.debug("Received pauseAllSyncRepl request");
        return pauseOrResumeAllSyncRepl(true);
    }

    @Override
    public List<SyncReplError> resumeAllSyncRepl() throws ServiceGroupException {
        logger.debug("Received resumeAllSyncRepl request");
        return pauseOrResumeAllSyncRepl(false);
    }

    /**
     * Holds the write lock for the whole batch, so no single-group pause/resume or state persist
     * runs alongside it. Groups without a config are skipped.
     */
    private List<SyncReplError> pauseOrResumeAllSyncRepl(boolean isPause) throws ServiceGroupException {
        try {
            globalLock.writeLock().lock();

            List<SyncReplError> ret = new ArrayList<>();
            Collection<GenericServiceGroup> syncReplSGs = getSyncReplServiceGroups();
            List<Long> ids = new ArrayList<>();
            Map<Long, String> syncReplIdToNameMap = new LinkedHashMap<>();
            Map<Long, String> syncReplIdToSGIdMap = new LinkedHashMap<>();
            for (GenericServiceGroup sg : syncReplSGs) {
                SyncReplConfig config = sg.getSyncReplConfig();
                if (config == null) {
                    logger.debug(
                            "getSyncReplServiceGroups returns service group that doesn't have synchronous replication" +
                                    " configs.");
                    continue;
                }
                long syncReplId = config.getSyncReplId();
                ids.add(syncReplId);
                syncReplIdToNameMap.put(syncReplId, sg.getName());
                syncReplIdToSGIdMap.put(syncReplId, sg.getId());
            }
            try {
                List<SyncReplErrorCode> errors;
                if (isPause) {
                    errors = getSyncReplService().pauseSyncReplConfigs(ids, true);
                } else {
                    errors = getSyncReplService().pauseSyncReplConfigs(ids, false);
                }

                // The error codes are read in the order of ids. Entry i is mapped back to its
                // group ID and name through ids.get(i).
                for (int i = 0; i < errors.size(); i++) {
                    ret.add(ServiceGroupHelper
                            .adaptSyncReplError(syncReplIdToSGIdMap.get(ids.get(i)), syncReplIdToNameMap.get(ids.get(i)),
                                    errors.get(i)));
                }

            } catch (TException e) {
                logger.error(e.toString());
                logger.debug(Log.backtrace(e));
                // Callers only ever see a ServiceGroupException for a Thrift failure.
                throw new ServiceGroupException(e);
            }
            return ret;
        } finally {
            globalLock.writeLock().unlock();
        }
    }

    public boolean isSyncReplIdValid(long id) {
        // Sync repl IDs that are not positive are considered to be invalid.
        return id > 0;
    }

    /**
     * Integer division. A 10 second timer gives 600000 / 10000 = 60 entries. An interval longer
     * than ten minutes gives 0, and an interval of 0 throws ArithmeticException.
     */
    protected int getSyncReplConfigStatesCacheSize() {
        // Keep 10 minute cache
        return getTotalPollPeriodInMs() / getSyncReplGetStateTimerIntervalInMs();
    }

    @VisibleForTesting
    protected int getTotalPollPeriodInMs() {
        return 10 * 60 * 1000;
    }

    @VisibleForTesting
    public void retrieveAndPersistSyncReplConfigStatesAndPublishEvents(boolean updateLatestOnly)
            throws TException {
        // Get database service groups for syncrepl states.
        Collection<GenericServiceGroup> dbSyncReplServiceGroups = getSyncReplServiceGroups();
        if (CollectionUtils.isEmpty(dbSyncReplServiceGroups)) {
            return;
        }
        for (GenericServiceGroup dbSyncReplServiceGroup : dbSyncReplServiceGroups) {
            if (dbSyncReplServiceGroup == null) {
                throw new IllegalArgumentException("Can not process null service group.");
            }
            if (StringUtils.isBlank(dbSyncReplServiceGroup.getId())) {
                throw new IllegalArgumentException("Can not retrieve state without service group ID.");
            }
        }

        // Get fs syncrepl states
        Map<Long, ServiceGroup> replidToServiceGroupMap = getReplIdToServiceGroupMap(dbSyncReplServiceGroups);
        // Holds only groups with a positive sync replication ID.
        List<Long> dbSyncReplIds = new ArrayList<>(replidToServiceGroupMap.keySet());

        try {
            // This result is used only for the quorum server consistency check. The overload below
            // queries the states again on its own.
            List<SyncReplGetStateInfo> fsSyncReplGetStateInfos = getSyncReplService().getSyncReplState(dbSyncReplIds);

            // Update the states of the database service groups.
            retrieveAndPersistSyncReplConfigStatesAndPublishEvents(dbSyncReplServiceGroups, updateLatestOnly);

            // Check database and fs quorum server consistency
            checkDbAndFsQuorumServerConsistency(dbSyncReplServiceGroups, fsSyncReplGetStateInfos);
        } catch (TException e) {
            // Marks "QuorumServerState.connectionState" as DISCONNECTED if FS is not running, else UNKNOWN.
            retrieveAndPersistSyncReplConfigStatesAndPublishEvents(dbSyncReplServiceGroups, updateLatestOnly);
            // Rethrow the exception to the caller
            throw e;
        } catch (ThriftServerCommunicationException e) {
            // Marks "QuorumServerState.connectionState" as DISCONNECTED if FS is not running, else UNKNOWN.
            retrieveAndPersistSyncReplConfigStatesAndPublishEvents(dbSyncReplServiceGroups, updateLatestOnly);
            // Rethrow the exception to the caller
            throw e;
        }

    }

    /**
     * Fetches the states, records them, and persists the ones that changed. It then publishes
     * events for status changes and for changes of this VMstore's primary role. The timer and the
     * hourly stats log run even when a step throws.
     */
    protected void retrieveAndPersistSyncReplConfigStatesAndPublishEvents(
            Collection<GenericServiceGroup> groups, boolean updateLatestOnly) throws TException {
        Map<String, SyncReplConfigState> states;
        boolean isReplIdToSvgMapNotEmpty = false;
        Map<Long, ServiceGroup> replidToServiceGroupMap = null;
        try {
            pTimer.start();

            replidToServiceGroupMap = getReplIdToServiceGroupMap(groups);
            isReplIdToSvgMapNotEmpty = MapUtils.isNotEmpty(replidToServiceGroupMap);
            if (replidToServiceGroupMap == null) {
                return;
            }

            states = getSyncReplStates(groups);

            logSyncReplStates(states, true);

            Map<String, SyncReplConfigState> svgStateAndStatsChange = new HashMap<>();
            Collection<String> svgIdsWithStateChange = new ArrayList<>();
            Collection<String> svgIdsWithPrimaryChangedToSecondary = new ArrayList<>();
            Collection<String> svgIdsWithSecondaryChangedToPrimary = new ArrayList<>();

            updateCacheAndGetChangedSvgIDs(updateLatestOnly,
                    states,
                    svgStateAndStatsChange,
                    svgIdsWithStateChange,
                    svgIdsWithPrimaryChangedToSecondary,
                    svgIdsWithSecondaryChangedToPrimary);


            if (!svgStateAndStatsChange.isEmpty()) {
                // Persist states
                logger.debug("Found service groups that have changed, trying to persist them...");
                logSyncReplStates(svgStateAndStatsChange, false);
                try {
                    // Persisting runs under the write lock so it cannot interleave with
                    // pause/resume. The latest states are already updated at this point. If
                    // persisting fails, the next poll sees no change for these states unless they
                    // change again.
                    globalLock.writeLock().lock();
                    persistServiceGroupStates(svgStateAndStatsChange);
                } catch (ServiceGroupException e) {
                    logger.error(e);
                } finally {
                    globalLock.writeLock().unlock();
                }
                // Posted even when persisting failed.
                postServiceGroupChangedEvent();
            }
            if (!svgIdsWithStateChange.isEmpty()) {
                logger.debug("Found service groups that have changed states.");
                // Publish events
                Collection<ServiceGroup> svgs = new ArrayList<>();
                for (ServiceGroup svg : replidToServiceGroupMap.values()) {
                    if (svg == null) {
                        continue;
                    }
                    if (svgIdsWithStateChange.contains(svg.getId())) {
                        svgs.add(svg);
                    }
                }
                publishServiceGroupVMEvents(svgs);
            }

            if (!svgIdsWithPrimaryChangedToSecondary.isEmpty()) {
                logger.debug("Found service groups for which this vmstore changed from primary to secondary.");
                // Publish vmstore from primary to secondary events
                Collection<String> svgs = new ArrayList<>();
                for (ServiceGroup svg : replidToServiceGroupMap.values()) {
                    if (svg == null) {
                        continue;
                    }
                    if (svgIdsWithPrimaryChangedToSecondary.contains(svg.getId())) {
                        svgs.add(svg.getId());
                    }
                }
                publishServiceGroupPrimaryChangedToSecondaryEvents(svgs);
            }

            if (!svgIdsWithSecondaryChangedToPrimary.isEmpty()) {
                logger.debug("Found service groups for which this vmstore changed from secondary to primary.");
                // Publish vmstore secondary to primary events
                Collection<String> svgs = new ArrayList<>();
                for (ServiceGroup svg : replidToServiceGroupMap.values()) {
                    if (svg == null) {
                        continue;
                    }
                    if (svgIdsWithSecondaryChangedToPrimary.contains(svg.getId())) {
                        svgs.add(svg.getId());
                    }
                }
                publishServiceGroupSecondaryChangedToPrimaryEvents(svgs);
            }
        } finally {
            pTimer.stop();
            // Stats are logged at most hourly, and only when at least one group had a valid ID.
            if (isReplIdToSvgMapNotEmpty && replidToServiceGroupMap != null) {
                LogThrottler.logHourly(
                        pTimer.getName(),
                        Log.Message.SYNC_REPL_SVG_STATS,
                        replidToServiceGroupMap.size(),
                        pTimer.toString()
                                             );
            }
        }
    }

    @VisibleForTesting
    protected SyncReplConfigState getSyncReplState(GenericServiceGroup gsg) throws TException {
        if (StringUtils.isBlank(gsg.getId())) {
            throw new IllegalArgumentException("Can not retrieve state without service group ID.");
        }

        Map<String, SyncReplConfigState> states;
        // This is a special case so getSyncReplStates would return a single element map.
        states = getSyncReplStates(Collections.singletonList(gsg));
        return states.get(gsg.getId());
    }

    /**
     * Returns states keyed by service group ID. Groups whose file system entry carries an error
     * code are logged and left out. When the query fails, the result comes from the fallback built
     * on the last known states.
     */
    private Map<String, SyncReplConfigState> getSyncReplStates(Collection<GenericServiceGroup> groups)
            throws TException {
        for (GenericServiceGroup serviceGroup : groups) {
            if (serviceGroup == null) {
                throw new IllegalArgumentException("Can not process null service group.");
            }
            if (StringUtils.isBlank(serviceGroup.getId())) {
                throw new IllegalArgumentException("Can not retrieve state without service group ID.");
            }
        }

        Map<Long, ServiceGroup> replidToServiceGroupMap = getReplIdToServiceGroupMap(groups);

        if (MapUtils.isEmpty(replidToServiceGroupMap)) {
            return Collections.emptyMap();
        }

        Map<String, SyncReplConfigState> states = new HashMap<>();
        if (MapUtils.isNotEmpty(replidToServiceGroupMap)) {
            List<SyncReplGetStateInfo> fsStates = null;
            try {
                fsStates =
                        getSyncReplService().getSyncReplState(new ArrayList<>(replidToServiceGroupMap.keySet()));
            } catch (TException e) {
                LogThrottler.logHourly(
                        Log.Message.UI_SYNC_REPL_GET_STATE_FAILED,
                        replidToServiceGroupMap.keySet().toString(),
                        e.getMessage()
                                      );
                return handleSyncReplGetStateThriftException(replidToServiceGroupMap);
            } catch (ThriftServerCommunicationException e) {
                LogThrottler.logHourly(
                        Log.Message.UI_SYNC_REPL_GET_STATE_FAILED,
                        replidToServiceGroupMap.keySet().toString(),
                        e.getMessage()
                                      );
                return handleSyncReplGetStateThriftException(replidToServiceGroupMap);
            }

            for (SyncReplGetStateInfo fsState : fsStates) {
                if (SyncReplErrorCode.SyncReplErrNoError == fsState.getErrorCode()) {
                    assert fsState != null : "FS return null state";
                    assert isSyncReplIdValid(fsState.replId) : "FS returns invalid syncrepl ID" + fsState.replId
                            + " with OK error code.";

                    // This local timestamp becomes the history cache key for the state.
                    long ts = System.currentTimeMillis();
                    String svgId = replidToServiceGroupMap.get(fsState.getReplId()).getId();
                    assert (!StringUtils.isBlank(svgId)) : "svg is null";
                    SyncReplConfigState state = adaptSyncReplConfigState(ts, svgId,
                            replidToServiceGroupMap.get(fsState.getReplId()).getName(), fsState);
                    states.put(svgId, state);
                } else {
                    logger.debug(
                            "FS returns error code " + fsState.getErrorCode() + " for " + fsState.getReplId());
                }
            }
        }

        return states;

    }

    /**
     * Copies each last known state with a new timestamp and quorum connection state, and keeps its
     * quorum error. All copies share one timestamp. Groups with no earlier state are left out of
     * the result.
     */
    private Map<String, SyncReplConfigState> handleSyncReplGetStateThriftException(
            Map<Long, ServiceGroup> replidToServiceGroupMap) {
        Map<String, SyncReplConfigState> states = new HashMap<>();
        Date currentDate = new Date();

        boolean isFSRunning = Util.isFileSystemRunning();

        // Mark 'QuorumServerState.connectionState' as UNKNOWN if FS is running, else DISCONNECTED,
        // and update the last update time stamp.
        QuorumServerState.ConnectionState qsState =
                isFSRunning ? QuorumServerState.ConnectionState.UNKNOWN : QuorumServerState.ConnectionState.DISCONNECTED;
        if (replidToServiceGroupMap != null) {
            for (ServiceGroup group : replidToServiceGroupMap.values()) {

                SyncReplConfigState state = latestSvgStates.get(group.getId());
                if (state == null) {
                    // No earlier state is known for this service group.
                    continue;
                }
                SyncReplConfigState newState = new SyncReplConfigState(currentDate, state.getIsPrimary(),
                        state.getState(), state.getError(), state.getDatastoreUuidFromFs(),
                        state.isConnectedToPeer(), new QuorumServerState(qsState,
                        state.getQuorumServerState().getQuorumServerError()
                ));
                states.put(group.getId(), newState);
                logger.debug3(
                        "Updated quorum server connection state to '" + qsState
                                + "' for service group '" + group.getName() + "' due to FS thrift api failure.");
            }
        }
        return states;

    }

    /**
     * Runs entirely under stateLock. The three collections passed in are filled as outputs. When
     * updateLatestOnly is false, every state also goes into the history. Two states with the same
     * millisecond timestamp overwrite each other there.
     */
    private void updateCacheAndGetChangedSvgIDs(
            boolean updateLatestOnly,
            Map<String, SyncReplConfigState> states,
            Map<String, SyncReplConfigState> svgStateAndStatsChange,
            Collection<String> svgIdsWithStateChange,
            Collection<String> svgIdsWithPrimaryChangedToSecondary,
            Collection<String> svgIdsWithSecondaryChangedToPrimary
                                               ) {
        synchronized (stateLock) {
            for (String svgId : states.keySet()) {
                SyncReplConfigState state = states.get(svgId);
                if (!updateLatestOnly) {
                    LRUCache<Long, SyncReplConfigState> cache = svgStates.get(svgId);
                    if (cache == null) {
                        cache = new LRUCache<>(getSyncReplConfigStatesCacheSize());
                        svgStates.put(svgId, cache);
                    }
                    cache.put(state.getLastUpdatedTime().getTime(), state);
                }

                boolean hasAnyChange = false;
                boolean hasStateChange = false;
                SyncReplConfig syncReplConfig = null;
                ServiceGroup sg = null;
                SyncReplConfigState oldState = latestSvgStates.get(svgId);

                // Retrieve service group from the database.
                sg = getServiceGroupPersistence().getServiceGroup(svgId);

                // The first state seen for a group counts as a change and as a status change. It
                // is never reported as a primary role change.
                if (oldState == null) {
                    hasAnyChange = true;
                    hasStateChange = true;
                } else {
                    if (!oldState.equals(state)) {
                        hasAnyChange = true;

                        // Role changes are only checked when the new state differs from the old
                        // one.
                        if (oldState.getIsPrimary() && !state.getIsPrimary()) {
                            // Has changed from primary to secondary
                            svgIdsWithPrimaryChangedToSecondary.add(svgId);
                        }

                        if (!oldState.getIsPrimary() && state.getIsPrimary()) {
                            // Has changed from secondary to primary
                            svgIdsWithSecondaryChangedToPrimary.add(svgId);
                        }
                    }
                    if (sg != null) {
                        syncReplConfig = sg.getSyncReplConfig();
                    }
                    if (syncReplConfig == null) {
                        // This is unexpected.
                        logger.error(
                                "Failed to retrive SyncRepl config from this service group. This is unexpected error.");
                    } else if (!StringUtils
                            .equals(state.getDatastoreUuidFromFs(), syncReplConfig.getDatastoreUuidFromFs())) {
                        // The datastore UUID reported by FS differs from the persisted one.
                        hasAnyChange = true;
                    }
                    // A status change compares only the status string. Other fields count just as
                    // a change to persist.
                    if (!StringUtils.equals(oldState.getState(), state.getState())) {
                        hasStateChange = true;
                    }
                }
                // The service group must be a GenericServiceGroup so its submount can key the
                // state.
                if (hasAnyChange) {
                    latestSvgStates.put(svgId, state);
                    svgStateAndStatsChange.put(svgId, state);
                    assert sg != null : "Service group can't be null";
                    assert (sg instanceof GenericServiceGroup) :
                            " Sync repl service group is not instance of GenericServiceGroup";
                    latestSvgStatesBySubmounts
                            .put(((GenericServiceGroup) sg).getSyncReplSubmount(), state);
                }
                if (hasStateChange) {
                    svgIdsWithStateChange.add(svgId);
                }
            }
        }
    }

    /**
     * Skips groups without a config or with a non-positive ID. When two groups share an ID, the
     * later one wins. A null input gives an empty map.
     */
    protected Map<Long, ServiceGroup> getReplIdToServiceGroupMap(Collection<GenericServiceGroup> groups) {
        Map<Long, ServiceGroup> replidToServiceGroupMap = new HashMap<>();
        if (groups == null) {
            return Collections.emptyMap();
        }

        for (ServiceGroup group : groups) {
            if (group.getSyncReplConfig() != null) {
                long syncReplId = group.getSyncReplConfig().getSyncReplId();
                if (isSyncReplIdValid(syncReplId)) {
                    replidToServiceGroupMap.put(syncReplId, group);
                }
            }
        }
        return replidToServiceGroupMap;
    }

    /**
     * Returns null when no state has been recorded for this submount.
     */
    public SyncReplConfigState getSyncReplStateForSubmount(String submount) {
        synchronized (stateLock) {
            return latestSvgStatesBySubmounts.get(submount);
        }
    }

}

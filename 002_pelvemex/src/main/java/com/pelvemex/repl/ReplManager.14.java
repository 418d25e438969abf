package com.pelvemex.repl;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloudReplDestinationParams;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplTestDestinationRequest;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.job.JobService;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;

public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    /**
     * Value in minutes; cleanupAsyncReplication multiplies it by 60 * 1000 * 1.5.
     */
    protected static final long MIGRATION_CONFIG_RETENTION_TIME_IN_MIN = ReplicationConstants
            .parseLong(ReplicationDefaultConstantsIF.MIGRATION_CONFIG_RETENTION_TIME_IN_MIN);

    /**
     * Holds -1 until cleanupOrphanedReplicationConfigurations loads it from Constants. It is not
     * final, so the stored value is used for every later pass.
     */
    static long ORPHAN_REPL_PURGE_TIME_MS = -1;

    protected static PelvemexDebugLogger tLogger = PelvemexDebugLogger
            .getPelvemexDebugLogger("scorpion.replication");

    /**
     * Guards the filesystem calls that delete replication configs.
     */
    protected final Object cacheLock = new Object();

    protected Map<String, ReplLink> migrationLinks = new HashMap<String, ReplLink>();

    /**
     * Read without a lock by isReplicationActive; volatile makes the latest write visible there.
     */
    protected volatile int outgoingReplVmConfigsCount;

    protected volatile int incomingReplVmConfigsCount;

    public enum ReplVmConfigurationType {
        OUTGOING, INCOMING, ONESHOT_ALL, ONESHOT_OUTGOING, ONESHOT_INCOMING, CLOUD_RESTORE_INCOMING
    }

    public CommonReplErrorCode deleteReplConfigFromFS(long replId, ReplicationType type)
            throws PelvemexException {
        synchronized (cacheLock) {
            try {
                // Ids of zero or below never reach the filesystem and are reported as no error.
                if (replId <= 0) {
                    tLogger.debug("deleteReplConfigFromFS, invalid replId: " + replId);
                    return new CommonReplErrorCode(ReplErrorCode.ReplErrNoError);
                }

                tLogger.info("deleteReplConfigFromFS, replId: " + replId);

                ArrayList<Long> replIds = new ArrayList<>();
                replIds.add(replId);
                List<CommonReplErrorCode> errorCodes = getReplicationServiceMultiplexor()
                        .deleteReplConfigs(replIds, type);
                if (CollectionUtils.isEmpty(errorCodes)) {
                    throw new PelvemexException(
                            "Operation failed due to invalid result returned from filesystem.");
                }

                CommonReplErrorCode errorCode = errorCodes.get(0);

                // A VM-not-found result counts as success, because the config is already gone.
                // That code is returned to the caller like a no-error code.
                if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
                    String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] {
                            "Failed to delete replication config '" + replId + "' from file system: "
                                    + errorCode.toString() });
                    tLogger.info(message);
                    throw new PelvemexException(message);
                }

                // The event is published only after the filesystem reports success or VM not
                // found.
                Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
                EventService.getInstance().publish(event);
                tLogger.info("Deleted replConfig from filesystem: " + replId);
                return errorCode;
            } catch (Throwable t) {
                String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] {
                        "Failed to delete replication configuration '" + replId + "' from filesystem: "
                                + t.toString() });
                throw new PelvemexException(message);
            }
        }
    }

    protected Map<Long, CommonReplErrorCode> deleteReplConfigsFromFS(Set<Long> replIds,
            ReplicationType type) throws PelvemexException {

        Map<Long, CommonReplErrorCode> replErrorCodeMap = new HashMap<Long, CommonReplErrorCode>();
        // A list copy fixes one order for both the request and the mapping of results back to ids.
        List<Long> replIdsList = new ArrayList<Long>(replIds);
        List<Long> replIdsListNoZeros = new ArrayList<Long>();

        for (Long rid : replIdsList) {
            // Zero ids are left out of the filesystem call and are answered by the 0 entry below.
            if (rid.intValue() != 0) {
                replIdsListNoZeros.add(rid);
            }
        }
        CommonReplErrorCode noErrorObj = (type == ReplicationType.ASYNC) ?
                new CommonReplErrorCode(ReplErrorCode.ReplErrNoError) :
                new CommonReplErrorCode(CloudReplErrorCode.CloudReplErrNoError);
         // Id 0 always maps to a no-error code, even when nothing is sent to the filesystem. That
         // code is the async no-error value for ASYNC and the cloud no-error value for every other
         // type.
         replErrorCodeMap.put(new Long(0L), noErrorObj);

        // When every id is zero, only the 0 entry is returned: the filesystem is not called and no
        // event is published.
        if (replIdsListNoZeros.size() == 0) { // no valid ids to delete..
            return replErrorCodeMap;
        }
        try {
            List<CommonReplErrorCode> errorCodes = null;
            int offset;
            // Only the filesystem call runs under cacheLock. Mapping the results back to ids works
            // on local lists and needs no lock.
            synchronized (cacheLock) {
                errorCodes = getReplicationServiceMultiplexor().deleteReplConfigs(replIdsListNoZeros, type);
                // An empty list is accepted here, but a null result is treated as failure.
                if (errorCodes == null) {
                    throw new PelvemexException(
                            "Operation failed due to invalid result returned from filesystem.");
                }
                offset = 0;
            }
            // Results from the filesystem come back in the order of the non-zero ids sent, so each
            // skipped zero shifts later indexes by one. For ids [5, 0, 7], 5 maps to errorCodes[0]
            // and 7, at i = 2 with offset 1, maps to errorCodes[1]. Both loops walk the same
            // replIdsList, so the order stays consistent even though it came from a Set.
            for (int i = 0; i < replIdsList.size(); i++) {
                Long replId = replIdsList.get(i);
                if (replId.intValue() == 0) { // skip 0
                    offset++;
                    continue;
                }
                CommonReplErrorCode errorCode = errorCodes.get(i - offset);
                replErrorCodeMap.put(replId, errorCode);

            }
            // Published whenever the filesystem call returns, whatever the per-id codes are.
            Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);
            return replErrorCodeMap;
        } catch (Throwable t) {
            StringBuilder builder = new StringBuilder();
            for (Long replId : replIdsListNoZeros) {
                builder.append(replId + ",");
            }
            String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] {
                    "Failed to delete replication configuration '" + builder.toString()
                            + "' from filesystem: " + t.toString() });
            throw new PelvemexException(message);
        }
    }

    public boolean isReplicationActive() {
        try {
            ReplGetGlobalConfigInfo globalConfig = getGlobalConfig();
            if (globalConfig != null
                    && (globalConfig.incomingReplicationEnabled || globalConfig.outgoingReplicationEnabled)) {
                return true;
            }
        } catch (PelvemexException e) {
            tLogger.error(Log.backtrace(e));
        }

        // The counters are volatile and are read without cacheLock. They are checked only after
        // the global config, and a failure to read that config is logged and falls through to
        // them.
        if (outgoingReplVmConfigsCount > 0) {
            return true;
        }

        if (incomingReplVmConfigsCount > 0) {
            return true;
        }

        // oneshot incoming
        Collection<ReplVmConfiguration> incoming = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_INCOMING);
        if (CollectionUtils.isNotEmpty(incoming)) {
            for (ReplVmConfiguration replConfig : incoming) { // has an active config
                // Only configs with a positive replId count as active.
                if (replConfig.getReplId() > 0) {
                    return true;
                }
            }
        }

        // oneshot outgoing
        Collection<ReplVmConfiguration> outgoing = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_OUTGOING);
        if (CollectionUtils.isNotEmpty(outgoing)) {
            for (ReplVmConfiguration replConfig : outgoing) { // has an active config
                if (replConfig.getReplId() > 0) {
                    return true;
                }
            }
        }

        Collection<ReplVmConfiguration> migration = getOutgoingMigrationVmConfigurations();
        if (CollectionUtils.isNotEmpty(migration)) {
            for (ReplVmConfiguration replConfig : migration) { // has an active config
                if (replConfig.getReplId() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isEnabledReplConfig(ReplVmConfiguration replConfig) {
        return replConfig != null && replConfig.getReplId() > 0;
    }

    /**
     * Only a non-null failover group id is required here. The disabled check below requires a
     * non-blank one.
     */
    public static boolean isEnabledSrmReplConfig(ReplVmConfiguration replConfig) {
        return isEnabledReplConfig(replConfig) && replConfig.getFailoverGroupId() != null;
    }

    /**
     * A config counts as disabled when its replId is zero or below.
     */
    public static boolean isDisabledSrmReplConfig(ReplVmConfiguration replConfig) {
        return replConfig != null && StringUtils.isNotBlank(replConfig.getFailoverGroupId())
                && replConfig.getReplId() <= 0;
    }

    @Override
    public void cleanupAsyncReplication(boolean pauseReplication) throws PelvemexException {
        // Nothing is touched while the filesystem is not accepting files.
        if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
            tLogger.info("Unable to process cleanupAsyncReplication. Filesystem is not available.");
            return;
        }

        Collection<ReplLink> links = getAsyncReplLinks();
        Collection<ReplVmConfiguration> incoming = getIncomingReplVmConfigurations();
        Collection<ReplVmConfiguration> outgoing = getOutgoingReplVmConfigurations();
        Collection<ReplVmConfiguration> oneshotIncoming = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_INCOMING);
        Collection<ReplVmConfiguration> oneshotOutgoing = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_OUTGOING);

        // The outgoing configs are not part of this check. Non-cloud outgoing configs are removed
        // only when at least one of these collections is non-empty.
        Boolean asyncReplConfigPresent = CollectionUtils.isNotEmpty(incoming)
                || CollectionUtils.isNotEmpty(oneshotIncoming)
                || CollectionUtils.isNotEmpty(oneshotOutgoing)
                || CollectionUtils.isNotEmpty(links);

        if (!asyncReplConfigPresent) {
            return;
        }

        Log.log(Log.Message.WF_NO_REPL_LICENSE_DELETE_ASYNC_SYNCREPL_REPLICATION, new Object[0]);
        tLogger.info("cleanupAsyncReplication() has started.");

        boolean hasValidIncomingMigration = false;
        boolean hasIncomingRemoteOdx = false;
        boolean hasOutgoingRemoteOdx = false;
        boolean hasRemoteOdxReplLink = false;

        // Incoming configs are removed before the links they may use.
        for (ReplVmConfiguration config : incoming) {
            boolean delete = false;
            if (config.isMigration()) {
                // An incoming migration config is deleted only once it is older than 1.5 times the
                // retention time. With a 60-minute retention that is 60 * 60 * 1000 * 1.5 =
                // 5,400,000 ms, or 90 minutes. A creation time of 0 never expires and counts as a
                // still-valid migration.
                if ((config.getFsCreationTimeInMs() != 0)
                        && (System.currentTimeMillis()
                                - config.getFsCreationTimeInMs()) > (MIGRATION_CONFIG_RETENTION_TIME_IN_MIN
                                        * 60 * 1000 * 1.5)) {
                    delete = true;
                } else {
                    hasValidIncomingMigration = true;
                    delete = false;
                }
            } else {
                // A non-migration incoming config is always removed.
                delete = true;
            }

            if (delete) {
                tLogger.debug("Removing incoming replication configuration: " + config.getId());
                // Passes false to removeIncomingReplConfig, as every removal in this class does.
                removeIncomingReplConfig(config, ReplVmConfigurationType.INCOMING, false);

                if (config.isMigration()) {
                    Log.log(Log.Message.EXPIRED_MIGRATION_VM_CONFIG_DELETED,
                            new Object[] { config.getVcenterInstanceUuid(), config.getReplId(),
                                    new Date(config.getFsCreationTimeInMs()), new Date() });
                }
            }
        }

        for (ReplVmConfiguration config : outgoing) {
            if (!config.isCloud()) {
                if (shouldLogConfig(config)) {
                    tLogger.debug("Removing outgoing replication configurations: "
                            + config.getVcenterInstanceUuid());
                }
                removeOutgoingReplConfig(config, false);
            }
        }

        for (ReplVmConfiguration config : oneshotIncoming) {
            // Remote ODX configs and links are always kept, and the flags set here block the pause
            // below.
            if (config.isRemoteOdx()) {
                hasIncomingRemoteOdx = true;
                continue;
            }
            tLogger.debug("Removing oneshot incoming replication configuration: "
                    + config.getVcenterInstanceUuid());
            removeIncomingOneShotReplConfig(config.getReplId());
        }

        for (ReplVmConfiguration config : oneshotOutgoing) {
            if (config.isRemoteOdx()) {
                hasOutgoingRemoteOdx = true;
                continue;
            }
            tLogger.debug("Removing oneshot outgoing replication configuration: "
                    + config.getVcenterInstanceUuid());
            removeOutgoingOneShotReplConfig(config.getReplId());
        }

        for (ReplLink link : links) {
            if (link.isRemoteOdx()) {
                hasRemoteOdxReplLink = true;
                continue;
            }
            tLogger.debug("Removing replication link: " + link.getId());
            removeReplLink(link.getId());
        }

        if (pauseReplication) {
            // Pause the repl service only if there is no pending migration links/config.
            Collection<ReplLink> migrationLinks = getMigrationLinks();
            // Pausing waits while any migration link, unexpired incoming migration or remote ODX
            // item remains.
            if (CollectionUtils.isNotEmpty(migrationLinks) || hasValidIncomingMigration
                    || hasIncomingRemoteOdx || hasOutgoingRemoteOdx || hasRemoteOdxReplLink) {
                tLogger.debug(
                        "Delay pause the outgoing/incoming replication, migration is still active on this VMstore.");
            } else {
                // Both directions are paused before the replication IPs are deleted. If the IP
                // delete fails, the exception is thrown after replication is already paused.
                pauseIncoming(true);
                pauseOutgoing(true);

                // Remove all replication service IPs
                tLogger.trace("Removing replication IPs");
                try {
                    PelvemexSystem pelvemexSystem = new PelvemexSystem(new DefaultPelvemexSystemCredentialsProvider());
                    pelvemexSystem.deleteAllReplicationServiceIPs();
                } catch (Exception e) {
                    tLogger.error("Problem deleting all replication ips:" + e);
                    throw new PelvemexException("Error deleting all repl ips" + e.toString());
                }
            }
        }

        tLogger.info("cleanupAsyncReplication() has completed.");
    }

    @Override
    public void cleanupCloudReplication() throws PelvemexException {
        if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
            tLogger.info("Unable to process cleanupAllReplication. Filesystem is not available.");
            return;
        }
        Collection<ReplLink> links = getCloudReplLinks();
        // With no cloud links, nothing is examined, including cloud outgoing configs and
        // cloud-restore configs.
        if (CollectionUtils.isEmpty(links)) {
            return; // cloud replication is already cleaned up
        }

        Log.log(Log.Message.WF_NO_CLOUD_REPL_LICENSE_DELETE_ALL_REPLICATION, new Object[0]);
        tLogger.info("cleanupCloudReplication() has started.");

        Collection<ReplVmConfiguration> outgoing = getOutgoingReplVmConfigurations();
        for (ReplVmConfiguration config : outgoing) {
            if (config.isCloud()) {
                if (shouldLogConfig(config)) {
                    tLogger.info("Removing cloud outgoing replication configurations: "
                            + config.getVcenterInstanceUuid());
                }
                removeOutgoingReplConfig(config, false);
            }
        }

        Collection<ReplVmConfiguration> incoming = getIncomingCloudRestoreVmConfigs();
        for (ReplVmConfiguration config : incoming) {
            if (shouldLogConfig(config)) {
                tLogger.info(
                        "Removing cloud outgoing replication configurations: " + config.getVcenterInstanceUuid());
            }
            removeIncomingReplConfig(config, ReplVmConfigurationType.CLOUD_RESTORE_INCOMING, false);
        }

        // Links are removed only after the configs that may refer to them.
        for (ReplLink link : links) {
            tLogger.info("Removing cloud replication link: " + link.getId());
            removeReplLink(link.getId());
        }

        tLogger.info("cleanupCloudReplication() has completed.");
    }

    public List<ReplVmConfiguration> cleanupOrphanedReplicationConfigurations() {
        // -1 means the purge time has not been loaded yet. It is read once and then kept. For
        // example, 1440 minutes becomes 1440 * 60000 = 86,400,000 ms.
        if (ORPHAN_REPL_PURGE_TIME_MS == -1) {
            ORPHAN_REPL_PURGE_TIME_MS = Constants.getOrphanReplicationPurgeTimeInMinutes() * 60000L;
        }
        tLogger.debug("ORPHAN_REPL_PURGE_TIME_MS: " + ORPHAN_REPL_PURGE_TIME_MS);

        List<ReplVmConfiguration> deletedRepls = new ArrayList<ReplVmConfiguration>();

        // Rule 3 of the orphan search relies on hypervisor VM lookups, so the whole pass is
        // skipped until the multiplexor reports ready.
        if (!getHypervisorMultiplexor().ready()) {
            tLogger.debug("HypervisorMultiplexor is not ready, skip orphaned vm replication cleanup.");
            return deletedRepls;
        }

        Set<ReplVmConfiguration> deleteCandidates = findDeletableOrphanRepls();

        if (deleteCandidates == null || deleteCandidates.isEmpty()) {
            // silent
        } else {
            tLogger.info("Deleting orphan replConfig, count: " + deleteCandidates.size());
        }

        // If the candidate set is empty, nothing is removed and no event is published.
        for (ReplVmConfiguration config : deleteCandidates) {
            try {
                // Disabled configs and configs flagged for filesystem cleanup go straight through
                // removeOutgoingReplConfig. All others go through removeReplConfig by id.
                if (config.isDisabled() || config.isFsReplCleanup()) { // delete immediately
                    removeOutgoingReplConfig(config, false);
                } else {
                    removeReplConfig(config.getReplId(), true, false);
                }
                deletedRepls.add(config);
            } catch (Exception e) {
                tLogger.warn(
                        "Failed to cleanup orphaned replication configuration. " + Log.backtrace(e));
            }
        }
        // The event is published whenever there were candidates, even if every removal failed.
        if (!deleteCandidates.isEmpty()) {
            Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);
        }

        return deletedRepls;
    }

    /**
     * Applies four rules to outgoing configs, then checks non-remote-ODX one-shots. It never
     * returns null.
     */
    protected Set<ReplVmConfiguration> findDeletableOrphanRepls() {
        // Collects the outgoing and one-shot replication configurations that are orphaned.
        long now = Calendar.getInstance().getTimeInMillis();
        // A Set, so a config matched by more than one rule is deleted once.
        Set<ReplVmConfiguration> deleteCandidates = new HashSet<ReplVmConfiguration>();
        Collection<ReplVmConfiguration> outgoing = getOutgoingReplVmConfigurations();
        for (ReplVmConfiguration config : outgoing) {
            boolean updateTimeIsOld = false;
            boolean notInVcenterCache = false;

            String vmId = config.getVcenterInstanceUuid();

            // The system default config is never a candidate.
            if ("SYSTEM-DEFAULT-REPL-CONFIG".equals(vmId)) { // ignore the system config
                continue;
            }

            boolean markedForDeletion = false;

            if (!config.isDisabled()) {
                String[] linkIds = config.getReplLinks();
                // Rules 1 to 3 apply only to enabled configs.
                if (linkIds == null || linkIds.length == 0) {
                    // Rule 1: Repl config without any repl link is an orphan
                    markedForDeletion = true;
                    tLogger.debug(
                            "Added to delete candidate because it has no repl link.  replid:"
                                    + config.getReplId() + ", vmId: " + vmId);
                }

                if (!markedForDeletion) {
                    // Rule 2 looks only at the first link id of the config.
                    ReplLink replLink = findReplLink(linkIds[0]);
                    if (replLink == null) {
                        // Rule 2: Repl config whose repl link does not exist is an orphan
                        markedForDeletion = true;
                        tLogger.debug(
                                "Added to delete candidate because its repl link was not found.  replid:"
                                        + config.getReplId() + ", vmId: " + vmId);
                    }
                }

                if (!markedForDeletion) {
                /*
                Rule 3: Repl config whose VM is not in the hypervisor cache and whose update time is old, is an orphan
                 */
                    if (config.getUpdateTime() != null) {
                        if ((now - config.getUpdateTime().getTime()) > ORPHAN_REPL_PURGE_TIME_MS) {
                            // replication config is old enough to be cleaned up.
                            updateTimeIsOld = true;
                        }
                    } else {
                        tLogger.error("Got a repl config with invalid timestamp: " + config.toString());
                    }

                    if (getHypervisorMultiplexor().virtualMachineByUuid(vmId) == null) {
                        notInVcenterCache = true;
                    }

                    // Rule 3 needs both conditions: a recent config whose VM is missing, or an old
                    // config whose VM still exists, is kept.
                    if (updateTimeIsOld && notInVcenterCache) {
                        markedForDeletion = true;
                        tLogger.debug(
                                "Added to delete candidate because it has no vm or snapshots replid:"
                                        + config.getReplId() + ", vmId: " + vmId);
                    }
                }
            }
            // Rule 4: Disabled repl config for a deleted VM is an orphan
            if (!markedForDeletion && config.isDisabled() &&
                    !checkForVMorSnapshots(config)) {
                markedForDeletion = true;
                tLogger.debug(
                        "VM is deleted and Replconfig is disabled. replid:" + config.getReplId() + ", vmId: " + vmId);
            }
            if (markedForDeletion) {
                deleteCandidates.add(config);
            }
        }

        // one-shot configs
        List<JobState> jobStates = new ArrayList<>();
        // These states count as an active remote copy job.
        jobStates.add(JobState.QUEUED);
        jobStates.add(JobState.RUNNING);
        jobStates.add(JobState.CANCEL_PENDING);
        Collection<ReplVmConfiguration> oneshots = getOneshotReplVmConfigurations(
                ReplVmConfigurationType.ONESHOT_ALL);
        for (ReplVmConfiguration config : oneshots) {
            // Remote ODX one-shots are never candidates.
            if (config.isRemoteOdx()) {
                continue;
            }
            String vmId = config.getVcenterInstanceUuid();
            // Only source one-shots are candidates. One is deleted when the VM has no queued,
            // running or cancel-pending remote copy job.
            if (config.isSource()) { // only deal with source configs
                try {
                    int activeJobCountById = JobService.getInstance().getRemoteCopyJobCount(jobStates, vmId);
                    if (activeJobCountById == 0) { // no active remote copy job for this VM
                        tLogger.debug(
                                "Added to delete candidate because it is a one shot with no entry in Remotecopy workflow. replid:"
                                        + config.getReplId() + ", vmId: " + vmId);
                        deleteCandidates.add(config);
                    }
                } catch (Exception e) {
                    tLogger.error(
                            "Error getting remotecopy job count during one shot replication cleanup:" +
                                    e.toString());
                }
            }
        }

        tLogger.debug("Found delete candidate size: " + deleteCandidates.size());
        return deleteCandidates;
    }

    /**
     * Synchronized on this instance, not on cacheLock, so destination tests run one at a time. The
     * address is validated before any service call.
     */
    public synchronized CommonReplErrorCode testReplDestination(String destHost, String authKey,
            String sourceIpAddress, int destPort, boolean errorIfDiskEncryptionNoEnabled) throws PelvemexException {
        // Validation runs before the service call, and any exception it throws reaches the caller
        // unwrapped.
        validateDestinationAddress(destHost);
        try {
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().testAsyncReplDestination(
                    destHost, authKey, sourceIpAddress, destPort, errorIfDiskEncryptionNoEnabled);
            return errorCode;
        } catch (TException ex) {
            throw new PelvemexException(ex.toString());
        }
    }

    public CommonReplErrorCode testCloudReplDestination(String sourceIpAddress,
            CloudReplLinkDestination cloudDestination) throws ReplicationException
    {
        CloudReplTestDestinationRequest req = new CloudReplTestDestinationRequest();
        req.setRepositoryId(cloudDestination.getRepoId());

        CloudReplDestinationParams destParams = createCloudDestinationParams(
                cloudDestination, sourceIpAddress, 0);
        req.setDestParams(destParams);

        try {
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().testCloudDestination(req);
            return errorCode;

        } catch (TException ex) {
            // A TException is wrapped with its message and cause.
            throw new ReplicationException(Util.getMessage(ex), ex);
        }
    }

    public List<String> getVMsUsingReplLink(String replLinkId) {
        List<String> vmNames = new ArrayList<>();
        Set<String> vmNamesSet = new HashSet<>();

        Collection<ReplVmConfiguration> allConfigs = new ArrayList<>();
        allConfigs.addAll(this.getOutgoingReplVmConfigurations());
        allConfigs.addAll(this.getIncomingCloudRestoreVmConfigs());

        for (ReplVmConfiguration config : allConfigs) {
            String replLink = config.getReplLink();
            String strName = config.getVmName();
            if (replLink != null && replLink.equals(replLinkId) && StringUtils.isNotBlank(strName)) {
                vmNamesSet.add(strName);
            }
        }

        // Names are deduplicated and blank names are dropped. The result is never null, and the
        // order from the HashSet is unspecified.
        if (!CollectionUtils.isEmpty(vmNamesSet)) {
            vmNames = new ArrayList<String>(vmNamesSet);
        }

        return vmNames;
    }

    public ReplErrorCode unConfigureFailover(long replId, String groupId) throws PelvemexException {
        ReplErrorCode replErrorCode = null;
        try {
            // Unconfiguring is done by calling configureFailover with empty strings for the
            // remaining parameters.
            replErrorCode = ServiceFactory.getReplicationService().configureFailover(replId, groupId,
                    "", "", "", "", "");
        } catch (TException te) {
            throw new PelvemexException(te.toString());
        }
        return replErrorCode;
    }

}

package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.repl.common.CommonReplConfigInfo;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.common.CommonReplGetStateInfo;
import com.pelvemex.repl.common.CommonReplStatusInfo;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Replication manager for outgoing VM replication. It keeps the in-memory outgoing configs and
 * pushes changes to the file system, the database and the warehouse. Mutations of the cache happen
 * under cacheLock.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {
    protected static PelvemexDebugLogger tLogger;

    /**
     * Guards outgoingReplVmConfigs and the multi-step file system and database updates below. The
     * public setters re-enter it through updateVmReplConfig, which Java monitors allow for the
     * same thread.
     */
    protected final Object cacheLock = new Object();

    /**
     * Keyed by the VM id passed in vmIds, which is looked up against getVcenterInstanceUuid
     * elsewhere. More than one value per key makes updatePathForVmReplConfig refuse the VM.
     */
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs = HashMultimap.create();
    /**
     * Mirrors outgoingReplVmConfigs.size() so it can be read without cacheLock. It must be
     * refreshed whenever the multimap changes.
     */
    protected volatile int outgoingReplVmConfigsCount;

    /**
     * The size and null checks in replaceIdsForReplGetStateInfoObjects run only when assertions
     * are enabled for this class.
     */
    private static final boolean $assertionsOff = !ReplManager.class.desiredAssertionStatus();

    /**
     * Moves each VM's single outgoing config to replLinkId. It deletes the old file system config,
     * creates a new source config on the new destination, re-applies pause and persists. VMs with
     * zero or several configs are skipped and only logged at debug level. File system failures are
     * logged, not thrown; the method throws only for a stopped file system, null vmIds or an
     * unknown link.
     */
    public void updatePathForVmReplConfig(List<String> vmIds, String replLinkId, boolean markCustomizedIfNeeded,
            boolean updateWarehouse) throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException(
                    "File System is not running. Modification operation is not allowed.");
        }

        if (vmIds == null) {
            throw new PelvemexException("Invalid parameter: vmIds is null.");
        }
        List<ReplVmConfiguration> configs = null;

        synchronized (cacheLock) {
            ReplLink replLink = findReplLink(replLinkId);
            if (replLink == null) {
                throw new PelvemexException("Invalid parameter: Object is not found.");
            }

            StringBuilder buf = new StringBuilder();
            buf.append("updateVmReplConfig starts, vmIds: ");
            buf.append(vmIds.toString());
            buf.append(", replLinkId: ");
            buf.append(replLinkId);
            tLogger.info(buf.toString());

            List<String> failedUpdates = new ArrayList<String>();
            List<String> failedUpdatesTooManyConfigurations = new ArrayList<String>();

            configs = new ArrayList<ReplVmConfiguration>();
            for (String vmId : vmIds) {
                Collection<ReplVmConfiguration> vmConfigs = outgoingReplVmConfigs.get(vmId);
                if (CollectionUtils.isEmpty(vmConfigs)) {
                    failedUpdates.add(vmId);
                } else if (vmConfigs.size() > 1) {
                    failedUpdatesTooManyConfigurations.add(vmId);
                } else {
                    ReplVmConfiguration config = vmConfigs.iterator().next();
                    // The link must be replaced before getReplDestId below, so the new config
                    // points at the new destination.
                    config.setReplLinks(new String[] { replLink.getId() });
                    configs.add(config);
                }
            }

            if (!failedUpdates.isEmpty()) {
                tLogger.debug("updateVmReplConfig failed, reason is no existing configuration found. Affected: "
                        + failedUpdates.toString());
            }
            if (!failedUpdatesTooManyConfigurations.isEmpty()) {
                tLogger.debug("updateVmReplConfig failed, reason is more than one configurations found. Affected: "
                        + failedUpdatesTooManyConfigurations.toString());
            }

            // TreeSet keeps the ids sorted and drops duplicates before the delete calls.
            Set<Long> asyncReplIds = new TreeSet<Long>();
            Set<Long> cloudReplIds = new TreeSet<Long>();

            for (ReplVmConfiguration config : configs) {
                // Configs whose replId is 0 are not sent for deletion.
                if (config.getReplId() == 0)
                    continue;

                if (config.getType() == ReplicationType.CLOUD) {
                    cloudReplIds.add(config.getReplId());
                } else {
                    asyncReplIds.add(config.getReplId());
                }
            }

            // Delete errors other than "VM not found" are logged only. A throw here skips any
            // remaining deletes, but creation below still runs.
            try {
                // Delete existing repl configurations from file system
                Map<Long, CommonReplErrorCode> errorCodesMap = deleteReplConfigsFromFS(asyncReplIds,
                        ReplicationType.ASYNC);

                for (Long replId : errorCodesMap.keySet()) {
                    CommonReplErrorCode errorCode = errorCodesMap.get(replId);

                    if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
                        tLogger.debug("Update replication config errorCode: " + errorCode.toString());
                        Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to modify replication config in file system for VM "
                                + replId + ": " + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC) });
                    }
                }

                errorCodesMap = deleteReplConfigsFromFS(cloudReplIds, ReplicationType.CLOUD);

                for (Long replId : errorCodesMap.keySet()) {
                    CommonReplErrorCode errorCode = errorCodesMap.get(replId);

                    if (!errorCode.isNoError() && !errorCode.isErrVmNotFound()) {
                        tLogger.debug("Update replication config errorCode: " + errorCode.toString());
                        Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to modify replication config in file system for VM "
                                + replId + ": " + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD) });
                    }
                }
            } catch (Throwable t) {
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                        new Object[] { "Failed to modify replication configuration for VM: " + StringUtils.join(asyncReplIds, ",")
                                + StringUtils.join(cloudReplIds, ",") + ": " + Log.backtrace(t) });
            }

            List<Long> asyncPausedReplIds = new ArrayList<Long>();
            List<Long> cloudPausedReplIds = new ArrayList<Long>();

            for (ReplVmConfiguration config : configs) {
                try {
                    long destId = getReplDestId(config.getReplLinks());
                    // With no destination the config keeps its old replId, but it is still
                    // persisted at the end along with the new link.
                    if (destId == 0) {
                        tLogger.error("destId is 0 for " + config.toString());
                        continue;
                    }

                    VirtualMachine vm = getVirtualMachine(config.getVcenterInstanceUuid());
                    if (vm != null) {
                        config.setVmName(vm.name());
                        tLogger.debug("Create ReplVmConfiguration, id: " + config.getVcenterInstanceUuid() + ", destId: " + destId
                                + ", vmName: " + config.getVmName());

                        CommonReplConfigInfo configInfo = null;

                        // Read before setDisabled(false) below, so the file system gets the
                        // previous disabled state while the stored config is marked enabled.
                        boolean enabledInFilesystem = !config.disabled;

                        String vmPelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(config.getVcenterInstanceUuid());

                        ReplicationType type = ReplicationType.ASYNC;
                        long smFlags = 0;

                        // Cloud restore also uses the CLOUD service, but with restore flags.
                        // Anything else is ASYNC with flags 0.
                        if (config.isCloud()) {
                            type = ReplicationType.CLOUD;
                            smFlags = ReplSmFlagsHelper.CLOUD_SNAPSHOT_FLAGS;
                        } else if (config.isCloudRestore()) {
                            type = ReplicationType.CLOUD;
                            smFlags = ReplSmFlagsHelper.CLOUD_SNAPSHOT_RESTORE_FLAGS;
                        }

                        configInfo = getReplicationServiceMultiplexor().createReplSourceConfig(vmPelvemexUuid, destId, config.getVmName(),
                                vm.uuid(), smFlags, enabledInFilesystem, type);

                        // The error is only logged, and the returned replId is stored below even
                        // when creation failed.
                        if (!configInfo.getErrorCode().isNoError()) {
                            tLogger.debug("Create ReplVmConfiguration errorCode: " + configInfo.getErrorCode());
                            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to modify replication config in file system for VM "
                                    + config.getVcenterInstanceUuid() + ": " + getErrorCodeMessage(configInfo.getErrorCode(), false, type) });
                        }

                        tLogger.info("new ReplId: " + configInfo.getReplId());

                        // Update database with new replication Ids
                        config.setReplId(configInfo.getReplId());
                        config.setDisabled(false); // Enable replication

                        // A freshly created config is not paused. Paused ones are collected per
                        // type and paused in one batch after the loop.
                        if (ReplicationState.PAUSED == config.getState()) {
                            if (type == ReplicationType.ASYNC) {
                                asyncPausedReplIds.add(configInfo.getReplId());
                            } else {
                                cloudPausedReplIds.add(configInfo.getReplId());
                            }
                        }

                        if (markCustomizedIfNeeded) {
                            markCustomizedIfDifferentFromDefault(config);
                        }
                    } else {
                        tLogger.error("Virtual machine (" + config.getVcenterInstanceUuid() + ") is not in vcenter repository");
                    }
                } catch (Throwable t) {
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to modify replication configuration for VM: "
                            + config.getVcenterInstanceUuid() + ", message: " + t.toString() });
                }
            }

            if (!asyncPausedReplIds.isEmpty()) {
                pauseReplConfigsInFs(asyncPausedReplIds, true, ReplicationType.ASYNC);
            }

            if (!cloudPausedReplIds.isEmpty()) {
                pauseReplConfigsInFs(cloudPausedReplIds, true, ReplicationType.CLOUD);
            }

            // Always persist to sync the replId changes in DB
            persistReplVmConfigs(configs);
        }

        // The warehouse update and event run after cacheLock is released, and only when at least
        // one config was updated.
        if (!configs.isEmpty()) {
            if (updateWarehouse) {
                updateWarehouse(vmIds);
            }
            com.pelvemex.event.Event event = new com.pelvemex.event.Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);
        }
    }

    /**
     * Merges configs into the stored records keyed by VM and link. With replaceExisting, every
     * stored config for the VM is soft-deleted and dropped from the cache first. An empty
     * collection persists nothing visible and publishes no event.
     */
    public void updateVmReplConfig(Collection<ReplVmConfiguration> configs, boolean updateWarehouse, boolean replaceExisting) {
        Set<String> vmIds = null;
        synchronized (cacheLock) {
            ArrayList<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();

            vmIds = new HashSet<String>();
            for (ReplVmConfiguration config : configs) {
                if (replaceExisting) {
                    Collection<ReplVmConfiguration> removedConfigs = findAllOutgoingReplVmConfigurationsInDB(config.getVcenterInstanceUuid());
                    if (CollectionUtils.isNotEmpty(removedConfigs)) {
                        for (ReplVmConfiguration removedConfig : removedConfigs) {
                            // Soft delete: the record is kept and flagged, then persisted just
                            // below.
                            removedConfig.setDeleted((byte)1);
                        }

                        persistReplVmConfigs(removedConfigs);
                    }

                    outgoingReplVmConfigs.removeAll(config.getVcenterInstanceUuid());

                    // Refreshed while cacheLock is still held, so lock-free readers of the count
                    // see the post-removal size.
                    outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
                }

                // Copy
                ReplVmConfiguration currentConfig = findAllOutgoingReplVmConfigurationInDB(config.getVcenterInstanceUuid(),
                        config.getReplLink());
                if (currentConfig != null) {
                    // Copying into the existing record keeps its identity instead of adding a
                    // second instance.
                    currentConfig.copy(config);
                } else {
                    currentConfig = config;
                }
                result.add(currentConfig);
                vmIds.add(currentConfig.getVcenterInstanceUuid());
            }

            persistReplVmConfigs(configs);
        }

        // Update warehouse

        if (!configs.isEmpty()) {
            if (updateWarehouse) {
                updateWarehouse(vmIds);
            }
            com.pelvemex.event.Event event = new com.pelvemex.event.Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);
        }
    }

    /**
     * Sets RUNNING or PAUSED on the config for each VM and link, then applies it in the file
     * system and persists it. Unknown VMs are logged, not thrown. The warehouse is updated even
     * when nothing matched, and no event is published.
     */
    public void pauseVmReplication(List<String> vmIds, String replLinkId, boolean pause, boolean updateWarehouse)
            throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException(
                    "File System is not running. Modification operation is not allowed.");
        }

        if (vmIds == null) {
            throw new PelvemexException("Invalid parameter: vmIds is null.");
        }

        tLogger.info("pausing replConfig: " + vmIds.toString() + ", new value: " + pause);

        List<ReplVmConfiguration> configs = null;
        synchronized (cacheLock) {
            StringBuilder buf = new StringBuilder();
            buf.append("pauseVmReplication starts, vmIds: ");
            buf.append(vmIds.toString());
            tLogger.debug(buf.toString());

            ReplicationState newState = ReplicationState.RUNNING;
            if (pause) {
                newState = ReplicationState.PAUSED;
            }

            List<String> failedUpdates = new ArrayList<String>();
            configs = new ArrayList<ReplVmConfiguration>();
            for (String vmId : vmIds) {
                ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
                if (config == null) {
                    failedUpdates.add(vmId);
                } else {
                    config.state = newState;
                    configs.add(config);
                }
            }

            if (!failedUpdates.isEmpty()) {
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR,
                        new Object[] { "pauseVmReplication failed, reason is no existing configuration found. Affected: "
                                + failedUpdates.toString() });
            }

            ArrayList<Long> asyncReplIds = new ArrayList<Long>();
            ArrayList<Long> cloudReplIds = new ArrayList<Long>();

            // Configs already cleaned up in the file system, and cloud restore configs, get the
            // new state in the database only.
            for (ReplVmConfiguration config : configs) {
                if (config.isFsReplCleanup())
                    continue;

                if (config.isCloud()) {
                    cloudReplIds.add(config.getReplId());
                } else if (!config.isCloudRestore()) {
                    asyncReplIds.add(config.getReplId());
                }
            }

            // Both calls tolerate empty lists; pauseReplConfigsInFs returns early for them.
            pauseReplConfigsInFs(asyncReplIds, pause, ReplicationType.ASYNC);
            pauseReplConfigsInFs(cloudReplIds, pause, ReplicationType.CLOUD);

            persistReplVmConfigs(configs);
        }

        if (updateWarehouse) {
            updateWarehouse(vmIds);
        }
    }

    /**
     * Errors never propagate. A null result, per-id error codes and any Throwable are all logged.
     */
    private void pauseReplConfigsInFs(List<Long> replIds, boolean pause, ReplicationType type) {
        if (!replIds.isEmpty()) {
            try {
                List<CommonReplErrorCode> errors = getReplicationServiceMultiplexor().replPauseVms(replIds, pause, type);
                if (errors == null) {
                    Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to update VM repl configuration" });
                } else {
                    // errors is read by position, so errors.get(i) is reported against
                    // replIds.get(i).
                    for (int i = 0; i < errors.size(); i++) {
                        CommonReplErrorCode errorCode = errors.get(i);
                        if (!errorCode.isNoError()) {
                            tLogger.debug("pauseVmReplication errorCode: " + errorCode.toString());
                            Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] {
                                    "Failed to update replication configuration for VM " + replIds.get(i) + ": "
                                            + getErrorCodeMessage(errorCode, false, type) });
                        }
                    }
                }
            } catch (Throwable t) {
                Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to update VM repl configuration, message: " + t.toString() });
            }
        }
    }

    /**
     * Single-id wrapper around the batch state call. Any Exception in the try block comes back
     * wrapped in a new PelvemexException.
     */
    public CommonReplGetStateInfo getReplState(long replId, ReplicationType replicationType, boolean doLog) throws PelvemexException {
        try {
            ArrayList<Long> replIds = new ArrayList<Long>();

            replIds.add(replId);

            List<CommonReplGetStateInfo> result =
                    getReplicationServiceMultiplexor().getReplState(replIds, replicationType, doLog);
            // Runs before the null/empty check. With assertions enabled, a null result raises an
            // AssertionError, which is an Error and escapes the catch below.
            replaceIdsForReplGetStateInfoObjects(result, replIds);

            if (result == null || result.isEmpty()) {
                throw new PelvemexException("Operation failed due to invalid result returned from filesystem.");
            }

            return result.get(0);
        } catch (Exception ex) {
            throw new PelvemexException("Failed to retrieve replication state: " + ex.toString());
        }
    }

    public List<CommonReplGetStateInfo> getReplStates(List<Long> replIds, ReplicationType replicationType) throws PelvemexException {
        try {
            List<CommonReplGetStateInfo> result =
                    getReplicationServiceMultiplexor().getReplState(replIds, replicationType, true);
            replaceIdsForReplGetStateInfoObjects(result, replIds);

            return result;
        } catch (Exception ex) {
            throw new PelvemexException("Failed to retrieve replication state: " + ex.toString());
        }
    }

    /**
     * result.get(i) belongs to replIds.get(i). Null entries, entries with an error code, and types
     * other than ASYNC or CLOUD are skipped. The first Throwable from replaceId stops the loop and
     * is rethrown as a PelvemexException carrying the logged message.
     */
    void replaceIdsForReplGetStateInfoObjects(List<CommonReplGetStateInfo> result, List<Long> replIds) throws PelvemexException {
        if (!$assertionsOff && result == null) throw new AssertionError("configs is invalid.");
        if (!$assertionsOff && replIds == null) throw new AssertionError("replIds is invalid.");
        if (!$assertionsOff && result.size() != replIds.size()) throw new AssertionError("configs( size = " + result.size() + " ) and replIds ( size = " + replIds.size() + " ) have different sizes.");

        for (int i = 0 ; i < result.size() ; i++) {
            CommonReplGetStateInfo state = result.get(i);

            if (state == null) {
                tLogger.warn("CommonReplGetStateInfo object is null for replId: " + replIds.get(i));
                continue;
            }

            if (!state.getErrorCode().isNoError()) {
                tLogger.debug("CommonReplGetStateInfo error code: "  + state.getErrorCode() + " for replId " + replIds.get(i));
                continue;
            }

            try {
                if (state.getReplicationType() == ReplicationType.ASYNC) {
                    if (state.getReplStatusInfo() == null) {
                        tLogger.warn("ReplStatusInfo object is null replId: " + replIds.get(i));
                    } else {
                        replaceId(new CommonReplStatusInfo(state.getErrorCode(), state.getReplStatusInfo()), false);
                    }
                } else if (state.getReplicationType() == ReplicationType.CLOUD) {
                    if (state.getCloudReplStatusInfo() == null) {
                        tLogger.warn("CloudReplStatusInfo object is null replId: " + replIds.get(i));
                    } else {
                        replaceId(new CommonReplStatusInfo(state.getErrorCode(), state.getCloudReplStatusInfo()), false);
                    }
                }
            } catch (Throwable t) {
                String message = Log.log(Log.Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to get replication config for replId: " + replIds.get(i) + ", message: " + t.getLocalizedMessage() });
                throw new PelvemexException(message);
            }
        }
    }

    public void setLagThresholdInMinutes(String vmId, String replLinkId, int newValue, boolean markCustomizedIfDifferent,
            boolean updateWarehouse) throws PelvemexException {
        internalSetLagThresholdInMinutes(vmId, replLinkId, newValue, markCustomizedIfDifferent, updateWarehouse);
    }

    /**
     * Returns null when the value does not change; nothing is persisted, logged or sent to the
     * warehouse in that case.
     */
    private ReplVmConfiguration internalSetLagThresholdInMinutes(String vmInstanceId, String replLinkId, int newValue,
            boolean markCustomizedIfDifferent, boolean updateWarehouse) throws PelvemexException {
        ReplVmConfiguration config = null;
        int oldValue;

        synchronized (cacheLock) {
            config = findAllOutgoingReplVmConfigurationInDB(vmInstanceId, replLinkId);
            if (config == null) {
                tLogger.debug("No replication configuration for VM '" + vmInstanceId + "' detected");
                throw new PelvemexException("No replication configuration for VM detected");
            }

            oldValue = config.getLagThresholdMinutes();

            // Zero or a negative value means "use the default". For example, -5 becomes
            // DEFAULT_LAG_TRESHOLD_MINUTES.
            if (newValue <= 0) {
                // Setting to 0 means getting back to the default
                newValue = ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES;
            }

            // Compared after the default substitution, so passing 0 when the threshold is already
            // the default is a no-op.
            if (oldValue == newValue) {
                return null;
            }

            config.setLagThresholdMinutes(newValue);
            if (markCustomizedIfDifferent) {
                markCustomizedIfDifferentFromDefault(config);
            }

            ArrayList<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
            result.add(config);
            updateVmReplConfig(result, updateWarehouse, false);
        }

        if (updateWarehouse) {
            updateWarehouse(vmInstanceId);
        }
        tLogger.info("Set lag threshold from " + oldValue + " to " + newValue + " for vmId " + vmInstanceId
                + " replLinkId " + replLinkId);

        return config;
    }

    public void setConfigSystemDefault(String vmId, String replLinkId, boolean systemDefault, boolean updateWarehouse)
            throws PelvemexException {
        internalSetConfigSystemDefault(vmId, replLinkId, systemDefault, updateWarehouse);
    }

    /**
     * Returns null when the flag already has the requested value, with no persist or warehouse
     * update.
     */
    private ReplVmConfiguration internalSetConfigSystemDefault(String vmId, String replLinkId, boolean systemDefault,
            boolean updateWarehouse) throws PelvemexException {
        ReplVmConfiguration config = null;
        boolean oldValue = false;

        synchronized (cacheLock) {
            config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
            if (config == null) {
                tLogger.debug("No replication configuration for VM '" + vmId + "' detected");
                throw new PelvemexException("No replication configuration for VM detected");
            }

            oldValue = config.isSystemDefault();

            if (oldValue == systemDefault) {
                return null;
            }

            config.setSystemDefault(systemDefault);

            ArrayList<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
            result.add(config);
            updateVmReplConfig(result, updateWarehouse, false);
        }
        if (updateWarehouse) {
            updateWarehouse(vmId);
        }
        tLogger.info("Set isSystemDefault from '" + oldValue + "' to '" + systemDefault + "' for vmId " + vmId);

        return config;
    }

    /**
     * Flips the disabled flag for one VM and link. Disabling removes the file system config unless
     * it is already cleaned up, and sets replId to -1. Re-enabling recreates the file system
     * config only when markCustomizedIfDifferent is true; otherwise only the stored flag changes.
     */
    public void setVmCustomConfigDisabled(String vmId, String replLinkId, boolean disabled, boolean markCustomizedIfDifferent,
            boolean updateWarehouse) throws PelvemexException {
        boolean origIsDisabled = false;
        synchronized (cacheLock) {
            ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB(vmId, replLinkId);
            if (config == null) {
                tLogger.debug("No replication configuration for VM '" + vmId + "' detected");
                throw new PelvemexException("No replication configuration for VM detected");
            }

            //  Get PelvemexUuid for vCenterUuid
            String pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(vmId);
            // A blank association never overwrites the stored Pelvemex uuid. This runs even when the
            // method returns early below.
            if (StringUtils.isNotBlank(pelvemexUuid) && !pelvemexUuid.equals(config.getPelvemexUuid())) {
                config.setPelvemexUuid(pelvemexUuid);
            }

            origIsDisabled = config.isDisabled();
            if (origIsDisabled == disabled) {
                return;
            }

            // Set new value
            config.setDisabled(disabled);

            if (!origIsDisabled && disabled) {
                // isDisabled is flipped from false to true.
                // If FS replication status is not cleaned, then delete from FS
                if (!config.isFsReplCleanup()) {
                    // Delete replication configuration from file system
                    tLogger.info("Disabling replication for vmId " + vmId);
                    deleteReplConfigFromFS(config.getReplId(), config.getType());
                }

                // Initialize replId to -1 indicating it is not used.
                config.setReplId(-1L);
            }

            if (markCustomizedIfDifferent) {
                markCustomizedIfDifferentFromDefault(config);

                if (origIsDisabled && !disabled) {
                    //  isDisabled is flipped from true to false.
                    //  Create repl configuration in FS.
                    try {
                        // Cleared before the push. If the push fails, only the disabled flag is
                        // rolled back and this flag stays false.
                        config.setFsReplCleanup(false);
                        // The object returned by the push replaces config, and that object is what
                        // gets persisted below.
                        config = pushReplVmConfig(config, true, false);
                    } catch (PelvemexException e) {
                        config.setDisabled(origIsDisabled);
                        throw e;
                    }
                }
            }

            ArrayList<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
            result.add(config);
            updateVmReplConfig(result, updateWarehouse, false);
        }
        if (updateWarehouse) {
            updateWarehouse(vmId);
        }
        tLogger.info("Set isDisabled from '" + origIsDisabled + "' to '" + disabled + "' for vmId " + vmId
                + " replLinkId " + replLinkId);
    }
}

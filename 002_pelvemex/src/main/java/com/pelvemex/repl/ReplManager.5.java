package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.VmNotFoundException;
import com.pelvemex.vm.VirtualMachine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps track of replication configurations of VMs: creates, replaces and removes outgoing and incoming
 * replication configurations.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory
{
    public static enum ReplVmConfigurationType {
        OUTGOING,
        INCOMING,
        ONESHOT_ALL,
        ONESHOT_OUTGOING,
        ONESHOT_INCOMING,
        CLOUD_RESTORE_INCOMING,
    }

    protected static PelvemexDebugLogger tLogger;
    protected final Object cacheLock = new Object();
    // MLN cache: outgoing replication configurations, keyed <vmId, replConfig>
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs = HashMultimap.create();
    /**
     * Mirrors outgoingReplVmConfigs.size(). It is written under cacheLock and is volatile so it
     * can be read without the lock.
     */
    protected volatile int outgoingReplVmConfigsCount;
    /**
     * Builds configs for vmId and, when replicateParents is set, for the parent chain it walks,
     * appending them to configs. configuredVmIds is read and updated so that a VM shared by
     * several requests is configured once.
     */
    protected void createSingleVmReplConfig(String vmId, ReplLink destinationlink, int lagThresholdMinutes, boolean replicateParents, boolean systemDefault,
            boolean disabled, boolean isTgcServiceGroupDefault, DRFailoverState failoverState, String failoverGroupId, String failoverGroupName,
            String failoverSourceDir, String failoverVmDir, String failoverDestDir, String failoverSrmTargetKey, String peerFilesystemUUID,
            List<String> vmIdsAlsoRequested, Collection<String> configuredVmIds /* Both input and output */,
            Collection<ReplVmConfiguration> configs, long smFlags, List<BackupVmSchedule> backupVmSchedule) throws PelvemexException, VmNotFoundException
    {
        tLogger.debug("vmId: " + vmId + ", disabled: " + disabled);
        String[] replLinkIds = null;
        if (destinationlink != null)
        {
            replLinkIds = new String[] { destinationlink.getId() };
        }

        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        if (vm == null)
        {
            // Thrown before anything is added to configs or configuredVmIds.
            throw new VmNotFoundException("Virtual machine (" + vmId + ") is not in vcenter repository");
        }
        ReplVmConfiguration config = new ReplVmConfiguration(vmId, vm.name(), replLinkIds, true, lagThresholdMinutes, systemDefault, disabled,
                isTgcServiceGroupDefault, failoverState, failoverGroupId, failoverGroupName, failoverSourceDir, failoverVmDir, failoverDestDir,
                failoverSrmTargetKey, peerFilesystemUUID, vm.getPelvemexUuid(), smFlags, backupVmSchedule);

        // A missing manager name is only logged; the config is still added without one.
        if (StringUtils.isBlank(vm.getManagerName()))
        {
            tLogger.warn("VirtualMachine manager name is missing for VM " + vm.name() + " uuid: " + vm.uuid());
        } else {
            config.setManagerName(vm.getManagerName());
        }

        // Without replicateParents, configuredVmIds is neither checked nor updated, so repeated
        // calls can add the same VM twice.
        if (!replicateParents)
        {
            configs.add(config);
        }
        else
        {
            // Already configured, for example as a parent of an earlier requested VM, so nothing
            // is added.
            if (configuredVmIds.contains(vmId))
            {
                return;
            }

            // The parent chain is walked from child to root, but configs must list the top-most
            // parent first. The stack reverses that order. Example: C's parent is B, and B's
            // parent is A. B and A are pushed, popping adds A then B, and C is appended last.
            Stack<ReplVmConfiguration> parentConfigs = new Stack<ReplVmConfiguration>();
            // Check whether the parents need to be configured too:
            // 1) get all the parents, 2) determine if they are already replicated, 3) add config for each unreplicated parent
            VirtualMachine parentVm = getParentVm(vmId);
            // The walk ends at the first parent that has no uuid, equals vmId, or is rejected.
            // Grandparents above a rejected parent are never examined. A uuid already in
            // configuredVmIds is rejected, so a repeated uuid higher up also ends the walk.
            while (parentVm != null && parentVm.uuid() != null && !parentVm.uuid().equals(vmId) &&
                    shouldCreateVmReplConfigForParentVm(parentVm, systemDefault, vmIdsAlsoRequested, configuredVmIds))
            {
                ReplVmConfiguration parentConfig = new ReplVmConfiguration(parentVm.uuid(), parentVm.name(), replLinkIds, true, lagThresholdMinutes, systemDefault, disabled,
                        isTgcServiceGroupDefault, failoverState, failoverGroupId, failoverGroupName, failoverSourceDir, failoverVmDir, failoverDestDir,
                        failoverSrmTargetKey, peerFilesystemUUID, parentVm.getPelvemexUuid(), smFlags, backupVmSchedule);

                if (StringUtils.isBlank(parentVm.getManagerName()))
                {
                    tLogger.warn("VirtualMachine manager name is missing for VM " + parentVm.name() + " uuid: " + parentVm.uuid() +
                            ", which is a parent of VM " + vm.name() + " uuid: " + vm.uuid());
                }
                else
                {
                    parentConfig.setManagerName(parentVm.getManagerName());
                }

                // Recorded as soon as a parent is queued, so later calls for other VMs skip it.
                configuredVmIds.add(parentVm.uuid());
                parentConfigs.add(parentConfig);
                parentVm = getParentVm(parentVm.uuid());
            }

            // Parent configs are added before the child's, top-most parent first
            while (!parentConfigs.isEmpty())
            {
                ReplVmConfiguration parentConfig = parentConfigs.pop();
                configs.add(parentConfig);
            }
            configuredVmIds.add(vmId);
            configs.add(config);
        }
    }

    /**
     * Besides deciding, this can delete the parent's system-default outgoing configs. That removal
     * happens before the incoming-config and already-configured checks below, so it also happens
     * when this method then returns false.
     */
    protected boolean shouldCreateVmReplConfigForParentVm(VirtualMachine parentVm, boolean systemDefault, List<String> vmIdsAlsoRequested,
            Collection<String> configuredVmIds) throws PelvemexException
    {
        // For a system default config, the parent is only configured if it was requested as well.
        // Otherwise a parent with a system default outgoing config has that config replaced, while a parent
        // with a custom outgoing config or with an incoming config is left alone.
        if (systemDefault)
        {
            if (!vmIdsAlsoRequested.contains(parentVm.uuid())) // can't move to bottom code, as it would fail for null vmIdsAlsoRequested
            {
                return false;
            }
        }
        else
        {
            Collection<ReplVmConfiguration> parentOutgoingConfigs = findAllOutgoingReplVmConfigurationsInDB(parentVm.uuid());
            if (CollectionUtils.isNotEmpty(parentOutgoingConfigs))
            {
                // Null until the first config is seen. After that, all configs of one parent are
                // expected to share the flag. The assert only checks this when assertions are
                // enabled; otherwise the first config decides.
                Boolean isSystemDefault = null;
                for (ReplVmConfiguration parentOutgoingConfig : parentOutgoingConfigs)
                {
                    if (isSystemDefault != null)
                    {
                        assert isSystemDefault.booleanValue() == parentOutgoingConfig.isSystemDefault() : "Different replConfigs of the parentVm "
                                + parentVm.uuid() + " must not have different values for the systemDefault flag";
                    }
                    else
                    {
                        if (!parentOutgoingConfig.isSystemDefault())
                        {
                            isSystemDefault = false;
                        }
                        else
                        {
                            isSystemDefault = true;
                        }
                    }
                }
                // Safe to unbox, because the collection is non-empty and the loop set the value on
                // its first pass.
                if (!isSystemDefault)
                {
                    return false;
                }

                // Delete the parent's system default outgoing repl configs so they can be re-added with this destination and
                // flags
                removeOutgoingReplConfigs(parentVm.uuid());
            }

            // A parent that receives replication gets no outgoing config.
            if (findIncomingReplVmConfiguration(parentVm.uuid()) != null)
            {
                // The parent has an incoming replication configuration, so no outgoing one is created for it
                return false;
            }
        }
        if (configuredVmIds.contains(parentVm.uuid()))
        {
            return false;
        }

        return true;
    }

    /**
     * Replace replication configurations for a VM with new configurations provided, avoiding full delete and recreate.
     * @param vmId VM Id.
     * @param newReplConfigs List of new replication configurations.
     * @param refreshWarehouse Whether refresh warehouse upon completion.
     * @throws PelvemexException
     */
    public void smartReplaceReplConfigsForVm(String vmId, List<VirtualMachineReplicationConfig> newReplConfigs, boolean refreshWarehouse)
            throws PelvemexException, MultiErrorPelvemexException
    {
        try
        {
            // A null or empty list changes nothing. Existing configs are kept, unlike in
            // replaceReplConfigsForVm.
            if (CollectionUtils.isEmpty(newReplConfigs))
            {
                return;
            }
            // Reading the current configs and applying the diff are done under one lock, so
            // another change cannot slip in between them.
            synchronized (cacheLock)
            {
                List<VirtualMachineReplicationConfig> newList = Lists.newArrayList();
                List<VirtualMachineReplicationConfig> modifyList = Lists.newArrayList();
                List<ReplVmConfiguration> deleteList = Lists.newArrayList();

                Collection<ReplVmConfiguration> currentVmConfigs = findAllOutgoingReplVmConfigurationsInDB(vmId);
                if (CollectionUtils.isNotEmpty(currentVmConfigs))
                {
                    // Keyed by repl link. If two current configs share a link, only the last one
                    // stays in the map, and the other is neither modified nor deleted.
                    Map<String, ReplVmConfiguration> existingReplVmConfigs = Maps.newHashMap();
                    Iterator<ReplVmConfiguration> iterator = currentVmConfigs.iterator();
                    while (iterator.hasNext())
                    {
                        ReplVmConfiguration current = iterator.next();
                        String replLinkId = current.getReplLink();
                        existingReplVmConfigs.put(replLinkId, current);
                    }

                    for (VirtualMachineReplicationConfig config : newReplConfigs)
                    {
                        String configReplLink = config.getPath().getId();
                        assert (StringUtils.isNotBlank(configReplLink)) : "We should not encounter a blank repl link in smartReplaceReplicationConfigs function";
                        if (existingReplVmConfigs.containsKey(configReplLink))
                        {
                            modifyList.add(config);
                            // Removing the matched entry leaves only unmatched existing configs,
                            // which become deleteList. Example: existing L1 and L2, new L2 and L3
                            // give modify L2, create L3, delete L1. A link repeated in
                            // newReplConfigs goes to newList on its second occurrence.
                            existingReplVmConfigs.remove(configReplLink);
                        }
                        else
                        {
                            newList.add(config);
                        }
                    }
                    deleteList.addAll(existingReplVmConfigs.values());
                }
                else
                {
                    // No existing configs, just add all new configs.
                    newList.addAll(newReplConfigs);
                }

                // Perform the delete, new and modify
                if (CollectionUtils.isNotEmpty(deleteList))
                {
                    // Deletes run first, then creates, then modifies. A MultiErrorPelvemexException
                    // from the delete step propagates, so no new or modified configs are applied
                    // in that case.
                    removeOutgoingReplConfigs(deleteList);
                }

                if (CollectionUtils.isNotEmpty(newList))
                {
                    for (VirtualMachineReplicationConfig newCfg : newList)
                    {
                        // A config without a path is created with an empty repl link id.
                        String replLinkId = newCfg.getPath() != null ? newCfg.getPath().getId() : "";
                        List<BackupVmSchedule> backupVmSchedule = convertToBackupVmScheduleList(vmId, newCfg.getBackupScheduleInfo());
                        createVmReplConfig(vmId, newCfg.isTgcServiceGroupDefault(), replLinkId, newCfg.getAlertThresholdMinutes(),
                                newCfg.isReplicateParentsRequested(), newCfg.getIsSystemDefault(), newCfg.getIsDisabled(), false, false, backupVmSchedule);
                        if (newCfg.getIsPaused())
                        {
                            // Pausing needs the config created just above to exist.
                            pauseVmReplication(Collections.singletonList(vmId), replLinkId, true, false);
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(modifyList))
                {
                    for (VirtualMachineReplicationConfig modifyCfg : modifyList)
                    {
                        String replLinkId = modifyCfg.getPath() != null ? modifyCfg.getPath().getId() : "";
                        List<BackupVmSchedule> backupVmSchedule = convertToBackupVmScheduleList(vmId, modifyCfg.getBackupScheduleInfo());
                        setLagThresholdInMinutes(vmId, replLinkId, modifyCfg.getAlertThresholdMinutes(), true, false);
                        // Called with the requested flag either way, so a modify can also unpause.
                        pauseVmReplication(Collections.singletonList(vmId), replLinkId, modifyCfg.getIsPaused(), false);
                        setVmCustomConfigDisabled(vmId, replLinkId, modifyCfg.getIsDisabled(), true, false);
                        setConfigSystemDefault(vmId, replLinkId, modifyCfg.getIsSystemDefault(), false);
                        setBackupSchedule(vmId, replLinkId, backupVmSchedule);
                    }
                }
            }
        }
        catch (MultiErrorPelvemexException e)
        {
            // Rethrown unchanged so callers keep the per-replId errors. The general catch below
            // would collapse them into one message.
            throw e;
        }
        catch (Exception e)
        {
            tLogger.debug(Log.backtrace(e));
            // All other failures, including VmNotFoundException and runtime errors, become a
            // PelvemexException with only the message. The backtrace is logged at debug level only.
            throw new PelvemexException(e.getMessage());
        }
        finally
        {
            // Runs on success, on failure and on the early return for an empty list. The cacheLock
            // has already been released by this point.
            if (refreshWarehouse)
            {
                getWarehouseManagerService().refreshVm(Arrays.asList(vmId));
            }
        }
    }

    /**
     * Replaces the existing multi-destination replication configuration with the newly provided configuration.
     *
     * @param vmId VM instance Id.
     * @param newReplConfigs The new replication configurations.
     * @param refreshWarehouse Whether or not to refresh warehouse upon completion.
     * @throws PelvemexException
     */
    public void replaceReplConfigsForVm(String vmId, List<VirtualMachineReplicationConfig> newReplConfigs, boolean refreshWarehouse) throws PelvemexException
    {
        // Full delete and recreate under cacheLock. If a create fails partway, the configs removed
        // earlier are not restored.
        try
        {
            synchronized (cacheLock)
            {
                removeAllConfigsOfVm(vmId, false, false, true);
                // A non-null result means an outgoing config survived the removal, so nothing new
                // is created.
                ReplVmConfiguration outgoing = findAllOutgoingReplVmConfigurationInDB(vmId);
                if (outgoing != null)
                {
                    throw new PelvemexException("Could not remove replication configuration with id = " + outgoing.getReplId() + " and destination "
                            + outgoing.getReplLink() + " for VM " + outgoing.getVmName());
                }
                // A null list ends up as a PelvemexException carrying only the exception's message.
                // An empty list just removes everything.
                for (VirtualMachineReplicationConfig newCfg : newReplConfigs)
                {
                    String replLinkId = newCfg.getPath() != null ? newCfg.getPath().getId() : "";
                    List<BackupVmSchedule> backupVmSchedule = convertToBackupVmScheduleList(vmId, newCfg.getBackupScheduleInfo());
                    createVmReplConfig(vmId, newCfg.isTgcServiceGroupDefault(), replLinkId, newCfg.getAlertThresholdMinutes(), newCfg.isReplicateParentsRequested(),
                            newCfg.getIsSystemDefault(), newCfg.getIsDisabled(), false, false, backupVmSchedule);
                    if (newCfg.getIsPaused())
                    {
                        pauseVmReplication(Collections.singletonList(vmId), replLinkId, true, true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            tLogger.debug(Log.backtrace(e));
            throw new PelvemexException(e.getMessage());
        }
        finally
        {
            if (refreshWarehouse)
            {
                getWarehouseManagerService().refreshVm(Arrays.asList(vmId));
            }
        }
    }

    /**
     * Remove the replication configuration identified by the replication id.
     * @param replId ID of the replication configuration.
     * @return a replication configuration that is removed, or null if the replication configuration does not exist
     * @throws PelvemexException if fails to remove the configuration
     */
    public ReplVmConfiguration removeReplConfig(long replId, boolean refreshWarehouse, boolean errorOnDeleteFailure) throws PelvemexException
    {
        // Each store is tried in a fixed order, and the first one that finds replId wins.
        ReplVmConfiguration deletedConfig = null;
        synchronized (cacheLock)
        {
            deletedConfig = removeOutgoingReplConfig(replId, errorOnDeleteFailure);
            if (deletedConfig == null)
            {
                deletedConfig = removeIncomingReplConfig(replId, ReplVmConfigurationType.INCOMING, errorOnDeleteFailure);
            }
            if (deletedConfig == null)
            {
                deletedConfig = removeIncomingReplConfig(replId, ReplVmConfigurationType.CLOUD_RESTORE_INCOMING, errorOnDeleteFailure);
            }
            if (deletedConfig == null)
            {
                deletedConfig = removeIncomingOneShotReplConfig(replId);
            }
            if (deletedConfig == null)
            {
                deletedConfig = removeOutgoingMigrationReplConfig(replId);
            }
        }

        // The event and the warehouse update happen only when something was removed, and outside
        // cacheLock.
        if (deletedConfig != null)
        {
            Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
            EventService.getInstance().publish(event);

            if (shouldLogConfig(deletedConfig))
            {
                tLogger.info("removeReplConfig (deleted): " + replId);
            }

            if (refreshWarehouse)
            {
                updateWarehouse(deletedConfig.getVcenterInstanceUuid());
                List<String> vmInstanceUuids = new ArrayList<String>();
                vmInstanceUuids.add(deletedConfig.getVcenterInstanceUuid());
                getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
            }
        }
        else
        {
            tLogger.info("removeReplConfig: not exist in cache: " + replId);
        }
        return deletedConfig;
    }

    public ReplVmConfiguration removeReplConfigForSrmVm(ReplVmConfiguration config, boolean refreshWarehouse) throws PelvemexException
    {
        ReplVmConfiguration deletedConfig = null;
        long replId = config.getReplId();
        // A replId of zero or below is treated as having no id, and the given config is removed as
        // outgoing directly.
        if (replId > 0)
        {
            deletedConfig = this.getReplManager().removeReplConfig(replId, refreshWarehouse, false);
            return deletedConfig;
        }

        // Without a replId, remove the given config as an outgoing config directly
        deletedConfig = removeOutgoingReplConfig(config, false);
        if (deletedConfig != null)
        {
            if (shouldLogConfig(deletedConfig))
            {
                tLogger.info("removeReplConfigForSRM (deleted): " + config.toString());
            }
            if (refreshWarehouse)
            {
                updateWarehouse(deletedConfig.getVcenterInstanceUuid());
                List<String> vmInstanceUuids = new ArrayList<String>();
                vmInstanceUuids.add(deletedConfig.getVcenterInstanceUuid());
                getWarehouseManagerService().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
            }

        }
        else
        {
            tLogger.debug("removeReplConfigForSRM: not exist in cache: " + config.toString());
        }
        return deletedConfig;
    }

    private ReplVmConfiguration removeOutgoingReplConfig(long replId, boolean errorOnDeleteFailure) throws PelvemexException
    {
        // Returns null when replId is not an outgoing config, so removeReplConfig goes on to the
        // next store.
        ReplVmConfiguration config = findReplVmConfigurationByReplId(ReplVmConfigurationType.OUTGOING, replId);
        if (config == null)
        {
            return null;
        }
        return removeOutgoingReplConfig(config, errorOnDeleteFailure);
    }

    private Collection<ReplVmConfiguration> removeOutgoingReplConfigs(String vmInstanceId) throws PelvemexException
    {
        List<ReplVmConfiguration> deletedConfigs = Lists.newArrayList();

        Collection<ReplVmConfiguration> configs = findAllOutgoingReplVmConfigurationsInDB(vmInstanceId);
        if (CollectionUtils.isEmpty(configs))
        {
            // Returns null rather than an empty list when the VM has no outgoing configs. Elements
            // may be null when persisting a deletion returned null.
            return null;
        }

        for (ReplVmConfiguration config : configs)
        {
            deletedConfigs.add(removeOutgoingReplConfig(config, false));
        }
        return deletedConfigs;
    }

    private ReplVmConfiguration removeOutgoingReplConfig(ReplVmConfiguration config, boolean errorOnDeleteFailure) throws PelvemexException
    {
        // Checked before anything is changed, so a stopped file system leaves both the cache and
        // MLN untouched.
        if (!isFileSystemRunning())
        {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        long replId = config.getReplId();
        ReplVmConfiguration newConfig = null;
        // errorOnDeleteFailure only chooses between the strict and the silent file system delete.
        // In both branches the MLN deletion follows the file system delete.
        synchronized (cacheLock)
        {
            // remove config from file system so that the configuration removal is persistent across restarts
            if (errorOnDeleteFailure)
            {
                deleteReplConfigFromFS(replId, config.getType());
                newConfig = persistDeletion(config);
            }
            else
            {
                silentlyDeleteReplConfigFromFS(replId, config.getType());
                newConfig = persistDeletion(config);
            }
        }
        return newConfig;
    }

    /**
     * Persist deletion in MLN.
     *
     * @param config Repl config to be deleted.
     * @return Config that has been persisted.
     */
    private ReplVmConfiguration persistDeletion(ReplVmConfiguration config)
    {
        ReplVmConfiguration newConfig = null;
        boolean deletedConfig = false;
        synchronized (cacheLock)
        {
            // Soft delete: the config is marked deleted and persisted, and only the persisted
            // instance is removed from the multimap. The count is refreshed under the same lock so
            // it matches the multimap.
            config.setDeleted((byte) 1);
            newConfig = persistReplVmConfig(config);
            if (newConfig != null)
            {
                String vmId = newConfig.getVcenterInstanceUuid();
                deletedConfig = outgoingReplVmConfigs.remove(vmId, newConfig);
                outgoingReplVmConfigsCount = outgoingReplVmConfigs.size();
            }
        }

        if (deletedConfig)
        {
            if (shouldLogConfig(newConfig))
            {
                tLogger.info("removeOutgoingReplConfig (deleted), replId: " + newConfig.getReplId());
            }
        }
        else
        {
            // Logged when the cache held no matching entry. The persisted config is still
            // returned.
            tLogger.info("removeOutgoingReplConfig: not exist in cache, replId: " + config.getReplId());
        }
        return newConfig;
    }

    /**
     * Remove the given outgoing configs. Disabled configs are only deleted from MLN; the others are first
     * deleted from the file system, grouped by replication type.
     *
     * @param configs List of configs to be removed.
     * @return List of configs that have been removed.
     * @throws PelvemexException
     * @throws MultiErrorPelvemexException if some configs could not be deleted from the file system
     */
    private Collection<ReplVmConfiguration> removeOutgoingReplConfigs(Collection<ReplVmConfiguration> configs) throws PelvemexException, MultiErrorPelvemexException
    {
        if (!isFileSystemRunning())
        {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        Set<Long> asyncDeleteReplIds = new HashSet<Long>();
        Set<Long> cloudDeleteReplIds = new HashSet<Long>();
        Map<Long, ReplVmConfiguration> replIdToReplConfigs = new HashMap<Long, ReplVmConfiguration>();
        Collection<ReplVmConfiguration> disabledReplConfigs = new ArrayList<ReplVmConfiguration>();
        Collection<ReplVmConfiguration> returnedConfigs = new ArrayList<ReplVmConfiguration>();
        Map<Long, CommonReplErrorCode> replIdToErrorCode = new HashMap<Long, CommonReplErrorCode>();

        for (ReplVmConfiguration config : configs)
        {
            long replId = config.getReplId();
            if (config.isDisabled())
            {
                disabledReplConfigs.add(config);
            }
            else if (config.isCloud())
            {
                cloudDeleteReplIds.add(replId);
            }
            else
            {
                asyncDeleteReplIds.add(replId);
            }
            // Keyed by replId, so a repeated replId keeps the last config. Results for replIds not
            // in this map are ignored below.
            replIdToReplConfigs.put(replId, config);
        }

        Map<Long, CommonReplErrorCode> replIdToCommonReplErrorCode = new HashMap<Long, CommonReplErrorCode>();
        if (!cloudDeleteReplIds.isEmpty())
        {
            // Cloud and async configs are deleted in separate calls and their results merged into
            // one map.
            replIdToCommonReplErrorCode.putAll(deleteReplConfigsFromFS(cloudDeleteReplIds, ReplicationType.CLOUD));
        }
        if (!asyncDeleteReplIds.isEmpty())
        {
            replIdToCommonReplErrorCode.putAll(deleteReplConfigsFromFS(asyncDeleteReplIds, ReplicationType.ASYNC));
        }

        // Persist deletion for configs removed from the file system; collect the errors of the others
        for (Map.Entry<Long, CommonReplErrorCode> entry : replIdToCommonReplErrorCode.entrySet())
        {
            ReplVmConfiguration config = null;
            config = replIdToReplConfigs.get(entry.getKey());
            if (config != null)
            {
                // A VM-not-found result counts as success, so the config is still marked deleted
                // in MLN.
                if (entry.getValue().isNoError() || entry.getValue().isErrVmNotFound())
                {
                    ReplVmConfiguration newConfig = persistDeletion(config);
                    if (newConfig != null)
                    {
                        returnedConfigs.add(newConfig);
                    }
                }
                else
                {
                    replIdToErrorCode.put(config.getReplId(), entry.getValue());
                }
            }
        }

        // Delete disabled configs
        if (disabledReplConfigs != null)
        {
            // Disabled configs skip the file system call. They are deleted from MLN even when
            // other configs failed, because the exception is raised only afterwards.
            for (ReplVmConfiguration config : disabledReplConfigs)
            {
                ReplVmConfiguration newConfig = persistDeletion(config);
                if (newConfig != null)
                {
                    returnedConfigs.add(newConfig);
                }
            }
        }

        // Raised after all successful deletions are persisted. In that case the caller never
        // receives returnedConfigs.
        if (!replIdToErrorCode.isEmpty())
        {
            // Some of configs could not be deleted. Build appropriate exception to be thrown.
            constructMultiErrorException(replIdToErrorCode);
        }

        return returnedConfigs;
    }

    /**
     * Build exception taking replid to error code map.
     *
     * @param replIdToErrorCode Map of replIds that could not be deleted to error codes.
     * @throws PelvemexException
     * @throws MultiErrorPelvemexException
     */
    private void constructMultiErrorException(Map<Long, CommonReplErrorCode> replIdToErrorCode) throws PelvemexException, MultiErrorPelvemexException
    {
        // Always throws; never returns normally. Each failed replId becomes one
        // DELETE_REPL_CONFIG_FAILED error.
        MultiErrorPelvemexException mte = new MultiErrorPelvemexException(("Deletion of replication configs failed with error(s):"));
        List<PelvemexError> pelvemexErrorList = new ArrayList<PelvemexError>();
        for (Map.Entry<Long, CommonReplErrorCode> entry : replIdToErrorCode.entrySet())
        {
            String errorMsg = new String(" ReplId : " + entry.getKey().toString() + " Error Code :" + entry.getValue().toString());
            PelvemexError error = PelvemexError.getError(ErrorCodes.DELETE_REPL_CONFIG_FAILED, errorMsg);
            pelvemexErrorList.add(error);
        }

        mte.setErrors(pelvemexErrorList);
        throw mte;
    }

    /**
     * Returns null when no config of configType has this replId.
     */
    private ReplVmConfiguration removeIncomingReplConfig(long replId, ReplVmConfigurationType configType, boolean errorOnDeleteFailure) throws PelvemexException
    {
        ReplVmConfiguration config = findReplVmConfigurationByReplId(configType, replId);
        if (config == null)
        {
            return null;
        }
        return removeIncomingReplConfig(config, configType, errorOnDeleteFailure);
    }
}

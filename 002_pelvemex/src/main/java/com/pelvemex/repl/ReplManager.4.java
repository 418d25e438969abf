package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.VmNotFoundException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps in-memory caches of replication links, migration links and VM replication configurations,
 * all guarded by cacheLock. Public readers get cloned configurations rather than the cached
 * instances.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    protected static PelvemexDebugLogger tLogger;

    /**
     * Checked before each push of a system-wide request, so a newer system setting stops an older
     * batch partway. It is static, so every instance shares it.
     */
    static AtomicBoolean systemReplicationSettingChanged;

    protected final Object cacheLock = new Object();

    //
    // In-memory cache of replication and migration links, guarded by cacheLock.
    //
    protected Map<String, ReplLink> repLinks = new HashMap<String, ReplLink>();
    protected Map<String, ReplLink> migrationLinks = new HashMap<String, ReplLink>();

    //
    // In-memory cache of VM replication configurations, guarded by cacheLock.
    //
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs = HashMultimap.create();
    protected Map<String, ReplVmConfiguration> incomingReplVmConfigs = new HashMap<String, ReplVmConfiguration>();
    protected Multimap<String, ReplVmConfiguration> incomingCloudRestoreVmConfigs = HashMultimap.create();
    // Counts of the configurations in the maps above.
    protected volatile int outgoingReplVmConfigsCount;
    protected volatile int incomingReplVmConfigsCount;

    protected Map<String, ReplVmConfiguration> oneshotReplVmConfigs = new HashMap<String, ReplVmConfiguration>();

    public enum ReplVmConfigurationType {
        OUTGOING,
        INCOMING,
        ONESHOT_ALL,
        ONESHOT_OUTGOING,
        ONESHOT_INCOMING,
        CLOUD_RESTORE_INCOMING
    }

    /**
     * Matches are case-insensitive. Configurations with a null or empty group id never match, and
     * a null groupId matches nothing. cacheLock is re-entered by the nested getter, which Java
     * monitors allow.
     */
    public List<ReplVmConfiguration> findOutgoingReplVmConfigurationsByGroupId(String groupId) {
        List<ReplVmConfiguration> replConfigs = new ArrayList<ReplVmConfiguration>();

        synchronized (cacheLock) {
            Collection<ReplVmConfiguration> allOutgoingConfigs = getOutgoingReplVmConfigurations();
            if (allOutgoingConfigs != null) {
                for (ReplVmConfiguration replConfig : allOutgoingConfigs) {
                    String failoverGroupId = replConfig.getFailoverGroupId();

                    if (StringUtils.isNotEmpty(failoverGroupId) && failoverGroupId.equalsIgnoreCase(groupId)) {
                        replConfigs.add(replConfig);
                    }
                }
            }
        }

        return replConfigs;
    }

    /**
     * Returns null when configs is null or replId is 0. Otherwise the first match wins.
     */
    private ReplVmConfiguration findReplVmConfigurationFromList(Collection<ReplVmConfiguration> configs, long replId) {
        ReplVmConfiguration retval = null;

        synchronized (cacheLock) {
            if ( (configs != null) && (replId != 0)){
                for (ReplVmConfiguration config : configs) {
                    if (config.getReplId() == replId) {
                        retval = config;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    public int getReplLinkCount() {
        synchronized (cacheLock) {
            return repLinks.size();
        }
    }

    public int getMigrationLinkCount() {
        synchronized (cacheLock) {
            return migrationLinks.size();
        }
    }

    public int getOutgoingReplConfigCount() {
        return outgoingReplVmConfigsCount;
    }

    public int getIncomingReplConfigCount() {
        return incomingReplVmConfigsCount;
    }

    //
    // A VM may have more than one outgoing configuration; all of them are reported.
    //
    public Collection<ReplVmConfiguration> getOutgoingReplVmConfigurations() {
        return getReplVmConfigurationList(ReplVmConfigurationType.OUTGOING);
    }

    /**
     * vmId must not be null. It is compared with the vCenter instance uuid.
     */
    public Collection<ReplVmConfiguration> getOneshotIncomingReplVmConfigurations(String vmId) {
        Collection<ReplVmConfiguration> result = new ArrayList<>();
        Collection<ReplVmConfiguration> oneshotIncomingConfigs = getOneshotReplVmConfigurations(ReplVmConfigurationType.ONESHOT_INCOMING);
        for (ReplVmConfiguration config : oneshotIncomingConfigs) {
            if (vmId.equals(config.getVcenterInstanceUuid())) {
                result.add(config);
            }
        }
        return result;
    }

    public Collection<ReplVmConfiguration> getIncomingReplVmConfigurations() {
        return getReplVmConfigurationList(ReplVmConfigurationType.INCOMING);
    }

    // incoming cloud restore configs
    public Collection<ReplVmConfiguration> getIncomingCloudRestoreVmConfigs() {
        return getReplVmConfigurationList(ReplVmConfigurationType.CLOUD_RESTORE_INCOMING);
    }

    /**
     * vmId must not be null. It is compared with the vCenter instance uuid.
     */
    public Collection<ReplVmConfiguration> getIncomingReplVmConfigurations(String vmId) {
        Collection<ReplVmConfiguration> result = new ArrayList<>();
        Collection<ReplVmConfiguration> incomingFailoverConfigs = getIncomingReplVmConfigurations();
        for (ReplVmConfiguration config : incomingFailoverConfigs) {
            if (vmId.equals(config.getVcenterInstanceUuid())) {
                result.add(config);
            }
        }
        return result;
    }

    /**
     * Copies the selected map while holding cacheLock, then clones each entry. Callers never hold
     * references to the cached objects.
     */
    private Collection<ReplVmConfiguration> getReplVmConfigurationList(ReplVmConfigurationType type) {
        synchronized (cacheLock) {
            List<ReplVmConfiguration> configs = Lists.newArrayList();
            switch (type) {
                case INCOMING:
                    configs.addAll(incomingReplVmConfigs.values());
                    break;
                case ONESHOT_ALL:
                    configs.addAll(oneshotReplVmConfigs.values());
                    break;
                case CLOUD_RESTORE_INCOMING:
                    configs.addAll(incomingCloudRestoreVmConfigs.values());
                    break;
                // OUTGOING and every type not listed above read the outgoing map. That includes
                // ONESHOT_OUTGOING and ONESHOT_INCOMING, so one-shot subsets must go through
                // getOneshotReplVmConfigurations.
                default:
                    configs.addAll(outgoingReplVmConfigs.values());
                    break;
            }

            List<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
            for (ReplVmConfiguration config : configs) {
                result.add((ReplVmConfiguration) config.clone());
            }
            // Callers cannot add or remove entries; doing so throws UnsupportedOperationException.
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * ONESHOT_ALL returns the cloned snapshot. Any other type filters the one-shot map by
     * direction.
     */
    public Collection<ReplVmConfiguration> getOneshotReplVmConfigurations(ReplVmConfigurationType type) {
        Collection<ReplVmConfiguration> configs = getReplVmConfigurationList(ReplVmConfigurationType.ONESHOT_ALL);

        if (type == ReplVmConfigurationType.ONESHOT_ALL) {
            return configs;
        }

        boolean isOutgoing = false;
        if (type == ReplVmConfigurationType.ONESHOT_OUTGOING) {
            isOutgoing = true;
        }

        List<ReplVmConfiguration> result = new ArrayList<ReplVmConfiguration>();
        for (ReplVmConfiguration vmConfig : oneshotReplVmConfigs.values()) {
            // Only configurations with a positive replId are kept. isSource must be true for
            // ONESHOT_OUTGOING and false for every other type.
            if ((vmConfig.isSource() == isOutgoing) && (vmConfig.getReplId() > 0)) {
                result.add(vmConfig);
            }
        }

        return result;
    }

    /**
     * Follows child VM, then the snapshot it was cloned from, then that snapshot's VM. Returns
     * null if the child is unknown, was not cloned from a snapshot, or the snapshot has no VM
     * uuid.
     */
    protected VirtualMachine getParentVm(final String childVmId) {
        VirtualMachine parentVm = null;
        VirtualMachine childVm = getHypervisorMultiplexor().virtualMachineByUuid(childVmId);
        if (childVm == null) {
            return parentVm;
        }

        Snapshot snapshotSo = getSnapshotInventory().getSnapshotForCloneVm(childVm.uuid());
        if (snapshotSo == null) {
            return parentVm;
        }

        if (snapshotSo.getVmUuid() != null) {
            String parentVmUuid = snapshotSo.getVmUuid().getValue();
            // The snapshot's VM uuid is translated to an instance uuid before the lookup.
            String parentVmInstanceUuid = UuidAssociation.getInstance().getInstanceUuid(parentVmUuid);
            parentVm = getHypervisorMultiplexor().virtualMachineByUuid(parentVmInstanceUuid);
        } else {
            tLogger.debug("Found a base snapshot but its Uuid is null, " + snapshotSo.toString());
        }

        return parentVm;
    }

    /*
     * Traverse the parent hierarchy of vmId until we find a VM
     * that has an outgoing or incoming replication configuration.
     *
     * Detect recursive cloning. A VM cannot clone from itself.
     * Detect recursive cloning. A VM cannot clone from one of its children.
     */
    public ReplVmConfiguration getPreferredReplVmConfiguration(String vmId, List<VirtualMachine> parentsNotReplicated) {
        // The whole walk holds cacheLock, including the hypervisor and snapshot lookups inside
        // getParentVm.
        synchronized (cacheLock) {
            ReplVmConfiguration config = null;

            // Records each visited ancestor so that a clone cycle ends the walk instead of looping
            // forever.
            Set<String> foundVmIds = new HashSet<>();
            VirtualMachine parentVm = getParentVm(vmId);
            while (parentVm != null && parentVm.uuid() != null) {
                // A cycle ends the walk with config still null, because a found config always
                // breaks out earlier.
                if (vmId.equals(parentVm.uuid())) {
                    tLogger.debug("getPreferredReplVmConfiguration found a VM that clones from itself, vmId=" + vmId);
                    parentVm = null;
                    break;
                } else if (foundVmIds.contains(parentVm.uuid())) {
                    tLogger.debug("getPreferredReplVmConfiguration found a VM that clones from one of its children, vmId=" + vmId + ", parentVmId=" + parentVm.uuid());
                    parentVm = null;
                    break;
                } else {
                    foundVmIds.add(parentVm.uuid());
                }

                // Outgoing is checked before incoming, so a parent that has both yields its
                // outgoing configuration.
                config = findOutgoingReplVmConfiguration(parentVm.uuid());
                if (config != null) {
                    break;
                }

                config = findIncomingReplVmConfiguration(parentVm.uuid());
                if (config != null) {
                    break;
                }

                //
                // The parent has no replication configuration.
                //
                if (parentsNotReplicated != null) {
                    parentsNotReplicated.add(parentVm);
                }
                parentVm = getParentVm(parentVm.uuid());
            }
            return config;
        }
    }

    //
    // Return the replication link id that the low level ops should use.
    //
    public String getPreferredReplDestination(ReplVmConfiguration config) {
        String retval = null;

        if (config == null) {
            return retval;
        }

        //
        // Only a source configuration has a replication destination.
        //
        if (config.isSource() == false) {
            return retval;
        }

        synchronized (cacheLock) {
            // Only the first link is used; the result is null when there are none.
            String[] linkIds = config.getReplLinks();
            if (linkIds != null && linkIds.length > 0) {
                retval = linkIds[0];
            }
            return retval;
        }
    }

    /**
     * The configuration is disabled if either the caller asks for it or the system default is
     * disabled. VMs that no longer exist are logged and skipped.
     */
    protected Collection<ReplVmConfiguration> createSystemDefaultReplConfigForVms(List<String> vmIds,
            boolean updateWarehouse, boolean systemWideRequest, final boolean setConfigDisabled) throws PelvemexException {
        ReplVmConfiguration config = getSystemDefaultReplVmConfiguration();
        boolean replicateParents = true;
        boolean systemDefault = true;
        boolean disabled = setConfigDisabled || config.isDisabled();
        String replLinkId = config.getReplLink();
        int lagThresholdMinutes = config.getLagThresholdMinutes();

        // One false entry per VM, because the callee reads this list in parallel with vmIds.
        List<Boolean> tgcServiceGroupDefaults = new ArrayList<Boolean>();
        for (int count = 0; count < vmIds.size(); count++) {
            tgcServiceGroupDefaults.add(false);
        }

        Collection<ReplVmConfiguration> result = createVmReplConfigWithIgnoreVmError(vmIds, tgcServiceGroupDefaults, replLinkId, lagThresholdMinutes,
                replicateParents, systemDefault, disabled, false, systemWideRequest, updateWarehouse);
        if (updateWarehouse) {
            updateWarehouse(vmIds);
        }

        return result;
    }

    /*
     * V110 API of local replication config. Replication is enabled immediately.
     */
    public Collection<ReplVmConfiguration> createVmReplConfigV110(List<String> vmIds, String replLinkId, int lagThresholdMinutes,
            boolean replicateParents) throws PelvemexException {
        // One false entry per VM, because the callee reads this list in parallel with vmIds.
        List<Boolean> tgcServiceGroupDefaults = new ArrayList<Boolean>();
        for (int count = 0; count < vmIds.size(); count++) {
            tgcServiceGroupDefaults.add(false);
        }

        return createVmReplConfig(vmIds, tgcServiceGroupDefaults, replLinkId, lagThresholdMinutes, replicateParents, false /*systemDefault*/, false /*disabled*/,
                false /*createDisabledConfigInFS*/, false /*systemWideRequest*/, true /*refreshWarehouse*/);
    }

    /**
     * Single-VM form. It has no failover fields, is not a system-wide request, and lets a missing
     * VM fail the call.
     */
    public Collection<ReplVmConfiguration> createVmReplConfig(String vmId, Boolean isTgcServiceGroupDefault, String replLinkId,
            int lagThresholdMinutes, boolean replicateParents, boolean systemDefault, boolean disabled,
            boolean createDisabledConfigInFS, boolean refreshWarehouse, List<BackupVmSchedule> backupVmSchedule) throws PelvemexException {

        return createVmReplConfig(Collections.singletonList(vmId), Collections.singletonList(isTgcServiceGroupDefault), replLinkId,
                lagThresholdMinutes, replicateParents, systemDefault, disabled, null /*failoverState*/, null /*failoverGroupId*/,
                null /*failoverGroupName*/, null /*failoverSourceDir*/, null /*failoverVmDir*/, null /*failoverDestDir*/, null /*failoverSrmTargetKey*/,
                null /*peerFilesystemUUID*/, createDisabledConfigInFS, false/*systemWideSettingRequest*/, false/*ignoreVmNotFoundError*/, refreshWarehouse, backupVmSchedule);
    }

    /**
     * Multi-VM form with no backup schedule. A missing VM fails the call.
     */
    public Collection<ReplVmConfiguration> createVmReplConfig(List<String> vmIds, List<Boolean> isTgcSystemDefaults,
            String replLinkId, int lagThresholdMinutes, boolean replicateParents, boolean systemDefault, boolean disabled,
            boolean createDisabledConfigInFS, boolean systemWideRequest, boolean refreshWarehouse) throws PelvemexException {

        return createVmReplConfig(vmIds, isTgcSystemDefaults, replLinkId,
                lagThresholdMinutes, replicateParents, systemDefault, disabled, null /*failoverState*/, null /*failoverGroupId*/,
                null /*failoverGroupName*/, null /*failoverSourceDir*/, null /*failoverVmDir*/, null /*failoverDestDir*/, null /*failoverSrmTargetKey*/,
                null /*peerFilesystemUUID*/, createDisabledConfigInFS, systemWideRequest, false /*ignoreVmNotFoundError*/, refreshWarehouse, null);
    }

    /**
     * Same as the multi-VM form, except that missing VMs are logged and skipped.
     */
    public Collection<ReplVmConfiguration> createVmReplConfigWithIgnoreVmError(List<String> vmIds, List<Boolean> isTgcSystemDefaults,
            String replLinkId, int lagThresholdMinutes, boolean replicateParents, boolean systemDefault, boolean disabled,
            boolean createDisabledConfigInFS, boolean systemWideRequest, boolean refreshWarehouse) throws PelvemexException {

        return createVmReplConfig(vmIds, isTgcSystemDefaults, replLinkId,
                lagThresholdMinutes, replicateParents, systemDefault, disabled, null /*failoverState*/, null /*failoverGroupId*/,
                null /*failoverGroupName*/, null /*failoverSourceDir*/, null /*failoverVmDir*/, null /*failoverDestDir*/, null /*failoverSrmTargetKey*/,
                null /*peerFilesystemUUID*/, createDisabledConfigInFS, systemWideRequest, true/*ignoreVmNotFoundError*/, refreshWarehouse, null);

    }

    /**
     * Interface for internal use. Creates the configurations with no SM flags.
     *
     * @param systemDefault
     *            Mark this configuration is system-wide replication
     * @param disabled
     *            create in disabled state
     * @param createDisabledConfigInFS
     *            create in FS in disabled state
     */
    private Collection<ReplVmConfiguration> createVmReplConfig(List<String> vmIds,
            List<Boolean> isTgcServiceGroupDefaults,
            String replLinkId, int lagThresholdMinutes,
            boolean replicateParents, boolean systemDefault, boolean disabled,
            DRFailoverState failoverState, String failoverGroupId,
            String failoverGroupName,
            String failoverSourceDir, String failoverVmDir, String failoverDestDir, String failoverSrmTargetKey,
            String peerFilesystemUUID,
            boolean createDisabledConfigInFS,
            boolean systemWideSettingRequest, boolean ignoreVmNotFoundError, boolean refreshWarehouse, List<BackupVmSchedule> backupVmSchedule) throws PelvemexException {
        // Creates configurations with smFlags 0.
        return createVmReplConfig(vmIds,
                isTgcServiceGroupDefaults, replLinkId, lagThresholdMinutes,
                replicateParents, systemDefault, disabled, failoverState,
                failoverGroupId, failoverGroupName, failoverSourceDir, failoverVmDir,
                failoverDestDir, failoverSrmTargetKey, peerFilesystemUUID,
                createDisabledConfigInFS, systemWideSettingRequest,
                ignoreVmNotFoundError, refreshWarehouse, 0L, backupVmSchedule);
    }

    /**
     * Creates one migration configuration per Pelvemex uuid, all under the same instance uuid and
     * migration link. Every check runs before anything is pushed.
     */
    public Collection<ReplVmConfiguration> createVmMigrationConfig(String vmInstanceUuid,
            Set<String>vmPelvemexUuids, String replLinkId) throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        if (StringUtils.isBlank(vmInstanceUuid)) {
            throw new PelvemexException("Invalid parameter: vmInstanceUuid is blank.");
        }

        if (CollectionUtils.isEmpty(vmPelvemexUuids)) {
            throw new PelvemexException("Invalid parameter: vmPelvemexUuids is empty.");
        }

        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
        if (vm == null) {
            throw new PelvemexException("Cannot find VM with instance UUID " + vmInstanceUuid + ".");
        }

        ReplLink replLink = findMigrationLink(replLinkId);
        if (replLink == null) {
            throw new PelvemexException("Cannot find Replication link with id "+ replLinkId + ".");
        }
        // Only a link found among the migration links is accepted.
        String[] replLinkIds = new String[] { replLink.getId() };

        Collection<ReplVmConfiguration> configs = new ArrayList<ReplVmConfiguration>();
        List<String> createdReplVmConfigs = new ArrayList<String>();
        for (String vmPelvemexUuid : vmPelvemexUuids) {
            ReplVmConfiguration migrationConfig = new ReplVmConfiguration(vmInstanceUuid, vm.name(), replLinkIds,
                    true, 0, false, false, false,
                    null, null, null, null, null, null, null, null,
                    vmPelvemexUuid, ReplSmFlagsHelper.MIGRATION_FLAGS, null);

            configs.add(migrationConfig);
        }

        int countPushedVmMigrationConfigs = 0;
        List<ReplVmConfiguration> newConfigs = new ArrayList<ReplVmConfiguration>();
        for (ReplVmConfiguration config : configs) {
            config = pushReplVmConfig(config, false, false);
            newConfigs.add(config);
            createdReplVmConfigs.add(config.simpleToString());
            countPushedVmMigrationConfigs++;
        }

        updateWarehouse(vmInstanceUuid);
        //
        // Publish the event once, after all configurations are pushed.
        //
        Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
        EventService.getInstance().publish(event);

        if (countPushedVmMigrationConfigs > 0) {
            tLogger.info("Created " + countPushedVmMigrationConfigs + " migration configs for VM " + vmInstanceUuid);
        }
        return Collections.unmodifiableCollection(newConfigs);
    }

    /**
     * Create VM replication configuration (internal use only) with all parameters. Supports multiple VM.
     */
    public Collection<ReplVmConfiguration> createVmReplConfig(List<String> vmIds, List<Boolean> isTgcServiceGroupDefaults,
            String replLinkId, int lagThresholdMinutes, boolean replicateParents,
            boolean systemDefault, boolean disabled, DRFailoverState failoverState,
            String failoverGroupId, String failoverGroupName,
            String failoverSourceDir, String failoverVmDir,
            String failoverDestDir, String failoverSrmTargetKey, String peerFilesystemUUID,
            boolean createDisabledConfigInFS, boolean systemWideSettingRequest, boolean ignoreVmNotFoundError, boolean refreshWarehouse,
            long smFlags, List<BackupVmSchedule> backupVmSchedule) throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        if (vmIds == null) {
            throw new PelvemexException("Invalid parameter: vmIds is null.");
        }
        Collection<ReplVmConfiguration> configs = new ArrayList<ReplVmConfiguration>();
        List<String> createdReplVmConfigs = new ArrayList<String>();

        int vmCount = vmIds.size();
        // An empty list returns an empty, modifiable collection and publishes no event.
        if (vmCount == 0) {
            return configs;
        }

        /*
         * When we create migration config then repl link should be of type migration, not of type repl.
         */
        ReplLink replLink = null;

        // Only an exact MIGRATION_FLAGS value selects a migration link. Any other flag value,
        // including 0, looks up a replication link.
        if (ReplSmFlagsHelper.MIGRATION_FLAGS ==
                smFlags) {
            replLink = findMigrationLink(replLinkId);
        } else {
            replLink = findReplLink(replLinkId);
        }

        // A disabled configuration may be created without a link; an enabled one requires one.
        if (!disabled && (replLink == null)) {
            throw new PelvemexException("Replication path not found.");
        }

        /*
         * Whether to set cloud snapshot flag
         */
        if(null != replLink && replLink.isCloudDestination()) {
            smFlags = ReplSmFlagsHelper.CLOUD_SNAPSHOT_FLAGS;
        }

        // A non-positive lag falls back to the default.
        if (lagThresholdMinutes <= 0) {
            lagThresholdMinutes = ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES;
        }

        StringBuilder buf = new StringBuilder();
        buf.append("createVmReplConfig starts, replLinkId: ");
        buf.append(replLinkId);
        buf.append(" vmCount: ");
        buf.append(vmCount);
        buf.append(" lag: ");
        buf.append(lagThresholdMinutes);
        buf.append(" systemDefault: ");
        buf.append(systemDefault);
        buf.append(" disabled: ");
        buf.append(disabled);
        buf.append(" vmIds: ");
        buf.append(vmIds.toString());
        tLogger.debug(buf.toString());

        Collection<String> configuredVmIds = new ArrayList<String>();
        for (int i = 0; i < vmCount; i++) {
            String vmId = vmIds.get(i);

            try {
                // This list is read in parallel with vmIds and needs at least vmCount entries.
                // Unboxing a null entry throws, and the catch below wraps it.
                boolean isTgcServiceGroupDefault = isTgcServiceGroupDefaults.get(i);
                createSingleVmReplConfig(vmId, replLink, lagThresholdMinutes, replicateParents, systemDefault, disabled,
                        isTgcServiceGroupDefault, failoverState, failoverGroupId,
                        failoverGroupName,
                        failoverSourceDir, failoverVmDir,
                        failoverDestDir, failoverSrmTargetKey, peerFilesystemUUID,
                        vmIds, configuredVmIds, configs, smFlags, backupVmSchedule);
            } catch (Exception ex) {
                // Only a missing VM can be skipped, and only when the caller asks for it. Any
                // other failure aborts the whole batch. That includes a short or null-holding
                // isTgcServiceGroupDefaults list. Nothing has been pushed yet at that point,
                // because pushing happens in the second loop.
                if (ex instanceof VmNotFoundException && ignoreVmNotFoundError) {
                    tLogger.warn(ex.getLocalizedMessage() + "  " + Log.backtrace(ex));
                } else {
                    throw new PelvemexException(ex);
                }
            }
        }

        int countPushedVms = 0;
        int countSkippedVms = 0;
        List<ReplVmConfiguration> newConfigs = new ArrayList<ReplVmConfiguration>();

        for (ReplVmConfiguration config : configs) {
            if(systemWideSettingRequest) {
                // Once the system-wide setting changes again, all remaining configurations in this
                // batch are dropped. The flag is not reset here.
                if (systemReplicationSettingChanged.get()) {
                    // The system wide setting changed again; stop pushing the outdated configs.
                    tLogger.info("createVmReplConfig: Skipping the push of replication config for " + (configs.size() - countPushedVms) +
                            " Vms, since system wide replication setting was updated again. At next ReplManager refresh, the  new system default replication configuration will be updated again for all the VMs.");
                    break;
                }

                // Skip creation of replication configuration if VM has customized replication configuration
                ReplVmConfiguration outgoingConfig;
                // The lookup runs under cacheLock. A VM whose outgoing configuration is customized
                // (not system default) keeps it and is counted as skipped.
                synchronized (cacheLock) {
                    outgoingConfig = findAllOutgoingReplVmConfigurationInDB(config.getVcenterInstanceUuid());
                    if (outgoingConfig != null && !outgoingConfig.isSystemDefault()) {
                        countSkippedVms++;
                        continue;
                    }
                }
            }

            config = pushReplVmConfig(config, false, createDisabledConfigInFS);
            newConfigs.add(config);
            createdReplVmConfigs.add(config.simpleToString());
            countPushedVms++;

        }

        // The warehouse refresh and the event happen even when nothing was pushed, for example
        // when every VM was skipped or the loop stopped early.
        if (refreshWarehouse) {
            updateWarehouse(vmIds);
        }
        //
        // Publish the event once, after all configurations are pushed.
        //
        Event event = new Event(EventType.REPLICATION_CONFIG_MODIFIED, null);
        EventService.getInstance().publish(event);

        if (countPushedVms > 0) {
            tLogger.info("Created replConfig for:  " + countPushedVms + " VMs.");
        }
        if (countSkippedVms > 0) {
            tLogger.info("Skipped system default replConfig for " + countSkippedVms + " VMs.");
        }

        return Collections.unmodifiableCollection(newConfigs);
    }

}

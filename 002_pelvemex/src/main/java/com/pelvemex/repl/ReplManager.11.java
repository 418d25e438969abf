package com.pelvemex.repl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.collections.CollectionUtils;

/**
 * General Repl Manager functions.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {
    protected static PelvemexDebugLogger tLogger;
    /**
     * These are static, so the single-pass guard is shared by all instances.
     */
    static AtomicBoolean systemReplConfigThreadRunning;

    // this flag will indicate that system wide replication setting was changed again
    // while a system wide update is running
    static AtomicBoolean systemReplicationSettingChanged;

    // cacheLock protects the cached replication configurations (such as outgoingReplVmConfigs),
    // which are accessed from multiple threads
    protected final Object cacheLock = new Object();

    /**
     * This is keyed by VM uuid, and one VM may hold several configs.
     */
    protected Multimap<String, ReplVmConfiguration> outgoingReplVmConfigs = HashMultimap.create();

    /**
     * Determines if the VM vm is a valid candidate for having its replication config picked from an existing config in the DB.
     * If so, perform the pickup.
     * If there is subdir with same replpath(lag threshold ignored),
     * if system default repl enabled, then pick up the system default repl, and repl.
     * if system default repl disabled, and pick up config is enabled, then pick up config and repl.
     * if system default repl disabled, and pick up config is also disabled, then do not repl, but
     * mark one as the pick up config, disable the repl.
     *
     * @param systemWideRequest - Whether this request is made after the modify/save of system wide default replication setting OR refresh replication time expired.
     * @param vms               - The vms for which system default replication should be picked up from warehouse.
     */
    protected Collection<ReplVmConfiguration> pickupDefaultReplication(boolean systemWideRequest, Collection<VirtualMachine> vms) {
        ReplVmConfiguration systemDefaultConfig = null;
        Multimap<String, ReplVmConfiguration> outgoingConfigurations = null;
        Collection<ReplVmConfiguration> createdConfigs = new ArrayList<>();
        Collection<ReplVmConfiguration> editedConfigs = new ArrayList<>();
        PhaseTimer timer = new PhaseTimer(tLogger, "PickDefaultReplication");
        // -----------------------------------------------------------------------------
        // Valid for calling for all VMs or user picks important VMs to replicate.

        // try the best that we can try all VMs to startProduction replicating and report the error
        // ----------------------------------------------------------------------------------

        Map<String, ReplVmConfiguration> existingDefaultConfigs = new HashMap<>();
        List<String> vmIdsWithNoConfig = new ArrayList<>();
        List<String> ineligibleSystemDefaultReplConfigVms = new ArrayList<>();

        // based on vms, categorize related vms into 3 groups
        // 1) vmIdsWithNoConfig - outgoing configuration not exists
        // 2) existingDefaultConfigs - outgoing configurations exists and are system default
        // 3) editedConfigs (from handleExistingDefaultConfigs or createSystemDefaultReplConfigForVms) - return outgoing configurations which were systemDefault and changed
        // store a set of VM ids, so we can batch all of them to refresh VM after we are done
        Collection<String> vmIdsToRefresh = Sets.newHashSet();
        synchronized (cacheLock) {

            // For system-wide requests the vms argument is replaced by all VMs, which is why
            // callers may pass null here but nowhere else.
            if (systemWideRequest) {
                vms = allVirtualMachines();
            }

            timer.nextPhase("getSystemDefaultReplVmConfiguration");
            systemDefaultConfig = getSystemDefaultReplVmConfiguration();

            timer.nextPhase("getOutgoingReplVmConfiguration");
            // This is the live cache object, not a copy, so each read below takes cacheLock again.
            outgoingConfigurations = outgoingReplVmConfigs;
        }

        timer.nextPhase("handle ineligible VMs (loop through all " + vms.size() + " VMs)");
        StringBuilder ineligibleVmsLog = new StringBuilder();
        ineligibleVmsLog.append("Live VMs found with a subdir but not found as an SRM candidate: [");

        for (VirtualMachine vm : vms) {
            // This is checked before each VM so that a system-wide pass is abandoned as soon as
            // the setting changes again. It returns an empty list and publishes no event.
            if (systemWideRequest && systemReplicationSettingChanged.get()) {
                tLogger.info("pickupDefaultReplication: Skipping the update of replication config for " + vms.size() + " VMs, since system wide replication "
                        + "setting was updated again. At next ReplManager refresh, the  new system default replication configuration will be updated again for all the VMs.");
                return Collections.emptyList();
            }

            if (vm.getCapability().isSupported(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION) && !isNonEligibleHypervisor(vm)) {
                // Service-group candidates are skipped entirely: they are not refreshed and not
                // grouped.
                if (getRecoveryManager().isVmAllowedAsFailoverMember(vm, ineligibleVmsLog)) {
                    tLogger.debug("VM " + vm.name() + " is ineligible for system default replication since it is a " + "candidate of a service group.");
                    continue;
                }

                // VMs with an incoming config, or non-live VMs whose newest snapshot is missing or
                // a replica, lose any default config here. They are not added to the refresh set.
                if (isNonLiveVmAndDropAnyDefaultReplIfSo(vm)) {
                    ineligibleSystemDefaultReplConfigVms.add(vm.uuid());
                    continue;
                }

                // valid VM candidate
                vmIdsToRefresh.add(vm.uuid());

                // look up outgoingConfigurations for vms that are not newly added
                synchronized (cacheLock) {
                    Collection<ReplVmConfiguration> outgoingConfigs = outgoingConfigurations.get(vm.uuid());

                    if (CollectionUtils.isEmpty(outgoingConfigs)) {
                        vmIdsWithNoConfig.add(vm.uuid());
                    } else {
                        for (ReplVmConfiguration outgoingConfig : outgoingConfigs) {
                            if (!outgoingConfig.isSystemDefault()) {
                                continue;
                            }
                            // A VM with several system-default outgoing configs keeps only the
                            // last one iterated here, and HashMultimap iteration order is
                            // unspecified.
                            existingDefaultConfigs.put(vm.uuid(), outgoingConfig);
                        }
                    }
                }

            } else {
                tLogger.debug("VM " + vm.name()
                        + " is ineligible for systemDefault since it does not have replication capability or its hypervisorType is not supported for replication.");
            }
        }

        // This closes the list either by turning a trailing comma into the bracket or by appending
        // one; e.g. "[a,b," becomes "[a,b]", and with nothing listed it becomes "[]".
        if (ineligibleVmsLog.charAt(ineligibleVmsLog.length() - 1) == ',') {
            ineligibleVmsLog.setCharAt(ineligibleVmsLog.length() - 1, ']');
        } else {
            ineligibleVmsLog.append("]");
        }
        tLogger.debug(ineligibleVmsLog.toString());

        timer.nextPhase("handle existing default config VMs for " + existingDefaultConfigs.size() + " VMs)");
        // The handlers are tried in a fixed order and only the first that applies runs, so one
        // pass handles one kind of default change. VMs whose configs it removes join
        // vmIdsWithNoConfig, so this must run before the creation step below.
        handleExistingDefaultConfigs(existingDefaultConfigs, systemDefaultConfig, vmIdsWithNoConfig, editedConfigs, false);

        // Resolve default repl for vmIdsWithNoConfig
        try {
            timer.nextPhase("createSystemDefaultReplConfigForVms");
            // The configs created for these VMs are discarded; only those for vmIdsWithNoConfig
            // are returned.
            if (CollectionUtils.isNotEmpty(ineligibleSystemDefaultReplConfigVms)) {
                createSystemDefaultReplConfigForVms(ineligibleSystemDefaultReplConfigVms, false, systemWideRequest, true);
            }
            if (CollectionUtils.isNotEmpty(vmIdsWithNoConfig)) {
                createdConfigs = createSystemDefaultReplConfigForVms(vmIdsWithNoConfig, false, systemWideRequest, false);
            }
        } catch (Exception e) {
            // The assert only fires when assertions are enabled; otherwise the error is logged and
            // configs edited before the failure are still returned.
            assert false : "pickupDefaultReplicationAsync: Problem picking up system default replication:" + e.toString();
            tLogger.error("pickupDefaultReplicationAsync: Problem picking up system default replication:" + e.toString());
        }
        editedConfigs.addAll(createdConfigs);

        // publish a config modified event for system wide requests, otherwise refresh the affected VMs
        timer.nextPhase("publishReplConfigModifiedEvent");
        // A system-wide pass publishes a single event instead of refreshing VMs; otherwise the
        // refresh is batched into one call.
        if (systemWideRequest) {
            Event event = new Event(EventType.SYSTEM_REPLICATION_CONFIG_MODIFIED, EventPriority.LOW);
            EventService.getInstance().publish(event);
        } else if (!vmIdsToRefresh.isEmpty()) {
            getWarehouseManagerService().refreshVm(vmIdsToRefresh);
        }

        timer.done();
        return editedConfigs;
    }

    private boolean isNonEligibleHypervisor(VirtualMachine vm) {
        return vm.getHypervisorType() == HypervisorType.OPENSTACK || vm.getHypervisorType() == HypervisorType.VMWARE_VVOL || vm.getHypervisorType() == HypervisorType.XENSERVER;
    }

    private boolean isNonLiveVmAndDropAnyDefaultReplIfSo(VirtualMachine vm) {
        if (findIncomingReplVmConfiguration(vm.uuid()) != null) {
            dropAnyDefaultReplication(vm.uuid());
            return true;
        }

        if (!vm.syntheticType().isLiveVM()) {
            Snapshot youngestSnapshot = youngestSnapshot(vm.uuid());
            if (youngestSnapshot == null || youngestSnapshot.getIsReplica()) {
                ReplVmConfiguration outgoingConfig = findAllOutgoingReplVmConfigurationInDB(vm.uuid());
                if (outgoingConfig == null || outgoingConfig.isSystemDefault()) {
                    dropAnyDefaultReplication(vm.uuid());
                    return true;
                }
            }
        }

        return false;
    }

    private void handleExistingDefaultConfigs(Map<String, ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                              List<String> vmIdsWithNoConfig, Collection<ReplVmConfiguration> editedConfigs, boolean updateWarehouse) {
        boolean handled = false;

        // This returns true whenever the system default is disabled, even if nothing was dropped,
        // so the later handlers only ever see an enabled default.
        handled = handleDefaultConfigsDisabled(outgoingConfigs, systemDefaultConfig, vmIdsWithNoConfig);
        if (handled) {
            return;
        }

        handled = handleDefaultConfigsEnabled(outgoingConfigs, systemDefaultConfig, vmIdsWithNoConfig, updateWarehouse);
        if (handled) {
            return;
        }

        handled = handleDefaultConfigPathsChanged(outgoingConfigs, systemDefaultConfig, vmIdsWithNoConfig, editedConfigs);
        if (handled) {
            return;
        }

        handleDefaultConfigsDBChanged(outgoingConfigs.values(), systemDefaultConfig, vmIdsWithNoConfig, editedConfigs, updateWarehouse);
    }

    private boolean handleDefaultConfigsDisabled(Map<String, ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                                 List<String> vmIdsWithNoConfig) {
        if (systemDefaultConfig.isDisabled()) {
            Collection<ReplVmConfiguration> disabledConfigs = dropEnabledDefaultReplicationConfigs(outgoingConfigs);
            for (Map.Entry<String, ReplVmConfiguration> config : outgoingConfigs.entrySet()) {
                if (disabledConfigs.contains(config.getValue())) {
                    vmIdsWithNoConfig.add(config.getKey());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * When system default replication is enabled, drop the outgoing configs that are disabled,
     * so that the VMs get the system default config again.
     */
    private boolean handleDefaultConfigsEnabled(Map<String, ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                                List<String> vmIdsWithNoConfig, boolean updateWarehouse) {
        Map<String, ReplVmConfiguration> configsToBeDeleted = new HashMap<>();
        for (Map.Entry<String, ReplVmConfiguration> outgoingConfig : outgoingConfigs.entrySet()) {
            if (!systemDefaultConfig.isDisabled() && outgoingConfig.getValue().isDisabled()) {
                // This is keyed by instance uuid, so several entries for the same instance
                // collapse to one removal.
                configsToBeDeleted.put(outgoingConfig.getValue().getVcenterInstanceUuid(), outgoingConfig.getValue());
            }
        }

        if (configsToBeDeleted.size() == 0) {
            return false;
        }

        try {
            Collection<ReplVmConfiguration> disabledConfigs = removeOutgoingReplConfigs(configsToBeDeleted.values());
            for (Map.Entry<String, ReplVmConfiguration> config : outgoingConfigs.entrySet()) {
                if (disabledConfigs.contains(config.getValue())) {
                    vmIdsWithNoConfig.add(config.getKey());
                }
            }
        } catch (Exception e) {
            Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_FLAG_DISABLED_ERROR, systemDefaultConfig.isDisabled(), configsToBeDeleted.size(), e.toString());
        }

        return true;
    }

    /**
     * drop the replication for enabled with systemDefault with not match default replpath.
     */
    private boolean handleDefaultConfigPathsChanged(Map<String, ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                                    List<String> vmIdsWithNoConfig, Collection<ReplVmConfiguration> editedConfigs) {
        Map<String, ReplVmConfiguration> configsWithPathChanged = new HashMap<>();
        String replLink = null;
        for (Map.Entry<String, ReplVmConfiguration> outgoingConfig : outgoingConfigs.entrySet()) {
            boolean pathChanged = false;
            {
                String outgoingLink = outgoingConfig.getValue().getReplLink();
                String defaultLink = systemDefaultConfig.getReplLink();
                // The links are compared null-safely. Both null counts as unchanged; exactly one
                // null counts as a path change.
                if (outgoingLink == null && defaultLink != null) {
                    pathChanged = true;
                } else if (outgoingLink != null && defaultLink == null) {
                    pathChanged = true;
                } else if (outgoingLink != null && defaultLink != null) {
                    if (!outgoingConfig.getValue().getReplLink().equals(systemDefaultConfig.getReplLink())) {
                        pathChanged = true;
                    }
                }
            }

            if (pathChanged) {
                configsWithPathChanged.put(outgoingConfig.getKey(), outgoingConfig.getValue());
                // Only the first changed config's old link is kept, and only for the error log.
                if (replLink == null) {
                    replLink = outgoingConfig.getValue().getReplLink();
                }
            }
        }

        if (configsWithPathChanged.size() == 0) {
            return false;
        }

        try {
            Collection<ReplVmConfiguration> removedConfigs = removeOutgoingReplConfigs(configsWithPathChanged.values());
            for (Map.Entry<String, ReplVmConfiguration> config : outgoingConfigs.entrySet()) {
                if (removedConfigs.contains(config.getValue())) {
                    vmIdsWithNoConfig.add(config.getKey());
                }
            }
        } catch (Exception e) {
            Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_PATH_ERROR, replLink, systemDefaultConfig.getReplLink(), configsWithPathChanged.size(), e.toString());
        }

        return true;
    }

    //  handle lag threshold changes and default status changes in the Replication page
    private void handleDefaultConfigsDBChanged(Collection<ReplVmConfiguration> outgoingConfigs, ReplVmConfiguration systemDefaultConfig,
                                               List<String> vmIdsWithNoConfig, Collection<ReplVmConfiguration> editedConfigs, boolean updateWarehouse) {
        for (ReplVmConfiguration outgoingConfig : outgoingConfigs) {
            ReplVmConfiguration editedConfig = null;
            // Either difference triggers an update; configs that match the default on both counts
            // are left untouched.
            boolean thresholdChanged = (outgoingConfig.getLagThresholdMinutes() != systemDefaultConfig.getLagThresholdMinutes());
            boolean policyChanged = (outgoingConfig.isSystemDefault() != systemDefaultConfig.isSystemDefault());

            if (!thresholdChanged && !policyChanged) {
                continue;
            }

            try {
                if (thresholdChanged) {
                    editedConfig = internalSetLagThresholdInMinutes(outgoingConfig.getVcenterInstanceUuid(), outgoingConfig.getReplLink(),
                            systemDefaultConfig.getLagThresholdMinutes(), false, updateWarehouse);
                }

                // When both threshold and policy changed, editedConfig holds the result of this
                // second call, so only that one is added to editedConfigs.
                if (policyChanged) {
                    editedConfig = internalSetConfigSystemDefault(outgoingConfig.getVcenterInstanceUuid(), outgoingConfig.getReplLink(),
                            systemDefaultConfig.isSystemDefault(), updateWarehouse);
                }

                if (editedConfig != null) {
                    editedConfigs.add(editedConfig);
                }
            } catch (Exception e) {
                Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_THRESHOLD_ERROR, outgoingConfig.getLagThresholdMinutes(), systemDefaultConfig.getLagThresholdMinutes(),
                        outgoingConfig.getVcenterInstanceUuid(), e.toString());
            }
        }
    }

    protected ReplVmConfiguration dropAnyDefaultReplication(final String uuid) {
        ReplVmConfiguration outgoingConfig = findAllOutgoingReplVmConfigurationInDB(uuid);
        if (outgoingConfig == null) {
            return null;
        }
        // Only system-default configs are removed; user-made configs survive. null is returned
        // when nothing is removed or the removal fails.
        if (!outgoingConfig.isSystemDefault()) {
            return null;
        }

        try {
            return removeOutgoingReplConfig(outgoingConfig, false);
        } catch (Exception e) {
            Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_DROP_CONFIG_ERROR, outgoingConfig.toString(), e.toString());
            tLogger.debug(Log.backtrace(e));
        }

        return null;
    }

    protected Collection<ReplVmConfiguration> dropEnabledDefaultReplicationConfigs(final Map<String, ReplVmConfiguration> configs) {
        Collection<ReplVmConfiguration> configsToBeDeleted = new HashSet<>();
        for (ReplVmConfiguration outgoingConfig : configs.values()) {
            // Null entries, user configs and already-disabled defaults are left alone.
            if (outgoingConfig == null || !outgoingConfig.isSystemDefault() || outgoingConfig.isDisabled()) {
                continue;
            }
            configsToBeDeleted.add(outgoingConfig);
        }

        if (configsToBeDeleted.isEmpty()) {
            return configsToBeDeleted;
        }

        try {
            return removeOutgoingReplConfigs(configsToBeDeleted);
        } catch (Exception e) {
            Log.log(Log.Message.REPL_DEFAULT_SYNC_UPDATE_DROP_BULK_CONFIG_ERROR, configsToBeDeleted.size(), e.toString());
            tLogger.debug(Log.backtrace(e));
        }

        // If the bulk removal fails, the whole attempted set is returned, so callers treat those
        // VMs as having no config.
        return configsToBeDeleted;
    }

    public ReplVmConfiguration getSystemDefaultReplVmConfiguration() {
        // If no default is stored, a disabled placeholder is built in memory and not persisted.
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB("SYSTEM-DEFAULT-REPL-CONFIG");
        if (config == null) {
            config = new ReplVmConfiguration("SYSTEM-DEFAULT-REPL-CONFIG", "SYSTEM-DEFAULT-REPL-CONFIG", null,
                    true, -1, true, true,
                    "SYSTEM-DEFAULT-REPL-CONFIG");
        }

        return config;
    }

    /**
     * No stored default always counts as changed. While the stored default is disabled and stays
     * disabled, link and threshold are not compared.
     */
    private boolean defaultConfigChanged(boolean disabled, String replLinkId, int lagThresholdMinutes) {
        ReplVmConfiguration config = findAllOutgoingReplVmConfigurationInDB("SYSTEM-DEFAULT-REPL-CONFIG");
        if (config == null) {
            return true;
        }

        if (config.isDisabled() != disabled) {
            return true;
        }

        if (config.isDisabled()) {
            // if the config is disabled, then we will not check the path and threshold change here
            return false;
        }

        // A null link on an enabled default always counts as changed.
        if (replLinkId == null || !replLinkId.equals(config.getReplLink())) {
            return true;
        }

        if (lagThresholdMinutes != config.getLagThresholdMinutes()) {
            return true;
        }

        return false;
    }

    public ReplVmConfiguration setSystemDefaultConfiguration(boolean disabled, String replLinkId, int lagThresholdMinutes) throws PelvemexException {
        // This is checked before the file-system check, so an unchanged setting returns null even
        // while the file system is down.
        boolean hasChanged = defaultConfigChanged(disabled, replLinkId, lagThresholdMinutes);
        if (!hasChanged) {
            return null;
        }

        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        ReplVmConfiguration config = null;
        // The link lookup and the persist run under cacheLock so the cache is not read while the
        // default is half replaced.
        synchronized (cacheLock) {
            if (disabled) {
                config = new ReplVmConfiguration("SYSTEM-DEFAULT-REPL-CONFIG", "SYSTEM-DEFAULT-REPL-CONFIG", null,
                        true, -1, true, true, "SYSTEM-DEFAULT-REPL-CONFIG");
            } else {
                ReplLink replLink = findReplLink(replLinkId);
                if (replLink == null) {
                    throw new PelvemexException("Invalid ID: Replication path not found.");
                }

                // A non-positive threshold is stored as the default value, so a request with 0
                // never matches a stored threshold in defaultConfigChanged and is always re-saved.
                if (lagThresholdMinutes <= 0) {
                    lagThresholdMinutes = ReplVmConfiguration.DEFAULT_LAG_TRESHOLD_MINUTES;
                }
                config = new ReplVmConfiguration("SYSTEM-DEFAULT-REPL-CONFIG", "SYSTEM-DEFAULT-REPL-CONFIG",
                        new String[]{replLink.getId()}, true, lagThresholdMinutes, true, false, "SYSTEM-DEFAULT-REPL-CONFIG");
            }

            // persist the new config
            updateVmReplConfig(Lists.newArrayList(config), true, true);
        }

        return config;
    }

    /**
     * If a list of vmIds is given.
     * *  If system default replication is enabled
     * *    If the suggested system default repl config is different from the config applied to the VM, then replace it.
     * *    If the suggested system default repl config exists on the VM, then apply the config to the VM.
     * *  If system default replication is disabled, then drop any system default repl config existing on the VM.
     * *  If there is no vmIds, then reapply default replication across all the VMs.
     */
    public Collection<ReplVmConfiguration> applySystemDefaultConfiguration(Collection<String> vmIds) throws PelvemexException {
        if (!isFileSystemRunning()) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }

        // A null or empty vmIds list means a system-wide pass over all VMs.
        if (CollectionUtils.isNotEmpty(vmIds)) {
            return pickupDefaultReplicationForSpecificVMs(vmIds);
        }

        return pickupDefaultReplication(true, null);
    }

    /**
     * Async operation - applies the system default replication settings to all VMs in a new thread.
     */
    public void applySystemDefaultConfigurationAsync(final boolean isUserSetting) {
        // prefer to give precedence to the latest updates by the user through the webUI (and the
        // triggers that cause that - setting saved by the user, new replication policy created, etc)
        final String threadName = isUserSetting ? "UserSavedReplSettings" : "ReplManagerRefresh";

        // Without a replication license nothing is applied, and the skip is logged at most hourly.
        if (!LicenseManager.getInstance().checkHasValidLicenseForFeature(License.LicenseFeatureType.REPL)) {
            LogThrottler.logHourly(Log.Message.NO_REPL_LICENSE_SKIP_DEFAULT_REPLICATION);
            return;
        }

        // A run already in progress makes a refresh-triggered request a no-op. A user-triggered
        // request starts no thread either; it only raises systemReplicationSettingChanged, so the
        // running pass abandons its stale work and the next refresh applies the new setting.
        if (systemReplConfigThreadRunning.get()) {
            tLogger.info("applySystemDefaultConfigurationAsync: Skipping the pickupDefaultReplication execution of Thread( " + threadName
                    + " ) since the replication configurations are being applied as part of another thread execution");
            if (!isUserSetting) {
                return;
            }
            systemReplicationSettingChanged.set(true);
        } else {
            new Thread(threadName) {
                @Override
                public void run() {
                    try {
                        // The check at the caller and the thread start are not atomic, so two
                        // threads can both get here; getAndSet lets only the first one go on.
                        if (systemReplConfigThreadRunning.getAndSet(true)) {
                            tLogger.debug("applySystemDefaultConfigurationAsync: Exiting the thread, since a similar operation is already in progress");
                            return;
                        }
                        tLogger.debug(String.format("Updating system default replication configurations for all VMs. Launched from '%s'.", Thread.currentThread().getName()));
                        pickupDefaultReplication(true, null);
                    } catch (Exception te) {
                        tLogger.error("System wide replication config change had an error. " + te.getMessage());
                    } finally {
                        // Both flags are cleared on every exit, including after an exception, so a
                        // failed pass never blocks later ones.
                        systemReplicationSettingChanged.set(false);
                        systemReplConfigThreadRunning.set(false);
                    }
                }
            }.start();
        }
    }

    /**
     * This function check if there is snapshot or VM in the host.
     */
    boolean checkForVMorSnapshots(ReplVmConfiguration config) {
        if (getHypervisorMultiplexor().virtualMachineByUuid(config.getVcenterInstanceUuid()) != null) {
            return true;
        }

        try {
            Snapshot snapshot = getSnapshotInventory().getLatestSnapshot(config.getVcenterInstanceUuid());
            if (snapshot != null) {
                return true;
            }
        } catch (Exception e) {
            tLogger.debug("Problem getting snapshot attributes during replication sync:" + e.toString());
            // A failed snapshot lookup counts as found, so the config is kept.
            return true;
        }

        return false;
    }

    boolean checkForLiveVm(ReplVmConfiguration config) {
        VirtualMachine vm = getHypervisorMultiplexor().virtualMachineByUuid(config.getVcenterInstanceUuid());
        if (vm != null) {
            // Only a live VM counts; an unknown uuid gives false.
            return vm.syntheticType().isLiveVM();
        }

        return false;
    }
}

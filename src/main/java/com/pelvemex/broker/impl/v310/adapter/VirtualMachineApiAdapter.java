/*
 * Converts the server's internal virtual machine objects into v310 REST API virtual machine DTOs,
 * filling a caller-supplied DTO in place. The main adaptVm overload layers many sources onto that
 * DTO in a fixed order: tags, replication state, service group association, pinning, QoS,
 * snapshots, performance slices, provisioning type, hypervisor and migration details, and
 * config-change times. When no internal VM object is passed, it identifies the VM from UUIDs or
 * the performance data point instead. adaptDeletedVm runs a shorter version of the same steps for
 * VMs that no longer exist. The only shared state is a static service group manager, filled lazily
 * from its singleton or injected by tests.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.KeyValuePair;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.SharedDiskMode;
import com.pelvemex.api.rest.v310.dto.domain.beans.migration.VirtualMachineMigrationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineMigrationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineVmwareInfo;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedReplDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.qos.model.QoSManager;
import com.pelvemex.qos.model.VirtualMachineQoSConfig;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.snapshot.Adapter;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.ServiceGroupMember;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.Snapshot;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

public class VirtualMachineApiAdapter extends Adapter {

    /**
     * Stays null until getServiceGroupManager fetches the singleton or a test injects an instance;
     * it is shared by every call in the process and is only read on the synchronous-replication
     * path of populateServiceGroupInfo.
     */
    static ServiceGroupManager svgMgrImpl;

    /**
     * Returns an injected manager if one is set; otherwise it fetches ServiceGroupManagerImpl's
     * singleton once and caches it in the static field for later calls.
     */
    @VisibleForTesting
    public static ServiceGroupManager getServiceGroupManager() {
        if (svgMgrImpl == null) {
            svgMgrImpl = ServiceGroupManagerImpl.getInstance();
        }
        return svgMgrImpl;
    }

    /**
     * Replaces the cached manager for all callers. Passing null makes the next
     * getServiceGroupManager call fetch the singleton again.
     */
    @VisibleForTesting
    public static void setServiceGroupManager(ServiceGroupManager instance) {
        svgMgrImpl = instance;
    }

    /**
     * Maps each internal consistency value to the API enum and keeps the input order, so
     * [VM_CONSISTENT, CRASH_CONSISTENT] yields the same two API values in that order. Any other
     * value is silently dropped. The list is iterated directly, so it must not be null.
     */
    public static List<VirtualMachineVmwareInfo.HypervisorSnapshotConsistency> adaptSnapshotConsistencyTypes(List<SnapshotConsistency> list) {
        List<VirtualMachineVmwareInfo.HypervisorSnapshotConsistency> snapshotConsistencyTypes = new ArrayList<>();

        for (SnapshotConsistency type : list) {
            if (type == SnapshotConsistency.CRASH_CONSISTENT) {
                snapshotConsistencyTypes.add(VirtualMachineVmwareInfo.HypervisorSnapshotConsistency.CRASH_CONSISTENT);
            } else if (type == SnapshotConsistency.VM_CONSISTENT) {
                snapshotConsistencyTypes.add(VirtualMachineVmwareInfo.HypervisorSnapshotConsistency.VM_CONSISTENT);
            }
        }

        return snapshotConsistencyTypes;
    }

    /**
     * The shared v310 adapter fills the base hypervisor fields first, and the legacy-only fields
     * are overlaid only when a legacy VM exists. setVcenterName must run after the hypervisor type
     * is set, because it reads that type to decide whether to use the manager's display name. The
     * DTO's vmware bean must already be non-null.
     */
    public static void populateHypervisorProperties(VirtualMachine legacyVm, com.pelvemex.api.rest.v310.dto.domain.VirtualMachine domainVM, String vmId) {
        com.pelvemex.vm.v310.Adapter.populateHypervisorProperties(legacyVm, domainVM, vmId);
        if (legacyVm != null) {
            domainVM.getVmware().setSupportedSnapshotConsistencies(adaptSnapshotConsistencyTypes(legacyVm.getSupportedSnapshotConsistencyTypes()));
            domainVM.getVmware().setHypervisorType(adaptHypervisorType(legacyVm.getHypervisorType()));
            domainVM.getVmware().setObjectManagerType(legacyVm.getHypervisorSubType());
            List<SharedDiskMode> tempList = adaptSharedDiskMode(legacyVm.getSharedModeOfDisks());
            domainVM.setSharedModeOfDisks(tempList);
            setVcenterName(domainVM, legacyVm);
        }
    }

    /**
     * A null internal type passes a null name to fromString, so the result for a missing type is
     * whatever fromString returns for null.
     */
    private static HypervisorType adaptHypervisorType(com.pelvemex.vm.HypervisorType hypervisorType) {
        return HypervisorType.fromString(hypervisorType != null ? hypervisorType.getName() : null);
    }

    /**
     * A null or empty input returns a new empty list rather than null. Unrecognised modes are
     * logged and skipped, so the output can be shorter than the input.
     */
    private static List<SharedDiskMode> adaptSharedDiskMode(List<com.pelvemex.vm.SharedDiskMode> sharedModeList) {
        List<SharedDiskMode> adaptedSharedDiskModeList = new ArrayList<SharedDiskMode>();
        if (CollectionUtils.isEmpty(sharedModeList)) {
            return adaptedSharedDiskModeList;
        }
        for (com.pelvemex.vm.SharedDiskMode sharedMode : sharedModeList) {
            if (sharedMode == com.pelvemex.vm.SharedDiskMode.RSVD) {
                adaptedSharedDiskModeList.add(SharedDiskMode.RSVD);
            } else if (sharedMode == com.pelvemex.vm.SharedDiskMode.NONE) {
                adaptedSharedDiskModeList.add(SharedDiskMode.NONE);
            } else {
                // Logged once per unrecognised element, without stopping the conversion of the
                // rest of the list.
                Log.log(Log.Message.HYPERV_FAIL_TO_ADAPT_SHAREDDISKMODE);
            }
        }
        return adaptedSharedDiskModeList;
    }

    /**
     * This method does not populate qosConfig if it is marked for deletion.
     */
    public static void populateVirtualMachineQoSConfig(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine apiVM, VirtualMachineQoSConfig qosConfigModel) {
        // Leaves the DTO's QoS bean untouched in every early-return case, so it keeps whatever
        // defaults it was built with.
        if (apiVM == null || qosConfigModel == null || qosConfigModel.isPendingDelete()) {
            return;
        }

        // Assumes the DTO's QoS bean is already constructed. Only the two IOPS bounds are copied.
        apiVM.getQosConfig().setMaxNormalizedIops(qosConfigModel.getMaxNormalizedIops());
        apiVM.getQosConfig().setMinNormalizedIops(qosConfigModel.getMinNormalizedIops());
    }

    /**
     * @return The VirtualMachineQoSConfig model corresponding to the existing API type. If the existing API type is null, returns null.
     */
    public static VirtualMachineQoSConfig adaptQoSApiToModel(String pelvemexUUID, String instanceUuid,
            com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineQoSConfig qosConfig) {

        // Stays null when no API QoS config was supplied, so callers can tell "not provided" apart
        // from a config with zero limits.
        VirtualMachineQoSConfig qosModel = null;
        if (qosConfig != null) {
            // Both limits are copied exactly as given, with no range or min-not-above-max check.
            int minNormalized = qosConfig.getMinNormalizedIops();
            int maxNormalized = qosConfig.getMaxNormalizedIops();

            qosModel = new VirtualMachineQoSConfig(pelvemexUUID, instanceUuid, minNormalized, maxNormalized);
        }

        return qosModel;
    }

    /**
     * Passes a null metric and skipReplProperties=false, so canGetReplProperties is true at every
     * check and replication properties are always populated.
     */
    public static void adaptVm(VirtualMachine legacyVm, com.pelvemex.api.rest.v310.dto.domain.VirtualMachine domainVM, Map<String, List<SnapshotJob>> snapshotJobs,
            PerfStatsNormalizedDataPoint dpEnd, PerfStatsNormalizedDataPoint dpStart, Map<String, Integer> pinnedVmMap,
            SnapshotInventory snapshotInventory, ReplManager replManager, Collection<ServiceGroup> serviceGroups, RPOSnapshotManager rpoSnapshotManager,
            QoSManager qosManager, boolean isTopContributorRequest, Map<String, List<VirtualDisk>> syncVmFlrDiskMap,
            List<PerfStatsNormalizedReplDataPoint> replDps) {
        adaptVm(legacyVm, domainVM, snapshotJobs, dpEnd, dpStart, pinnedVmMap, snapshotInventory, replManager, null, serviceGroups, rpoSnapshotManager,
                qosManager, false, isTopContributorRequest, syncVmFlrDiskMap, replDps);
    }

    /**
     * legacyVm may be null, for a VM known only from UUIDs or from the performance data point.
     * domainVM, replManager, qosManager and serviceGroups must be non-null, as must domainVM's
     * replication and serviceGroup beans. syncVmFlrDiskMap must be non-null whenever legacyVm is.
     * The order of steps matters: the service group fallback reads the replication lists filled
     * just before it, and the provisioned type depends on the PENDING preset.
     */
    public static void adaptVm(VirtualMachine legacyVm, com.pelvemex.api.rest.v310.dto.domain.VirtualMachine domainVM, Map<String, List<SnapshotJob>> snapshotJobs,
            PerfStatsNormalizedDataPoint dpEnd, PerfStatsNormalizedDataPoint dpStart, Map<String, Integer> pinnedVmMap,
            SnapshotInventory snapshotInventory, ReplManager replManager, Util.Metric metric, Collection<ServiceGroup> serviceGroups,
            RPOSnapshotManager rpoSnapshotManager, QoSManager qosManager, boolean skipReplProperties, boolean isTopContributorRequest,
            Map<String, List<VirtualDisk>> syncVmFlrDiskMap, List<PerfStatsNormalizedReplDataPoint> replDps) {
        // Null when there is no legacy VM. It is resolved later from the UUID association so that
        // pinning, snapshots and migration can be keyed by instance UUID.
        String vmId = null;

        if (legacyVm != null) {
            domainVM.setIsLive(legacyVm.syntheticType().isLiveVM());
            domainVM.setSupportMode(legacyVm.supportMode().toSoap());
            domainVM.setDiskFormatDescription(legacyVm.typeDescription());
            vmId = legacyVm.uuid();

            // When tag collection is disabled globally, tags are reported as null, not as an empty
            // list.
            if (Constants.getTagCollectionDisable()) {
                domainVM.setTagCollections(null);
            } else {
                // convert the tag collections while holding their lock
                List<TagCollection> legacyTagCollectionList = legacyVm.getTagCollections();
                // The copy is made while holding the VM's own tag-collection lock, so writers that
                // take the same lock cannot change the list halfway through.
                Object legacyTagCollectionLock = legacyVm.getTagCollectionsLock();
                if (legacyTagCollectionList != null) {
                    List<com.pelvemex.api.rest.v310.dto.domain.beans.TagCollection> domainTagCollectionList = new ArrayList<>();
                    synchronized (legacyTagCollectionLock) {
                        for (com.pelvemex.vm.TagCollection legacyTagCollection : legacyTagCollectionList) {
                            com.pelvemex.api.rest.v310.dto.domain.beans.TagCollection domainTagCollection = new com.pelvemex.api.rest.v310.dto.domain.beans.TagCollection();
                            domainTagCollection.setSourceType(legacyTagCollection.getSourceType());
                            domainTagCollection.setSourceInstance(legacyTagCollection.getSourceInstance());
                            // A null key/value map gives null values. An empty map also gives
                            // null, because the list is only created on the first key.
                            if (legacyTagCollection.getKeyValuePairs() == null) {
                                domainTagCollection.setValues(null);
                            } else {
                                List<KeyValuePair> newValues = null;
                                for (String key : legacyTagCollection.getKeyValuePairs().keySet()) {
                                    // Each key's value collection is flattened into one pair per
                                    // value, so {"env": ["a", "b"]} becomes (env,a) and (env,b).
                                    // Iteration runs over a copy of the values rather than the
                                    // stored collection.
                                    ArrayList<String> valueList = new ArrayList<>(legacyTagCollection.getKeyValuePairs().get(key));
                                    if (newValues == null) {
                                        newValues = new ArrayList<>();
                                    }

                                    for (String value : valueList) {
                                        KeyValuePair keyValueObj = new KeyValuePair(key, value);
                                        newValues.add(keyValueObj);
                                    }
                                }
                                domainTagCollection.setValues(newValues);
                            }
                            domainTagCollection.setLastUpdatedTime(legacyTagCollection.getLastUpdatedTime());
                            domainTagCollectionList.add(domainTagCollection);
                        }
                    }

                    domainVM.setTagCollections(domainTagCollectionList);
                } else {
                    domainVM.setTagCollections(null);
                }
            }
        } else {
            // With no legacy VM there are no tags, so the field is cleared explicitly.
            domainVM.setTagCollections(null);
        }

        // This runs before the service group lookup because the fallback below reads the outgoing
        // and incoming replication lists that this call fills. When it is skipped, the fallback
        // sees whatever lists domainVM already held.
        if (canGetReplProperties(metric, skipReplProperties)) {
            VirtualMachineReplConfigAdapter.populateReplicationProperties(domainVM, vmId, replManager, replDps);
        }

        // Prefers the legacy VM's identity. Otherwise it uses the DTO's own UUID and the first
        // vmware instance UUID, and either value may end up null.
        String pelvemexUuid = legacyVm != null ? legacyVm.getPelvemexUuid() :
                domainVM.getUuid() != null ? domainVM.getUuid().getUuid() : null;
        String instanceUuid = legacyVm != null ? legacyVm.uuid() : domainVM.getVmware() != null && domainVM.getVmware().getInstanceUuids() != null
                && domainVM.getVmware().getInstanceUuids().size() > 0 ? domainVM.getVmware().getInstanceUuids().get(0) : null;
        // Direct membership in a service group wins. Only when no group contains the VM are the
        // failover groups of its replication configs used instead.
        ServiceGroup group = getServiceGroup(serviceGroups, pelvemexUuid, instanceUuid);
        if (group == null) { // Check from OneShot or Replication configs, if the VM is association with one.
            // This holds the last id examined, and it decides whether the incoming list is
            // consulted. It stays 0 only if the outgoing list is empty or its last examined id is
            // 0.
            long replId = 0;
            List<VirtualMachineReplicationConfig> vmOutgoingReplConfigs = domainVM.getReplication().getConfigurationsOutgoingList();
            for (VirtualMachineReplicationConfig vmReplConfig : vmOutgoingReplConfigs) {
                replId = vmReplConfig.getId();
                if (replId <= 0) {
                    continue;
                }
                // For each positive id, the regular OUTGOING config is tried before
                // ONESHOT_OUTGOING. The first match copies its failover group id, name and state
                // and ends the search.
                ReplVmConfiguration outgoingConfig = replManager.findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.OUTGOING, replId);
                if (outgoingConfig != null) {
                    domainVM.getServiceGroup().setGroupId(outgoingConfig.getFailoverGroupId());
                    domainVM.getServiceGroup().setName(outgoingConfig.getFailoverGroupName());
                    domainVM.getServiceGroup().setState(outgoingConfig.getDRFailoverState().toString());
                    break;
                } else {
                    ReplVmConfiguration oneshotOutgoingConfig = replManager.findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.ONESHOT_OUTGOING,
                            replId);
                    if (oneshotOutgoingConfig != null) {
                        domainVM.getServiceGroup().setGroupId(oneshotOutgoingConfig.getFailoverGroupId());
                        domainVM.getServiceGroup().setName(oneshotOutgoingConfig.getFailoverGroupName());
                        domainVM.getServiceGroup().setState(oneshotOutgoingConfig.getDRFailoverState().toString());
                        break;
                    }
                }
            }
            // Incoming configs are searched only when no outgoing id moved replId off 0. A matched
            // outgoing config always has a positive id, so it stops this second search.
            if (replId == 0) {
                List<VirtualMachineReplicationConfig> vmIncomingReplConfigs = domainVM.getReplication().getConfigurationsIncomingList();
                for (VirtualMachineReplicationConfig vmReplConfig : vmIncomingReplConfigs) {
                    replId = vmReplConfig.getId();
                    if (replId > 0) {
                        // Incoming lookups mirror the outgoing order: INCOMING before
                        // ONESHOT_INCOMING. Non-positive ids are skipped.
                        ReplVmConfiguration incomingConfig = replManager.findReplVmConfigurationByReplId(ReplManager.ReplVmConfigurationType.INCOMING, replId);
                        if (incomingConfig != null) {
                            domainVM.getServiceGroup().setGroupId(incomingConfig.getFailoverGroupId());
                            domainVM.getServiceGroup().setName(incomingConfig.getFailoverGroupName());
                            domainVM.getServiceGroup().setState(incomingConfig.getDRFailoverState().toString());
                            break;
                        } else {
                            ReplVmConfiguration oneshotIncomingConfig = replManager.findReplVmConfigurationByReplId(
                                    ReplManager.ReplVmConfigurationType.ONESHOT_INCOMING, replId);
                            if (oneshotIncomingConfig != null) {
                                domainVM.getServiceGroup().setGroupId(oneshotIncomingConfig.getFailoverGroupId());
                                domainVM.getServiceGroup().setName(oneshotIncomingConfig.getFailoverGroupName());
                                domainVM.getServiceGroup().setState(oneshotIncomingConfig.getDRFailoverState().toString());
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // The failover state is copied only when the group has an SRM config. Otherwise any
            // state already on the DTO is kept.
            domainVM.getServiceGroup().setGroupId(group.getId());
            domainVM.getServiceGroup().setName(group.getName());
            if (group.getSrmConfig() != null) {
                domainVM.getServiceGroup().setState(group.getSrmConfig().getFailoverState());
            }
        }

        // Covers the case with no legacy VM, or a legacy VM with a blank uuid. If the association
        // has no entry, the miss is logged and the later steps run with a null vmId.
        if (StringUtils.isBlank(vmId)) {
            vmId = UuidAssociation.getInstance().getInstanceUuid(domainVM.getUuid().getValue());
            if (vmId == null) {
                Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, domainVM.getUuid().getValue());
            }
        }

        // Defaults to 0 when the map is absent or has no entry for vmId. getPinnedTypeFromInt then
        // decides which pinned type 0 maps to.
        Integer pinned = 0;
        if (pinnedVmMap != null && pinnedVmMap.containsKey(vmId)) {
            pinned = pinnedVmMap.get(vmId);
        }

        domainVM.setPinnedType(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.PinnedType.getPinnedTypeFromInt(pinned));
        // Computed once from the converted enum and passed into the VM performance slice below.
        final boolean isPinned = com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.PinnedType.PINNED == domainVM.getPinnedType();
        // Keyed by pelvemexUuid, not instance UUID. A null or pending-delete config leaves the
        // DTO's QoS bean unchanged.
        VirtualMachineQoSConfig qosConfigModel = qosManager.getVMQoSConfig(pelvemexUuid);
        populateVirtualMachineQoSConfig(domainVM, qosConfigModel);

        // Snapshot properties are filled only when a job map is supplied. The populated fields are
        // keyed by vmId.
        if (snapshotJobs != null) {
            com.pelvemex.vm.v310.Adapter.populateSnapshotProperties(domainVM, snapshotJobs, vmId, snapshotInventory, replManager, rpoSnapshotManager);
        }
        // A VM data point gets the full VM slice, with dpStart cast to the VM type, so both must
        // be VM data points. Any other data point gets only the common slice.
        if (dpEnd != null) {
            if (dpEnd instanceof PerfStatsNormalizedVmDataPoint) {
                ((PerfStatsNormalizedVmDataPoint) dpEnd).buildVMPerfSlice310(domainVM, (PerfStatsNormalizedVmDataPoint) dpStart, metric, domainVM.getUuid(),
                        isTopContributorRequest, isPinned);
            } else {
                dpEnd.buildCommonVMPerfSlice310(domainVM, dpStart, metric, isTopContributorRequest);
            }
        }

        // Presets PENDING so that the thin/thick calculation below runs. Without this preset, and
        // with no provisioned type already on the DTO, that block is skipped.
        if (com.pelvemex.util.Util.filesystemSupportsInlineCompression()) {
            domainVM.setProvisionedType(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.ProvisionedType.PENDING);
        }

        PerfStatsNormalizedVmDataPoint vmOnlyDpEnd = (dpEnd instanceof PerfStatsNormalizedVmDataPoint) ? (PerfStatsNormalizedVmDataPoint) dpEnd : null;
        if (vmOnlyDpEnd != null && vmOnlyDpEnd.sample_ts != null) {
            // The VM sample timestamp is fed into the DTO's last-update calculation. The
            // collection finish time and any group or migration update times are fed in after it.
            domainVM.calulateAndSetLastUpdateTime(vmOnlyDpEnd.sample_ts.getTime());

            // Update provisionedType using map
            if (domainVM.getProvisionedType() != null) {
                // -1 marks "unknown". A thick-file count recorded in the collector's map for this
                // pelvemexUuid takes precedence over the data point's count. The map is read while
                // holding its own monitor.
                long thickFileCount = -1;
                synchronized (Collector.getCollector().getVmsMadeThinMap()) {
                    Map<String, Collector.DefaultVmSpaceAttributes> vmThickFileCountMap = Collector.getCollector().getVmsMadeThinMap();
                    if ((pelvemexUuid != null) && (vmThickFileCountMap.get(pelvemexUuid) != null)) {
                        thickFileCount = vmThickFileCountMap.get(pelvemexUuid).numThickFiles;
                    } else {
                        thickFileCount = vmOnlyDpEnd.numThickProvisionedFiles;
                    }
                }

                // Negative gives PENDING, 0 gives THIN, and anything above 0 gives THICK. For
                // example, a count of 3 thick files reports THICK.
                com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.ProvisionedType provisionedType = thickFileCount < 0 ? com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.ProvisionedType.PENDING
                        : thickFileCount == 0 ? com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.ProvisionedType.THIN
                                : com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.ProvisionedType.THICK;
                domainVM.setProvisionedType(provisionedType);
            }
        }
        // Requires the collector to have a finish time. This is applied whether or not a VM data
        // point was present.
        domainVM.calulateAndSetLastUpdateTime(Collector.getCollector().getLastCollectionTimeFinished().getTime());

        // Need to understand why we call this twice
        if (canGetReplProperties(metric, skipReplProperties)) {
            VirtualMachineReplConfigAdapter.populateReplicationProperties(domainVM, vmId, replManager, replDps);
        }

        // Performance reserves need both VM-typed data points, so dpStart is cast as well and must
        // be a VM data point whenever dpEnd is.
        if (vmOnlyDpEnd != null) {
            com.pelvemex.vm.v310.Adapter.populatePerformanceReserves(domainVM, (PerfStatsNormalizedVmDataPoint) dpStart, (PerfStatsNormalizedVmDataPoint) dpEnd);
        }

        // With a null legacy VM, only the shared v310 hypervisor fields are filled. Migration
        // lookups use vmId, which may be null at this point.
        populateHypervisorProperties(legacyVm, domainVM, vmId);
        populateMigrationProperties(domainVM, vmId, snapshotInventory, replManager);

        // dpEnd must be either a VM or a virtual-disk data point. Its vcenter_uuid becomes the DTO
        // UUID, the name and the vCenter name, unless the multiplexor remembers a real name for
        // it.
        if (legacyVm == null && dpEnd != null) {
            // No VM given: identify it by the data point's uuid
            String vCenterUuid = (dpEnd instanceof PerfStatsNormalizedVmDataPoint) ? ((PerfStatsNormalizedVmDataPoint) dpEnd).vcenter_uuid
                    : ((PerfStatsNormalizedVdDataPoint) dpEnd).vcenter_uuid;
            domainVM.setUuid(new Uuid(vCenterUuid, ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE));
            domainVM.getVmware().setName(vCenterUuid);
            domainVM.getVmware().setVcenterName(vCenterUuid);
            String rememberedName = HypervisorMultiplexor.getInstance().getVmNameByInstanceUuid(vCenterUuid);
            if (rememberedName != null) {
                domainVM.getVmware().setName(rememberedName);
            }
        }

        // A missing config-change time counts as 0. Before and after values are compared so that
        // the warehouse is notified only on an actual change. For example, 0 becoming 5000
        // notifies, while 5000 staying 5000 does not.
        long prevConfigChangeTimestamp = domainVM.getLastConfigChangedTime() != null ? domainVM.getLastConfigChangedTime().getMillis() : 0;
        if (canGetReplProperties(metric, skipReplProperties)) {
            Collection<ReplVmConfiguration> rcList = replManager.findAllOutgoingReplVmConfigurationsInDB(vmId);
            // The recalculation considers the outgoing replication configs stored for vmId
            // together with the snapshot jobs.
            domainVM.updateLastConfigChangedTime(com.pelvemex.vm.v310.Adapter.calculateLatestConfigChangeTime(vmId, rcList, snapshotJobs));
        }

        long currentConfigChangeTimestamp = domainVM.getLastConfigChangedTime() != null ? domainVM.getLastConfigChangedTime().getMillis() : 0;
        if (prevConfigChangeTimestamp != currentConfigChangeTimestamp) {
            // The notification carries a single entry, mapping the VM's instance UUID to its new
            // config-change timestamp.
            Map<String, Long> vmInstanceUuidToTimestampMap = new HashMap<>();
            vmInstanceUuidToTimestampMap.put(vmId, currentConfigChangeTimestamp);
            WarehouseManagerService.getInstance().onVmConfigChanged(vmInstanceUuidToTimestampMap);
        }

        if (legacyVm != null) {
            List<VirtualDisk> syncVmFlrDisks = syncVmFlrDiskMap.get(legacyVm.uuid());
            // If any sync file-level-restore disks exist the flag is set to true. If none exist it
            // is set to false only under a valid SYNC license, and is otherwise left as it was.
            if (syncVmFlrDisks != null && syncVmFlrDisks.size() > 0) {
                domainVM.setHasSyncVmFileLevelRestoreDisks(true);
            } else {
                if (LicenseManager.getInstance().checkHasValidLicenseForFeature(License.LicenseFeatureType.SYNC)) {
                    domainVM.setHasSyncVmFileLevelRestoreDisks(false);
                }
            }
        }

        // Runs the group lookup a second time to add SRM capability, sync-replication state and
        // group update time. It may also set the group found by submount, overwriting the
        // replication fallback values written above.
        populateServiceGroupInfo(domainVM, legacyVm, serviceGroups, pelvemexUuid, instanceUuid);
    }

    /**
     * A direct membership match takes precedence. Otherwise the helper finds a group by submount,
     * which is the path that carries sync-replication details. If neither matches, the DTO is left
     * unchanged.
     */
    protected static void populateServiceGroupInfo(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine domainVM, VirtualMachine modelVm,
            Collection<ServiceGroup> serviceGroups,
            String pelvemexUuid, String instanceUuid) {

        ServiceGroup group = getServiceGroup(serviceGroups, pelvemexUuid, instanceUuid);
        if (group != null) {
            domainVM.getServiceGroup().setGroupId(group.getId());
            domainVM.getServiceGroup().setName(group.getName());
            if (group.getSrmConfig() != null) {
                domainVM.getServiceGroup().setState(group.getSrmConfig().getFailoverState());
                domainVM.getServiceGroup().setCapability(ServiceGroupCapabilityType.SRM.name());
            }
            if (group.getUpdateTime() != null) {
                // May have to add service group inventory if service groups have to be accounted for VM config change notifications.
                domainVM.calulateAndSetLastUpdateTime(group.getUpdateTime().getTime());
            }
        } else {
            // Check if associated with a synchronous replication SG
            group = ServiceGroupHelper.getServiceGroupBySubmount(serviceGroups, modelVm);
            if (group != null) {
                domainVM.getServiceGroup().setGroupId(group.getId());
                domainVM.getServiceGroup().setName(group.getName());
                if (group.getSyncReplConfig() != null) {
                    domainVM.getServiceGroup().setSyncReplEnabled(true);
                    // A null state still leaves syncReplEnabled true, just without state details.
                    SyncReplConfigState syncReplConfigState = getServiceGroupManager().getSyncReplConfigState(group.getId());
                    if (syncReplConfigState != null) {
                        ServiceGroup svg = getServiceGroupManager().getServiceGroup(group.getId());
                        // The assert is checked only when assertions are enabled. Without them,
                        // the cast below throws ClassCastException for any other group type.
                        assert (svg instanceof GenericServiceGroup) : "svg is not instance of GenericServiceGroup";
                        domainVM.getServiceGroup().setSyncReplStateInfo(
                                ServiceGroupApiAdapter.adaptSyncReplConfigStateInfo((GenericServiceGroup) svg, syncReplConfigState));
                    }
                }
                if (group.getUpdateTime() != null) {
                    // May have to add service group inventory to the service group manager if service groups have to be accounted for VM config change
                    // notifications.
                    domainVM.calulateAndSetLastUpdateTime(group.getUpdateTime().getTime());
                }
            }
        }
    }

    /**
     * For a VM with no internal object. The asserts require both UUIDs and the DTO, but only when
     * assertions are enabled. Tags, performance, hypervisor, migration and config-change steps are
     * not run, and replication is always populated regardless of any metric.
     */
    public static void adaptDeletedVm(String pelvemexUUID, String instanceUUID, com.pelvemex.api.rest.v310.dto.domain.VirtualMachine domainVM,
            Map<String, List<SnapshotJob>> snapshotJobs, Map<String, Integer> pinnedVmMap, SnapshotInventory snapshotInventory, ReplManager replManager,
            Collection<ServiceGroup> serviceGroups, RPOSnapshotManager rpoSnapshotManager, QoSManager qosManager) {
        assert StringUtils.isNotBlank(instanceUUID) : "Adapte deleted VM, instance uuid is empty or null";
        assert StringUtils.isNotBlank(pelvemexUUID) : "Adapte deleted VM, pelvemex uuid is empty or null";
        assert domainVM != null : "Adapte deleted VM, domain VM is null";

        ServiceGroup group = getServiceGroup(serviceGroups, pelvemexUUID, instanceUUID);
        if (group != null) {
            domainVM.getServiceGroup().setGroupId(group.getId());
            domainVM.getServiceGroup().setName(group.getName());
            if (group.getSrmConfig() != null) {
                domainVM.getServiceGroup().setState(group.getSrmConfig().getFailoverState());
            }
        }

        // Here pinning is keyed by the instance UUID passed in, just as adaptVm keys it by vmId.
        Integer pinned = 0;
        if (pinnedVmMap != null && pinnedVmMap.containsKey(instanceUUID)) {
            pinned = pinnedVmMap.get(instanceUUID);
        }
        domainVM.setPinnedType(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.PinnedType.getPinnedTypeFromInt(pinned));
        VirtualMachineQoSConfig qosConfigModel = qosManager.getVMQoSConfig(pelvemexUUID);
        populateVirtualMachineQoSConfig(domainVM, qosConfigModel);

        if (snapshotJobs != null) {
            com.pelvemex.vm.v310.Adapter.populateSnapshotProperties(domainVM, snapshotJobs, instanceUUID, snapshotInventory, replManager, rpoSnapshotManager);
        }
        // No replication data points are available for a deleted VM, so null is passed.
        VirtualMachineReplConfigAdapter.populateReplicationProperties(domainVM, instanceUUID, replManager, null);
    }

    /**
     * Without skipping, replication properties are always allowed. With skipping, they are allowed
     * only for the replication-rate, incoming-rate, bytes-remaining and ALL metrics. For example,
     * skip=true with BYTES_REMAINING returns true, and skip=true with any other metric returns
     * false. A null metric is first replaced by Util.toMetric(null).
     */
    private static boolean canGetReplProperties(Util.Metric metric, boolean skipReplProperties) {
        if (!skipReplProperties) {
            return true;
        }
        metric = metric == null ? Util.toMetric(null) : metric;
        return (metric == Util.Metric.REPLICATION_RATE) || (metric == Util.Metric.REPLICATION_RATE_INCOMING) ||
                (metric == Util.Metric.BYTES_REMAINING) || (metric == Util.Metric.ALL);
    }

    /**
     * Builds a probe member from both UUIDs, either of which may be null, and scans the groups
     * linearly. The first group that containsMember accepts wins, and null means no match.
     * serviceGroups must be non-null.
     */
    protected static ServiceGroup getServiceGroup(Collection<ServiceGroup> serviceGroups, String pelvemexUuid, String instanceUuid) {
        ServiceGroupMember member = new ServiceGroupMember(pelvemexUuid, ServiceGroupMember.Type.VIRTUAL_MACHINE, instanceUuid);
        for (ServiceGroup svg : serviceGroups) {
            if (svg.containsMember(member)) {
                return svg;
            }
        }
        return null;
    }

    public static void populateMigrationProperties(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine domainVM, String vmId, SnapshotInventory snapshotInventory,
            ReplManager replManager) {
        // Outgoing migration configs are looked up by instance UUID. When there are none, no
        // outgoing info, latest-migrated snapshot or update times are added.
        Map<String, ReplVmConfiguration> migrationConfigs = replManager.findOutgoingMigrationVmConfigurationByInstanceUuid(vmId);
        VirtualMachineMigrationInfo migrationInfo = new VirtualMachineMigrationInfo();
        if (MapUtils.isNotEmpty(migrationConfigs)) {
            // The link comes from whichever configuration the map iterates first, while every
            // configuration is passed to the adapter.
            ReplLink migrationLink = replManager.findMigrationLink(migrationConfigs.values().iterator().next().getReplLink());
            // TODO: move adapter iteration within replManager
            VirtualMachineMigrationConfig migrationConfig310 = com.pelvemex.repl.v310.Adapter.adaptMigrationConfig(migrationConfigs.values(), migrationLink);
            migrationInfo.setMigrationConfigurationOutgoing(migrationConfig310);
            Snapshot latestMigratedSnapshot = snapshotInventory.getLatestMigratedSnapshot(vmId);
            com.pelvemex.api.rest.v310.dto.domain.Snapshot latestMigratedSnapshot310 = null;

            if (latestMigratedSnapshot != null) {
                latestMigratedSnapshot310 = com.pelvemex.vm.v310.Adapter.createV310Snapshot(latestMigratedSnapshot);
                migrationInfo.setLatestMigrated(latestMigratedSnapshot310);

                // createV310Snapshot's result is null-checked before its create time is converted
                // into a DateTime.
                if ((latestMigratedSnapshot310 != null) && latestMigratedSnapshot310.getCreateTime() != null) {
                    migrationInfo.setLatestMigratedSnapshotTime(new DateTime(latestMigratedSnapshot310.getCreateTime().getTime()));
                }
            }

            // Every outgoing migration config with an update time is fed into the DTO's
            // last-update calculation.
            for (ReplVmConfiguration migrationConfig : migrationConfigs.values()) {
                if (migrationConfig.getUpdateTime() != null) {
                    domainVM.calulateAndSetLastUpdateTime(migrationConfig.getUpdateTime().getTime());
                }
            }
        }

        ReplVmConfiguration incomingReplConfig = replManager.findIncomingReplVmConfiguration(vmId);
        // An incoming replication config counts only if it is flagged as a migration.
        if (incomingReplConfig != null && incomingReplConfig.isMigration()) {
            VirtualMachineMigrationConfig incomingMigrationConfig310 = com.pelvemex.repl.v310.Adapter.adaptIncomingMigrationConfig(incomingReplConfig);
            migrationInfo.setMigrationConfigurationIncoming(incomingMigrationConfig310);
        }
        // The migration bean is attached only when at least one direction exists. Otherwise the
        // DTO's migration field is left untouched.
        if (migrationInfo.getMigrationConfigurationIncoming() != null || migrationInfo.getMigrationConfigurationOutgoing() != null) {
            domainVM.setMigration(migrationInfo);
        }
    }

    /**
     * The DTO's vmware bean must already carry the hypervisor type, because only a GENERIC type
     * with a non-null manager swaps the manager name for its display name. The asserts are checked
     * only when assertions are enabled.
     */
    public static void setVcenterName(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine domainVM, VirtualMachine legacyVm) {
        assert domainVM != null;
        assert legacyVm != null;
        assert domainVM.getVmware() != null;

        domainVM.getVmware().setVcenterName(legacyVm.getManagerName());
        if (domainVM.getVmware().getHypervisorType() == HypervisorType.GENERIC && legacyVm.manager() != null) {
            domainVM.getVmware().setVcenterName(legacyVm.manager().displayName());
        }
    }
}

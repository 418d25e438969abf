/*
 * Fills a version 300 VirtualMachine DTO from a legacy VM object, snapshot jobs, a pair of
 * performance data points, the pinned-VM map and replication state. adaptVm is the main path. It
 * settles the VM ID, then sets pinning, snapshot, performance, last-update, replication, reserve
 * and hypervisor properties in that order. Finally it names a VM that has no legacy object after
 * its vCenter UUID. Hypervisor fields are filled first by the legacy adapter and then completed
 * here with v300 enum values.
 */
package com.pelvemex.broker.impl.v300.adapter;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineVmwareInfo;
import com.pelvemex.collector.Collector;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.db.PerfStatsNormalizedDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVdDataPoint;
import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.snapshot.Adapter;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * VM class adaptor between the internal representation and external API model.
 */
public class VirtualMachineApiAdapter extends Adapter {

    /**
     * Consistency values other than crash-consistent and VM-consistent are dropped. The input list
     * must not be null, because the enhanced for loop would throw NullPointerException.
     */
    public static List<VirtualMachineVmwareInfo.HypervisorSnapshotConsistency> adaptSnapshotConsistencyTypes(List<SnapshotConsistency> list) {
        List<VirtualMachineVmwareInfo.HypervisorSnapshotConsistency> snapshotConsistencyTypes = new ArrayList<VirtualMachineVmwareInfo.HypervisorSnapshotConsistency>();

        for (SnapshotConsistency type : list) {
            if (type == SnapshotConsistency.CRASH_CONSISTENT) {
                snapshotConsistencyTypes.add(VirtualMachineVmwareInfo.HypervisorSnapshotConsistency.CRASH_CONSISTENT);
            } else if (type == SnapshotConsistency.VM_CONSISTENT) {
                snapshotConsistencyTypes.add(VirtualMachineVmwareInfo.HypervisorSnapshotConsistency.VM_CONSISTENT);
            }
        }
        return snapshotConsistencyTypes;
    }

    public static void populateHypervisorProperties(VirtualMachine legacyVm, com.pelvemex.api.rest.v300.dto.domain.VirtualMachine domainVM, String vmId) {
        com.pelvemex.vm.Adapter.populateHypervisorProperties(legacyVm, domainVM, vmId);

        // With no legacy VM, only the legacy adapter's work is done, and the consistency list and
        // hypervisor type are left as they were.
        if (legacyVm != null) {
            domainVM.getVmware().setSupportedSnapshotConsistencies(
                    adaptSnapshotConsistencyTypes(legacyVm.getSupportedSnapshotConsistencyTypes()));
            domainVM.getVmware().setHypervisorType(adaptHypervisorType(legacyVm.getHypervisorType()));
        }
    }

    private static HypervisorType adaptHypervisorType(com.pelvemex.vm.HypervisorType hypervisorType) {
        if (hypervisorType == com.pelvemex.vm.HypervisorType.VMWARE) {
            return HypervisorType.VMWARE;
        } else if (hypervisorType == com.pelvemex.vm.HypervisorType.RHEV) {
            return HypervisorType.RHEV;
        } else if (hypervisorType == com.pelvemex.vm.HypervisorType.HYPERV) {
            return HypervisorType.HYPERV;
        }
        // Unknown or null hypervisor types give null rather than an exception.
        return null;
    }


    public static void adaptVm(VirtualMachine legacyVm, com.pelvemex.api.rest.v300.dto.domain.VirtualMachine domainVM,
            Map<String, List<SnapshotJob>> snapshotJobs, PerfStatsNormalizedDataPoint dpEnd, PerfStatsNormalizedDataPoint dpStart,
            Map<String, Integer> pinnedVmMap, SnapshotInventory snapshotInventory, ReplManager replManager) {
        // Same as the full overload, but with no metric.
        adaptVm(legacyVm, domainVM, snapshotJobs, dpEnd, dpStart, pinnedVmMap, snapshotInventory, replManager, null);
    }

    public static void adaptVm(VirtualMachine legacyVm, com.pelvemex.api.rest.v300.dto.domain.VirtualMachine domainVM,
            Map<String, List<SnapshotJob>> snapshotJobs, PerfStatsNormalizedDataPoint dpEnd, PerfStatsNormalizedDataPoint dpStart,
            Map<String, Integer> pinnedVmMap, SnapshotInventory snapshotInventory, ReplManager replManager, Util.Metric metric) {
        String vmId = null;
        if (legacyVm != null) {
            domainVM.setIsInInventory(true);

            domainVM.setIsLive(legacyVm.syntheticType().isLiveVM());
            domainVM.setSupportMode(legacyVm.supportMode().toSoap());

            domainVM.setDiskFormatDescription(legacyVm.typeDescription());

            vmId = legacyVm.uuid();
        }

        // When there is no legacy VM, or its uuid is blank, the ID comes from the instance UUID
        // associated with the DTO's current UUID, so domainVM must already carry a UUID at this
        // point.
        if (StringUtils.isBlank(vmId)) {
            vmId = UuidAssociation.getInstance().getInstanceUuid(domainVM.getUuid().getValue());
        }

        // A VM missing from the map, or a null map, counts as pinned type 0.
        Integer pinned = 0;
        if (pinnedVmMap != null && pinnedVmMap.containsKey(vmId)) {
            pinned = pinnedVmMap.get(vmId);
        }
        domainVM.setPinnedType(com.pelvemex.api.rest.v110.dto.domain.VirtualMachine.PinnedType.getPinnedTypeFromInt(pinned.intValue()));

        // Snapshot properties are filled only when a jobs map is supplied.
        if (snapshotJobs != null) {
            com.pelvemex.vm.Adapter.populateSnapshotPropertiesV300(domainVM, snapshotJobs, vmId, snapshotInventory, replManager);
        }

        if (dpEnd != null) {
            // A VM-level end point builds the full VM slice and needs dpStart to be a VM-level
            // point too, or the cast throws ClassCastException; other point types get only the
            // common slice.
            if (dpEnd instanceof PerfStatsNormalizedVmDataPoint) {
                ((PerfStatsNormalizedVmDataPoint) dpEnd).buildVMPerfSlice(domainVM, (PerfStatsNormalizedVmDataPoint) dpStart, metric,
                        domainVM.getUuid());
            } else {
                dpEnd.buildCommonVMPerfSlice(domainVM, dpStart, metric);
            }
        }

        // Keeps the end point only when it is VM-level; the replication step below receives this
        // possibly null value.
        PerfStatsNormalizedVmDataPoint vmOnlyDpEnd = (dpEnd instanceof PerfStatsNormalizedVmDataPoint) ? (PerfStatsNormalizedVmDataPoint) dpEnd
                : null;
        if (vmOnlyDpEnd != null && vmOnlyDpEnd.sample_ts != null) {
            // The last update time is passed in twice, first the sample time and then the
            // collector's last finished collection; how the two combine is decided inside
            // calulateAndSetLastUpdateTime.
            domainVM.calulateAndSetLastUpdateTime(vmOnlyDpEnd.sample_ts.getTime());
        }

        domainVM.calulateAndSetLastUpdateTime(Collector.getCollector().getLastCollectionTimeFinished().getTime());

        VirtualMachineReplConfigAdapter.populateReplicationProperties(domainVM, vmOnlyDpEnd, vmId, replManager);
        if (dpEnd instanceof PerfStatsNormalizedVmDataPoint) {
            com.pelvemex.vm.Adapter.populatePerformanceReserves(domainVM, (PerfStatsNormalizedVmDataPoint) dpStart,
                    (PerfStatsNormalizedVmDataPoint) dpEnd);
        }
        // Must run before the live-VM path below, which reads the vCenter name and folder path
        // from the vmware section.
        populateHypervisorProperties(legacyVm, domainVM, vmId);
        if (domainVM.getIsLive()) {
            // Set the hypervisor path.
            String hypervisorPath = domainVM.getVmware().getVcenterName();
            if (domainVM.getVmware().getFolderPath() != null) {
                // For example, vCenter "vc1" with folder "Prod" gives "vc1 > Prod"; without a
                // folder, the path is just the vCenter name.
                hypervisorPath += " > " + domainVM.getVmware().getFolderPath();
            }
            domainVM.getVmware().setHypervisorPath(hypervisorPath);
        }

        // Without a legacy VM, identify and name the VM by its vCenter UUID from the data point.
        if (legacyVm == null && dpEnd != null) {
            String vCenterUuid;
            if (dpEnd instanceof PerfStatsNormalizedVmDataPoint) {
                vCenterUuid = ((PerfStatsNormalizedVmDataPoint) dpEnd).vcenter_uuid;
            } else {
                // Any end point that is not VM-level is taken to be a virtual-disk point, so
                // another subclass would throw ClassCastException.
                vCenterUuid = ((PerfStatsNormalizedVdDataPoint) dpEnd).vcenter_uuid;
            }
            // This replaces the UUID used earlier for the vmId lookup, so that lookup must stay
            // above this block.
            domainVM.setUuid(new Uuid(vCenterUuid));
            domainVM.getVmware().setName(vCenterUuid);
            domainVM.getVmware().setVcenterName(vCenterUuid);

            // Use the last known name of the VM, if any.
            String rememberedName = HypervisorMultiplexor.getInstance().getVmNameByInstanceUuid(vCenterUuid);
            if (rememberedName != null) {
                domainVM.getVmware().setName(rememberedName);
            }
        }
    }
}

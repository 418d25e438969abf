/*
 * Converts virtual machine DTOs from the 310 REST API model into the older 300 and 110 models, so
 * that data held in the newer shape can be returned in an older one. adaptVMFrom310to300 is the
 * entry point for a whole VM. It builds a fresh 300 object and hands each nested part (UUID,
 * replication, snapshot info, VMware info and, on request, stats) to the other static adapters,
 * which in turn call smaller helpers for UUIDs, enums, stats and replication paths. Every method
 * allocates new target objects and copies fields one by one. Timestamps become longs or Dates from
 * getMillis(), with 0 when absent. Null handling differs per helper: some return null, some return
 * an empty object, and several dereference their input directly.
 */
package com.pelvemex.api.rest.adapter.dto.domain;

import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineComposition;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineVmwareInfo;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.warehouse.snapshot.adapter.SnapshotWarehouseAdapter300Impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Has no fields, only static methods, so no state is kept between calls and the methods can be
 * called in any order.
 */
public class VMAdapter {
    /**
     * Requires a non-null vm with non-null pinned type, replication info, snapshot info and VMware
     * info, because each is dereferenced here or in the helper it is passed to. A null UUID is
     * tolerated and yields an empty Uuid.
     */
    public static com.pelvemex.api.rest.v300.dto.domain.VirtualMachine adaptVMFrom310to300(
            com.pelvemex.api.rest.v310.dto.domain.VirtualMachine vm, boolean deepCopy) {

        com.pelvemex.api.rest.v300.dto.domain.VirtualMachine copy =
             new com.pelvemex.api.rest.v300.dto.domain.VirtualMachine();

        copy.setComposition(adaptCompositionFrom310to110(vm.getComposition()));
        copy.setDiskFormatDescription(vm.getDiskFormatDescription());
        copy.setIsDeleted(vm.getIsDeleted());
        copy.setIsLive(vm.getIsLive());
        // A missing last-updated time is stored as 0 rather than left unset: a time whose
        // getMillis() is 1500 becomes 1500, and an absent one becomes 0.
        copy.setLastUpdatedTime(vm.getLastUpdatedTime() !=null? vm.getLastUpdatedTime().getMillis() : 0);
        copy.setLocalAlias(vm.getLocalAlias());
        // The pinned type is looked up by constant name through valueOf, so every name the 310
        // type can hold must also exist in the 110 type or the lookup fails.
        copy.setPinnedType(com.pelvemex.api.rest.v110.dto.domain.VirtualMachine.PinnedType.valueOf(vm.getPinnedType().name()));
        copy.setReplication(adaptReplInfoFrom310to300(vm.getReplication()));
        copy.setSnapshot(adaptSnapshotInfoFrom310to300(vm.getSnapshot()));
        copy.setSupportMode(vm.getSupportMode());
        copy.setTimeDeleted(vm.getTimeDeleted());
        copy.setPelvemexUuidAliasList(vm.getPelvemexUuidAliasList());
        // adaptUuidto110 never returns null, so the copy always carries a Uuid object, which is
        // empty when the source has none.
        copy.setUuid(adaptUuidto110(vm.getUuid()));
        copy.setVmware(adaptVmwareInfoFrom310to300(vm.getVmware()));

        // With deepCopy false the copy's stat is never set here; with deepCopy true vm.getStat()
        // must be non-null, because adaptVmStatsFrom310to110 dereferences it.
        if(deepCopy) {
            copy.setStat(adaptVmStatsFrom310to110(vm.getStat()));
        };

        return copy;
    }

    /**
     * Always returns a new 110 Uuid. A null source gives one whose value was never set, so callers
     * get an object rather than null.
     */
    public static com.pelvemex.api.rest.v110.dto.Uuid adaptUuidto110(com.pelvemex.api.rest.vcommon.dto.Uuid fromUuid) {
        com.pelvemex.api.rest.v110.dto.Uuid uuid = new com.pelvemex.api.rest.v110.dto.Uuid();
        if (fromUuid != null) {
            uuid.setValue(fromUuid.getValue());
        }
        return uuid;
    }

    /**
     * Works in the opposite direction to adaptUuidto110 and follows the same null rule: null input
     * yields an empty common Uuid, not null.
     */
    public static com.pelvemex.api.rest.vcommon.dto.Uuid adapt110UuidtoCommon(com.pelvemex.api.rest.v110.dto.Uuid fromUuid) {
        com.pelvemex.api.rest.vcommon.dto.Uuid uuid = new com.pelvemex.api.rest.vcommon.dto.Uuid();
        if (fromUuid != null) {
            uuid.setValue(fromUuid.getValue());
        }
        return uuid;
    }

    /**
     * Converts by constant name through the 300 type's fromString. Null input returns null without
     * calling it.
     */
    public static com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorType adaptHypervisorType(com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType t) {
        com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorType type = null;
        if(t != null) {
            type = com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorType.fromString(t.name());
        }
        return type;
    }

    /**
     * Maps by constant name with valueOf. Null passes through as null, which lets
     * adaptSnapshotConsistencyListFrom310to300 keep null list elements as null entries.
     */
    public static VirtualMachineVmwareInfo.HypervisorSnapshotConsistency adaptHypervisorSnapshotConsistency(com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineVmwareInfo.HypervisorSnapshotConsistency t) {
        VirtualMachineVmwareInfo.HypervisorSnapshotConsistency type = null;
        if(t != null) {
            type = VirtualMachineVmwareInfo.HypervisorSnapshotConsistency.valueOf(t.name());
        }
        return type;
    }

    /**
     * Rebuilds the stat list one entry at a time in the order getSortedStats returns, then
     * converts the common UUID. Both s and its sorted list must be non-null. An empty sorted list
     * yields an empty list in the result.
     */
    public static com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat> adaptVmStatsFrom310to110(
            com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats<VirtualMachineStat> s) {
        final Stats<com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat> a = new Stats<com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat>();
        List<com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat> sorted = new ArrayList<com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat>();
        for(VirtualMachineStat stat : s.getSortedStats()) {
            sorted.add(adaptVmStatFrom310to110(stat));
        }
        a.setSortedStats(sorted);
        a.setCommonUuid(adaptUuidto110(s.getCommonUuid()));
        return a;
    }

    public static com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat adaptVmStatFrom310to110(VirtualMachineStat s) {
        // The 110 constructor takes start and end Dates directly. An absent time becomes Date(0),
        // the epoch instant, instead of null, so a stat with only an end time still gets a start
        // Date.
        final com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat a = new com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat(new Date(s.getTimeStart()==null? 0 : s.getTimeStart().getMillis()),
                  new Date(s.getTimeEnd()==null? 0 : s.getTimeEnd().getMillis()),
                  adaptUuidto110(s.getUuid()));
        a.setChangeMBPerDay(s.getChangeMBPerDay());
        a.setCpuPercent(s.getCpuPercent());
        a.setFlashHitPercent(s.getFlashHitPercent());
        a.setFlashMissMBpsPercent(s.getThroughputFlashMissMBps());
        a.setIoAlignedPercent(s.getIoAlignedPercent());
        a.setLatencyDifferenceFromMaxInSetMs(s.getLatencyDifferenceFromMaxInSetMs());
        a.setLatencyDiskMs(s.getLatencyDiskMs());
        a.setLatencyHostMs(s.getLatencyHostMs());
        a.setLatencyNetworkMs(s.getLatencyNetworkMs());
        a.setLatencyStorageMs(s.getLatencyStorageMs());
        a.setLatencyTotalMs(s.getLatencyTotalMs());
        a.setOperationsReadIops(s.getOperationsReadIops());
        a.setOperationsWriteIops(s.getOperationsWriteIops());
        a.setPerformanceReserveActual(s.getPerformanceReserveActual());
        a.setPerformanceReserveAutoAllocated(s.getPerformanceReserveAutoAllocated());
        a.setPerformanceReserveChange(s.getPerformanceReserveChange());
        a.setPerformanceReserveChangePercent(s.getPerformanceReserveChangePercent());
        a.setPerformanceReservePinned(s.getPerformanceReservePinned());
        a.setReadyPercent(s.getReadyPercent());
        // adaptReplStatsFrom310to110 returns null for null input, so a stat without replication
        // figures maps to one whose replication part is null.
        a.setReplication(adaptReplStatsFrom310to110(s.getReplication()));
        a.setSpaceProvisionedGiB(s.getSpaceProvisionedGiB());
        a.setSpaceUsedChangeGiB(s.getSpaceUsedChangeGiB());
        a.setSpaceUsedChangePercent(s.getSpaceUsedChangePercent());
        a.setSpaceUsedDifferenceFromMaxInSetGiB(s.getSpaceUsedDifferenceFromMaxInSetGiB());
        a.setSpaceUsedLiveGiB(s.getSpaceUsedLiveGiB());
        a.setSpaceUsedLivePhysicalGiB(s.getSpaceUsedLivePhysicalGiB());
        a.setSpaceUsedSnapshotsHypervisorGiB(s.getSpaceUsedSnapshotsHypervisorGiB());
        a.setSpaceUsedSnapshotsPelvemexGiB(s.getSpaceUsedSnapshotsPelvemexGiB());
        a.setSpaceUsedSnapshotsPelvemexPhysicalGiB(s.getSpaceUsedSnapshotsPelvemexPhysicalGiB());
        a.setSwapWaitPercent(s.getSwapWaitPercent());
        a.setThroughputCacheReadMBps(s.getThroughputCacheReadMBps());
        a.setThroughputReadMBps(s.getThroughputReadMBps());
        a.setThroughputWriteMBps(s.getThroughputWriteMBps());

        return a;
    }

    public static VirtualMachineComposition adaptCompositionFrom310to110(com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineComposition c) {
        return new VirtualMachineComposition();
    }

    /**
     * v must be non-null because it is dereferenced at once. A null hypervisor type stays null,
     * and a missing last-update time becomes 0.
     */
    public static VirtualMachineVmwareInfo adaptVmwareInfoFrom310to300(
            com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineVmwareInfo v) {

        VirtualMachineVmwareInfo a = new VirtualMachineVmwareInfo();
        a.setConfigurationFilepath(v.getConfigurationFilepath());
        a.setFolderPath(v.getFolderPath());
        a.setHasSnapshots(v.getHasSnapshots());
        a.setHost(v.getHost());
        a.setHypervisorPath(v.getHypervisorPath());
        a.setHypervisorType(adaptHypervisorType(v.getHypervisorType()));
        a.setInstanceUuids(v.getInstanceUuids());
        a.setIp(v.getIp());
        a.setIsPowered(v.getIsPowered());
        a.setIsTemplate(v.getIsTemplate());
        a.setLastUpdateFromHypervisor(v.getLastUpdateFromHypervisor()!= null? v.getLastUpdateFromHypervisor().getMillis(): 0);
        a.setMor(v.getMor());
        a.setName(v.getName());
        a.setStorageContainers(v.getStorageContainers());
        // A null source list stays null here rather than becoming an empty list.
        a.setSupportedSnapshotConsistencies(adaptSnapshotConsistencyListFrom310to300(v.getSupportedSnapshotConsistencyTypes()));
        a.setVcenterName(v.getVcenterName());
        a.setVirtualDiskExtentPath(v.getVirtualDiskExtentPath());

        return a;
    }

    /**
     * Returns null for a null list. Otherwise it returns a new list of the same size and order, in
     * which null elements stay null.
     */
    public static List <VirtualMachineVmwareInfo.HypervisorSnapshotConsistency> adaptSnapshotConsistencyListFrom310to300(
            List<com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineVmwareInfo.HypervisorSnapshotConsistency> list) {
        if(list != null) {
            List<VirtualMachineVmwareInfo.HypervisorSnapshotConsistency> alist = new ArrayList<VirtualMachineVmwareInfo.HypervisorSnapshotConsistency>();
            for(com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineVmwareInfo.HypervisorSnapshotConsistency c : list) {
                alist.add(adaptHypervisorSnapshotConsistency(c));
            }
            return alist;
        }
        return null;
    }

    /**
     * i must be non-null, and its schedules list must be non-null too, since
     * adaptVmSnapshotSchedulesFrom310to110 iterates that list without a check. The base, latest
     * and latest-replicated snapshots are converted by SnapshotAdapter.
     */
    public static com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineSnapshotInfo adaptSnapshotInfoFrom310to300(
            com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotInfo i) {

        com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineSnapshotInfo a =
                new com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineSnapshotInfo();
        new SnapshotWarehouseAdapter300Impl();
        a.setBase(SnapshotAdapter.adaptSnapshotFrom310to110(i.getBase()));
        a.setBaseCreationTime(i.getBaseCreationTime());
        a.setBaseVmName(i.getBaseVmName());
        a.setIsSystemDefaultSchedule(i.getIsSystemDefaultSchedule());
        a.setLatest(SnapshotAdapter.adaptSnapshotFrom310to110(i.getLatest()));
        a.setLatestReplicated(SnapshotAdapter.adaptSnapshotFrom310to110(i.getLatestReplicated()));
        // An absent latest replicated snapshot time becomes 0, following the same rule as the
        // other timestamps in this class.
        a.setLatestReplicatedSnapshotTimeMs(i.getLatestReplicatedSnapshotTime()!=null? i.getLatestReplicatedSnapshotTime().getMillis(): 0);
        a.setSchedules(adaptVmSnapshotSchedulesFrom310to110(i.getSchedules()));
        a.setSchedulesInternal(i.getSchedulesInternal());

        return a;
    }

    /**
     * Unlike the consistency-list helper, this one does not accept a null list, because the loop
     * dereferences it. Order is kept, and each element must be non-null.
     */
    public static List<com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule> adaptVmSnapshotSchedulesFrom310to110(
            List<VirtualMachineSnapshotSchedule> list) {
        List<com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule> alist =
                new ArrayList<com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule>();
        for(VirtualMachineSnapshotSchedule sched: list) {
            alist.add(adaptVmSnapshotScheduleFrom310to110(sched));
        }
        return alist;
    }

    /**
     * Both enums are mapped by constant name, so s, its consistency and its type must be non-null,
     * and each name must exist in the matching 110 type. Cron expressions and retention minutes
     * are copied unchanged.
     */
    public static com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule adaptVmSnapshotScheduleFrom310to110(
            VirtualMachineSnapshotSchedule s) {

        com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule a =
                new com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule();
        a.setConsistency(com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.SnapshotConsistency.valueOf(s.getConsistency().name()));
        a.setCronExpressions(s.getCronExpressions());
        a.setName(s.getName());
        a.setRetentionDestinationMinutes(s.getRetentionDestinationMinutes());
        a.setRetentionSourceMinutes(s.getRetentionSourceMinutes());
        a.setType(com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType
                .valueOf(s.getType().name()));
        return a;
    }

    /**
     * Configurations are appended to the lists returned by the new object's getters rather than
     * set, so this relies on those getters returning modifiable lists. info and both of its
     * configuration lists must be non-null.
     */
    public static com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineReplicationInfo adaptReplInfoFrom310to300(
            final com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineReplicationInfo info) {
        com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineReplicationInfo a =
                new com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineReplicationInfo();
        a.getConfigurationsIncoming().addAll(adaptReplConfigListFrom310to300(info.getConfigurationsIncomingList()));
        a.getConfigurationsOutgoing().addAll(adaptReplConfigListFrom310to300(info.getConfigurationsOutgoingList()));
        a.setIsEnabled(info.getIsEnabled());
        a.setPreferredDestinationId(info.getPreferredDestinationId());
        a.setReplicationState(info.getReplicationState());
        return a;
    }

    /**
     * Produces one adapted config per input config, in the same order. A null list is not
     * accepted.
     */
    public static List<com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig> adaptReplConfigListFrom310to300(
            List<VirtualMachineReplicationConfig> list) {

        List<com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig> adapted =
                new ArrayList<com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig>();
        for(com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig c : list) {
            adapted.add(adaptReplConfigFrom310to300(c));
        }
        return adapted;
    }

    /**
     * c must be non-null. Its stat and path may be null and then stay null in the result, while a
     * null VM UUID becomes an empty Uuid.
     */
    public static com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig adaptReplConfigFrom310to300(
            final com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig c) {

        com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig a =
                new com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig();
        a.setAlertThresholdMinutes(c.getAlertThresholdMinutes());
        a.setVmUuid(adaptUuidto110(c.getVmUuid()));
        a.setId(c.getId());
        a.setIsDisabled(c.getIsDisabled());
        a.setIsOneshot(c.getIsOneshot());
        a.setIsPaused(c.getIsPaused());
        a.setIsSource(c.getIsSource());
        a.setIsSystemDefault(c.getIsSystemDefault());
        a.setReplicateParentsRequested(c.isReplicateParentsRequested());
        a.setSourceIpAddress(c.getSourceIpAddress());
        a.setStat(adaptReplStatsFrom310to110(c.getStat()));
        a.setPath(adaptReplPathFrom310to110(c.getPath()));
        return a;
    }

    /**
     * Returns null for a null path, so a config without a path maps to one without a path. A
     * present path always receives a throttle object, even when its own throttle is null.
     */
    public static com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath adaptReplPathFrom310to110(
            final com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath p) {
        if(p != null) {
            com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath a =
                    new com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath();
            a.setDestinationIp(p.getDestinationIp());
            a.setDestinationPassphrase(p.getDestinationPassphrase());
            a.setDestinationPort(p.getDestinationPort());
            a.setDisplayName(p.getDisplayName());
            a.setId(p.getId());
            a.setInternalId(p.getInternalId());
            a.setSourceIp(p.getSourceIp());
            a.setThrottle(adaptThrottleFrom310to110(p.getThrottle()));
            return a;
        }
        return null;
    }

    /**
     * Unlike the path and stat helpers, a null throttle yields an empty 110 throttle instead of
     * null, with its fields at whatever a newly built object holds.
     */
    public static com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPathThrottle adaptThrottleFrom310to110(
            final com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPathThrottle t) {

        com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPathThrottle a =
                new com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPathThrottle();
        if(t != null) {
            a.setIsEnabled(t.getIsEnabled());
            a.setThroughputNonThrottledMbps(t.getThroughputNonThrottledMbps());
            a.setThroughputThrottledMbps(t.getThroughputThrottledMbps());
            a.setTimeEnd(t.getTimeEnd());
            a.setTimeStart(t.getTimeStart());
        }
        return a;
    }

    /**
     * Returns null for null input. Otherwise all eleven replication figures are copied one to one,
     * without any unit conversion.
     */
    public static com.pelvemex.api.rest.v110.dto.domain.beans.perf.ReplicationStat adaptReplStatsFrom310to110(
            com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplicationStat s) {
        if(s != null) {
            com.pelvemex.api.rest.v110.dto.domain.beans.perf.ReplicationStat a =
                    new com.pelvemex.api.rest.v110.dto.domain.beans.perf.ReplicationStat();
            a.setBytesRemainingMB(s.getBytesRemainingMB());
            a.setOneshotProgressPercent(s.getOneshotProgressPercent());
            a.setOneshotTimeRemainingSeconds(s.getOneshotTimeRemainingSeconds());
            a.setPathCount(s.getPathCount());
            a.setThroughputIncomingLogicalMBps(s.getThroughputIncomingLogicalMBps());
            a.setThroughputIncomingPhysicalMBps(s.getThroughputIncomingPhysicalMBps());
            a.setThroughputLogicalMBpday(s.getThroughputLogicalMBpday());
            a.setThroughputLogicalMBps(s.getThroughputLogicalMBps());
            a.setThroughputPhysicalMBpday(s.getThroughputPhysicalMBpday());
            a.setThroughputPhysicalMBps(s.getThroughputPhysicalMBps());
            a.setTimeRemainingSeconds(s.getTimeRemainingSeconds());
            return a;
        }
        return null;
    }

    /**
     * Builds one 110 disk per 310 disk, in the same order, and disks must be non-null. Both UUIDs
     * go through adaptUuidto110, so they are never null in the result, and a missing last-updated
     * time becomes 0.
     */
    public static List<com.pelvemex.api.rest.v110.dto.domain.VirtualDisk> adaptDisksFrom310to110(
            List<VirtualDisk> disks) {

        List<com.pelvemex.api.rest.v110.dto.domain.VirtualDisk> adaptedlist =
                new ArrayList<com.pelvemex.api.rest.v110.dto.domain.VirtualDisk>();
        for(VirtualDisk vd: disks) {
            com.pelvemex.api.rest.v110.dto.domain.VirtualDisk a =
                    new com.pelvemex.api.rest.v110.dto.domain.VirtualDisk();
            a.setDatastoreUuid(adaptUuidto110(vd.getDatastoreUuid()));
            a.setInstanceUuid(vd.getInstanceUuid());
            a.setIsAutoAligned(vd.getIsAutoAligned());
            a.setIsPinned(vd.getIsPinned());
            a.setIsSynthetic(vd.getIsSynthetic());
            a.setLastUpdatedTime(vd.getLastUpdatedTime()!=null? vd.getLastUpdatedTime().getMillis() : 0);
            a.setLocalAlias(vd.getLocalAlias());
            a.setName(vd.getName());
            a.setPath(vd.getPath());
            a.setStat(adaptStatsFrom310to110(vd.getStat()));
            a.setVmName(vd.getVmName());
            a.setVmUuid(adaptUuidto110(vd.getVmUuid()));
            adaptedlist.add(a);
        }
        return adaptedlist;
    }

    public static com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat adaptStatsFrom310to110(
            com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat stat) {

        return new com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat();
    }
}

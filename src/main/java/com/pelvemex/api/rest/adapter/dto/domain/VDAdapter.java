/*
 * Converts v310 virtual disk DTOs and their performance statistics into v110 types by copying
 * fields one at a time. adaptVDFrom310to110 always copies the disk's identifiers, names, path and
 * flags. Only when deepCopy is set does it also convert the attached stats through
 * adaptStatsFrom310to110. Identifiers pass through VMAdapter.adaptUuidto110, and nullable
 * timestamps are flattened to epoch milliseconds, with 0 used for a missing time.
 */
package com.pelvemex.api.rest.adapter.dto.domain;

import com.pelvemex.api.rest.v110.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;

import java.util.Date;

public class VDAdapter {

    /**
     * There is no null check here, so a null vdisk throws NullPointerException on the first getter
     * call.
     */
    public static VirtualDisk adaptVDFrom310to110(com.pelvemex.api.rest.v310.dto.domain.VirtualDisk vdisk, boolean deepCopy) {
        VirtualDisk copy = new VirtualDisk();

        copy.setDatastoreUuid(VMAdapter.adaptUuidto110(vdisk.getDatastoreUuid()));
        copy.setInstanceUuid(vdisk.getInstanceUuid());
        copy.setIsAutoAligned(vdisk.getIsAutoAligned());
        copy.setIsPinned(vdisk.getIsPinned());
        copy.setIsSynthetic(vdisk.getIsSynthetic());
        // Null becomes 0; for example, a time 1.5 seconds past the epoch is stored as 1500.
        copy.setLastUpdatedTime(vdisk.getLastUpdatedTime() != null ? vdisk.getLastUpdatedTime().getMillis() : 0);
        copy.setLocalAlias(vdisk.getLocalAlias());
        copy.setName(vdisk.getName());
        copy.setPath(vdisk.getPath());
        copy.setUuid(VMAdapter.adaptUuidto110(vdisk.getUuid()));
        copy.setVmName(vdisk.getVmName());
        copy.setVmUuid(VMAdapter.adaptUuidto110(vdisk.getVmUuid()));

        // A shallow copy leaves the stat unset on the new VirtualDisk. A deep copy requires
        // vdisk.getStat() to be non-null, since adaptStatsFrom310to110 dereferences its argument
        // immediately.
        if (deepCopy) {
            copy.setStat(adaptStatsFrom310to110(vdisk.getStat()));
        }

        return copy;
    }

    /**
     * fromStats must be non-null. The method is public and static, so it can also convert stats on
     * their own, outside a disk copy.
     */
    public static CommonStat adaptStatsFrom310to110(com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat fromStats) {
        // Start, end and uuid are constructor arguments, so they are resolved before any setter
        // runs. A null start or end becomes new Date(0), the epoch, rather than a null Date.
        CommonStat stats = new CommonStat(new Date(fromStats.getTimeStart() != null ? fromStats.getTimeStart().getMillis() : 0), new Date(fromStats.getTimeEnd() != null ? fromStats.getTimeEnd().getMillis() : 0), VMAdapter.adaptUuidto110(fromStats.getUuid()));
        // The remaining metrics are copied straight across with no unit conversion or null
        // substitution, so each value arrives exactly as the v310 getter returns it.
        stats.setFlashHitPercent(fromStats.getFlashHitPercent());
        stats.setFlashMissMBpsPercent(fromStats.getThroughputFlashMissMBps());
        stats.setIoAlignedPercent(fromStats.getIoAlignedPercent());
        stats.setLatencyDifferenceFromMaxInSetMs(fromStats.getLatencyDifferenceFromMaxInSetMs());
        stats.setLatencyDiskMs(fromStats.getLatencyDiskMs());
        stats.setLatencyHostMs(fromStats.getLatencyHostMs());
        stats.setLatencyNetworkMs(fromStats.getLatencyNetworkMs());
        stats.setLatencyStorageMs(fromStats.getLatencyStorageMs());
        stats.setLatencyTotalMs(fromStats.getLatencyTotalMs());
        stats.setOperationsReadIops(fromStats.getOperationsReadIops());
        stats.setOperationsWriteIops(fromStats.getOperationsWriteIops());
        stats.setPerformanceReserveActual(fromStats.getPerformanceReserveActual());
        stats.setPerformanceReserveAutoAllocated(fromStats.getPerformanceReserveAutoAllocated());
        stats.setPerformanceReserveChange(fromStats.getPerformanceReserveChange());
        stats.setPerformanceReserveChangePercent(fromStats.getPerformanceReserveChangePercent());
        stats.setPerformanceReservePinned(fromStats.getPerformanceReservePinned());
        stats.setSpaceProvisionedGiB(fromStats.getSpaceProvisionedGiB());
        stats.setSpaceUsedChangeGiB(fromStats.getSpaceUsedChangeGiB());
        stats.setSpaceUsedChangePercent(fromStats.getSpaceUsedChangePercent());
        stats.setSpaceUsedDifferenceFromMaxInSetGiB(fromStats.getSpaceUsedDifferenceFromMaxInSetGiB());
        stats.setSpaceUsedLiveGiB(fromStats.getSpaceUsedLiveGiB());
        stats.setSpaceUsedLivePhysicalGiB(fromStats.getSpaceUsedLivePhysicalGiB());
        stats.setSpaceUsedSnapshotsHypervisorGiB(fromStats.getSpaceUsedSnapshotsHypervisorGiB());
        stats.setSpaceUsedSnapshotsPelvemexGiB(fromStats.getSpaceUsedSnapshotsPelvemexGiB());
        stats.setSpaceUsedSnapshotsPelvemexPhysicalGiB(fromStats.getSpaceUsedSnapshotsPelvemexPhysicalGiB());
        stats.setThroughputCacheReadMBps(fromStats.getThroughputCacheReadMBps());
        stats.setThroughputReadMBps(fromStats.getThroughputReadMBps());
        stats.setThroughputWriteMBps(fromStats.getThroughputWriteMBps());

        return stats;
    }

}

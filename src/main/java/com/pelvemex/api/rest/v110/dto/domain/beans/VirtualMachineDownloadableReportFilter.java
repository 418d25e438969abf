package com.pelvemex.api.rest.v110.dto.domain.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Filter parameters for requesting a virtual machine report.
 */
@XmlType
public class VirtualMachineDownloadableReportFilter extends DownloadableReportFilter {

    /**
     * The virtual machine attributes that the customer wants to include in the report.
     */
    private List<VmReportField> attributes;

    /**
     * The virtual machine attributes that the customer wants to include in the report
     */
    @XmlEnum(String.class)
    public enum VmReportField {
        /**
         * Requests carry these exact constant names, case included (for example
         * hasVMwareSnapshots), so renaming a constant changes what clients must send.
         */
        VmName, Uuid, VMstoreName, ReadIops, WriteIops, TotalIops, ReadMBps, WriteMBps, TotalMBps, ReservesAutoAllocated, ReservesPinned,
        ReservesActual, ReservesChange, ReservesChangePercent, ReservesUsed, ReservesRemaining,
        TotalLatency,
        HostLatency,
        NetworkLatency,
        StorageLatency,
        DiskLatency,
        FlashHitPercent,
        SpaceProvisioned,
        SpaceUsedLive,
        SpaceUsedPelvemexSnapshots,
        SpaceUsedVmwareSnaphots,
        // the change in space used vs. the beginning of the report
        SpaceUsedChange,
        SpaceUsedChangePercent,
        SpaceUsed,
        SpaceChangePerDay,
        SpaceUsedDifferenceFromMaxInSet,
        EsxHostCpuPercent,
        ReadyPercent,
        SwapWaitPercent,
        AlignedIOPercent,
        // replication
        ReplicationTimeRemaining,
        ReplicationBytesRemaining,
        ReplicationIncomingLogicalMBps,
        ReplicationIncomingPhysicalMBps,
        ReplicationOutgoingLogicalMBps,
        ReplicationOutgoingPhysicalMBps,
        // snapshots
        LatestReplicatedSnapshotDate, LatestSnapshotDate, Protection,
        // vcenter
        VCenterName, EsxHost, ClonedFrom,
        // vm attributes
        PowerOn, IsTemplate, IsSynthetic, hasVMwareSnapshots, BlockSizeKiB

    }

    /**
     * Null until set. The caller's list is kept by reference, with its order and any duplicates.
     */
    @XmlAttribute
    public List<VmReportField> getAttributes() {
        return attributes;
    }

    /**
     * Shares many names with DatastoreReportField, but it is a separate enum, so each list must be
     * edited on its own.
     */
    public void setAttributes(List<VmReportField> attributes) {
        this.attributes = attributes;
    }
}

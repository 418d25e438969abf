/*
 * Extends the shared report filter with a list of VM report fields, each a constant of the enum
 * below, written to XML as one attribute.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.v310.dto.domain.beans.DownloadableReportFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VirtualMachineDownloadableReportFilter extends DownloadableReportFilter {

    /**
     * The constants have no XmlEnumValue, so each is written and read by its exact constant name.
     * Renaming a constant changes the text on the wire, and case matters, e.g. hasVMwareSnapshots
     * starts in lower case.
     */
    @XmlEnum(String.class)
    public enum VmReportField {
        VmName,
        Uuid,
        VMstoreName,
        ReadIops,
        WriteIops,
        TotalIops,
        ReadMBps,
        WriteMBps,
        TotalMBps,
        ReservesAutoAllocated,
        ReservesPinned,
        ReservesActual,
        ReservesChange,
        ReservesChangePercent,
        ReservesUsed,
        ReservesRemaining,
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
        SpaceUsedChange,
        SpaceUsedChangePercent,
        SpaceUsed,
        SpaceChangePerDay,
        SpaceUsedDifferenceFromMaxInSet,
        EsxHostCpuPercent,
        ReadyPercent,
        SwapWaitPercent,
        AlignedIOPercent,
        ReplicationTimeRemaining,
        ReplicationBytesRemaining,
        ReplicationIncomingLogicalMBps,
        ReplicationIncomingPhysicalMBps,
        ReplicationOutgoingLogicalMBps,
        ReplicationOutgoingPhysicalMBps,
        LatestReplicatedSnapshotDate,
        LatestSnapshotDate,
        Protection,
        VCenterName,
        EsxHost,
        ClonedFrom,
        PowerOn,
        IsTemplate,
        IsSynthetic,
        hasVMwareSnapshots,
        BlockSizeKiB
    }

    /**
     * Null until set; when set, the list keeps the order it was given in.
     */
    private List<VmReportField> attributes;

    /**
     * An XmlAttribute on a List is written as a single attribute with the values separated by
     * spaces, e.g. attributes="VmName TotalIops".
     */
    @XmlAttribute
    public List<VmReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<VmReportField> attributes) {
        this.attributes = attributes;
    }
}

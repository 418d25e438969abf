/*
 * Selects which per-VM statistics a downloadable report includes, adding a list of field choices
 * to the filter settings inherited from DownloadableReportFilter. Each choice is a
 * VmStatReportField constant, bound to XML by its name.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class VirtualMachineStatDownloadableReportFilter extends DownloadableReportFilter {

    /**
     * The constants cover I/O rates, reserves, latency, flash hits, space use, host CPU, alignment
     * and replication progress. Renaming one changes the string clients send and receive.
     */
    @XmlEnum(String.class)
    public enum VmStatReportField {
        VmName,
        Uuid,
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
    }

    /**
     * Stays null until setAttributes is called, and it is stored as given without being copied.
     */
    private List<VmStatReportField> attributes;

    @XmlAttribute
    public List<VmStatReportField> getAttributes() {
        return this.attributes;
    }

    public void setAttributes(List<VmStatReportField> attributes) {
        this.attributes = attributes;
    }
}

/*
 * Extends the inherited report filter with the list of VM statistics a downloadable report should
 * include, each picked from a fixed enumeration.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.v310.dto.domain.beans.DownloadableReportFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The downloadable vm stat report filter object.
 */
@XmlRootElement
public class VirtualMachineStatDownloadableReportFilter extends DownloadableReportFilter {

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
        ReplicationOutgoingPhysicalMBps
    }

    /**
     * Starts null, with no default selection; the getter returns this same list object and the
     * setter stores whatever reference it is given.
     */
    private List<VmStatReportField> attributes;

    @XmlAttribute
    public List<VmStatReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<VmStatReportField> attributes) {
        this.attributes = attributes;
    }
}

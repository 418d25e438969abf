package com.pelvemex.api.rest.v110.dto.domain.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Filter parameters for requesting a Datastore report.
 */
@XmlType
public class DatastoreStatDownloadableReportFilter extends DownloadableReportFilter {

    /**
     * The metrics that the customer wants to include in the report.
     */
    private List<DatastoreReportField> attributes;

    /**
     * The datastore attributes that the customer wants to include in the report
     */
    @XmlEnum(String.class)
    public enum DatastoreReportField {
        /**
         * Requests and responses carry these exact constant names, case included, so renaming a
         * constant changes the values clients must send.
         */
        ReadIops, WriteIops, TotalIops, ReadMBps, WriteMBps, TotalMBps, ReservesAutoAllocated, ReservesPinned,
        InWeekMinimumIops, InWeekMaximumIops, InWeekMinimumMBps, InWeekMaximumMBps,
        TotalLatency, HostLatency, NetworkLatency, StorageLatency, DiskLatency,
        FlashHitPercent,
        SpaceProvisioned,
        SpaceUsedLive, SpaceUsedPelvemexSnapshots, SpaceUsedVmwareSnaphots, SpaceUsedOther, SpaceRemainingPhysical,
        SpaceRemainingDays,
        // the change in space used vs. the beginning of the report
        SpaceUsedChange,
        SpaceUsedChangePercent,

        SpaceUsed, SpaceUsedDifferenceFromMaxInSet,

        ReplicationTimeRemaining, ReplicationBytesRemaining, ReplicationIncomingLogicalMBps,
        ReplicationIncomingPhysicalMBps, ReplicationOutgoingLogicalMBps, ReplicationOutgoingPhysicalMBps

    }

    /**
     * Null until set. The list is kept and returned as given, with its order and any duplicates.
     */
    @XmlAttribute
    public List<DatastoreReportField> getAttributes() {
        return attributes;
    }

    /**
     * A null or empty list is accepted without checks.
     */
    public void setAttributes(List<DatastoreReportField> attributes) {
        this.attributes = attributes;
    }


}

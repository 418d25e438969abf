/*
 * A JAXB report filter for datastore statistics downloads. To the format, attachment and
 * since/until window inherited from DownloadableReportFilter, it adds a list that names which
 * datastore columns to include. The list is exposed as an XML attribute, and each entry is one of
 * the DatastoreReportField constants.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DatastoreStatDownloadableReportFilter extends DownloadableReportFilter {

    /**
     * Null until setAttributes is called. The setter keeps the caller's list reference, so later
     * changes to that list show through here.
     */
    private List<DatastoreReportField> attributes;

    @XmlEnum(String.class)
    public enum DatastoreReportField {
        ReadIops,
        WriteIops,
        TotalIops,
        ReadMBps,
        WriteMBps,
        TotalMBps,
        ReservesAutoAllocated,
        ReservesPinned,
        InWeekMinimumIops,
        InWeekMaximumIops,
        InWeekMinimumMBps,
        InWeekMaximumMBps,
        TotalLatency,
        HostLatency,
        NetworkLatency,
        StorageLatency,
        DiskLatency,
        FlashHitPercent,

        // Space
        SpaceProvisioned,
        SpaceUsedLive,
        SpaceUsedPelvemexSnapshots,
        SpaceUsedVmwareSnaphots,
        SpaceUsedOther,
        SpaceRemainingPhysical,
        SpaceRemainingDays,
        SpaceUsedChange,
        SpaceUsedChangePercent,
        SpaceUsed,
        SpaceUsedDifferenceFromMaxInSet,

        // Replication
        ReplicationTimeRemaining,
        ReplicationBytesRemaining,

        ReplicationIncomingLogicalMBps,
        ReplicationIncomingPhysicalMBps,
        ReplicationOutgoingLogicalMBps,
        ReplicationOutgoingPhysicalMBps
    };

    @XmlAttribute
    public List<DatastoreReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(final List<DatastoreReportField> attributes) {
        this.attributes = attributes;
    }
}

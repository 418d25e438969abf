/*
 * Extends the downloadable report filter with a list of storage-appliance report columns taken
 * from VMstoreReportField. Constants serialize by their Java names. Renaming one therefore changes
 * the value sent and accepted in XML. The chosen columns are written as a single
 * whitespace-separated XML attribute.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans;

import com.pelvemex.api.rest.v110.dto.domain.beans.DownloadableReportFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class VMstoreDownloadableReportFilter extends DownloadableReportFilter {

    @XmlEnum
    public enum VMstoreReportField {
        /**
         * The constant names are the exact XML values, so they must be kept as spelled.
         */
        HostName, Vmcount, ConnectionState, LastConnected, Model, OsVersion, SerialNunmber,
        // Performance
        ReadIops, WriteIops, TotalIops, ReadMBps, WriteMBps, TotalMBps, ReservesAutoAllocated, ReservesPinned, TotalLatency, HostLatency, NetworkLatency, StorageLatency, DiskLatency,
        // flash
        FlashHitPercent,
        // Capacity
        SpaceProvisioned, SpaceUsedLive, SpaceUsedPelvemexSnapshots, SpaceUsedHypervisorSnaphots, SpaceUsedOther, SpaceRemainingPhysical, SpaceRemainingDays, SpaceUsedChange, SpaceUsedChangePercent,
        SpaceUsed, SpaceUsedDifferenceFromMaxInSet,
        // Replication
        ReplicationTimeRemaining, ReplicationBytesRemaining, ReplicationIncomingLogicalMBps, ReplicationIncomingPhysicalMBps, ReplicationOutgoingLogicalMBps, ReplicationOutgoingPhysicalMBps
    }

    /**
     * Stays null until set, so a filter that was never given attributes serializes without this
     * attribute.
     */
    private List<VMstoreReportField> attributes;

    @XmlAttribute
    public List<VMstoreReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<VMstoreReportField> attributes) {
        this.attributes = attributes;
    }
}

/*
 * A report filter for VMstore downloads. To the inherited format, attachment and time window, it
 * adds a list of VMstoreReportField columns bound as an XML attribute. Besides statistics, space
 * and replication columns, it offers VMstore details such as host name, VM count, connection
 * state, model, OS version and serial number.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VMstoreDownloadableReportFilter extends DownloadableReportFilter {

    /**
     * Null until setAttributes is called. The caller's list reference is kept as given.
     */
    private List<VMstoreReportField> attributes;

    /**
     * Constants bind by their exact names. Renaming one changes the XML value that requests must
     * send.
     */
    @XmlEnum(String.class)
    public enum VMstoreReportField {
        HostName,
        Vmcount,
        ConnectionState,
        LastConnected,
        Model,
        OsVersion,
        SerialNunmber,
        ReadIops,
        WriteIops,
        TotalIops,
        ReadMBps,
        WriteMBps,
        TotalMBps,
        ReservesAutoAllocated,
        ReservesPinned,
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
        SpaceUsedHypervisorSnaphots,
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
    public List<VMstoreReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(final List<VMstoreReportField> attributes) {
        this.attributes = attributes;
    }

}

/*
 * Chooses which statistics a downloadable service group stats report includes, each taken from a
 * fixed enum of field names. The rest of the filter is inherited from DownloadableReportFilter.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.svg;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.beans.DownloadableReportFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Specify the various filters defined against a Service Group stats request
 *
 */
@TgcOnly
@XmlRootElement
public class SvgStatsDownloadableReportFilter extends DownloadableReportFilter
{
    /**
     * Each constant is bound to XML by its exact name, so renaming one changes the values that are
     * accepted.
     */
    @XmlEnum(String.class)
    public enum SvgStatsReportField
    {
        SyncReplRole,
        NotInSyncMs,
        LogicalMBps,
        LogicalMBpday,
        PhysicalMBps,
        PhysicalMBpday,
        IncomingLogicalMBps,
        IncomingPhysicalMBps,
        LogicalBytesSentToDate,
        LogicalBytesReceivedToDate,
        PhysicalBytesSentToDate,
        PhysicalBytesReceivedToDate,
        LimitGiB,
        SpaceUsedLiveGiB,
        SpaceUsedLivePhysicalGiB,
        SpaceUsedSnapshotsPelvemexGiB,
        SpaceUsedSnapshotsPelvemexPhysicalGiB,
        SpaceUsedGiB,
        SpaceRemainingGiB,
        SpaceProvisionedGiB,
        SpaceUsedPhysicalGiB,
        SpaceSavingFactor,
        CompressionFactor,
    }

    /**
     * Because it is bound as an XML attribute, the list is written as space-separated constant
     * names, and it stays null until set.
     */
    private List<SvgStatsReportField> attributes;

    /**
     * A list of fields that specifies what stats of the service group have to be reported.
     */
    @XmlAttribute
    public List<SvgStatsReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<SvgStatsReportField> attributes) {
        this.attributes = attributes;
    }
}

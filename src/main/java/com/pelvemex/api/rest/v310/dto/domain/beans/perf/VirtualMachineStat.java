/*
 * Extends the base virtual machine figures with a list of contribution entries and four space-used
 * values, split into logical or physical and live or snapshot. The constructors only pass the id
 * and time window up to BaseVirtualMachineStat, and XmlRootElement lets an instance be marshalled
 * as a document of its own.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VirtualMachineStat extends BaseVirtualMachineStat {

    /**
     * Kept by reference: the setter stores the caller's list and the getter returns it, so later
     * changes made through either side show in this object.
     */
    private List<ContributionStat> contributionStats;
    private Double logicalSpaceUsedLiveUnshared;
    private Double logicalSpaceUsedSnapshotUnshared;
    private Double physicalSpaceUsedLiveUnshared;
    private Double physicalSpaceUsedSnapshotUnshared;

    public VirtualMachineStat() {
    }

    public VirtualMachineStat(Uuid uuid) {
        super(uuid);
    }

    /**
     * Constructor.
     *
     * @param start
     *            the start date
     * @param end
     *            the end date
     * @param uuid
     *            the id of the VM
     */
    public VirtualMachineStat(Date start, Date end, Uuid uuid) {
        super(start, end, uuid);
    }

    /**
     * Marked XmlElement because a list can't be an attribute; each entry becomes its own child
     * element.
     */
    @XmlElement
    @TgcOnly
    public List<ContributionStat> getContributionStats() {
        return contributionStats;
    }

    @TgcOnly
    public void setContributionStats(List<ContributionStat> contributionStats) {
        this.contributionStats = contributionStats;
    }

    /**
     * Like the other three space values, a null here is left out of the attributes rather than
     * written as zero.
     */
    @XmlAttribute
    public Double getLogicalSpaceUsedLiveUnshared() {
        return logicalSpaceUsedLiveUnshared;
    }

    public void setLogicalSpaceUsedLiveUnshared(Double logicalSpaceUsedLiveUnshared) {
        this.logicalSpaceUsedLiveUnshared = logicalSpaceUsedLiveUnshared;
    }

    @XmlAttribute
    public Double getLogicalSpaceUsedSnapshotUnshared() {
        return logicalSpaceUsedSnapshotUnshared;
    }

    public void setLogicalSpaceUsedSnapshotUnshared(Double logicalSpaceUsedSnapshotOnlyUnshared) {
        this.logicalSpaceUsedSnapshotUnshared = logicalSpaceUsedSnapshotOnlyUnshared;
    }

    @XmlAttribute
    public Double getPhysicalSpaceUsedLiveUnshared() {
        return physicalSpaceUsedLiveUnshared;
    }

    public void setPhysicalSpaceUsedLiveUnshared(Double physicalSpaceUsedLiveUnshared) {
        this.physicalSpaceUsedLiveUnshared = physicalSpaceUsedLiveUnshared;
    }

    @XmlAttribute
    public Double getPhysicalSpaceUsedSnapshotUnshared() {
        return physicalSpaceUsedSnapshotUnshared;
    }

    public void setPhysicalSpaceUsedSnapshotUnshared(Double physicalSpaceUsedSnapshotOnlyUnshared) {
        this.physicalSpaceUsedSnapshotUnshared = physicalSpaceUsedSnapshotOnlyUnshared;
    }

}

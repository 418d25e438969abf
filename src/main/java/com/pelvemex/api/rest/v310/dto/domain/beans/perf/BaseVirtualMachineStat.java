package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplRole;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Collects the per-VM performance metrics that concrete VM stat types share on top of CommonStat:
 * CPU, ready and swap-wait percentages, CPU MHz, memory use, daily change rate, the latest
 * replication and migration samples, outgoing replications and the synchronous replication role.
 * The scalar metrics are boxed Doubles written as XML attributes, while replication, migration,
 * the outgoing list and the role are nested elements. The constructors only pass the VM id and
 * optional time window up to CommonStat.
 */
public abstract class BaseVirtualMachineStat extends CommonStat {

    /**
     * Sum of percent CPU for each VCPU.
     */
    private Double cpuPercent;
    /**
     * Amount of time percent spent by vcpu waiting
     */
    private Double readyPercent;
    /**
     * vCPU waiting on Storage Layers w.r.t Datastore.
     */
    private Double swapWaitPercent;
    /**
     * Sum of CPU MHz consumed across all VCPUs.
     */
    private Double cpuUsageMhz;
    /**
     * Memory usage.
     */
    private Double memoryUsageMiB;
    /**
     * Memory usage percentage.
     */
    private Double memoryUsagePercent;
    /**
     * Read and write activity in MB per day.
     */
    private Double changeMBPerDay;
    /**
     * Latest replication sample.
     */
    private ReplicationStat replication;
    /**
     * Outgoing replication, if any, originating from this entity.
     */
    private List<ReplicationStat> outgoingReplications;
    /**
     * Latest migration sample, if migration is currently going on.
     */
    private MigrationStat migration;
    /**
     * Role for synchronous replication - primary or foreign.
     */
    private SyncReplRole syncReplRole;

    /**
     * Leaves every metric field declared here null.
     */
    public BaseVirtualMachineStat() {
    }

    public BaseVirtualMachineStat(final Uuid vm) {
        super(vm);
    }

    /**
     * Passes the window and VM id to CommonStat unchanged; no metric is set here.
     */
    public BaseVirtualMachineStat(final Date start, final Date end, final Uuid vm) {
        super(start, end, vm);
    }

    /**
     * Unset metrics stay null, and JAXB writes no attribute for a null value, so a missing metric
     * does not show up as 0.
     */
    @XmlAttribute
    public Double getCpuPercent() {
        return cpuPercent;
    }

    public void setCpuPercent(final Double cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    @XmlAttribute
    public Double getReadyPercent() {
        return readyPercent;
    }

    public void setReadyPercent(final Double readyPercent) {
        this.readyPercent = readyPercent;
    }

    @XmlAttribute
    public Double getSwapWaitPercent() {
        return swapWaitPercent;
    }

    public void setSwapWaitPercent(final Double swapWaitPercent) {
        this.swapWaitPercent = swapWaitPercent;
    }

    @XmlAttribute
    public Double getCpuUsageMhz() {
        return cpuUsageMhz;
    }

    public void setCpuUsageMhz(final Double cpuUsageMhz) {
        this.cpuUsageMhz = cpuUsageMhz;
    }

    @XmlAttribute
    public Double getMemoryUsageMiB() {
        return memoryUsageMiB;
    }

    /**
     * Stores the value as given, with no unit conversion.
     */
    public void setMemoryUsageMiB(final Double memoryConsumedMB) {
        this.memoryUsageMiB = memoryConsumedMB;
    }

    @XmlAttribute
    public Double getMemoryUsagePercent() {
        return memoryUsagePercent;
    }

    public void setMemoryUsagePercent(final Double memoryUsagePercent) {
        this.memoryUsagePercent = memoryUsagePercent;
    }

    @XmlAttribute
    public Double getChangeMBPerDay() {
        return changeMBPerDay;
    }

    public void setChangeMBPerDay(final Double changeMBPerDay) {
        this.changeMBPerDay = changeMBPerDay;
    }

    /**
     * Written as a nested element holding the whole replication sample; a null value leaves the
     * element out.
     */
    @XmlElement
    public ReplicationStat getReplication() {
        return replication;
    }

    /**
     * Replaces the latest sample outright; no earlier samples are kept here.
     */
    public void setReplication(final ReplicationStat replication) {
        this.replication = replication;
    }

    @XmlElement
    @Undocumented
    public MigrationStat getMigration() {
        return migration;
    }

    public void setMigration(final MigrationStat migration) {
        this.migration = migration;
    }

    /**
     * There is no default list, so this returns null until it is set; the setter keeps the
     * caller's list itself, so later changes to that list show up here.
     */
    @XmlElement
    public List<ReplicationStat> getOutgoingReplications() {
        return outgoingReplications;
    }

    public void setOutgoingReplications(final List<ReplicationStat> outgoingReplicationStats) {
        this.outgoingReplications = outgoingReplicationStats;
    }

    /**
     * Marshalled as a nested element rather than an attribute, unlike the scalar metrics.
     */
    @XmlElement
    public SyncReplRole getSyncReplRole() {
        return syncReplRole;
    }

    public void setSyncReplRole(final SyncReplRole syncReplRole) {
        this.syncReplRole = syncReplRole;
    }
}

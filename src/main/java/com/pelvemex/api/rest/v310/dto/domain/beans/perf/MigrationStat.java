/*
 * Carries outgoing migration figures, two throughput rates and the data still to send, as a nested
 * JAXB type whose three values are written as attributes. DatastoreStat holds one of these as its
 * migration element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@Undocumented
@XmlType
public class MigrationStat extends PelvemexObject {
    /**
     * The logical and physical throughputs are stored separately and not derived from each other;
     * each stays null, and is left out of the output, until it is set.
     */
    private Double migrationThroughputOutgoingLogicalMBps;
    private Double migrationThroughputOutgoingPhysicalMBps;
    private Double migrationOutgoingDataRemainingMB;

    @XmlAttribute
    public Double getMigrationThroughputOutgoingLogicalMBps() {
        return migrationThroughputOutgoingLogicalMBps;
    }

    public void setMigrationThroughputOutgoingLogicalMBps(Double migrationThroughputOutgoingLogicalMBps) {
        this.migrationThroughputOutgoingLogicalMBps = migrationThroughputOutgoingLogicalMBps;
    }

    @XmlAttribute
    public Double getMigrationThroughputOutgoingPhysicalMBps() {
        return migrationThroughputOutgoingPhysicalMBps;
    }

    public void setMigrationThroughputOutgoingPhysicalMBps(Double migrationThroughputOutgoingPhysicalMBps) {
        this.migrationThroughputOutgoingPhysicalMBps = migrationThroughputOutgoingPhysicalMBps;
    }

    @XmlAttribute
    public Double getMigrationOutgoingDataRemainingMB() {
        return migrationOutgoingDataRemainingMB;
    }

    public void setMigrationOutgoingDataRemainingMB(Double migrationOutgoingDataRemainingMB) {
        this.migrationOutgoingDataRemainingMB = migrationOutgoingDataRemainingMB;
    }

}

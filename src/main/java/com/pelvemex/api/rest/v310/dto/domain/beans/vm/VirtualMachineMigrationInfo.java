/*
 * Groups a VM's migration state for XML: incoming and outgoing migration configurations, the
 * latest migrated snapshot, and a timestamp, each null until set.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.Snapshot;
import com.pelvemex.api.rest.v310.dto.domain.beans.migration.VirtualMachineMigrationConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

/**
 * Container object
 */
@XmlType
@Undocumented
public class VirtualMachineMigrationInfo extends PelvemexObject {

    /**
     * Both directions share one type, so the direction is known only from the field that holds the
     * value.
     */
    private VirtualMachineMigrationConfig migrationConfigurationIncoming;
    private VirtualMachineMigrationConfig migrationConfigurationOutgoing;
    private Snapshot latestMigrated;
    private DateTime latestMigratedSnapshotTime;

    @XmlElement
    public VirtualMachineMigrationConfig getMigrationConfigurationOutgoing() {
        return migrationConfigurationOutgoing;
    }

    public void setMigrationConfigurationOutgoing(VirtualMachineMigrationConfig migrationConfigurationOutgoing) {
        this.migrationConfigurationOutgoing = migrationConfigurationOutgoing;
    }

    @XmlElement
    public VirtualMachineMigrationConfig getMigrationConfigurationIncoming() {
        return migrationConfigurationIncoming;
    }

    public void setMigrationConfigurationIncoming(VirtualMachineMigrationConfig migrationConfigurationIncoming) {
        this.migrationConfigurationIncoming = migrationConfigurationIncoming;
    }

    /**
     * The snapshot is written as a child element, while its time below is a separate attribute.
     */
    @XmlElement
    public Snapshot getLatestMigrated() {
        return latestMigrated;
    }

    public void setLatestMigrated(Snapshot latestMigrated) {
        this.latestMigrated = latestMigrated;
    }

    /**
     * Kept apart from latestMigrated, so either can be set without the other; nothing here keeps
     * the two in step.
     */
    @XmlAttribute
    public DateTime getLatestMigratedSnapshotTime() {
        return latestMigratedSnapshotTime;
    }

    public void setLatestMigratedSnapshotTime(DateTime latestMigratedSnapshotTime) {
        this.latestMigratedSnapshotTime = latestMigratedSnapshotTime;
    }

}

/*
 * Summarizes one snapshot as three XML attributes: the VM name, the creation time and the
 * snapshot's UUID string. The object is filled either through the three-argument constructor or
 * through the setters after the empty constructor.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snapshot;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
public class SnapshotBasicInfo extends PelvemexObject {
    private String vmName;
    private DateTime creationTime;
    private String snapshotPelvemexUUID;

    /**
     * Assigns all three fields directly, with no null checks.
     */
    public SnapshotBasicInfo(String vmName, DateTime creationTime, String snapshotPelvemexUUID) {
        this.vmName = vmName;
        this.creationTime = creationTime;
        this.snapshotPelvemexUUID = snapshotPelvemexUUID;
    }

    /**
     * JAXB needs this no-argument constructor to create the object before calling the setters
     * during unmarshalling.
     */
    public SnapshotBasicInfo() {
    }

    @XmlAttribute
    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    /**
     * Written as an attribute through the package-level DateTime adapter.
     */
    @XmlAttribute
    public DateTime getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(DateTime creationTime) {
        this.creationTime = creationTime;
    }

    @XmlAttribute
    public String getSnapshotPelvemexUUID() {
        return snapshotPelvemexUUID;
    }

    public void setSnapshotPelvemexUUID(String snapshotPelvemexUUID) {
        this.snapshotPelvemexUUID = snapshotPelvemexUUID;
    }
}

/*
 * Carries the request for one virtual machine snapshot: source VM id, snapshot name, consistency
 * mode and two retention periods in minutes, bound to XML through JAXB. Callers fill it by
 * constructor, setters or unmarshalling, then call validate, which runs every check and gathers
 * each failure message instead of stopping at the first. Both retention values start at -1, which
 * the range checks let through, so an unset retention is never reported.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.snapshot;

import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class SnapshotSpec extends PelvemexObject {
	private static final long serialVersionUID = 1l;

	private String sourceVmPelvemexUUID;
    private String snapshotName;
    private VirtualMachineSnapshotSchedule.SnapshotConsistency consistency;
    /**
     * The -1 default lies outside the rejected range of 1 to 59, so a retention left unset passes
     * validation, and so does 0.
     */
    private int retentionMinutes = -1;
    private int replicaRetentionMinutes = -1;

    public SnapshotSpec() {}

    /**
     * Each argument goes through its setter rather than straight into the field.
     */
    public SnapshotSpec(String sourceVmPelvemexUUID, String snapshotName, VirtualMachineSnapshotSchedule.SnapshotConsistency consistency, int retentionInMinutes, int replicationRetentionMinutes) {
        setSourceVmPelvemexUUID(sourceVmPelvemexUUID);
        setSnapshotName(snapshotName);
        setConsistency(consistency);
        setRetentionMinutes(retentionInMinutes);
        setReplicaRetentionMinutes(replicationRetentionMinutes);
    }

    @XmlAttribute
    public int getReplicaRetentionMinutes() {
        return replicaRetentionMinutes;
    }

    public void setReplicaRetentionMinutes(int replicaRetentionMinutes) {
        this.replicaRetentionMinutes = replicaRetentionMinutes;
    }

    @XmlAttribute
    public String getSourceVmPelvemexUUID() {
        return sourceVmPelvemexUUID;
    }

    public void setSourceVmPelvemexUUID(String sourceVmPelvemexUUID) {
        this.sourceVmPelvemexUUID = sourceVmPelvemexUUID;
    }

    @XmlAttribute
    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    @XmlAttribute
    public VirtualMachineSnapshotSchedule.SnapshotConsistency getConsistency() {
        return consistency;
    }

    public void setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    /**
     * All checks run, in field order, and their messages are joined by Util.listToString in that
     * same order. Blank means null, empty or whitespace only, as StringUtils.isBlank defines it.
     */
    public String validate() {
        List<String> errors = new ArrayList<>();

        if (StringUtils.isBlank(getSourceVmPelvemexUUID())) {
            errors.add("sourceVmPelvemexUUID is invalid.");
        }

        if (StringUtils.isBlank(getSnapshotName())) {
            errors.add("snapshotName is invalid.");
        }

        if (getConsistency() == null) {
            errors.add("Consistency is invalid.");
        }

        // Only 1 through 59 is rejected: 30 fails, while 0, -1 and 60 pass, so zero and negative
        // values act as unset.
        if (getRetentionMinutes() > 0 && getRetentionMinutes() <= 59) {
            errors.add("retentionMinutes must be greater than 60 minutes.");
        }

        if (getReplicaRetentionMinutes() > 0 && getReplicaRetentionMinutes() <= 59) {
            errors.add("replicaRetentionMinutes must be greater than 60 minutes.");
        }

        return Util.listToString(errors, null);
    }

    public int getRetentionMinutes() {
        return retentionMinutes;
    }

    public void setRetentionMinutes(int retentionMinutes) {
        this.retentionMinutes = retentionMinutes;
    }
}

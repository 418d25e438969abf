/*
 * Describes a request to take a snapshot of one source VM, with a name, a consistency level and
 * retention values for the snapshot and its replica. validate checks these values and returns the
 * problems found as one string. The two retention fields start at -1 when no value is given.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snapshot;

import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class SnapshotSpec extends PelvemexObject {
	private static final long serialVersionUID = 1L;
	
	private String sourceVmPelvemexUUID;
	private String snapshotName;
	private VirtualMachineSnapshotSchedule.SnapshotConsistency consistency;
	/**
	 * Both retention fields default to -1, which validate lets through because its check covers
	 * only positive values.
	 */
	private int retentionMinutes = -1;
	private int replicaRetentionMinutes = -1;

	public SnapshotSpec() {
	}

	/**
	 * Goes through the setters rather than assigning fields, so any logic later added to a setter
	 * also applies here.
	 */
	public SnapshotSpec(
			String sourceVmPelvemexUUID,
			String snapshotName,
			VirtualMachineSnapshotSchedule.SnapshotConsistency consistency,
			int retentionInMinutes,
			int replicationRetentionMinutes) {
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
	 * Gathers one message per failed check, so several problems are reported together rather than
	 * stopping at the first. Each retention value is flagged only if it is from 1 through 59. For
	 * example, 30 adds a message, while 60, 0 and the default -1 pass. Blank means null, empty or
	 * whitespace only, as StringUtils.isBlank defines it.
	 */
	public String validate() {
		List<String> errors = new ArrayList<String>();
		if (StringUtils.isBlank(getSourceVmPelvemexUUID())) {
			errors.add("sourceVmPelvemexUUID is null or empty.");
		}
		if (StringUtils.isBlank(getSnapshotName())) {
			errors.add("snapshotName is null or empty.");
		}
		if (getConsistency() == null) {
			errors.add("Consistency is not specified.");
		}
		if (getRetentionMinutes() > 0 && getRetentionMinutes() <= 59) {
			errors.add("retentionMinutes must be greater than 60 minutes.");
		}
		if (getReplicaRetentionMinutes() > 0 && getReplicaRetentionMinutes() <= 59) {
			errors.add("replicaRetentionMinutes must be greater than 60 minutes.");
		}
		// Joins the messages with com.pelvemex.util.Util, a different class from the api.rest Util
		// used by the other beans. What it returns for an empty list is up to that helper.
		return Util.listToString(errors, null);
	}

	@XmlAttribute
	public int getRetentionMinutes() {
		return retentionMinutes;
	}

	public void setRetentionMinutes(int retentionMinutes) {
		this.retentionMinutes = retentionMinutes;
	}

	/**
	 * Lists the five fields by hand, so a new field does not appear here unless it is added.
	 */
	@Override
	public String toString() {
		return "SnapshotSpec [sourceVmPelvemexUUID=" + sourceVmPelvemexUUID
				+ ", snapshotName=" + snapshotName + ", consistency="
				+ consistency + ", retentionMinutes=" + retentionMinutes
				+ ", replicaRetentionMinutes=" + replicaRetentionMinutes + "]";
	}
}

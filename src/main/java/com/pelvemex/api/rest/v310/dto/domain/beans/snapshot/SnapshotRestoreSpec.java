/*
 * Describes a request to restore a snapshot. It names the snapshot and the target VM by name, by
 * instance UUID and by its own UUID, and carries a required retention in minutes, an instance id
 * and a destination cluster member id. Most getters are XML attributes, and toString renders the
 * whole object as JSON through Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snapshot;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.util.validation.constraints.Range;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SnapshotRestoreSpec extends PelvemexObject {
    /**
     * Fixes the serialization version id instead of letting Java compute one from the class shape.
     */
    private static final long serialVersionUID = -406321549999567449L;
    private String snapshotUuid;
    private String vmName;
    private String vmVcenterInstanceUuid;
    private String vmPelvemexUuid;
    /**
     * Retention is mandatory and at least 1. Because the field is a boxed Long, "not supplied"
     * shows up as null and fails the NotNull check. There is no -1 default here, unlike the other
     * snapshot specs.
     */
    @NotNull
    @Range(min = 1L, max = Long.MAX_VALUE)
    private Long retentionMinutes;
    private String instanceId;

    private String destinationClusterMemberId;

    @XmlAttribute
    public String getSnapshotUuid() {
        return snapshotUuid;
    }

    public void setSnapshotUuid(String snapshotUuid) {
        this.snapshotUuid = snapshotUuid;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    @XmlAttribute
    public String getVmVcenterInstanceUuid() {
        return vmVcenterInstanceUuid;
    }

    public void setVmVcenterInstanceUuid(String vmId) {
        this.vmVcenterInstanceUuid = vmId;
    }

    @XmlAttribute
    public Long getRetentionMinutes() {
        return retentionMinutes;
    }

    public void setRetentionMinutes(Long retentionMinutes) {
        this.retentionMinutes = retentionMinutes;
    }

    @XmlAttribute
    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @XmlAttribute
    public String getVmPelvemexUuid() {
        return vmPelvemexUuid;
    }

    public void setVmPelvemexUuid(String pelvemexUuid) {
        this.vmPelvemexUuid = pelvemexUuid;
    }

    @TgcOnly
    @XmlAttribute
    public String getDestinationClusterMemberId() {
        return destinationClusterMemberId;
    }

    public void setDestinationClusterMemberId(String destinationClusterMemberId) {
        this.destinationClusterMemberId = destinationClusterMemberId;
    }

    /**
     * Builds a new Gson on each call and writes the instance fields to JSON by reflection. Gson
     * skips static fields by default, so serialVersionUID is left out.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

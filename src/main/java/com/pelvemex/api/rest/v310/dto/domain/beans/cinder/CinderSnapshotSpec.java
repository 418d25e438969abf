/*
 * Describes a snapshot with seven string fields: file, VM name, description, VM uuid, instance id,
 * creator and deletion policy. Each field is exposed as an XML attribute. Setters store values as
 * given without validation, and toString renders the object as JSON with Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.cinder;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class CinderSnapshotSpec extends PelvemexObject {

    private String file;

    private String vmName;

    private String description;

    private String vmPelvemexUuid;

    private String instanceId;

    private String snapshotCreator;

    /**
     * Free-form text, and no set of allowed values is enforced in this class.
     */
    private String deletionPolicy;

    @XmlAttribute
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    @XmlAttribute
    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    @XmlAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlAttribute
    public String getVmPelvemexUuid() {
        return vmPelvemexUuid;
    }

    public void setVmPelvemexUuid(String vmPelvemexUuid) {
        this.vmPelvemexUuid = vmPelvemexUuid;
    }

    @XmlAttribute
    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @XmlAttribute
    public String getSnapshotCreator() {
        return snapshotCreator;
    }

    public void setSnapshotCreator(String snapshotCreator) {
        this.snapshotCreator = snapshotCreator;
    }

    @XmlAttribute
    public String getDeletionPolicy() {
        return deletionPolicy;
    }

    public void setDeletionPolicy(String deletionPolicy) {
        this.deletionPolicy = deletionPolicy;
    }

    @Override
    public String toString() {
        // JSON keys are the field names and Gson omits nulls by default. For example, with only
        // vmName set to vm1 the output contains "vmName":"vm1" and none of the six unset fields.
        return new Gson().toJson(this);
    }

}

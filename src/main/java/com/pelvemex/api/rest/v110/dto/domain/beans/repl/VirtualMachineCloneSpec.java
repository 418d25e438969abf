package com.pelvemex.api.rest.v110.dto.domain.beans.repl;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * A set of properties that specify how to create one or more clones of the virtual machine.
 * <p>
 * To clone from a VM, specify either the property <code>consistency</code> or the property <code>snapshotId</code>, but not both.
 */
@XmlRootElement
public class VirtualMachineCloneSpec extends PelvemexObject {
    private String snapshotId;
    private String replicationPathId;
    private String directoryName;
    private boolean skipAddToInventory;
    private VirtualMachineSnapshotSchedule.SnapshotConsistency consistency;
    private String customizationScript;
    private String targetVmName;
    /**
     * Unset, this stays 0, which validateCloneFromVmProperties rejects.
     */
    private int count;
    private String vCenterHostName;
    private String datastoreName;
    private String folderMorefValue;
    private String hostClusterMorefValue;

    public VirtualMachineCloneSpec() {
    }

    /**
     * @return snapshot id
     */
    @XmlAttribute
    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String sid) {
        this.snapshotId = sid;
    }

    /**
     * Id of the replication path. {@link DatastoreReplicationPath#id}
     *
     * @return id of the replication path.
     */
    @XmlAttribute
    public String getReplicationPathId() {
        return replicationPathId;
    }

    public void setReplicationPathId(String replicationPathId) {
        this.replicationPathId = replicationPathId;
    }

    /**
     * Destination directory on the destination appliance.
     *
     * @return destination directory name.
     */
    @XmlAttribute
    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    /**
     * Validates the properties needed to clone from a snapshot.
     *
     * @param req request object
     * @return the collected error messages, as built by {@link Util#listToString}
     */
    public static String validateCloneFromSnapshotProperties(VirtualMachineCloneSpec req) {
        // All failures are collected, not only the first. A null req throws NullPointerException.
        List<String> errors = new ArrayList<>();
        // A replication path id is only required when the clone is added to inventory;
        // datastore-only clones skip this check.
        if (!req.isSkipAddToInventory()) {
            if (req.getReplicationPathId() == null || req.getReplicationPathId().isEmpty()) {
                errors.add("A valid replication link Id is required.");
            }
        }

        if (req.getDirectoryName() == null || req.getDirectoryName().isEmpty()) {
            errors.add("A valid destination directory is required.");
        }

        return Util.listToString(errors, null);
    }

    public boolean isSkipAddToInventory() {
        return skipAddToInventory;
    }

    /**
     * If true, the clone will not be added to vCenter (datastore only).
     *
     * @param skipAddToInventory if this is true the clone will not be added to vCenter
     */
    public void setSkipAddToInventory(boolean skipAddToInventory) {
        this.skipAddToInventory = skipAddToInventory;
    }

    public VirtualMachineSnapshotSchedule.SnapshotConsistency getConsistency() {
        return consistency;
    }

    public void setConsistency(VirtualMachineSnapshotSchedule.SnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    /**
     * Customization script sent to the guest OS of the clone.
     */
    public String getCustomizationScript() {
        return customizationScript;
    }

    public void setCustomizationScript(String customizationScript) {
        this.customizationScript = customizationScript;
    }

    /**
     * Name of the target/destination vm.
     */
    public String getTargetVmName() {
        return targetVmName;
    }

    public void setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
    }

    /**
     * Number of clones to be created.
     * <p>
     * Valid values: 1-500
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Name of the target/destination vCenter, that is, vCenter pointed to by the destination appliance.
     */
    public String getvCenterHostName() {
        return vCenterHostName;
    }

    public void setvCenterHostName(String vCenterHostName) {
        this.vCenterHostName = vCenterHostName;
    }

    /**
     * Name of destination datastore.
     * <p>
     * When creating a VM clone from the VM, you must specify this property. Otherwise, this is an error.
     */
    public String getDatastoreName() {
        return datastoreName;
    }

    public void setDatastoreName(String datastoreName) {
        this.datastoreName = datastoreName;
    }

    /**
     * MoRef value of destination VM folder.
     */
    public String getFolderMorefValue() {
        return folderMorefValue;
    }

    public void setFolderMorefValue(String folderMorefValue) {
        this.folderMorefValue = folderMorefValue;
    }

    /**
     * MoRef value of host, cluster or reservation pool within which the clone is created.
     * <p>
     * When creating a VM clone from the VM, you must provide this property. Otherwise, this results in an error.
     */
    public String getHostClusterMorefValue() {
        return hostClusterMorefValue;
    }

    public void setHostClusterMorefValue(String hostClusterMorefValue) {
        this.hostClusterMorefValue = hostClusterMorefValue;
    }

    /**
     * Validate the clone spec when cloning a virtual machine.
     *
     * @param spec the clone spec
     * @param vmId the virtual machine Id
     * @throws PelvemexException if the spec is invalid
     */
    public static void validateCloneFromVmProperties(VirtualMachineCloneSpec spec, String vmId) throws PelvemexException {
        // Checks run in order and the first failing one sets the message. Only the final branch
        // collects several missing properties into one message.
        String err = null;
        if (spec == null) {
            err = "Argument VirtualMachineCloneSpec is null";
        } else if (StringUtils.isBlank(vmId)) {
            err = "Argument VM Id is null or empty";
        } else if ((spec.getCount() <= 0) || (spec.getCount() > 500)) {
            err = "Argument clone count is not between the range of 1 and 500";
        } else if (StringUtils.isNotBlank(spec.getSnapshotId()) && spec.getConsistency() != null) {
            err = "Clone from snapshot using consistency is not supported";
        } else {
            List<String> propertyNames = new ArrayList<>();
            // isBlank treats null, empty and whitespace-only values as missing. directoryName,
            // replicationPathId, folderMorefValue and customizationScript are not checked here.
            if (StringUtils.isBlank(spec.getDatastoreName())) {
                propertyNames.add("datastoreName");
            }
            if (StringUtils.isBlank(spec.getHostClusterMorefValue())) {
                propertyNames.add("hostClusterMorefValue");
            }
            if (StringUtils.isBlank(spec.getvCenterHostName())) {
                propertyNames.add("vCenterHostName");
            }
            if (StringUtils.isBlank(spec.getTargetVmName())) {
                propertyNames.add("targetVmName");
            }
            if (StringUtils.isBlank(spec.getSnapshotId()) && (spec.getConsistency() == null)) {
                propertyNames.add("consistency");
            }
            if (propertyNames.size() > 0) {
                // Names are joined in check order. For example, a blank datastore name and target
                // VM name with no snapshot id or consistency give "...: datastoreName,
                // targetVmName, consistency".
                err = "VirtualMachineCloneSpec is missing information for the following properties: "
                      + StringUtils.join(propertyNames, ", ");
            }
        }
        if (err != null) {
            throw new PelvemexException(err);
        }
    }

    @Override
    public String toString() {
        // Fields are listed by hand, so a new field must be appended here to show up.
        return "VirtualMachineCloneSpec [consistency=" + consistency + ", count=" + count + ", customizationScript="
                + customizationScript + ", datastoreName=" + datastoreName + ", directoryName=" + directoryName
                + ", folderMorefValue=" + folderMorefValue + ", hostClusterMorefValue=" + hostClusterMorefValue
                + ", replicationPathId=" + replicationPathId + ", skipAddToInventory=" + skipAddToInventory
                + ", snapshotId=" + snapshotId + ", targetVmName=" + targetVmName + ", vCenterHostName="
                + vCenterHostName + "]";
    }
}

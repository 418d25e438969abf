/*
 * Holds the hypervisor-side details of one virtual machine as a JAXB bean, with most values
 * exposed as XML attributes through getter and setter pairs. Only instanceUuids gets a starting
 * value, an empty list built in the initialize() hook; every other field stays null until its
 * setter runs. One value, getHypervisorPath, is derived rather than stored: it joins the manager
 * display name with the folder path. Snapshot consistency levels use a nested enum that pairs each
 * constant with an integer code.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

/**
 * VMware details of Virtual Machine.
 *
 */
@XmlType
public class VirtualMachineVmwareInfo extends PelvemexObject {
    /**
     * With no per-constant value annotations, JAXB writes each constant by its name, so the
     * integer code never appears in the XML.
     */
    @XmlEnum(String.class)
    public enum HypervisorSnapshotConsistency {
        /**
         * CRASH_CONSISTENT carries code 1 and VM_CONSISTENT code 2; getCode is the only way to
         * read these numbers.
         */
        CRASH_CONSISTENT(1), VM_CONSISTENT(2);

        /**
         * Set once by the constructor and never changed, since the enum has no setter.
         */
        private int code;

        private HypervisorSnapshotConsistency(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Hypervisor (vCenter) name.
     */
    private String vcenterName;

    /**
     * Hypervisor manager (vCenter/Virtual Manager(XenServer)) display name.
     */
    private String hypervisorManagerDisplayName;

    /**
     * The getter returns this list itself and the setter stores the caller's reference, so both
     * sides share one list after either call.
     */
    private List<String> instanceUuids;

    /**
     * Name of virtual machine.
     */
    private String name;

    /**
     * Configuration file path of virtual machine.
     */
    private String configurationFilepath;

    private String virtualDiskExtentPath;

    private String host;

    private String folderPath;

    private String ip;

    private Boolean isPowered;

    private Boolean isTemplate;

    /**
     * Marshalled through the DateTimeAdapter registered for DateTime on this package.
     */
    private DateTime lastUpdateFromHypervisor;

    private Boolean hasSnapshots;

    private String mor;

    private List<String> storageContainers;

    private List<String> storageContainerIds;

    private String subdir;

    /**
     * Protected rather than private, so subclasses can read or replace it without going through
     * the two setters below.
     */
    protected List<HypervisorSnapshotConsistency> supportedSnapshotConsistencyTypes;

    protected HypervisorType hypervisorType;

    private Boolean hasBaseExtents;

    private Integer memoryProvisionedMB;

    private Integer numberCpu;

    // The bios uuid.
    private String biosUuid;

    // The object manager type.
    protected String objectManagerType;

    /**
     * Default constructor.
     */
    public VirtualMachineVmwareInfo() {
        super();
    }

    /**
     * When the base class runs this hook, it replaces any existing list with a new empty one.
     */
    @Override
    protected void initialize() {
        instanceUuids = new ArrayList<>();
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(final String vmName) {
        name = vmName;
    }

    /**
     * Declared final, like the host and ip getters, so subclasses cannot change how host and IP
     * are stored or read.
     */
    public final void setHost(final String host) {
        this.host = host;
    }

    public final void setIp(final String ipAddress) {
        ip = ipAddress;
    }

    public void setConfigurationFilepath(final String vmConfigFilePath) {
        configurationFilepath = vmConfigFilePath;
    }

    @XmlAttribute
    public String getConfigurationFilepath() {
        return configurationFilepath;
    }

    @XmlAttribute
    public String getVirtualDiskExtentPath() {
        return virtualDiskExtentPath;
    }

    public void setVirtualDiskExtentPath(final String virtualDiskExtentPath) {
        this.virtualDiskExtentPath = virtualDiskExtentPath;
    }

    /**
     * JAXB writes a List<String> attribute as one space-separated value, so an entry that contains
     * a space would read back as two entries.
     */
    @XmlAttribute
    public List<String> getInstanceUuids() {
        return instanceUuids;
    }

    public void setInstanceUuids(final List<String> instanceUuids) {
        this.instanceUuids = instanceUuids;
    }

    @XmlAttribute
    public final String getHost() {
        return host;
    }

    @XmlAttribute
    public final String getIp() {
        return ip;
    }

    @XmlAttribute
    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(final String hypervisorTopologyPath) {
        folderPath = hypervisorTopologyPath;
    }

    @XmlAttribute
    public String getVcenterName() {
        return vcenterName;
    }

    public void setVcenterName(final String hypervisorName) {
        vcenterName = hypervisorName;
    }

    @XmlAttribute
    public String getHypervisorManagerDisplayName() {
        return hypervisorManagerDisplayName;
    }

    public void setHypervisorManagerDisplayName(final String hypervisorManagerDisplayName) {
        this.hypervisorManagerDisplayName = hypervisorManagerDisplayName;
    }

    @XmlAttribute
    public Boolean getIsPowered() {
        return isPowered;
    }

    public void setIsPowered(final Boolean powered) {
        isPowered = powered;
    }

    @XmlAttribute
    public Boolean getIsTemplate() {
        return isTemplate;
    }

    public void setIsTemplate(final Boolean template) {
        isTemplate = template;
    }

    @XmlAttribute
    public DateTime getLastUpdateFromHypervisor() {
        return lastUpdateFromHypervisor;
    }

    public void setLastUpdateFromHypervisor(final DateTime lastUpdateFromHypervisor) {
        this.lastUpdateFromHypervisor = lastUpdateFromHypervisor;
    }

    @XmlAttribute
    public Boolean getHasSnapshots() {
        return hasSnapshots;
    }

    public void setHasSnapshots(final Boolean hasSnapshots) {
        this.hasSnapshots = hasSnapshots;
    }

    @XmlAttribute
    public String getMor() {
        return mor;
    }

    public void setMor(final String mor) {
        this.mor = mor;
    }

    @XmlAttribute
    public List<String> getStorageContainers() {
        return storageContainers;
    }

    public void setStorageContainers(final List<String> storageContainers) {
        this.storageContainers = storageContainers;
    }

    @XmlAttribute
    public List<String> getStorageContainerIds() {
        return storageContainerIds;
    }

    public void setStorageContainerIds(final List<String> storageContainerIds) {
        this.storageContainerIds = storageContainerIds;
    }

    @XmlAttribute
    public String getSubdir() {
        return subdir;
    }

    public void setSubdir(final String subdir) {
        this.subdir = subdir;
    }

    @XmlAttribute
    public HypervisorType getHypervisorType() {
        return hypervisorType;
    }

    public void setHypervisorType(final HypervisorType hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

    @XmlAttribute
    public List<HypervisorSnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return supportedSnapshotConsistencyTypes;
    }

    /**
     * Both this method and setSupportedSnapshotConsistencyTypes end up writing the same field; the
     * other one delegates here.
     */
    public void setSupportedSnapshotConsistencies(
            final List<HypervisorSnapshotConsistency> supportedSnapshotConsistencyTypes) {
        this.supportedSnapshotConsistencyTypes = supportedSnapshotConsistencyTypes;
    }

    /**
     * Named to match the getter, giving the property a standard setter pair while the older name
     * keeps working.
     */
    public void setSupportedSnapshotConsistencyTypes(
            final List<HypervisorSnapshotConsistency> supportedSnapshotConsistencyTypes) {
        setSupportedSnapshotConsistencies(supportedSnapshotConsistencyTypes);
    }

    /**
     * There is no setter, so the value is computed on each read. For example, display name "vc1"
     * with folder "DC/Prod" gives "vc1 > DC/Prod", while a null or blank folder gives just "vc1".
     */
    @XmlAttribute
    public String getHypervisorPath() {
        // Trimming first means a folder path made only of spaces counts as empty and adds no " > "
        // separator.
        if (getFolderPath() != null && getFolderPath().trim().length() > 0) {
            return getHypervisorManagerDisplayName() + " > " + getFolderPath();
        }
        return getHypervisorManagerDisplayName();
    }

    @XmlAttribute
    public Boolean getHasBaseExtents() {
        return hasBaseExtents;
    }

    public void setHasBaseExtents(final Boolean hasBaseExtents) {
        this.hasBaseExtents = hasBaseExtents;
    }

    @XmlAttribute
    public Integer getMemoryProvisionedMB() {
        return memoryProvisionedMB;
    }

    public void setMemoryProvisionedMB(final Integer memoryProvisionedMB) {
        this.memoryProvisionedMB = memoryProvisionedMB;
    }

    @XmlAttribute
    public Integer getNumberCpu() {
        return numberCpu;
    }

    public void setNumberCpu(final Integer numCpu) {
        this.numberCpu = numCpu;
    }

    @XmlAttribute
    public String getBiosUuid() {
        return biosUuid;
    }

    public void setBiosUuid(final String biosUuid) {
        this.biosUuid = biosUuid;
    }

    @XmlAttribute
    public String getObjectManagerType() {
        return objectManagerType;
    }

    public void setObjectManagerType(final String type) {
        objectManagerType = type;
    }
}

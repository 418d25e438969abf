/*
 * Holds a virtual machine's details as reported by its managing vCenter, bound for JAXB: location
 * paths, host, IP, power and template state, snapshot presence, instance UUIDs, a last-update
 * value and a managed-object reference. Its only logic is the initialize override that creates the
 * instance-UUID list, so every other field is filled through its setter.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class VirtualMachineVmwareInfo extends PelvemexObject {
    private Uuid vcenterUuid;
    private String vcenterName;
    private List<String> instanceUuids;
    private String name;
    private String configurationFilepath;
    private String virtualDiskExtentPath;
    private String host;
    private String folderPath;
    private String ip;
    /**
     * The Boolean wrappers let null stand apart from false, so clients can tell an unreported
     * state from a false one.
     */
    private Boolean isPowered;
    private Boolean isTemplate;

    /**
     * A primitive long, so it reads 0 until setLastUpdateFromHypervisor sets it.
     */
    private long lastUpdateFromHypervisor;
    private Boolean hasSnapshots;
    private String mor;

    @Override
    protected void initialize() {
        this.instanceUuids = new ArrayList<String>();
    }

    @XmlAttribute
    public String getName() {
        return this.name;
    }

    public void setName(String vmName) {
        this.name = vmName;
    }

    /**
     * The host and IP accessors are final, so subclasses cannot change how these two values are
     * stored or read.
     */
    public final void setHost(String host) {
        this.host = host;
    }


    public final void setIp(String ipAddress) {
        this.ip = ipAddress;
    }

    public void setConfigurationFilepath(String vmConfigFilePath) {
        this.configurationFilepath = vmConfigFilePath;
    }

    @XmlAttribute
    public String getConfigurationFilepath() {
        return this.configurationFilepath;
    }

    @XmlAttribute
    public String getVirtualDiskExtentPath() {
        return virtualDiskExtentPath;
    }

    public void setVirtualDiskExtentPath(String virtualDiskExtentPath) {
        this.virtualDiskExtentPath = virtualDiskExtentPath;
    }

    @XmlAttribute
    public List<String> getInstanceUuids() {
        return this.instanceUuids;
    }

    public void setInstanceUuids(List<String> instanceUuids) {
        // Stores the caller's list itself, so later changes to that list show through
        // getInstanceUuids.
        this.instanceUuids = instanceUuids;
    }

    @XmlAttribute
    public final String getHost() {
        return this.host;
    }

    @XmlAttribute
    public final String getIp() {
        return this.ip;
    }

    public Uuid getVcenterUuid() {
        return vcenterUuid;
    }

    public void setVcenterUuid(Uuid managingHypervisorUuid) {
        this.vcenterUuid = managingHypervisorUuid;
    }

    @XmlAttribute
    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String hypervisorTopologyPath) {
        this.folderPath = hypervisorTopologyPath;
    }

    @XmlAttribute
    public String getVcenterName() {
        return this.vcenterName;
    }

    public void setVcenterName(String hypervisorName) {
        this.vcenterName = hypervisorName;
    }

    @XmlAttribute
    public Boolean getIsPowered() {
        return isPowered;
    }

    public void setIsPowered(Boolean powered) {
        this.isPowered = powered;
    }

    @XmlAttribute
    public Boolean getIsTemplate() {
        return isTemplate;
    }

    public void setIsTemplate(Boolean template) {
        this.isTemplate = template;
    }

    @XmlAttribute
    public long getLastUpdateFromHypervisor() {
        return this.lastUpdateFromHypervisor;
    }

    public void setLastUpdateFromHypervisor(long lastUpdateFromHypervisor) {
        this.lastUpdateFromHypervisor = lastUpdateFromHypervisor;
    }

    @XmlAttribute
    public Boolean getHasSnapshots() {
        return this.hasSnapshots;
    }

    public void setHasSnapshots(Boolean hasSnapshots) {
        this.hasSnapshots = hasSnapshots;
    }

    @XmlAttribute
    public String getMor() {
        return this.mor;
    }

    public void setMor(String mor) {
        this.mor = mor;
    }
}

/*
 * Extends the v110 vmware bean with a hypervisor type, a hypervisor path, supported snapshot
 * consistency types and storage container names, all written as XML attributes. initialize creates
 * the storage container list before calling the parent's initialize. setStorageContainers appends
 * to that list rather than replacing it, so it relies on initialize having run first.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;

@XmlType
public class VirtualMachineVmwareInfo extends com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineVmwareInfo {

    /**
     * Each constant stores an int code, but XML uses the constant name.
     */
    @XmlEnum
    public enum HypervisorSnapshotConsistency {
        CRASH_CONSISTENT(1), VM_CONSISTENT(2);

        private int code;

        private HypervisorSnapshotConsistency(int c) {
            code = c;
        }
    }

    /**
     * Starts as "" and the setter turns null into "", so the getter never returns null.
     */
    private String hypervisorPath = "";
    protected List<HypervisorSnapshotConsistency> supportedSnapshotConsistencyTypes;

    protected HypervisorType hypervisorType;

    /*
     * Storage container names.
     */
    private List<String> storageContainers;

    @Override
    public void initialize() {
        // Each call creates a new empty list, so containers added earlier are dropped.
        this.storageContainers = new ArrayList<>();
        super.initialize();
    }

    @XmlAttribute
    public HypervisorType getHypervisorType() {
        return hypervisorType;
    }

    public void setHypervisorType(HypervisorType hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

    @XmlAttribute
    public List<HypervisorSnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return supportedSnapshotConsistencyTypes;
    }

    /**
     * Stores the given list itself; the other setter below forwards to this one.
     */
    public void setSupportedSnapshotConsistencies(List<HypervisorSnapshotConsistency> supportedSnapshotConsistencyTypes) {
        this.supportedSnapshotConsistencyTypes = supportedSnapshotConsistencyTypes;
    }

    public void setSupportedSnapshotConsistencyTypes(List<HypervisorSnapshotConsistency> supportedSnapshotConsistencyTypes) {
        setSupportedSnapshotConsistencies(supportedSnapshotConsistencyTypes);
    }

    @XmlAttribute
    public String getHypervisorPath() {
        return hypervisorPath;
    }

    public void setHypervisorPath(String hypervisorPath) {
        if (hypervisorPath == null) {
            hypervisorPath = "";
        }
        this.hypervisorPath = hypervisorPath;
    }

    @XmlAttribute
    public String getInstanceUuid() {
        // Returns null when the parent's instance UUID list is null or empty; otherwise it returns
        // the first entry.
        List<String> ids = getInstanceUuids();
        return CollectionUtils.isEmpty(ids) ? null : ids.get(0);
    }

    /**
     * Appends and ignores null. Example: calling it with [a] and then [b] leaves [a, b].
     */
    public void setStorageContainers(List<String> storageContainers) {
        if (storageContainers != null) {
            this.storageContainers.addAll(storageContainers);
        }
    }

    @XmlAttribute
    public List<String> getStorageContainers() {
        return storageContainers;
    }
}

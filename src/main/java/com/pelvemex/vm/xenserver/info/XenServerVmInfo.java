/*
 * Gathers what is known about one XenServer VM. Its identity, power state, template and snapshot
 * flags and host are fixed by the constructor. The support mode can be changed later, and disks
 * are added one at a time. Each addDisk call records the disk and also its SR, so the datastore
 * set holds the SR of each added disk once, in first-seen order. The collection getters return the
 * live list and set, not copies.
 */
package com.pelvemex.vm.xenserver.info;

import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.xenserver.XenServerVmSource.XenVmPowerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A XenServer VM with at least one disk on the VMstore: its disks there and their SRs.
 */
public class XenServerVmInfo {
    private String uuid;
    private String name;
    private String mor;
    private String path;
    private String typeDescription;
    private XenVmPowerState powerState;
    private boolean template;
    private boolean hasSnapshots;
    /**
     * Starts as SUPPORT_MODE_YES; after construction only setSupportMode changes it.
     */
    private SupportMode supportMode = SupportMode.SUPPORT_MODE_YES;
    /**
     * The host the VM runs on; null when it is not running.
     */
    private XenServerHost hostInfo;
    /**
     * Disks keep insertion order and may repeat.
     */
    private List<XenServerVdiInfo> disks = new ArrayList<>();
    /**
     * XenServerSrInfo does not override equals, so this set drops a repeated SR only when it is
     * the same object.
     */
    private Set<XenServerSrInfo> datastores = new LinkedHashSet<>();

    public XenServerVmInfo(String uuid, String name, String mor, String path, String typeDescription,
            XenVmPowerState powerState, boolean template, boolean hasSnapshots, XenServerHost hostInfo) {
        this.uuid = uuid;
        this.name = name;
        this.mor = mor;
        this.path = path;
        this.typeDescription = typeDescription;
        this.powerState = powerState;
        this.template = template;
        this.hasSnapshots = hasSnapshots;
        this.hostInfo = hostInfo;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getMor() {
        return mor;
    }

    public String getPath() {
        return path;
    }

    public String getTypeDescription() {
        return typeDescription;
    }

    public XenVmPowerState getPowerState() {
        return powerState;
    }

    public boolean isTemplate() {
        return template;
    }

    public boolean isHasSnapshots() {
        return hasSnapshots;
    }

    public SupportMode getSupportMode() {
        return supportMode;
    }

    public void setSupportMode(SupportMode supportMode) {
        this.supportMode = supportMode;
    }

    public XenServerHost getHostInfo() {
        return hostInfo;
    }

    /**
     * XenServer tags are not collected, as for RHEV VMs.
     */
    public List<TagCollection> getTags() {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    public Collection<XenServerVdiInfo> getDisks() {
        return disks;
    }

    public Collection<XenServerSrInfo> getDatastores() {
        return datastores;
    }

    public void addDisk(XenServerVdiInfo disk) {
        // Example: two disks that share one XenServerSrInfo object leave two entries in disks and
        // one in datastores.
        disks.add(disk);
        datastores.add(disk.getSr());
    }

    @Override
    public String toString() {
        // Only the host's name is printed, or null when the VM has no host.
        return "XenServerVmInfo [uuid=" + uuid + ", name=" + name + ", powerState=" + powerState + ", template="
                + template + ", host=" + (hostInfo != null ? hostInfo.getHostName() : null) + ", disks=" + disks + "]";
    }
}

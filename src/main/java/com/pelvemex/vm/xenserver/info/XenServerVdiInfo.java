package com.pelvemex.vm.xenserver.info;

import com.pelvemex.vm.VirtualMachineFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A virtual disk image (VDI) attached to a VM on the VMstore, with the files of its VHD chain.
 */
public class XenServerVdiInfo {
    private String uuid;
    private String name;
    /**
     * The VBD device the VM sees, such as "xvda"; the host's disk metrics are named after it.
     */
    private String device;
    private String path;
    private String typeDescription;
    private boolean baseCopy;
    private XenServerSrInfo sr;
    private List<VirtualMachineFile> dataFiles = new ArrayList<>();
    /**
     * Filled later by the base disk finder, through the disk built from this info.
     */
    private List<VirtualMachineFile> baseExtents = new ArrayList<>();

    public XenServerVdiInfo(String uuid, String name, String device, String path, String typeDescription,
            boolean baseCopy, XenServerSrInfo sr) {
        this.uuid = uuid;
        this.name = name;
        this.device = device;
        this.path = path;
        this.typeDescription = typeDescription;
        this.baseCopy = baseCopy;
        this.sr = sr;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDevice() {
        return device;
    }

    public String getPath() {
        return path;
    }

    public String getTypeDescription() {
        return typeDescription;
    }

    public boolean isBaseCopy() {
        return baseCopy;
    }

    public XenServerSrInfo getSr() {
        return sr;
    }

    public Collection<VirtualMachineFile> getDataFiles() {
        return dataFiles;
    }

    public Collection<VirtualMachineFile> getBaseExtents() {
        return baseExtents;
    }

    @Override
    public String toString() {
        return "XenServerVdiInfo [uuid=" + uuid + ", name=" + name + ", device=" + device + ", path=" + path
                + ", sr=" + (sr != null ? sr.getUuid() : null) + ", dataFiles=" + dataFiles + "]";
    }
}

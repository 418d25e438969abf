/*
 * Groups what a relocation request for a virtual machine carries: hypervisor-specific relocation
 * specs for VMware and Hyper-V, two identifier strings and an expiry in seconds. It is bound to
 * XML with the specs as elements and the rest as attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container to encapsulate the various entities required to relocate a VirtualMachine.
 *
 */
@XmlRootElement
public class VirtualMachineRelocateSpec extends PelvemexObject {
    @TgcOnly
    private String pelvemexUuid;
    @TgcOnly
    private String vmstorePelvemexUuid;

    private VmwareVirtualMachineRelocateSpec vmwareSpec;
    private HyperVVirtualMachineRelocateSpec hypervSpec;

    /**
     * Starts at -1 and keeps that value unless setExpireInSeconds is called; nothing here
     * validates it.
     */
    private int expireInSeconds = -1;

    @XmlElement
    public VmwareVirtualMachineRelocateSpec getVmwareSpec() {
        return vmwareSpec;
    }

    public void setVmwareSpec(VmwareVirtualMachineRelocateSpec vmwareSpec) {
        this.vmwareSpec = vmwareSpec;
    }

    @XmlElement
    public HyperVVirtualMachineRelocateSpec getHypervSpec() {
        return hypervSpec;
    }

    public void setHypervSpec(HyperVVirtualMachineRelocateSpec hypervSpec) {
        this.hypervSpec = hypervSpec;
    }

    @Override
    public String toString() {
        // Serializes the whole object by reflection with a fresh Gson per call, so every field,
        // including the nested specs, appears in the JSON.
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public int getExpireInSeconds() {
        return expireInSeconds;
    }

    public void setExpireInSeconds(int expireInSeconds) {
        this.expireInSeconds = expireInSeconds;
    }

    @XmlAttribute
    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    public void setPelvemexUuid(String pelvemexUuid) {
        this.pelvemexUuid = pelvemexUuid;
    }

    @XmlAttribute
    public String getVmstorePelvemexUuid() {
        return vmstorePelvemexUuid;
    }

    public void setVmstorePelvemexUuid(String vmstorePelvemexUuid) {
        this.vmstorePelvemexUuid = vmstorePelvemexUuid;
    }
}

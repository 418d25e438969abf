/*
 * Carries a virtual machine in the v300 XML form, swapping the parent's vmware, replication and
 * snapshot beans for their v300 subclasses. Both constructors end in init, so every instance
 * starts with fresh, empty beans of those types and with pinned type NOT_PINNED. The getters
 * override the parent's with the narrower v300 types and mark each bean as an XML element.
 */
package com.pelvemex.api.rest.v300.dto.domain;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineReplicationInfo;
import com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineSnapshotInfo;
import com.pelvemex.api.rest.v300.dto.domain.beans.VirtualMachineVmwareInfo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VirtualMachine extends com.pelvemex.api.rest.v110.dto.domain.VirtualMachine {

    private VirtualMachineVmwareInfo vmware;
    private VirtualMachineReplicationInfo replication;
    private VirtualMachineSnapshotInfo snapshot;

    public VirtualMachine() {
        init();
    }

    /**
     * The UUID goes to the parent constructor first; init then runs after it.
     */
    public VirtualMachine(Uuid vmUuid) {
        super(vmUuid);
        init();
    }

    /**
     * Runs after the parent constructor, so the NOT_PINNED value set here replaces any pinned type
     * that constructor assigned.
     */
    private void init() {
        vmware = new VirtualMachineVmwareInfo();
        replication = new VirtualMachineReplicationInfo();
        snapshot = new VirtualMachineSnapshotInfo();
        setPinnedType(com.pelvemex.api.rest.v110.dto.domain.VirtualMachine.PinnedType.NOT_PINNED);
    }

    @Override
    @XmlElement
    public VirtualMachineVmwareInfo getVmware() {
        return vmware;
    }

    public void setVmware(VirtualMachineVmwareInfo vmware) {
        this.vmware = vmware;
    }

    @Override
    @XmlElement
    public VirtualMachineReplicationInfo getReplication() {
        return replication;
    }

    public void setReplication(VirtualMachineReplicationInfo replication) {
        this.replication = replication;
    }

    @Override
    @XmlElement
    public VirtualMachineSnapshotInfo getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(VirtualMachineSnapshotInfo snapshot) {
        this.snapshot = snapshot;
    }
}

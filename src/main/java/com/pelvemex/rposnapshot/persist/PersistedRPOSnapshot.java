/*
 * Holds one VM's snapshot record as a plain bean with three fields, each with a getter and setter.
 * It is read and written as XML under the element name PersistedRPOSnapshot, through the XStream
 * alias.
 */
package com.pelvemex.rposnapshot.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

/**
 * RPO snapshot record of one VM; the id is the VM's Pelvemex UUID.
 */
@XStreamAlias("PersistedRPOSnapshot")
public class PersistedRPOSnapshot extends Updatable {
    private static final long serialVersionUID = 1L;

    private String vmInstanceUUID;
    private String hypervisorType;
    /**
     * A new record starts with this false. Nothing here acts on it; callers set and read it.
     */
    private boolean pendingDelete;

    public String getVmInstanceUUID() {
        return vmInstanceUUID;
    }

    public void setVmInstanceUUID(String vmInstanceUUID) {
        this.vmInstanceUUID = vmInstanceUUID;
    }

    public String getHypervisorType() {
        return hypervisorType;
    }

    public void setHypervisorType(String hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

    public boolean isPendingDelete() {
        return pendingDelete;
    }

    public void setPendingDelete(boolean pendingDelete) {
        this.pendingDelete = pendingDelete;
    }
}

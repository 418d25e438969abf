package com.pelvemex.rposnapshot.model;

import com.google.gson.Gson;
import com.pelvemex.vm.HypervisorType;

import java.util.Date;

/**
 * Runtime model of one VM's RPO snapshot record, keyed by the Pelvemex VM UUID. Adapter converts it
 * to and from PersistedRPOSnapshot.
 */
public class RPOSnapshot {

    //Pelvemex VM Uuid
    private String                        vmPelvemexUUID;
    //Hypervisor VM Uuid
    private String                        vmInstanceUUID;
    //VM hypervisor type
    private HypervisorType                hypervisorType;
    //marks the RPO snapshot as pending deletion
    private boolean                       pendingDelete = false;
    //the last update time
    private Date                          updateTime;

    /**
     * Create an RPO snapshot
     * 
     * @param vmPelvemexUuid
     * @param vmInstanceUuid
     * @param hypervisorType
     */
    public RPOSnapshot(String vmPelvemexUuid, String vmInstanceUuid,
            HypervisorType hypervisorType) {
        // updateTime stays null and pendingDelete stays false until the setters are called.
        this.vmPelvemexUUID = vmPelvemexUuid;
        this.vmInstanceUUID = vmInstanceUuid;
        this.hypervisorType = hypervisorType;
    }

    public String getVmPelvemexUUID() {
        return vmPelvemexUUID;
    }

    public void setVmPelvemexUUID(String vmPelvemexUUID) {
        this.vmPelvemexUUID = vmPelvemexUUID;
    }

    public String getVmInstanceUUID() {
        return vmInstanceUUID;
    }

    public void setVmInstanceUUID(String vmInstanceUUID) {
        this.vmInstanceUUID = vmInstanceUUID;
    }

    public HypervisorType getHypervisorType() {
        return hypervisorType;
    }

    public void setHypervisorType(HypervisorType hypervisorType) {
        this.hypervisorType = hypervisorType;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // Every field, including pendingDelete and updateTime, goes into the JSON. A new Gson
        // instance is built on each call.
        return new Gson().toJson(this);
    }

    public boolean isPendingDelete() {
        return pendingDelete;
    }

    public void setPendingDelete(boolean pendingDelete) {
        this.pendingDelete = pendingDelete;
    }
}

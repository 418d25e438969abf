/*
 * Mutable model of one VM's QoS settings: a Pelvemex UUID key, an instance UUID, minimum and
 * maximum normalized IOPS, an update time and a pending-delete flag. Adapter copies it to and from
 * PersistedVirtualMachineQoSConfig. It carries no validation, so min is not checked against max.
 */
package com.pelvemex.qos.model;

import com.pelvemex.svg.model.capability.CapabilityConfig;

import java.util.Date;

public class VirtualMachineQoSConfig implements CapabilityConfig {

    /**
     * Summed into QoSPersistenceImpl's allocated total unless the config is pending delete.
     */
    private int minNormalizedIops;

    private int maxNormalizedIops;

    /**
     * Adapter writes it as the persisted id, which is the key of QoSPersistenceImpl's cache, and a
     * blank value makes a save fail.
     */
    private String pelvemexUuid;

    private String instanceUuid;

    private Date updateTime;
    /**
     * A pending-delete config stays cached, but its minimum is left out of the allocated total.
     */
    private boolean pendingDelete;

    /**
     * updateTime starts null and pendingDelete starts false until their setters are called.
     */
    public VirtualMachineQoSConfig(String pelvemexUuid, String instanceUuid, int minNormalizedIops,
            int maxNormalizedIops) {
        this.pelvemexUuid = pelvemexUuid;
        this.instanceUuid = instanceUuid;
        this.minNormalizedIops = minNormalizedIops;
        this.maxNormalizedIops = maxNormalizedIops;
    }

    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    public void setPelvemexUuid(String pelvemexUuid) {
        this.pelvemexUuid = pelvemexUuid;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public int getMinNormalizedIops() {
        return minNormalizedIops;
    }

    public void setMinNormalizedIops(int value) {
        this.minNormalizedIops = value;
    }

    public int getMaxNormalizedIops() {
        return maxNormalizedIops;
    }

    public void setMaxNormalizedIops(int value) {
        this.maxNormalizedIops = value;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isPendingDelete() {
        return pendingDelete;
    }

    public void setPendingDelete(boolean pendingDelete) {
        this.pendingDelete = pendingDelete;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("VirtualMachineQoSConfig [minNormalizedIops=");
        builder.append(minNormalizedIops);
        builder.append(", maxNormalizedIops=");
        builder.append(maxNormalizedIops);
        builder.append(", pelvemexUuid=");
        builder.append(pelvemexUuid);
        builder.append(", instanceUuid=");
        builder.append(instanceUuid);
        builder.append("]");
        return builder.toString();
    }
}

/*
 * Record form of a VM QoS config that PersistenceService stores through XStream. The id, deleted
 * flag and update time that QoSPersistenceImpl uses are inherited from
 * PersistedServiceGroupConfig. equals and hashCode combine the superclass result with this class's
 * four fields.
 */
package com.pelvemex.qos.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.svg.persist.config.PersistedServiceGroupConfig;

/**
 * Gives the XStream element name, so it does not depend on the package.
 */
@XStreamAlias("PersistedVirtualMachineQoSConfig")
public class PersistedVirtualMachineQoSConfig extends PersistedServiceGroupConfig {

    private static final long serialVersionUID = 6980971365186402318L;

    private int minNormalizedIops;
    private int maxNormalizedIops;
    private String instanceUuid;
    private boolean pendingDelete;

    /**
     * Used by Adapter when no cached record exists for the UUID.
     */
    public PersistedVirtualMachineQoSConfig() {
    }

    public PersistedVirtualMachineQoSConfig(int minNormalizedIops, int maxNormalizedIops,
            String instanceUuid, boolean pendingDelete) {
        this.minNormalizedIops = minNormalizedIops;
        this.maxNormalizedIops = maxNormalizedIops;
        this.instanceUuid = instanceUuid;
        this.pendingDelete = pendingDelete;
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

    public void setMinNormalizedIops(int minNormalizedIops) {
        this.minNormalizedIops = minNormalizedIops;
    }

    public int getMaxNormalizedIops() {
        return maxNormalizedIops;
    }

    public void setMaxNormalizedIops(int maxNormalizedIops) {
        this.maxNormalizedIops = maxNormalizedIops;
    }

    public boolean isPendingDelete() {
        return pendingDelete;
    }

    public void setPendingDelete(boolean pendingDelete) {
        this.pendingDelete = pendingDelete;
    }

    /**
     * Follows the usual 31-multiplier pattern starting from the superclass hash. 1231 and 1237 are
     * the same values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = (prime * result) + ((instanceUuid == null) ? 0 : instanceUuid.hashCode());
        result = (prime * result) + maxNormalizedIops;
        result = (prime * result) + minNormalizedIops;
        result = (prime * result) + (pendingDelete ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Inherited state has to match first, which also makes the result false for null.
        if (!super.equals(obj)) {
            return false;
        }
        // Requires the exact same class, so a subclass instance or any other type is never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PersistedVirtualMachineQoSConfig other = (PersistedVirtualMachineQoSConfig) obj;
        // Null-safe: two null instance UUIDs count as equal.
        if (instanceUuid == null) {
            if (other.instanceUuid != null) {
                return false;
            }
        } else if (!instanceUuid.equals(other.instanceUuid)) {
            return false;
        }
        if (maxNormalizedIops != other.maxNormalizedIops) {
            return false;
        }
        if (minNormalizedIops != other.minNormalizedIops) {
            return false;
        }
        if (pendingDelete != other.pendingDelete) {
            return false;
        }
        return true;
    }
}

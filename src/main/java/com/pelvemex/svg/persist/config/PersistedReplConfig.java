/*
 * Stores one set of replication settings as a PersistedServiceGroupConfig. These are a free-form
 * type string, whether this side is the source, a path id, an alert threshold in minutes, and
 * flags for parent replication and for disabling. All six fields are filled by the constructor and
 * changed only through plain setters.
 */
package com.pelvemex.svg.persist.config;

public class PersistedReplConfig extends PersistedServiceGroupConfig {

    private static final long serialVersionUID = 1L;

    // Type of replication
    private String type;

    // Is source?
    private boolean isSource;

    // Replication path ID
    private String replicationPathId;

    // Alert threshold
    private int alertThresholdMinutes;

    // Is replication of parents requested?
    private boolean isReplicateParentsRequested;

    // Is disabled?
    private boolean isDisabled;

    /**
     * Arguments are copied in order. Nothing checks that type or replicationPathId is non-null or
     * that the threshold is positive, so a threshold of 0 is kept as 0.
     */
    public PersistedReplConfig(
            String type,
            boolean isSource,
            String replicationPathId,
            int alertThresholdMinutes,
            boolean isReplicateParentsRequested,
            boolean isDisabled) {
        this.type = type;
        this.isSource = isSource;
        this.replicationPathId = replicationPathId;
        this.alertThresholdMinutes = alertThresholdMinutes;
        this.isReplicateParentsRequested = isReplicateParentsRequested;
        this.isDisabled = isDisabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSource() {
        return isSource;
    }

    /**
     * The boolean setters drop the is prefix that the fields carry, which gives JavaBeans property
     * names such as source, replicateParentsRequested and disabled.
     */
    public void setSource(boolean source) {
        isSource = source;
    }

    public String getReplicationPathId() {
        return replicationPathId;
    }

    public void setReplicationPathId(String replicationPathId) {
        this.replicationPathId = replicationPathId;
    }

    public int getAlertThresholdMinutes() {
        return alertThresholdMinutes;
    }

    public void setAlertThresholdMinutes(int alertThresholdMinutes) {
        this.alertThresholdMinutes = alertThresholdMinutes;
    }

    public boolean isReplicateParentsRequested() {
        return isReplicateParentsRequested;
    }

    public void setReplicateParentsRequested(boolean replicateParentsRequested) {
        isReplicateParentsRequested = replicateParentsRequested;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
    }
}

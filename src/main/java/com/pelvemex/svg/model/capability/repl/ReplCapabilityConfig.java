/*
 * Holds one replication capability's settings behind the CapabilityConfig and ReplConfig
 * interfaces. Every value except the disabled flag is fixed at construction. The disabled flag can
 * be changed later through two setters that take opposite senses.
 */
package com.pelvemex.svg.model.capability.repl;

import com.pelvemex.svg.model.ReplConfig;
import com.pelvemex.svg.model.capability.CapabilityConfig;

public class ReplCapabilityConfig implements CapabilityConfig, ReplConfig {
    private final String type;
    private final boolean isSource;
    private final String replicationPathId;
    private final int alertThresholdMinutes;
    private final boolean isReplicateParentsRequested;
    /**
     * The only mutable field; setEnable and setDisable both write it.
     */
    private boolean isDisabled;

    public ReplCapabilityConfig(String type,
            boolean isSource,
            String replicationPathUuid,
            int alertThresholdMinutes,
            boolean isReplicateParentsRequested,
            boolean isDisabledState) {
        this.type = type;
        this.isSource = isSource;
        // The constructor's replicationPathUuid argument is what getReplicationPathId returns.
        this.replicationPathId = replicationPathUuid;
        this.alertThresholdMinutes = alertThresholdMinutes;
        this.isReplicateParentsRequested = isReplicateParentsRequested;
        this.isDisabled = isDisabledState;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean isSource() {
        return isSource;
    }

    @Override
    public String getReplicationPathId() {
        return replicationPathId;
    }

    @Override
    public int getAlertThresholdMinutes() {
        return alertThresholdMinutes;
    }

    @Override
    public boolean isReplicateParentsRequested() {
        return isReplicateParentsRequested;
    }

    @Override
    public boolean isDisabled() {
        return isDisabled;
    }

    @Override
    public void setEnable(boolean val) {
        this.isDisabled = !val;
    }

    /**
     * Takes the disabled sense directly, the opposite of setEnable: setDisable(true) and
     * setEnable(false) give the same state.
     */
    public void setDisable(boolean val) {
        this.isDisabled = val;
    }

}

/*
 * Declares read access to a service group's replication settings, with setEnable as its only
 * mutator.
 */
package com.pelvemex.svg.model;

/**
 * Replication settings of a service group.
 */
public interface ReplConfig {

    String getType();

    boolean isSource();

    String getReplicationPathId();

    int getAlertThresholdMinutes();

    boolean isReplicateParentsRequested();

    boolean isDisabled();

    void setEnable(boolean val);
}

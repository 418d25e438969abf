/*
 * Carries a few capability flags and a replication path count for XML binding. Every flag starts
 * false and the count starts at 0, so an object that is never filled in reports no features.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApplianceCustomizationInfo extends PelvemexObject {
    private boolean replicationInterfaceInstalled = false;
    /**
     * Accepts any int, including negative values. It stays 0 unless
     * setMaxReplicationPathsConfigured is called.
     */
    private int maxReplicationPathsConfigured = 0;
    private boolean spaceSavingSupported = false;
    private boolean blockLevelDedupSupported = false;

    public void setReplicationInterfaceInstalled(boolean replicationInterfaceInstalled) {
        this.replicationInterfaceInstalled = replicationInterfaceInstalled;
    }

    @XmlAttribute
    public boolean isReplicationInterfaceInstalled() {
        return replicationInterfaceInstalled;
    }

    public void setSpaceSavingSupported(boolean spaceSavingSupported) {
        this.spaceSavingSupported = spaceSavingSupported;
    }

    @XmlAttribute
    public boolean isSpaceSavingSupported() {
        return spaceSavingSupported;
    }

    public void setMaxReplicationPathsConfigured(int maxReplicationPathsConfigured) {
        this.maxReplicationPathsConfigured = maxReplicationPathsConfigured;
    }

    @XmlAttribute
    public int getMaxReplicationPathsConfigured() {
        return maxReplicationPathsConfigured;
    }

    @XmlAttribute
    public boolean isBlockLevelDedupSupported() {
        return blockLevelDedupSupported;
    }

    /**
     * Unlike the other setters, this one takes a boxed Boolean. A null argument is ignored, so the
     * field keeps its earlier value, false by default. A non-null argument is unboxed into the
     * primitive field.
     */
    public void setBlockLevelDedupSupported(Boolean blockLevelDedupSupported) {
        if (blockLevelDedupSupported != null){
            this.blockLevelDedupSupported = blockLevelDedupSupported;
        }
    }
}

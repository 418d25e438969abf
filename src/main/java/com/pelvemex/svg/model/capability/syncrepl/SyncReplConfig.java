/*
 * Carries the settings of one SyncRepl relationship: this VMstore, its peer VMstores, the cluster
 * IP, the quorum server, alert thresholds, a version and a datastore UUID read from the file
 * system. Every field is mutable and is stored by reference with no validation. Only the peer list
 * getter adds protection, by returning a read-only view. The class defines no equals or hashCode,
 * so instances compare by identity.
 */
package com.pelvemex.svg.model.capability.syncrepl;

import com.pelvemex.shared.IpConfig;
import com.pelvemex.svg.model.capability.CapabilityConfig;
import com.pelvemex.svg.persist.config.PersistedSyncReplConfig;
import com.pelvemex.syncrepl.model.QuorumServer;
import com.pelvemex.syncrepl.model.SyncReplVmStoreInfo;

import java.util.Collections;
import java.util.List;

/**
 * Data model representation of local and remote SyncRepl configuration.
 */
public class SyncReplConfig implements CapabilityConfig {
    public static final int QUORUM_SERVER_PORT_INITIALIZER = 0;

    // Unique identifier for SyncRepl config.
    private long syncReplId;
    // SyncRepl VMstore.
    private SyncReplVmStoreInfo thisVmStoreInfo;
    // Peer VMstores.
    private List<SyncReplVmStoreInfo> otherVmStoresInfo;
    // ClusterIpAddress of this VMstore.
    private IpConfig clusterIpConfig;
    // QuorumServerInfo used for the SyncRepl config.
    private QuorumServer quorumServerInfo;
    // When was this config last updated.
    private long lastUpdatedTimestamp;

    // Datastore UUID from the file system.
    private String datastoreUuidFromFs;

    /**
     * Per-relationship alert timings; may be null, since the constructor does not check it.
     */
    private SyncReplAlertThresholdDataModel alertThreshold;

    private PersistedSyncReplConfig.SyncReplVersion version;

    /**
     * Keeps each argument as passed, including the peer list object itself, so later changes the
     * caller makes to that list show through getOtherVmStoresInfo.
     */
    public SyncReplConfig(long syncReplId,
                          SyncReplVmStoreInfo thisVmStoreInfo,
                          List<SyncReplVmStoreInfo> otherVmStoresInfo,
                          IpConfig clusterIpConfig,
                          QuorumServer quorumServerInfo,
                          long lastUpdatedTimestamp,
                          String datastoreUuidFromFs,
                          SyncReplAlertThresholdDataModel alertThreshold,
                          PersistedSyncReplConfig.SyncReplVersion ver) {
        this.syncReplId = syncReplId;
        this.thisVmStoreInfo = thisVmStoreInfo;
        this.otherVmStoresInfo = otherVmStoresInfo;
        this.clusterIpConfig = clusterIpConfig;
        this.quorumServerInfo = quorumServerInfo;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        this.datastoreUuidFromFs = datastoreUuidFromFs;
        this.alertThreshold = alertThreshold;
        this.version = ver;
    }

    public SyncReplAlertThresholdDataModel getAlertThreshold() {
        return alertThreshold;
    }


    public void setAlertThreshold(SyncReplAlertThresholdDataModel alertThreshold) {
        this.alertThreshold = alertThreshold;
    }

    public long getSyncReplId() {
        return syncReplId;
    }

    public void setSyncReplId(long syncReplId) {
        this.syncReplId = syncReplId;
    }

    /**
     * Derives the role from thisVmStoreInfo rather than storing it, so the result follows any
     * later setThisVmStoreInfo call. thisVmStoreInfo must be non-null, or this throws
     * NullPointerException.
     */
    public boolean isPrimary() {
        return this.thisVmStoreInfo.getCreateAsPrimary();
    }

    public SyncReplVmStoreInfo getThisVmStoreInfo() {
        return thisVmStoreInfo;
    }

    public void setThisVmStoreInfo(SyncReplVmStoreInfo thisVmStoreInfo) {
        this.thisVmStoreInfo = thisVmStoreInfo;
    }

    /**
     * Returns a read-only view, not a copy. Callers cannot add or remove peers through it, yet it
     * reflects changes to the underlying list. Collections.unmodifiableList throws
     * NullPointerException if the list is null.
     */
    public List<SyncReplVmStoreInfo> getOtherVmStoresInfo() {
        return Collections.unmodifiableList(otherVmStoresInfo);
    }

    /**
     * Replaces the stored list reference, and the next getOtherVmStoresInfo call wraps the new
     * list.
     */
    public void setOtherVmStoresInfo(List<SyncReplVmStoreInfo> otherVmStoresInfo) {
        this.otherVmStoresInfo = otherVmStoresInfo;
    }

    public IpConfig getClusterIpConfig() {
        return clusterIpConfig;
    }

    public void setClusterIpConfig(IpConfig clusterIpConfig) {
        this.clusterIpConfig = clusterIpConfig;
    }

    public QuorumServer getQuorumServerInfo() {
        return quorumServerInfo;
    }

    public void setQuorumServerInfo(QuorumServer quorumServerInfo) {
        this.quorumServerInfo = quorumServerInfo;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getDatastoreUuidFromFs() {
        return datastoreUuidFromFs;
    }

    public void setDatastoreUuidFromFs(String datastoreUuidFromFs) {
        this.datastoreUuidFromFs = datastoreUuidFromFs;
    }

    public PersistedSyncReplConfig.SyncReplVersion getVersion() {
        return version;
    }

    public void setVersion(PersistedSyncReplConfig.SyncReplVersion version) {
        this.version = version;
    }

    /**
     * Prints every field, including the full peer list through its own toString.
     */
    @Override
    public String toString() {
        return "SyncReplConfig{" +
                "syncReplId=" + syncReplId +
                ", thisVmStoreInfo=" + thisVmStoreInfo +
                ", otherVmStoresInfo=" + otherVmStoresInfo +
                ", clusterIpConfig=" + clusterIpConfig +
                ", quorumServerInfo=" + quorumServerInfo +
                ", lastUpdatedTimestamp=" + lastUpdatedTimestamp +
                ", datastoreUuidFromFs='" + datastoreUuidFromFs + '\'' +
                ", alertThreshold=" + alertThreshold +
                ", version=" + version +
                '}';
    }
}

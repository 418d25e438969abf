/*
 * Records one SyncRepl setup as a PersistedServiceGroupConfig. It holds an id, the local VM store
 * info and a list for the other stores, cluster IP and quorum server settings, a state, an alert
 * threshold, an update time, a datastore UUID and a version tag. The constructor sets every field
 * except state, which stays null until setState is called. toString lists all fields followed by
 * the superclass's own string.
 */
package com.pelvemex.svg.persist.config;

import com.pelvemex.svg.persist.PersistedIpConfig;
import com.pelvemex.svg.persist.PersistedQuorumServerInfo;
import com.pelvemex.svg.persist.PersistedSyncReplAlertThreshold;
import com.pelvemex.svg.persist.PersistedSyncReplConfigState;
import com.pelvemex.svg.persist.PersistedSyncReplVmStoreInfo;

import java.util.List;

/**
 * PersistedSyncReplConfig Definition
 *
 */
public class PersistedSyncReplConfig extends PersistedServiceGroupConfig {
    private static final long serialVersionUID = 1L;

    /**
     * Persisted SyncRepl version
     */
    public enum SyncReplVersion {
        /**
         * The declared order gives V1 ordinal 0 and V2 ordinal 1. Anything that stores or compares
         * by ordinal depends on this order, so new versions belong at the end.
         */
        SYNC_REPL_V1,
        SYNC_REPL_V2,
    }

    private long syncReplId;

    private PersistedSyncReplVmStoreInfo thisVmStoreInfo;

    private List<PersistedSyncReplVmStoreInfo> otherVmStoresInfo;

    private PersistedIpConfig clusterIpConfig;

    private PersistedQuorumServerInfo quorumServerInfo;

    private PersistedSyncReplConfigState state;

    private PersistedSyncReplAlertThreshold alertThreshold;

    // Timestamp of the last update
    private long lastUpdatedTimestamp;

    private String datastoreUuidFromFs;

    // Persisted SyncRepl version
    private SyncReplVersion version;

    /**
     * The parameter order differs from the field order: alertThreshold and ver come after
     * datastoreUuidFromFs, and ver is stored in version. A freshly built instance has a null
     * state.
     */
    public PersistedSyncReplConfig(long syncReplId,
                                   PersistedSyncReplVmStoreInfo thisVmStoreInfo,
                                   List<PersistedSyncReplVmStoreInfo> otherVmStoresInfo,
                                   PersistedIpConfig clusterIpConfig,
                                   PersistedQuorumServerInfo quorumServerInfo,
                                   long lastUpdatedTimestamp,
                                   String datastoreUuidFromFs,
                                   PersistedSyncReplAlertThreshold alertThreshold,
                                   SyncReplVersion ver) {
        this.syncReplId = syncReplId;
        this.thisVmStoreInfo = thisVmStoreInfo;
        // The list is held by reference, so changes the caller makes to it after construction show
        // up in this object.
        this.otherVmStoresInfo = otherVmStoresInfo;
        this.clusterIpConfig = clusterIpConfig;
        this.quorumServerInfo = quorumServerInfo;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        this.datastoreUuidFromFs = datastoreUuidFromFs;
        this.alertThreshold = alertThreshold;
        this.version = ver;
    }

    public long getSyncReplId() {
        return syncReplId;
    }

    public void setSyncReplId(long syncReplId) {
        this.syncReplId = syncReplId;
    }

    public PersistedSyncReplVmStoreInfo getThisVmStoreInfo() {
        return thisVmStoreInfo;
    }

    public void setThisVmStoreInfo(PersistedSyncReplVmStoreInfo thisVmStoreInfo) {
        this.thisVmStoreInfo = thisVmStoreInfo;
    }

    public List<PersistedSyncReplVmStoreInfo> getOtherVmStoresInfo() {
        return otherVmStoresInfo;
    }

    public void setOtherVmStoresInfo(List<PersistedSyncReplVmStoreInfo> otherVmStoresInfo) {
        this.otherVmStoresInfo = otherVmStoresInfo;
    }

    public PersistedIpConfig getClusterIpConfig() {
        return clusterIpConfig;
    }

    public void setClusterIpConfig(PersistedIpConfig clusterIpConfig) {
        this.clusterIpConfig = clusterIpConfig;
    }

    public PersistedQuorumServerInfo getQuorumServerInfo() {
        return quorumServerInfo;
    }

    public void setQuorumServerInfo(PersistedQuorumServerInfo quorumServerInfo) {
        this.quorumServerInfo = quorumServerInfo;
    }

    public PersistedSyncReplConfigState getState() {
        return state;
    }

    /**
     * This is the only place state is assigned, so getState returns null until it has been called.
     */
    public void setState(PersistedSyncReplConfigState state) {
        this.state = state;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    /**
     * Callers must set this themselves, because no other setter changes it.
     */
    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getDatastoreUuidFromFs() {
        return datastoreUuidFromFs;
    }

    public void setDatastoreUuidFromFs(String datastoreUuidFromFs) {
        this.datastoreUuidFromFs = datastoreUuidFromFs;
    }

    public PersistedSyncReplAlertThreshold getAlertThreshold() {
        return alertThreshold;
    }

    public void setAlertThreshold(PersistedSyncReplAlertThreshold alertThreshold) {
        this.alertThreshold = alertThreshold;
    }

    public SyncReplVersion getVersion() {
        return version;
    }

    public void setVersion(SyncReplVersion version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Nested objects render through their own toString and the list through List.toString, so
        // a standard list of two entries prints as [x, y]. A null field prints as null.
        return "PersistedSyncReplConfig{" +
                "syncReplId=" + syncReplId +
                ", thisVmStoreInfo=" + thisVmStoreInfo +
                ", otherVmStoresInfo=" + otherVmStoresInfo +
                ", clusterIpConfig=" + clusterIpConfig +
                ", quorumServerInfo=" + quorumServerInfo +
                ", state=" + state +
                ", alertThreshold=" + alertThreshold +
                ", lastUpdatedTimestamp=" + lastUpdatedTimestamp +
                ", datastoreUuidFromFs='" + datastoreUuidFromFs +
                ", version=" + version +
                "} " + super.toString();
    }
}

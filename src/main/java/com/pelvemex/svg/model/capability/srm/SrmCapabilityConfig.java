/*
 * Holds the runtime state of an SRM capability on a service group. This covers the source,
 * destination and live destination subdirectories, the failover state, the replication link and
 * its lag, disabled and paused settings, and the file-system identities. It also keeps the last
 * sync-once call time and a map of last replicated snapshot ids. The SrmFailoverConfig is passed
 * to the superclass. The setters for the source and destination subdirectories, the SRM target key
 * and the failover state also write the new value into that config, so both views stay in step.
 * These setters cast getConfig() to SrmFailoverConfig, relying on it returning the object given to
 * the constructor. Every other setter changes only this object.
 */
package com.pelvemex.svg.model.capability.srm;

import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityConfig;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SrmCapabilityConfig extends ServiceGroupCapabilityConfig {

    private String sourceSubdir;
    private String destSubdir;
    private String liveDestSubdir;
    private DRFailoverState state;
    private int replConfigLagThresholdMin;
    private boolean replConfigDisabled;
    private boolean replConfigPaused;
    private String replLinkId;
    private String srmTargetKey;
    private String localFilesystemUuid;
    private String latestStatsId;
    private long syncOnceInvokedTimeMs;
    private Collection<String> peerFilesystemUuids;
    private boolean hfsEnabled;
    private Map<SnapshotGlobalIdWrapper, Long> lastReplicatedSnapshotIdsMap;

    public SrmCapabilityConfig(SrmFailoverConfig config,
            String sourceSubdir,
            String destSubdir,
            String liveDestSubdir,
            DRFailoverState state,
            int replConfigLagThresholdMin,
            boolean replConfigDisabled,
            boolean replConfigPaused,
            String replLinkId,
            String srmTargetKey,
            String localFilesystemUuid,
            String latestStatsId,
            long syncOnceInvokedTimeMs,
            Collection<String> peerFsUuids,
            boolean hfsEnabled) {
        // Registers the failover config under the SRM capability type; the subdir, state and key
        // arguments are stored separately below and are not checked against the values already in
        // that config.
        super(ServiceGroupCapabilityType.SRM, config);
        this.sourceSubdir = sourceSubdir;
        this.destSubdir = destSubdir;
        this.liveDestSubdir = liveDestSubdir;
        this.state = state;
        this.replConfigLagThresholdMin = replConfigLagThresholdMin;
        this.replConfigDisabled = replConfigDisabled;
        this.replConfigPaused = replConfigPaused;
        this.replLinkId = replLinkId;
        this.srmTargetKey = srmTargetKey;
        this.localFilesystemUuid = localFilesystemUuid;
        this.latestStatsId = latestStatsId;
        this.syncOnceInvokedTimeMs = syncOnceInvokedTimeMs;
        // The peer collection is stored by reference, not copied.
        this.peerFilesystemUuids = peerFsUuids;
        // Always starts as an empty map; entries are added through the live map the getter
        // returns, or the whole map is swapped by the setter.
        this.lastReplicatedSnapshotIdsMap = new HashMap<SnapshotGlobalIdWrapper, Long>();
        this.hfsEnabled = hfsEnabled;
    }

    public String getSourceSubdir() {
        return sourceSubdir;
    }

    /**
     * Updates this object and then the failover config's source dir; skipping the second step
     * would leave the two copies disagreeing.
     */
    public void setSourceSubdir(String sourceSubdir) {
        this.sourceSubdir = sourceSubdir;
        ((SrmFailoverConfig) getConfig()).setSourceDir(sourceSubdir);
    }

    public String getDestSubdir() {
        return destSubdir;
    }

    /**
     * Mirrors the value into the failover config's destination dir, in the same way as
     * setSourceSubdir.
     */
    public void setDestSubdir(String destSubdir) {
        this.destSubdir = destSubdir;
        ((SrmFailoverConfig) getConfig()).setDestDir(destSubdir);
    }

    public String getLiveDestSubdir() {
        return liveDestSubdir;
    }

    /**
     * Changes only this object; the failover config's liveDestDir keeps whatever it was
     * constructed or last set with.
     */
    public void setLiveDestSubdir(String liveDestSubdir) {
        this.liveDestSubdir = liveDestSubdir;
    }

    public DRFailoverState getState() {
        return state;
    }

    /**
     * Stores the enum here and its toString form as the config's failover state string. The state
     * must not be null, since toString is called on it.
     */
    public void setState(DRFailoverState state) {
        this.state = state;
        ((SrmFailoverConfig) getConfig()).setFailoverState(state.toString());
    }

    public int getReplConfigLagThresholdMin() {
        return replConfigLagThresholdMin;
    }

    /**
     * The lag threshold and the disabled and paused flags have no counterpart written to the
     * failover config.
     */
    public void setReplConfigLagThresholdMin(int replConfigLagThresholdMin) {
        this.replConfigLagThresholdMin = replConfigLagThresholdMin;
    }

    public boolean isReplConfigDisabled() {
        return replConfigDisabled;
    }

    public void setReplConfigDisabled(boolean replConfigDisabled) {
        this.replConfigDisabled = replConfigDisabled;
    }

    public boolean isReplConfigPaused() {
        return replConfigPaused;
    }

    public void setReplConfigPaused(boolean replConfigPaused) {
        this.replConfigPaused = replConfigPaused;
    }

    public String getReplLinkId() {
        return replLinkId;
    }

    /**
     * Returns the live map itself, so callers that put or remove entries change this object's
     * state directly.
     */
    public Map<SnapshotGlobalIdWrapper, Long> getLastReplicatedSnapshotIdsMap() {
        return lastReplicatedSnapshotIdsMap;
    }

    public void setReplLinkId(String replLinkId) {
        this.replLinkId = replLinkId;
    }

    public String getSrmTargetKey() {
        return srmTargetKey;
    }

    /**
     * Also writes the key into the failover config, keeping its getSrmTargetKey in step with this
     * object.
     */
    public void setSrmTargetKey(String srmTargetKey) {
        this.srmTargetKey = srmTargetKey;
        ((SrmFailoverConfig) getConfig()).setSrmTargetKey(srmTargetKey);
    }

    public String getLocalFilesystemUuid() {
        return localFilesystemUuid;
    }

    public void setLocalFilesystemUuid(String localFsUuid) {
        this.localFilesystemUuid = localFsUuid;
    }

    public String getLatestStatsId() {
        return this.latestStatsId;
    }

    public void setLatestStatsId(String latestStatsId) {
        this.latestStatsId = latestStatsId;
    }

    public long getSyncOnceInvokedTimeMs() {
        return this.syncOnceInvokedTimeMs;
    }

    public void setSyncOnceInvokedTimeMs(long invokedTimeMs) {
        this.syncOnceInvokedTimeMs = invokedTimeMs;
    }

    public Collection<String> getPeerFilesystemUuids() {
        return peerFilesystemUuids;
    }

    public void setPeerFilesystemUuids(Collection<String> peerFilesystemUuids) {
        this.peerFilesystemUuids = peerFilesystemUuids;
    }

    /**
     * Replaces the map reference outright; a map obtained earlier from the getter is no longer the
     * one held here.
     */
    public void setLastReplicatedSnapshotIdsMap(Map<SnapshotGlobalIdWrapper, Long> lastReplicatedSnapshotIdsMap) {
        this.lastReplicatedSnapshotIdsMap = lastReplicatedSnapshotIdsMap;
    }

    public boolean isHfsEnabled() {
        return hfsEnabled;
    }

    public void setHfsEnabled(boolean hfsEnabled) {
        this.hfsEnabled = hfsEnabled;
    }
}

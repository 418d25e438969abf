/*
 * Holds the persisted settings of one SRM configuration as a PersistedServiceGroupConfig. It keeps
 * three subdirectory names, a DRFailoverState, a lag threshold in minutes, disabled and paused
 * flags, ids for the repl link, target key, local filesystem and latest stats, a sync-once time in
 * milliseconds, peer filesystem UUIDs and an hfs flag. Every field is set by one fourteen-argument
 * constructor and is read or replaced through plain accessors. There is no validation and no
 * derived value, so each field changes independently of the others.
 */
package com.pelvemex.svg.persist.config;

import com.pelvemex.ipc.generated.DRFailoverState;

import java.util.Collection;

/**
 * Persisted SRM Config.
 *
 */
public class PersistedSrmConfig extends PersistedServiceGroupConfig {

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

    /**
     * The argument order must match exactly. Seven parameters are Strings and three are booleans,
     * so two swapped arguments of the same type still compile. For example, sourceSubdir,
     * destSubdir and liveDestSubdir are three Strings in a row.
     */
    public PersistedSrmConfig(String sourceSubdir,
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
                              Collection<String> peerFilesystemUuids,
                              boolean hfsEnabled) {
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
        // The time is stored as the caller gives it, and zero gets no special treatment here.
        this.syncOnceInvokedTimeMs = syncOnceInvokedTimeMs;
        // The peer collection is kept by reference. Its kind is whatever the caller passes, so
        // duplicates survive only if that collection allows them.
        this.peerFilesystemUuids = peerFilesystemUuids;
        this.hfsEnabled = hfsEnabled;
    }

    public String getSourceSubdir() {
        return sourceSubdir;
    }

    public void setSourceSubdir(String sourceSubdir) {
        this.sourceSubdir = sourceSubdir;
    }

    public String getDestSubdir() {
        return destSubdir;
    }

    public void setDestSubdir(String destSubdir) {
        this.destSubdir = destSubdir;
    }

    public String getLiveDestSubdir() {
        return liveDestSubdir;
    }

    public void setLiveDestSubdir(String liveDestSubdir) {
        this.liveDestSubdir = liveDestSubdir;
    }

    public DRFailoverState getState() {
        return state;
    }

    /**
     * Replacing the failover state leaves the paused and disabled flags as they were.
     */
    public void setState(DRFailoverState state) {
        this.state = state;
    }

    public int getReplConfigLagThresholdMin() {
        return replConfigLagThresholdMin;
    }

    /**
     * Nothing checks for zero or negative minutes.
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

    public void setReplLinkId(String replLinkId) {
        this.replLinkId = replLinkId;
    }

    public String getSrmTargetKey() {
        return srmTargetKey;
    }

    public void setSrmTargetKey(String srmTargetKey) {
        this.srmTargetKey = srmTargetKey;
    }

    public String getLocalFilesystemUuid() {
        return localFilesystemUuid;
    }

    public void setLocalFilesystemUuid(String localFilesystemUuid) {
        this.localFilesystemUuid = localFilesystemUuid;
    }

    public String getLatestStatsId() {
        return latestStatsId;
    }

    public void setLatestStatsId(String latestStatsId) {
        this.latestStatsId = latestStatsId;
    }

    public long getSyncOnceInvokedTimeMs() {
        return syncOnceInvokedTimeMs;
    }

    public void setSyncOnceInvokedTimeMs(long syncOnceInvokedTimeMs) {
        this.syncOnceInvokedTimeMs = syncOnceInvokedTimeMs;
    }

    public Collection<String> getPeerFilesystemUuids() {
        return peerFilesystemUuids;
    }

    /**
     * Replaces the whole collection reference rather than merging entries, so passing null makes
     * the getter return null.
     */
    public void setPeerFilesystemUuids(Collection<String> peerFilesystemUuids) {
        this.peerFilesystemUuids = peerFilesystemUuids;
    }

    public boolean isHfsEnabled() {
        return hfsEnabled;
    }

    public void setHfsEnabled(boolean hfsEnabled) {
        this.hfsEnabled = hfsEnabled;
    }
}

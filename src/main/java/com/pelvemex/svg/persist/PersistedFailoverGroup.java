/*
 * Stores a FailoverGroup's replication and failover settings as a persisted service-group record
 * that XStream names "PersistedFailoverGroup". The constructor takes a snapshot of the live group:
 * the base class copies the shared fields, and this class copies the failover-specific ones.
 * Setters let callers change the record field by field. hashCode and equals cover the base-class
 * state plus these fields, and both use the shared mapHelpers for the snapshot-id map, so the two
 * stay consistent. toString renders the whole object as JSON.
 */
package com.pelvemex.svg.persist;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.util.MapHelpers;

import java.util.List;
import java.util.Map;

@XStreamAlias("PersistedFailoverGroup")
public class PersistedFailoverGroup extends PersistedServiceGroup {
    private static final long serialVersionUID = 8498994837952993889L;

    /**
     * Shared static helper for the SnapshotGlobalIdWrapper-to-Long map; hashCode and equals both
     * go through it so that map hashing and map equality agree.
     */
    public static final MapHelpers<SnapshotGlobalIdWrapper, Long> mapHelpers = new MapHelpers<>();

    private String sourceSubdir;
    private String destSubdir;
    private String liveDestSubdir;
    private String tag;
    private DRFailoverState state;
    private int replConfigLagThresholdMin;
    private boolean replConfigDisabled;
    private boolean replConfigPaused;
    private String replLinkId;
    private String srmTargetKey;
    private String localFilesystemUuid;
    /**
     * The constructor does not set this, so it stays null until setLatestStatsId is called;
     * neither hashCode nor equals reads it.
     */
    private String latestStatsId;
    /**
     * Compared in equals but left out of hashCode, so two records that differ only here are
     * unequal yet hash alike, which the hash contract permits.
     */
    private long syncOnceInvokedTimeMs;
    private List<String> peerFilesystemUuids;
    private Map<SnapshotGlobalIdWrapper, Long> lastReplicatedSnapshotIdsMap;
    private boolean hfsEnabled;

    /**
     * Copies every failover field from the group except latestStatsId; base-class state is filled
     * in by super(failoverGroup) before these assignments.
     */
    public PersistedFailoverGroup(FailoverGroup failoverGroup) {
        super(failoverGroup);
        sourceSubdir = failoverGroup.getSourceSubdir();
        destSubdir = failoverGroup.getDestSubdir();
        liveDestSubdir = failoverGroup.getLiveDestSubdir();
        state = failoverGroup.getState();
        replConfigLagThresholdMin = failoverGroup.getReplConfigLagThresholdMin();
        replConfigDisabled = failoverGroup.isReplConfigDisabled();
        replConfigPaused = failoverGroup.isReplConfigPaused();
        replLinkId = failoverGroup.getReplLinkId();
        srmTargetKey = failoverGroup.getSrmTargetKey();
        localFilesystemUuid = failoverGroup.getLocalFilesystemUuid();
        tag = failoverGroup.getTag();
        syncOnceInvokedTimeMs = failoverGroup.getSyncOnceInvokedTimeMs();
        // Peer filesystem UUIDs go through Adapter to get their persisted list form rather than
        // being stored as the group returns them.
        peerFilesystemUuids = Adapter.adaptToPersistedPeerFilesystemUuids(failoverGroup.getPeerFileSystemUuids());
        lastReplicatedSnapshotIdsMap = failoverGroup.getLastReplicatedSnapshotIdsMap();
        hfsEnabled = failoverGroup.isHfsEnabled();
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

    public int getReplConfigLagThresholdMin() {
        return replConfigLagThresholdMin;
    }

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

    public void setState(DRFailoverState state) {
        this.state = state;
    }

    public DRFailoverState getState() {
        return state;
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

    public List<String> getPeerFilesystemUuids() {
        return peerFilesystemUuids;
    }

    public void setPeerFilesystemUuids(List<String> peerFilesystemUuids) {
        this.peerFilesystemUuids = peerFilesystemUuids;
    }

    public long getSyncOnceInvokedTimeMs() {
        return syncOnceInvokedTimeMs;
    }

    public void setSyncOnceInvokedTimeMs(long timeval) {
        this.syncOnceInvokedTimeMs = timeval;
    }

    public String getLatestStatsId() {
        return latestStatsId;
    }

    public void setLatestStatsId(String latestStatsId) {
        this.latestStatsId = latestStatsId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Builds a new Gson instance on each call and serializes this object's fields, including
        // inherited ones, to a JSON string.
        return new Gson().toJson(this);
    }

    public Map<SnapshotGlobalIdWrapper,Long> getLastReplicatedSnapshotIdsMap() {
        return lastReplicatedSnapshotIdsMap;
    }

    public void setLastReplicatedSnapshotIdsMap(Map<SnapshotGlobalIdWrapper,Long> lastReplicatedSnapshotIdsMap) {
        this.lastReplicatedSnapshotIdsMap = lastReplicatedSnapshotIdsMap;
    }

    public boolean isHfsEnabled() {
        return hfsEnabled;
    }

    public void setHfsEnabled(boolean hfsEnabled) {
        this.hfsEnabled = hfsEnabled;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the base-class hash and then folds each field in as result = 31 * result +
        // h. For example, a base hash of 1 and a null destSubdir gives 31 * 1 + 0 = 31. Booleans
        // add 1231 for true and 1237 for false.
        int result = super.hashCode();
        result = prime * result + ((destSubdir == null) ? 0 : destSubdir.hashCode());
        result = prime * result + ((liveDestSubdir == null) ? 0 : liveDestSubdir.hashCode());
        result = prime * result + ((localFilesystemUuid == null) ? 0 : localFilesystemUuid.hashCode());
        result = prime * result + ((peerFilesystemUuids == null) ? 0 : peerFilesystemUuids.hashCode());
        result = prime * result + (replConfigDisabled ? 1231 : 1237);
        result = prime * result + replConfigLagThresholdMin;
        result = prime * result + (replConfigPaused ? 1231 : 1237);
        result = prime * result + ((replLinkId == null) ? 0 : replLinkId.hashCode());
        result = prime * result + ((sourceSubdir == null) ? 0 : sourceSubdir.hashCode());
        result = prime * result + ((srmTargetKey == null) ? 0 : srmTargetKey.hashCode());
        result = prime * result + ((state == null) ? 0 : state.hashCode());
        result = prime * result + ((tag == null) ? 0 : tag.hashCode());
        // The map is hashed through mapHelpers to match the mapHelpers.isEquals check in equals.
        result = prime * result + mapHelpers.getHashCode(lastReplicatedSnapshotIdsMap);
        result = prime * result + (hfsEnabled ? 1231 : 1237);
        // syncOnceInvokedTimeMs is not part of the hash.
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base-class fields are compared first. The exact-class check that follows rejects any
        // other subclass whose base fields happen to match.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass())
            return false;
        PersistedFailoverGroup other = (PersistedFailoverGroup) obj;
        if (destSubdir == null) {
            if (other.destSubdir != null)
                return false;
        } else if (!destSubdir.equals(other.destSubdir))
            return false;
        if (liveDestSubdir == null) {
            if (other.liveDestSubdir != null)
                return false;
        } else if (!liveDestSubdir.equals(other.liveDestSubdir))
            return false;
        if (localFilesystemUuid == null) {
            if (other.localFilesystemUuid != null)
                return false;
        } else if (!localFilesystemUuid.equals(other.localFilesystemUuid))
            return false;
        if (peerFilesystemUuids == null) {
            if (other.peerFilesystemUuids != null)
                return false;
        } else if (!peerFilesystemUuids.equals(other.peerFilesystemUuids))
            return false;
        if (replConfigDisabled != other.replConfigDisabled)
            return false;
        if (replConfigLagThresholdMin != other.replConfigLagThresholdMin)
            return false;
        if (replConfigPaused != other.replConfigPaused)
            return false;
        if (replLinkId == null) {
            if (other.replLinkId != null)
                return false;
        } else if (!replLinkId.equals(other.replLinkId))
            return false;
        if (sourceSubdir == null) {
            if (other.sourceSubdir != null)
                return false;
        } else if (!sourceSubdir.equals(other.sourceSubdir))
            return false;
        if (srmTargetKey == null) {
            if (other.srmTargetKey != null)
                return false;
        } else if (!srmTargetKey.equals(other.srmTargetKey))
            return false;
        // state is compared by reference, not with equals() as the String fields are.
        if (state != other.state)
            return false;
        if (tag == null) {
            if (other.tag != null)
                return false;
        } else if (!tag.equals(other.tag))
            return false;
        // This timestamp takes part in equality even though hashCode skips it.
        if (syncOnceInvokedTimeMs!= other.syncOnceInvokedTimeMs)
            return false;
        // Map equality is delegated to mapHelpers, which is paired with getHashCode in hashCode.
        if (! mapHelpers.isEquals(lastReplicatedSnapshotIdsMap, other.lastReplicatedSnapshotIdsMap)) {
            return false;
        }
        if (hfsEnabled != other.hfsEnabled) {
            return false;
        }
        return true;
    }
}

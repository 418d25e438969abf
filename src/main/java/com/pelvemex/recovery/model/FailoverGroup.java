/*
 * Models a failover service group whose replication settings live in an SRM capability config
 * attached to the generic service group, not in fields of its own. The constructor builds that
 * capability and registers it under the SRM capability type. Every accessor afterwards looks it up
 * again by that type and reads or writes through it. Most getters return null, 0 or false when no
 * SRM capability is present, while most setters dereference it directly. setSrmConfig merges a
 * whole SrmFailoverConfig into the capability, and toString renders the object as JSON.
 */
package com.pelvemex.recovery.model;

import com.google.gson.Gson;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.srm.SrmCapabilityConfig;
import com.pelvemex.svg.model.capability.srm.SrmFailoverConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Service group for failover; its replication settings and DRFailoverState are kept in the SRM capability.
 */
public class FailoverGroup extends GenericServiceGroup implements ServiceGroup {

    /**
     * Requires a non-null state, because its toString gives the failover config its failover-state
     * string; the capability gets the enum itself. The source, destination and live-destination
     * subdirectories go into both the failover config and the capability, and the tag goes into
     * the failover config as well as to the base class. The capability starts with a sync-once
     * time of 0 and an empty, mutable list of peer UUIDs.
     */
    public FailoverGroup(String name, String description, String tag, String sourceSubdir, String destSubdir,
            String liveDestSubdir,
            ServiceGroupCreatorType creatorType, DRFailoverState state, int replConfigLagThresholdMin,
            boolean replConfigDisabled, boolean replConfigPaused, String replLinkId, boolean hfsEnabled) {
        super(null, name, description, tag, null, creatorType);
        SrmFailoverConfig srmFailoverConfig = new SrmFailoverConfig(sourceSubdir, destSubdir,
                liveDestSubdir, state.toString(), null, tag);
        SrmCapabilityConfig srmCapability = new SrmCapabilityConfig(srmFailoverConfig, sourceSubdir,
                destSubdir,
                liveDestSubdir, state, replConfigLagThresholdMin, replConfigDisabled, replConfigPaused, replLinkId,
                null, null, null, 0L, new ArrayList<String>(), hfsEnabled);

        // Every accessor below depends on this registration: each call fetches the capability
        // again by this key instead of keeping a reference in a field.
        addCapability(ServiceGroupCapabilityType.SRM, srmCapability);
    }

    /**
     * Returns null instead of failing when no SRM capability is registered; the other
     * null-checking getters follow the same pattern, using 0 or false for primitives.
     */
    public String getSourceSubdir() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getSourceSubdir();
        }
    }

    /**
     * Assumes the SRM capability exists; if the lookup returns null, this call throws
     * NullPointerException, as do the other unchecked setters.
     */
    public void setSourceSubdir(String sourceSubdir) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setSourceSubdir(sourceSubdir);
    }

    public String getDestSubdir() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getDestSubdir();
        }
    }

    public void setDestSubdir(String destSubdir) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setDestSubdir(destSubdir);
    }

    public String getLiveDestSubdir() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getLiveDestSubdir();
        }
    }

    public void setLiveDestSubdir(String liveDestDir) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setLiveDestSubdir(liveDestDir);
    }

    public String getLatestStatsId() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getLatestStatsId();
        }
    }

    public void setLatestStatsId(String latestStatsId) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setLatestStatsId(latestStatsId);
    }

    /**
     * Falls back to 0 when there is no SRM capability, so a 0 here can mean either a zero
     * threshold or no capability at all.
     */
    public int getReplConfigLagThresholdMin() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return 0;
        } else {
            return srmCapability.getReplConfigLagThresholdMin();
        }
    }

    public void setReplConfigLagThresholdMin(int replConfigLagThresholdMin) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setReplConfigLagThresholdMin(replConfigLagThresholdMin);
    }

    /**
     * Reads the capability without a null check, so the capability must already be registered.
     */
    public boolean isReplConfigDisabled() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        return srmCapability.isReplConfigDisabled();
    }

    public void setReplConfigDisabled(boolean isDisabled) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setReplConfigDisabled(isDisabled);
    }

    public boolean isReplConfigPaused() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        return srmCapability.isReplConfigPaused();
    }

    public void setReplConfigPaused(boolean isPaused) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(
                ServiceGroupCapabilityType.SRM);
        // Checks explicitly, so a missing capability raises a RuntimeException with a message
        // rather than a NullPointerException.
        if (srmCapability == null) {
            throw new RuntimeException("Can not set repl config disabled state before adding SRM capability");
        } else {
            srmCapability.setReplConfigPaused(isPaused);
        }
    }

    public String getReplLinkId() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getReplLinkId();
        }
    }

    public void setReplLinkId(String replLinkId) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setReplLinkId(replLinkId);
    }

    /**
     * Null here can mean either that no capability exists or that the capability holds no state.
     */
    public DRFailoverState getState() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getState();
        }
    }

    public void setState(DRFailoverState state) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setState(state);
    }

    public String getLocalFilesystemUuid() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getLocalFilesystemUuid();
        }
    }

    public void setLocalFilesystemUuid(String localFilesystemUuid) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setLocalFilesystemUuid(localFilesystemUuid);
    }

    /**
     * Hands back the collection the capability holds, or null when there is no capability.
     */
    public Collection<String> getPeerFileSystemUuids() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getPeerFilesystemUuids();
        }
    }

    public void addPeerFilesystemUuid(String peerFilesystemUuid) throws ServiceGroupException {
        // Only enforced when assertions are enabled with -ea; otherwise a blank or null UUID
        // passes this point.
        assert StringUtils.isNotBlank(
                peerFilesystemUuid) : "Peer filesystem Uuid should not be null/empty when adding to the list of peer filesystem Uuids";
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        // The contains check skips duplicates, so the peer list keeps each UUID once, in
        // first-added order; for example, adding "a", "b", "a" leaves ["a", "b"].
        if (!srmCapability.getPeerFilesystemUuids().contains(peerFilesystemUuid)) {
            srmCapability.getPeerFilesystemUuids().add(peerFilesystemUuid);
        }
    }

    /**
     * Millisecond value that is 0 until set; it reads the capability unchecked, so the capability
     * must be registered.
     */
    public long getSyncOnceInvokedTimeMs() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        return srmCapability.getSyncOnceInvokedTimeMs();
    }

    public void setSyncOnceInvokedTimeMs(long syncOnceInvokedTimeMs) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setSyncOnceInvokedTimeMs(syncOnceInvokedTimeMs);
    }

    @Override
    public SrmFailoverConfig getSrmConfig() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        // Returns the config object stored by the constructor or by the last non-null setSrmConfig
        // call, cast to the failover type.
        return (SrmFailoverConfig) srmCapability.getConfig();
    }

    /**
     * Copies the non-blank fields of the given config into the SRM capability and stores the config itself.
     * An unknown failover state is ignored.
     *
     * @param srmFailoverConfig config to apply; null is ignored
     */
    @Override
    public void setSrmConfig(SrmFailoverConfig srmFailoverConfig) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            // Both this method and setReplConfigPaused refuse to run before the capability is
            // registered, rather than failing on a null dereference.
            throw new RuntimeException("Can not set state before adding SRM capability");
        } else {
            if (srmFailoverConfig != null) {
                // Blank values leave existing settings alone. For example, a config with sourceDir
                // "" and destDir "d2" keeps the current source subdirectory and changes only the
                // destination to "d2".
                if (StringUtils.isNotBlank(srmFailoverConfig.getSourceDir())) {
                    srmCapability.setSourceSubdir(srmFailoverConfig.getSourceDir());
                }
                if (StringUtils.isNotBlank(srmFailoverConfig.getDestDir())) {
                    srmCapability.setDestSubdir(srmFailoverConfig.getDestDir());
                }
                if (StringUtils.isNotBlank(srmFailoverConfig.getLiveDestDir())) {
                    srmCapability.setLiveDestSubdir(srmFailoverConfig.getLiveDestDir());
                }
                if (StringUtils.isNotBlank(srmFailoverConfig.getSrmTargetKey())) {
                    srmCapability.setSrmTargetKey(srmFailoverConfig.getSrmTargetKey());
                }
                if (StringUtils.isNotBlank(srmFailoverConfig.getFailoverState())) {
                    try {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // DRFailoverState constant; it is logged at debug level, and the remaining
                        // fields are still applied.
                        DRFailoverState drFogState = DRFailoverState.valueOf(srmFailoverConfig.getFailoverState());
                        srmCapability.setState(drFogState);
                    } catch (Exception e) {
                        logger.debug(e);
                    }
                }
                if (StringUtils.isNotBlank(srmFailoverConfig.getTag())) {
                    // Writes the tag field inherited from the base class, not the capability, so
                    // the group's own tag follows the config.
                    this.tag = srmFailoverConfig.getTag();
                }
                // The config is stored as given, even if some of its fields were blank and
                // skipped. getSrmConfig can then return blank values while the capability still
                // holds the earlier ones.
                srmCapability.setConfig(srmFailoverConfig);
            }
        }
    }

    @Override
    public boolean isFailoverGroup() {
        return true;
    }

    public String getSrmTargetKey() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getSrmTargetKey();
        }
    }

    public void setSrmTargetKey(String srmTargetKey) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setSrmTargetKey(srmTargetKey);
    }

    public void setHfsEnabled(boolean hfsEnabled) {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setHfsEnabled(hfsEnabled);
    }

    /**
     * Reports HFS as disabled when no SRM capability exists.
     */
    public boolean isHfsEnabled() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return false;
        } else {
            return srmCapability.isHfsEnabled();
        }
    }

    @Override
    public String toString() {
        // Gson serializes the fields of this object, including inherited ones such as the
        // capabilities, so the output shows the full capability state as JSON.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Maps each snapshot global id wrapper to a Long value; returns null when there is no
     * capability.
     */
    public Map<SnapshotGlobalIdWrapper, Long> getLastReplicatedSnapshotIdsMap() {
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        if (srmCapability == null) {
            return null;
        } else {
            return srmCapability.getLastReplicatedSnapshotIdsMap();
        }
    }

    public void setLastReplicatedSnapshotIdsMap(Map<SnapshotGlobalIdWrapper, Long> lastReplicatedSnapshotIdsMap) {
        // Passes the given map to the capability's setter, and requires the capability to be
        // registered.
        SrmCapabilityConfig srmCapability = (SrmCapabilityConfig) getCapability(ServiceGroupCapabilityType.SRM);
        srmCapability.setLastReplicatedSnapshotIdsMap(lastReplicatedSnapshotIdsMap);
    }
}

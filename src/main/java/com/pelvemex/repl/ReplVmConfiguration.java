/*
 * Holds one VM's replication settings and status as a persisted Updatable record: targets, role,
 * lag threshold, one-shot destination, last error, snapshot progress and failover details. Every
 * constructor generates a fresh id and sets state to RUNNING, and three of them chain, directly or
 * through another, into the widest one. That widest one gets nulls for unset failover data, false
 * for unset flags and an empty schedule list. isSyncEquals decides whether two records differ in a
 * chosen set of fields, and syncCopy and copy transfer fields from another record, each keeping a
 * different set of local ones. The smFlags value drives the migration, remote ODX and cloud tests
 * and, through them, getType.
 */
package com.pelvemex.repl;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * VM specific replication configuration.
 *
 */
@XStreamAlias(value="ReplVmConfiguration")
public class ReplVmConfiguration extends Updatable {
    /**
     * Public, static and not final, so it can change at run time; the field initializer below
     * reads it as each instance is built, so a change reaches only objects created afterwards.
     * 3000 minutes is 50 hours as reported by getLagThresholdHours.
     */
    static transient public int DEFAULT_LAG_TRESHOLD_MINUTES = 3000;
    /**
     * Every constructor shown here overwrites this with RUNNING.
     */
    ReplicationState state = ReplicationState.NOT_CONFIGURED;
    long replId;
    String vmName;
    boolean source = true;
    int lagThresholdMinutes = DEFAULT_LAG_TRESHOLD_MINUTES;
    ///
    ///  Replication targets
    ///
    private String[] replLinks;
    /*
     * Used by one shot.
     */
    String oneShotDestDir;
    boolean oneShot;

    /**
     * Marks replication objects that need to be cleaned up separately.
     */
    boolean fsReplCleanup = false;
    /*
     * Error details of the replication.
     */
    int errorCode;
    /**
     * Only errorCode takes part in isSyncEquals; these text fields may differ freely, yet syncCopy
     * and copy transfer them together with the code through setError.
     */
    String errorText;
    String errorName;
    String errorDescription;
    String errorDetailedDescription;
    long fsCreationTimeInMs;
    /**
     * Copied by both copy methods but not compared by isSyncEquals.
     */
    long fsLastReplicatonSnapshotCreationTimeInMs;
    String sourceIpAddressFromSource;

    /**
     * A system default configuration is rejected by isValidSrmSourceReplConfiguration.
     */
    boolean systemDefault;

    //
    // If disabled, don't proceed with any SM operations.
    //
    boolean disabled;

    boolean isTgcServiceGroupDefault; // as far as TGC service is concerned, this is default repl config
                                      // for the given service (ex: pelvemex-vmstore)

    // Replication failover related information that will be carried across refreshes.
    String failoverState;
    String failoverGroupId;
    String failoverGroupName;
    String failoverSourceDir;
    String failoverVmDir;
    String failoverDestDir;
    String peerFilesystemUUID;
    String failoverSrmTargetKey;
    // vCenter instance UUID of the VM
    private String vcenterInstanceUuid;
    private String pelvemexUuid;

    /**
     * Copied by both copy methods but not compared by isSyncEquals.
     */
    private String managerName;

    /**
     * Tested as a whole value against the ReplSmFlagsHelper constants by isMigration, isRemoteOdx,
     * isCloud and isCloudRestore.
     */
    private long smFlags;

    /*
     * List of VmBackupSchedule associated with the replication plan.
     */
    private List<BackupVmSchedule> backupVmSchedule;

    /*
     * Id of the last replicated snapshot.
     */
    private long fsLastReplicatedSnapshotId;

    /**
     * Widest constructor, which the three chained ones call. The links array and schedule list are
     * stored by reference, so later changes the caller makes to them show through this object.
     * vmId becomes vcenterInstanceUuid, currentLocationDir becomes failoverSourceDir and
     * persistentVmDir becomes failoverVmDir.
     */
    public ReplVmConfiguration(
            String vmId,
            String name,
            String[] replLinks,
            boolean isSource,
            int lagThresholdMinutes,
            boolean systemDefault,
            boolean disabled,
            boolean isTgcServiceGroupDefault,
            DRFailoverState failoverState,
            String failoverGroupId,
            String failoverGroupName,
            String currentLocationDir,
            String persistentVmDir,
            String failoverDestDir,
            String failoverSrmTargetKey,
            String peerFilesystemUUID,
            String pelvemexUuid,
            long smFlags,
            List<BackupVmSchedule> backupVmSchedule) {

        super();
        // A new id on every call, so two configurations built from the same arguments are separate
        // records; copy and syncCopy never overwrite it.
        id = PersistenceService.genID().toString();
        this.vmName = name;
        this.replLinks = replLinks;
        state = ReplicationState.RUNNING;
        this.source = isSource;
        this.lagThresholdMinutes = lagThresholdMinutes;
        this.vcenterInstanceUuid = vmId;
        this.pelvemexUuid = pelvemexUuid;
        this.systemDefault = systemDefault;
        this.disabled = disabled;

        // Stored as the enum constant's name, or null when no state is given; getDRFailoverState
        // turns it back, reading null, blank or unknown names as FailoverNone.
        this.failoverState = (failoverState != null) ? failoverState.name() : null;
        this.failoverGroupId = failoverGroupId;
        this.failoverGroupName = failoverGroupName;
        this.failoverSourceDir = currentLocationDir;
        this.failoverVmDir = persistentVmDir;
        this.failoverDestDir = failoverDestDir;
        this.peerFilesystemUUID = peerFilesystemUUID;
        this.failoverSrmTargetKey = failoverSrmTargetKey;

        this.isTgcServiceGroupDefault = isTgcServiceGroupDefault;

        this.smFlags = smFlags;

        this.backupVmSchedule = backupVmSchedule;
    }

    /**
     * @param smFlags see {@link com.pelvemex.repl.ReplSmFlagsHelper}
     */
    public ReplVmConfiguration(
            String vmId,
            String name,
            String[] replLinks,
            boolean isSource,
            int lagThresholdMinutes,
            DRFailoverState failoverState,
            String failoverGroupId,
            String failoverGroupName,
            String currentLocationDir,
            String persistentVmDir,
            String failoverDestDir,
            String failoverSrmTargetKey,
            String peerFilesystemUUID,
            String pelvemexUuid,
            long smFlags) {
        // Leaves systemDefault, disabled and the TGC default flag false. Collections.emptyList is
        // immutable, so adding to getBackupVmSchedule() on such an object throws
        // UnsupportedOperationException until setBackupVmSchedule replaces the list.
        this(vmId, name, replLinks, isSource, lagThresholdMinutes, false,
                false, false, failoverState, failoverGroupId, failoverGroupName, currentLocationDir, persistentVmDir,
                failoverDestDir, failoverSrmTargetKey, peerFilesystemUUID, pelvemexUuid, smFlags, Collections.<BackupVmSchedule>emptyList());
    }

    public ReplVmConfiguration(
            String vmId,
            String name,
            String[] replLinks,
            boolean isSource,
            int lagThresholdMinutes,
            boolean systemDefault,
            boolean disabled,
            String pelvemexUuid) {
        // Every failover string is null, so getDRFailoverState gives FailoverNone, and smFlags
        // starts at 0.
        this(vmId, name, replLinks, isSource, lagThresholdMinutes, systemDefault,
                disabled, false, null, null, null, null, null,
                null, null, null, pelvemexUuid, 0, Collections.<BackupVmSchedule>emptyList());
    }

    public ReplVmConfiguration(
            String vmId,
            String name,
            String[] replLinks,
            boolean isSource,
            int lagThresholdMinutes,
            String pelvemexUuid) {
        // Both systemDefault and disabled are false.
        this(vmId, name, replLinks, isSource, lagThresholdMinutes, false, false, pelvemexUuid);
    }

    /**
     * Sets only id, VM id, links, state and pelvemexUuid. Everything else keeps its field default:
     * source true, a 3000-minute lag threshold, vmName null, and a null schedule list rather than
     * an empty one.
     */
    public ReplVmConfiguration(String vmId, String[] replLinks, String pelvemexUuid) {
        super();
        id = PersistenceService.genID().toString();
        vcenterInstanceUuid = vmId;
        this.replLinks = replLinks;
        state = ReplicationState.RUNNING;
        this.pelvemexUuid = pelvemexUuid;
    }

    public long getReplId() {
        return replId;
    }

    /**
     * @return the list of replication targets.
     */
    public String[] getReplLinks() {
        return replLinks;
    }

    // Returns the first replication target, or null if there is none
    public String getReplLink() {
        String firstLink = null;
        if(replLinks != null && replLinks.length > 0) {
            firstLink = replLinks[0];
        }
        return firstLink;
    }

    public ReplicationState getState() {
        return state;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isSystemDefault() {
        return systemDefault;
    }

    public void setSystemDefault(boolean systemDefault) {
        this.systemDefault = systemDefault;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getLagThresholdHours() {
        // Integer division truncates: 90 minutes gives 1, 59 gives 0, and the default 3000 gives
        // 50.
        return lagThresholdMinutes / 60;
    }

    public int getLagThresholdMinutes() {
        return lagThresholdMinutes;
    }

    public long getLagThresholdMillis() {
        // The long literals make the product 64-bit; in int arithmetic 35791 minutes is the
        // largest that fits (35791 * 60000 = 2147460000), and one more minute would pass
        // Integer.MAX_VALUE. The default 3000 gives 180000000 ms.
        return lagThresholdMinutes * 60L * 1000L;
    }

    public void setReplId(long id) {
        replId = id;
    }

    public void setReplLinks(String[] replLinks) {
        this.replLinks = replLinks;
    }

    public void setState(ReplicationState state) {
        this.state = state;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    public void setLagThresholdMinutes(int lagThresholdMinutes) {
        // No range check; zero or negative values are stored as given.
        this.lagThresholdMinutes = lagThresholdMinutes;
    }

    /**
     * @return the oneShot
     */
    public boolean isOneShot() {
        return oneShot;
    }

    /**
     * @param newValue The oneShot to set.
     */
    public void setIsOneShot(boolean newValue) {
        this.oneShot = newValue;
    }

    public boolean isFsReplCleanup() {
        return fsReplCleanup;
    }

    public void setFsReplCleanup(boolean fsReplCleanup) {
        this.fsReplCleanup = fsReplCleanup;
    }

    /**
     * @return the oneShotDestDir
     */
    public String getOneShotDestDir() {
        return oneShotDestDir;
    }

    /**
     * @param newValue The oneShotDestDir to set.
     */
    public void setOneShotDestDir(String newValue) {
        this.oneShotDestDir = newValue;
    }

    /**
     * @return the vmName
     */
    public String getVmName() {
        return vmName;
    }

    /**
     * @param newValue The vmName to set.
     */
    public void setVmName(String newValue) {
        this.vmName = newValue;
    }

    /**
     * Sets the error fields.
     */
    public void setError(int errorCode, String errorText,
            String errorName, String errorDescription,
            String errorDetailedDescription) {
        // Replaces all five error fields at once, so a null argument clears that field rather than
        // keeping the old text.
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorName = errorName;
        this.errorDescription = errorDescription;
        this.errorDetailedDescription = errorDetailedDescription;
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the errorText
     */
    public String getErrorText() {
        return errorText;
    }

    /**
     * @return the errorName
     */
    public String getErrorName() {
        return errorName;
    }

    /**
     * @return the errorDescription
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * @return the errorDetailedDescription
     */
    public String getErrorDetailedDescription() {
        return errorDetailedDescription;
    }

    public long getFsCreationTimeInMs() {
        return fsCreationTimeInMs;
    }

    public void setFsCreationTimeinMs(long value) {
        this.fsCreationTimeInMs = value;
    }

    public long getFsLastReplicatonSnapshotCreationTimeInMs() {
        return fsLastReplicatonSnapshotCreationTimeInMs;
    }

    public void setFsLastReplicatonSnapshotCreationTimeInMs(long value) {
        this.fsLastReplicatonSnapshotCreationTimeInMs = value;
    }

    public long getFsLastReplicatedSnapshotId() {
        return fsLastReplicatedSnapshotId;
    }

    public void setFsLastReplicatedSnapshotId(long snapshotId) {
        this.fsLastReplicatedSnapshotId = snapshotId;
    }

    public String getSourceIpAddressFromSource() {
        return sourceIpAddressFromSource;
    }

    public void setSourceIpAddressFromSource(String value) {
        this.sourceIpAddressFromSource = value;
    }

    public DRFailoverState getDRFailoverState() {
        // Searches the constants by exact, case-sensitive name instead of calling valueOf, so an
        // unknown or differently cased stored string yields FailoverNone rather than throwing.
        if (StringUtils.isNotBlank(failoverState)) {
            for (DRFailoverState state : DRFailoverState.values()) {
                if (state.name().equals(failoverState)) {
                    return state;
                }
            }
        }
        return DRFailoverState.FailoverNone;
    }

    public String getFailoverGroupId() {
        return failoverGroupId;
    }

    public String getFailoverGroupName() {
        return failoverGroupName;
    }

    public String getFailoverSourceDir() {
        return failoverSourceDir;
    }

    public String getFailoverVmDir() {
        return failoverVmDir;
    }

    public String getFailoverDestDir() {
        return failoverDestDir;
    }

    public String getFailoverSrmTargetKey() {
        return failoverSrmTargetKey;
    }

    public String getPeerFilesystemUUID() {
        return peerFilesystemUUID;
    }

    ReplVmConfiguration fromJson(String json) {
        // Does not read or change this object; Gson builds a new instance from json, and the
        // caller must use the returned one.
        return new Gson().fromJson(json, ReplVmConfiguration.class);
    }

    String toJson() {
        // Gson writes the instance fields and skips static and transient ones, so
        // DEFAULT_LAG_TRESHOLD_MINUTES does not appear in the output.
        return new Gson().toJson(this);
    }

    public String getVcenterInstanceUuid() {
        return vcenterInstanceUuid;
    }

    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    public void setVcenterInstanceUuid(String vcenterInstanceUuid) {
        this.vcenterInstanceUuid = vcenterInstanceUuid;
    }

    public void setPelvemexUuid(String pelvemexUuid) {
        this.pelvemexUuid = pelvemexUuid;
    }

    public long getSmFlags() {
        return smFlags;
    }

    public void setSmFlags(long smFlags) {
        this.smFlags = smFlags;
    }

    public List<BackupVmSchedule> getBackupVmSchedule() {
          return backupVmSchedule;
    }

    public void setBackupVmSchedule(List<BackupVmSchedule> backupVmSchedule) {
          this.backupVmSchedule = backupVmSchedule;
    }

    /**
    * @return true if the compared fields of this object are equal to <code>other</code>.
    */
    public boolean isSyncEquals(ReplVmConfiguration other) {
        // Check the VM specific fields
        boolean firstCheck = isSource() == other.isSource() && oneShot == other.oneShot
            && replId == other.replId && fsLastReplicatedSnapshotId == other.fsLastReplicatedSnapshotId
            && fsCreationTimeInMs == other.fsCreationTimeInMs
            && getState().equals(other.getState());

        // Check the One shot destination directory
        boolean sameOneShotDestDir = false;

        // Null-aware match: both null counts as equal, a single null does not. other must be
        // non-null, since the first check already dereferences it.
        if(getOneShotDestDir() == null) {
            sameOneShotDestDir = (other.getOneShotDestDir() == null);
        } else {
            sameOneShotDestDir = getOneShotDestDir().equals(other.getOneShotDestDir());
        }

        // Check destinations
        boolean sameDestination = false;
        // Link arrays match when both are null, or when they hold the same strings with the same
        // counts in any order.
        if(getReplLinks() == null && other.getReplLinks() == null) {
            sameDestination = true;
        } else if(getReplLinks() == null || other.getReplLinks() == null) {
            sameDestination = false;
        } else {
            if(getReplLinks().length != other.getReplLinks().length) {
                sameDestination = false;
            } else {
                // Each of this object's links removes one equal entry from a copy of other's
                // links. Example: [a, b] against [b, a] leaves nothing, so true; [a, a] against
                // [a, b] removes one a, the second remove finds none, [b] remains, so false. The
                // length check above keeps a shorter array from matching a longer one.
                ArrayList<String> diff = new ArrayList<String>();
                diff.addAll(Arrays.asList(other.getReplLinks()));
                for(String oneLink : getReplLinks()) {
                    diff.remove(oneLink);
                }
                sameDestination = diff.isEmpty();
            }
        }

        // Compare optional field vmName
        boolean sameVmName = Util.areSourceAndOtherStringSame(getVmName(), other.getVmName());

        // Check the error codes
        boolean sameErrorCode = (getErrorCode() == other.getErrorCode());

        // Exact comparison of the whole flag word.
        boolean sameSmFlags = (getSmFlags() == other.getSmFlags());

        // DR fields
        boolean sameGroupName = Util.areSourceAndOtherStringSame(getFailoverGroupName(), other.getFailoverGroupName());
        boolean sameGroupId = Util.areSourceAndOtherStringSame(getFailoverGroupId(), other.getFailoverGroupId());
        boolean sameSrmTargetKey = Util.areSourceAndOtherStringSame(getFailoverSrmTargetKey(), other.getFailoverSrmTargetKey());
        boolean samePeerFSUuid = Util.areSourceAndOtherStringSame(getPeerFilesystemUUID(), other.getPeerFilesystemUUID());
        // Compared through getDRFailoverState, so null, blank and unknown stored strings all count
        // as the same FailoverNone.
        boolean sameFailoverState = getDRFailoverState() == other.getDRFailoverState();

        // Not compared here: lag threshold, systemDefault, disabled, the TGC default flag, error
        // text fields, failover directories, vcenterInstanceUuid, pelvemexUuid, managerName,
        // source IP, last snapshot creation time, fsReplCleanup and schedules.
        boolean sameFailoverProperties = sameGroupName && sameGroupId && sameSrmTargetKey && samePeerFSUuid && sameFailoverState;

        // Return result of all checks
        return firstCheck && sameOneShotDestDir && sameDestination && sameVmName && sameErrorCode && sameSmFlags && sameFailoverProperties;
    }

    /**
     * Copies the synchronized fields from <code>other</code>; the id and lag threshold are kept.
     */
    public void syncCopy(ReplVmConfiguration other) {
        // Keeps id, lag threshold, systemDefault, disabled, the TGC default flag, pelvemexUuid,
        // fsReplCleanup and the schedule list. Unlike copy, it takes vcenterInstanceUuid from
        // other.
        source = other.isSource();
        // The array reference is taken over, so afterwards this object and other share one links
        // array.
        replLinks = other.getReplLinks();
        state = other.getState();
        replId = other.getReplId();
        oneShot = other.isOneShot();
        oneShotDestDir = other.getOneShotDestDir();
        vmName = other.getVmName();
        vcenterInstanceUuid = other.getVcenterInstanceUuid();
        fsCreationTimeInMs = other.getFsCreationTimeInMs();
        fsLastReplicatonSnapshotCreationTimeInMs = other.fsLastReplicatonSnapshotCreationTimeInMs;
        fsLastReplicatedSnapshotId = other.fsLastReplicatedSnapshotId;
        sourceIpAddressFromSource = other.getSourceIpAddressFromSource();

        failoverGroupId = other.failoverGroupId;
        failoverGroupName = other.failoverGroupName;
        failoverState = other.failoverState;
        failoverDestDir = other.failoverDestDir;
        failoverSourceDir = other.failoverSourceDir;
        failoverVmDir = other.failoverVmDir;

        failoverSrmTargetKey = other.failoverSrmTargetKey;
        peerFilesystemUUID = other.peerFilesystemUUID;

        this.setError(other.getErrorCode(), other.getErrorText(), other.getErrorName(),
                other.getErrorDescription(), other.getErrorDetailedDescription());

        // Transferred even though isSyncEquals does not compare it.
        this.managerName = other.getManagerName();
        this.smFlags = other.getSmFlags();
     }

    /**
     * Copies the replication fields from <code>other</code>; the id is kept.
     */
    public void copy(ReplVmConfiguration other) {
        // Keeps id, vcenterInstanceUuid, pelvemexUuid, systemDefault, disabled and the TGC default
        // flag. Afterwards the links array and the schedule list are shared with other.
        source = other.isSource();
        replLinks = other.getReplLinks();
        state = other.getState();
        replId = other.getReplId();
        oneShot = other.isOneShot();
        oneShotDestDir = other.getOneShotDestDir();
        vmName = other.getVmName();
        // Unlike syncCopy, this takes the lag threshold from other.
        lagThresholdMinutes = other.getLagThresholdMinutes();
        fsCreationTimeInMs = other.getFsCreationTimeInMs();
        fsLastReplicatonSnapshotCreationTimeInMs = other.fsLastReplicatonSnapshotCreationTimeInMs;
        fsLastReplicatedSnapshotId = other.fsLastReplicatedSnapshotId;
        sourceIpAddressFromSource = other.getSourceIpAddressFromSource();

        failoverGroupId = other.failoverGroupId;
        failoverGroupName = other.failoverGroupName;
        failoverState = other.failoverState;
        failoverDestDir = other.failoverDestDir;
        failoverSourceDir = other.failoverSourceDir;
        failoverVmDir = other.failoverVmDir;

        failoverSrmTargetKey = other.failoverSrmTargetKey;
        peerFilesystemUUID = other.peerFilesystemUUID;

        this.setError(other.getErrorCode(), other.getErrorText(), other.getErrorName(),
                other.getErrorDescription(), other.getErrorDetailedDescription());

        this.managerName = other.managerName;
        this.smFlags = other.getSmFlags();
        // Only copy transfers this flag.
        this.fsReplCleanup = other.isFsReplCleanup();
        this.backupVmSchedule = other.getBackupVmSchedule();
    }

    /**
     * Example: id abc and replId 7 give (id:abc, replId:7); replId stays 0 until setReplId is
     * called, as no constructor sets it.
     */
    public String simpleToString() {
        StringBuilder buf = new StringBuilder();
        buf.append("(id:");
        buf.append(getId());
        buf.append(", replId:");
        buf.append(getReplId());
        buf.append(")");
        return buf.toString();
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public boolean isMigration() {
        // Whole-value comparison: smFlags must equal the combined constant exactly, so any extra
        // or missing bit makes this false; the same holds for the three checks below.
        return smFlags == ReplSmFlagsHelper.MIGRATION_FLAGS;
    }

    public boolean isRemoteOdx() {
        return smFlags == ReplSmFlagsHelper.REMOTE_ODX_FLAGS;
    }

    public boolean isCloud() {
        return smFlags == ReplSmFlagsHelper.CLOUD_SNAPSHOT_FLAGS;
    }

    public boolean isCloudRestore() {
        return smFlags == ReplSmFlagsHelper.CLOUD_SNAPSHOT_RESTORE_FLAGS;
    }

    public ReplicationType getType() {
        // CLOUD only when isCloud or isCloudRestore holds; every other smFlags value gives ASYNC.
        return ((isCloud() || isCloudRestore()) ? ReplicationType.CLOUD : ReplicationType.ASYNC);
    }

    public BackupVmSchedule isBackupSchedulePresent(String scheduleName) {
        // Returns the first schedule whose name matches ignoring case, or null when none does or
        // the list is null. StringUtils.equalsIgnoreCase treats two nulls as equal, so a null
        // scheduleName matches a schedule with a null name.
        if (backupVmSchedule != null) {
            for (BackupVmSchedule backup: backupVmSchedule) {
                if (StringUtils.equalsIgnoreCase(backup.getScheduleName(), scheduleName)) {
                    return backup;
                }
            }
        }
        return null;
    }


    /**
     * True only for an enabled source configuration that is neither one-shot nor the system
     * default; each check below returns false early.
     */
    public boolean isValidSrmSourceReplConfiguration() {
        // If the replication is disabled return false
        if (this.isDisabled()) {
            return false;
        }

        // If the replication is not source return false
        if (!this.isSource()) {
            return false;
        }

        // If the replication is one shot return false
        if (this.isOneShot()) {
            return false;
        }

        // If the replication is system default return false
        if (this.isSystemDefault()) {
            return false;
        }

        return true;
    }
}

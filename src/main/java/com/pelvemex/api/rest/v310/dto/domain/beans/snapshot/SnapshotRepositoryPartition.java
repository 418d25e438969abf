/*
 * Reports the sync state and counts for one snapshot repository partition. It is keyed by an
 * uploader filesystem id and a repository id, and carries VM and snapshot counts, the last update
 * time, failure counts and a progress text. The nested enum gives the allowed sync and delete
 * states. Its getType method turns either a constant name or a readable label into a state, and
 * rejects any other string.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snapshot;

import com.pelvemex.api.rest.annotations.AuditLogInterceptor;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
@Undocumented
public class SnapshotRepositoryPartition extends PelvemexObject {
    private String uploaderFilesystemId;
    private String repositoryId;
    private int vmCount;
    private int snapshotCount;
    private DateTime lastUpdateTime;
    private boolean initialSyncCompleted;
    private int syncFailureCount;
    private SnapshotRepositoryPartitionSyncState syncState;
    private String progressDescription;
    private boolean isAdopted;

    @XmlEnum(String.class)
    public static enum SnapshotRepositoryPartitionSyncState {
        SYNC_INITIATED("sync initiated"),
        SYNC_IN_PROGRESS("sync in progress"),
        SYNC_COMPLETED("sync completed"),
        SYNC_FAILED("sync failed"),
        SYNC_CANCELLED("sync cancelled"),
        DELETE_INITIATED("delete initiated"),
        DELETE_IN_PROGRESS("delete in progress"),
        DELETE_COMPLETED("delete completed"),
        DELETE_CANCELLED("delete cancelled");

        /**
         * Lists the constant names by hand, so it must be edited whenever a constant is added,
         * removed or renamed.
         */
        public static final String allValues = "SYNC_INITIATED, SYNC_IN_PROGRESS, SYNC_COMPLETED, SYNC_FAILED, SYNC_CANCELLED, DELETE_INITIATED, DELETE_IN_PROGRESS, DELETE_COMPLETED, DELETE_CANCELLED";
        /**
         * Holds the lower-case, space-separated label that getType also accepts as input.
         */
        private String stateName;

        SnapshotRepositoryPartitionSyncState(String stateName) {
            this.stateName = stateName;
        }

        /**
         * Scans the constants in declaration order and returns the first match. The input may
         * match the constant name ignoring case, or the label exactly. For example, "Sync_Failed"
         * lower-cases to "sync_failed" and matches SYNC_FAILED; "sync failed" matches its label;
         * "Sync Failed" matches neither because the label compare is case-sensitive. A null name
         * throws a NullPointerException at toLowerCase.
         */
        public static SnapshotRepositoryPartitionSyncState getType(String name) {
            // values() returns a fresh copy of the constant array on each call.
            SnapshotRepositoryPartitionSyncState[] states = values();
            for (SnapshotRepositoryPartitionSyncState state : states) {
                if (name.toLowerCase().equals(state.name().toLowerCase()) || name.equals(state.stateName)) {
                    return state;
                }
            }
            // Reached only after no constant matches. The message echoes the rejected input.
            throw new IllegalArgumentException("Entity snapshot repository partition sync state '" + name +
                    "' does not match existing type values.");
        }
    }

    @XmlAttribute
    public String getUploaderFilesystemId() {
        return uploaderFilesystemId;
    }

    public void setUploaderFilesystemId(String uploaderFilesystemId) {
        this.uploaderFilesystemId = uploaderFilesystemId;
    }

    @XmlAttribute
    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    @XmlAttribute
    public int getVmCount() {
        return vmCount;
    }

    public void setVmCount(int vmCount) {
        this.vmCount = vmCount;
    }

    @XmlAttribute
    public int getSnapshotCount() {
        return snapshotCount;
    }

    public void setSnapshotCount(int snapshotCount) {
        this.snapshotCount = snapshotCount;
    }

    @XmlAttribute
    public DateTime getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(DateTime lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * The get prefix on a boolean still gives the JAXB property name initialSyncCompleted.
     */
    @XmlAttribute
    public boolean getInitialSyncCompleted() {
        return initialSyncCompleted;
    }

    public void setInitialSyncCompleted(boolean isSyncCompleted) {
        this.initialSyncCompleted = isSyncCompleted;
    }

    @XmlAttribute
    public int getSyncFailureCount() {
        return syncFailureCount;
    }

    public void setSyncFailureCount(int syncFailureCount) {
        this.syncFailureCount = syncFailureCount;
    }

    /**
     * Serialized as the constant name, for example DELETE_IN_PROGRESS.
     */
    @XmlAttribute
    public SnapshotRepositoryPartitionSyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SnapshotRepositoryPartitionSyncState syncState) {
        this.syncState = syncState;
    }

    /**
     * Formatting is delegated to AuditLogInterceptor.toString, not to the Util helper the other
     * beans use.
     */
    @Override
    public String toString() {
        return AuditLogInterceptor.toString(this);
    }

    @XmlAttribute
    public String getProgressDescription() {
        return progressDescription;
    }

    public void setProgressDescription(String progressDescription) {
        this.progressDescription = progressDescription;
    }

    @XmlAttribute
    public boolean getIsAdopted() {
        return isAdopted;
    }

    public void setIsAdopted(boolean isAdopted) {
        this.isAdopted = isAdopted;
    }
}
